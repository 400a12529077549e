/*
 * Plays level 1 through Phone with one scripted key per loop step, then checks what winning writes
 * into GameLoop's progress, solved and records arrays. The second test works the pause menu
 * (menus[2]) entry by entry. Both start with an empty store, so level 2 is locked at first.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 6 and 7: a level played to its results, and the pause menu. */
public class PlayTest {
	/** Level 1 of group 1: hold 2 for the one step in which the top loops swap the odd block. */
	static final int[] FIRST_LEVEL = {0, 0, 2};

	@Test
	public void aWonLevelShowsItsResultsMarksItDoneAndOpensTheLevelsThatNeedItsShape() throws Exception {
		Phone.start();
		Phone.waitForState(0);
		Phone.enter(1, 1);
		// The same array object is checked again after the win, so the game is expected to change
		// it in place.
		byte[] progress = (byte[]) Phone.get("GameLoop", "progress");
		assertEquals("level 2 is locked", 0, progress[1]);
		Phone.win(FIRST_LEVEL);
		assertEquals(0, Phone.game("unlockIndex"));
		Thread.sleep(200);
		// Progress values seen here: 0 locked, 2 open, 3 done.
		assertEquals("done", 3, progress[0]);
		assertEquals("open", 2, progress[1]);
		assertTrue(((boolean[]) Phone.get("GameLoop", "solved"))[0]);
		int[] records = (int[]) Phone.get("GameLoop", "records");
		assertTrue("a new record", records[0] >= 0 && records[0] < 60);
		Phone.press(Phone.FIRE);
		Phone.waitForState(9);
		Phone.move(Phone.RIGHT, 4, 2);
		Phone.go(Phone.FIRE, 2);
	}

	@Test
	public void pauseRestartsSwitchesSoundAndTooltipsGivesUpAndExits() throws Exception {
		Phone.start();
		Phone.waitForState(0);
		Phone.enter(1, 1);
		Phone.pause(2);
		Object board = ((Object[]) Phone.get("GameLoop", "pieces"))[0];
		Phone.go(Phone.FIRE, 2);
		assertNotSame("restart builds the board anew", board, ((Object[]) Phone.get("GameLoop", "pieces"))[0]);

		// The soft key in play opens the pause menu on entry 1, state 10.
		Phone.go(Phone.SOFT, 10);
		assertEquals(1, Phone.menu(2));
		Phone.go(Phone.FIRE, 2); // back to game
		Phone.pause(4);
		Phone.go(Phone.FIRE, 2);
		assertEquals(Boolean.FALSE, Phone.get("GameLoop", "soundOn"));
		assertEquals("sound on", Phone.label(1, 3));

		Phone.pause(5);
		Phone.go(Phone.FIRE, 2);
		assertEquals(Boolean.FALSE, Phone.get("GameLoop", "tooltipsOn"));
		assertEquals("tooltips on", Phone.label(2, 5));

		Phone.pause(3);
		Phone.press(Phone.FIRE);
		Phone.waitForState(9);
		assertEquals("given up, not done", 2, ((byte[]) Phone.get("GameLoop", "progress"))[0]);

		Phone.go(Phone.FIRE, 2);
		// Entry 6 is reached going up from entry 1 past the wrap, as pause does for entries above
		// 3.
		Phone.pause(6);
		Phone.press(Phone.FIRE);
		Thread.sleep(300);
		assertFalse(Phone.running());
	}
}
