/*
 * Drives the game in the emulator from the title into the group menu (menus[3]) and the level menu
 * (menus[4]), passing the notices a first run shows in states 18 and 19. Each press waits for the
 * state or menu entry it should reach before the next one. It then checks the requirements and
 * notes that each chosen level loads.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 4 and 5: choosing a group and a level, with the notices of a first run. */
public class ChoiceTest {
	@Test
	public void groupsAndLevelsAreChosenWithTheirNotices() throws Exception {
		Phone.start();
		Phone.waitForState(0);
		Phone.go(Phone.FIRE, 1);
		Phone.press(Phone.FIRE);
		Phone.waitFor("state", 18, 5000);
		Phone.go('5', 13);
		Phone.move('2', 3, 1);
		Phone.move(Phone.DOWN, 3, 0);
		Phone.move(Phone.UP, 3, 1);
		Phone.press(Phone.FIRE);
		Phone.waitFor("state", 19, 5000);
		Phone.go('5', 9);
		assertEquals(0, Phone.menu(4));

		Phone.move('6', 4, 1);
		assertEquals(0, Phone.game("levelIndex"));
		assertEquals(0, ((char[]) Phone.get("GameLoop", "requirements")).length);
		assertTrue(new String((char[]) Phone.get("GameLoop", "notes")).length() > 0);
		Phone.move(Phone.RIGHT, 4, 2);
		assertEquals(1, Phone.game("levelIndex"));
		assertEquals("0", new String((char[]) Phone.get("GameLoop", "requirements")));
		// Firing on a locked level leads to state 20, and the next fire goes back to the level
		// menu in state 9.
		Phone.go(Phone.FIRE, 20); // level 2 needs shape 0, not won yet
		Phone.go(Phone.FIRE, 9);

		Phone.move(Phone.LEFT, 4, 1);
		Phone.move('4', 4, 0);
		Phone.press(Phone.FIRE);
		Phone.waitForState(13);
		Phone.move(Phone.DOWN, 3, 0);
		Phone.go(Phone.FIRE, 1);
	}
}
