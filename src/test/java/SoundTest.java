import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.FileInputStream;

import org.junit.Test;

/** Job 10: the tones of t.dat play at their events, and none while sound is off. */
public class SoundTest {
	@Test
	public void theTitleToneAndTheMenuTonePlayUnlessSoundIsOff() throws Exception {
		Phone.start();
		Phone.sounds.removeAllElements();
		Phone.waitForState(0);
		Thread.sleep(300);
		assertEquals("the title tone, as SoundManager decodes it", tone(7), Phone.sounds.lastElement());
		Phone.go(Phone.FIRE, 1);
		Phone.move(Phone.DOWN, 0, 1);
		Phone.sounds.removeAllElements();
		Phone.go(Phone.FIRE, 12);
		assertEquals(tone(4), Phone.sounds.lastElement());
		Phone.move(Phone.DOWN, 1, 2);
		Phone.move(Phone.DOWN, 1, 3);
		Phone.go(Phone.FIRE, 1); // sound off

		Phone.sounds.removeAllElements();
		Thread.sleep(5000); // the menu's tone comes again every 80 ticks
		Phone.move(Phone.UP, 0, 0);
		Phone.press(Phone.FIRE);
		Phone.waitFor("state", 13, 5000, 18);
		assertEquals("no sound while it is off", 0, Phone.sounds.size());
	}

	/** The line the Sound stand-in prints for tone i of t.dat: each letter is a nibble from 'A'. */
	static String tone(int i) throws Exception {
		DataInputStream in = new DataInputStream(new FileInputStream("src/main/resources/t.dat"));
		String letters = null;
		for (int j = 0; j <= i; j++)
			letters = in.readUTF();
		in.close();
		StringBuffer hex = new StringBuffer("Sound.play ");
		for (int j = 0; j + 1 < letters.length(); j += 2)
			hex.append(Character.forDigit(letters.charAt(j) - 'A', 16)).append(Character.forDigit(letters.charAt(j + 1) - 'A', 16));
		return hex.toString();
	}
}
