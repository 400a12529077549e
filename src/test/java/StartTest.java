/*
 * Boots the game and, on the title, checks by reflection that the 49 level strings, nine sounds,
 * GameCanvas images and frame arrays and the font's charset are loaded. field reads static fields
 * through the MIDlet class loader and is also used by ProgressTest.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/** Job 1: the MIDlet boots in the emulator, loads its data and images and lands on the title. */
public class StartTest {
	@Test
	public void bootLoadsLevelsSoundsImagesAndFontThenShowsTheTitle() throws Exception {
		Phone.start();
		Phone.waitForState(0);
		Object[] levels = (Object[]) field("GameLoop", "levelData");
		for (int i = 0; i < 49; i++)
			assertNotNull("level " + i, levels[i]);
		Object[] sounds = (Object[]) Phone.get("SoundManager", "sounds");
		for (int i = 0; i < 9; i++)
			assertNotNull("sound " + i, sounds[i]);
		String[] images = {"backgroundImage", "baseImage", "pieceImage", "elevatorImage", "bonusImage", "handImage"};
		for (int i = 0; i < images.length; i++)
			assertNotNull(images[i], field("GameCanvas", images[i]));
		// Every element of each frame array is checked, so a single missing frame fails with its
		// array name and index.
		String[] frames = {"robotFrames", "spriteFrames", "playerFrames", "digitImages", "arrowImages", "stepImages"};
		for (int i = 0; i < frames.length; i++) {
			Object[] set = (Object[]) field("GameCanvas", frames[i]);
			for (int j = 0; j < set.length; j++)
				assertNotNull(frames[i] + " " + j, set[j]);
		}
		assertNotNull("font", field("BitmapFont", "charset"));
	}

	/**
	 * getDeclaredField with setAccessible also reaches non-public fields, which Phone.get's
	 * getField can't.
	 */
	static Object field(String className, String name) throws Exception {
		Field f = org.microemu.app.util.MIDletResourceLoader.classLoader.loadClass(className).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}
}
