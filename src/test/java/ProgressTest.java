/*
 * Checks that progress and settings persist. The first test wins level 1, turns tooltips and sound
 * off from the pause menu and exits. It then restarts with a null store, so the same record store
 * is read back. The second test starts with a store that can't be written and expects the memory
 * notice (state 21) before the title.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9: progress and settings are saved in the record store and read back at the next start. */
public class ProgressTest {
	@Test
	public void aWonLevelAndTheSettingsAreThereAfterARestart() throws Exception {
		Phone.start();
		Phone.waitForState(0);
		Phone.enter(1, 1);
		Phone.win(PlayTest.FIRST_LEVEL);
		Thread.sleep(200);
		// The best time depends on timing, so it is kept and compared after the restart rather
		// than fixed.
		int record = ((int[]) Phone.get("GameLoop", "records"))[0];
		Phone.press(Phone.FIRE);
		Phone.waitForState(9);
		Phone.go(Phone.FIRE, 2);
		Phone.pause(5);
		Phone.go(Phone.FIRE, 2); // tooltips off
		Phone.pause(4);
		Phone.go(Phone.FIRE, 2); // sound off
		Phone.pause(6);
		Phone.press(Phone.FIRE); // exit
		Thread.sleep(300);

		Phone.start(null);
		assertEquals(0, Phone.game("state"));
		assertEquals(record, ((int[]) Phone.get("GameLoop", "records"))[0]);
		assertEquals(3, ((byte[]) Phone.get("GameLoop", "progress"))[0]);
		assertEquals(2, ((byte[]) Phone.get("GameLoop", "progress"))[1]);
		assertTrue(((boolean[]) Phone.get("GameLoop", "solved"))[0]);
		assertEquals(1, Phone.game("completedCount"));
		assertEquals(Boolean.FALSE, Phone.get("GameLoop", "soundOn"));
		assertEquals("sound on", Phone.label(1, 3));
		assertEquals("tooltips on", Phone.label(2, 5));
		assertEquals(Boolean.FALSE, Phone.get("GameLoop", "movieUnlocked"));
	}

	@Test
	public void aStoreThatCanNotBeWrittenShowsTheMemoryNoticeOnceLoadedThenTheTitle() throws Exception {
		Phone.start(Phone.brokenStore());
		Phone.waitForState(21);
		// The notice is passed only after frame reaches -1. The title images are checked
		// afterwards to show that loading went on despite the failed store.
		Phone.waitFor("frame", -1, 5000);
		assertNotNull("the font for the notice", StartTest.field("BitmapFont", "charset"));
		Phone.go(Phone.FIRE, 0);
		assertNotNull(StartTest.field("GameCanvas", "bonusImage"));
		assertNotNull(((Object[]) StartTest.field("GameCanvas", "digitImages"))[9]);
	}
}
