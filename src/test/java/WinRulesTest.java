/*
 * Tests GameLoop.handleInput by calling it through reflection on hand-built boards of four Track
 * loops, a fifth Track and a MergeTrack, then reading the results from GameLoop's static fields.
 * Because those fields are shared and outlive any one game, anEmptyBoard resets them before each
 * test and again inside tests that try several boards. board sets the level flags, the loop
 * positions and loop 0's blocks. check runs one pass and reports whether the level was won.
 * finishClearing is needed between passes when a clear must complete first.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/** GameLoop.handleInput in play: which loops clear, where they turn, when a level is won, what a held key links. */
public class WinRulesTest {
	private GameLoop game;

	@Before
	public void anEmptyBoard() throws Exception {
		// Both constructor arguments are null; the tests use only handleInput and static state.
		game = new GameLoop(null, null);
		GameLoop.soundOn = false;
		GameLoop.state = 2;
		GameLoop.score = 0;
		GameLoop.selected = -1;
		set("mergeCount", 0);
		for (int i = 0; i < 4; i++)
			GameLoop.pieces[i] = new Track(39 + i % 2 * 45, 39 + i / 2 * 45, 1);
		GameLoop.pieces[4] = new Track(39, -6, 0);
		GameLoop.mergeTrack = new MergeTrack(39, 128, 0);
		Selection.keyCode = 0;
	}

	/** Positions of the four loops, and the blocks of loop 0. */
	private void board(int flags, int[] positions, int[] blocks) {
		GameLoop.flags = flags;
		for (int i = 0; i < 4; i++)
			GameLoop.pieces[i].lastPosition = GameLoop.pieces[i].targetPosition = positions[i];
		for (int j = 0; j < blocks.length; j++) {
			GameLoop.pieces[0].items[j] = new Item(blocks[j]);
			// Type 9 fills a slot without counting toward itemCount, so {0, 9} gives two items but
			// a count of 1.
			if (blocks[j] != 9)
				GameLoop.pieces[0].itemCount++;
		}
	}

	/** One pass of handleInput; true when the level is won. */
	private boolean check() throws Exception {
		Method m = GameLoop.class.getDeclaredMethod("handleInput");
		m.setAccessible(true);
		m.invoke(game);
		// State 7 is what every test treats as a won level.
		return GameLoop.state == 7;
	}

	/** Lets a clearing loop finish, as the ticks of play do. */
	private void finishClearing() {
		for (int i = 0; i < 15; i++)
			GameLoop.pieces[0].update();
		// After the updates, lastPosition is snapped to the target and state is reset to 2, so the
		// next pass sees a standing loop in play.
		GameLoop.pieces[0].lastPosition = GameLoop.pieces[0].targetPosition;
		GameLoop.state = 2;
	}

	private void set(String name, int value) throws Exception {
		// The field is static, so it is written with a null receiver.
		Field f = GameLoop.class.getDeclaredField(name);
		f.setAccessible(true);
		f.setInt(null, value);
	}

	private int mergeCount() throws Exception {
		Field f = GameLoop.class.getDeclaredField("mergeCount");
		f.setAccessible(true);
		return f.getInt(null);
	}

	@Test
	public void aLoopClearsOnlyWithTwoOrMoreBlocksAllOfItsShapeOrDrops() throws Exception {
		board(0, new int[] {0, 1, 2, 3}, new int[] {0, 9});
		check();
		assertEquals("one block and a drop", 0, GameLoop.pieces[0].state);
		GameLoop.pieces[0].items[2] = new Item(1);
		GameLoop.pieces[0].itemCount++;
		check();
		assertEquals("a block of another shape", 0, GameLoop.pieces[0].state);
		GameLoop.pieces[0].items[2].type = 0;
		// Items are now shape 0, 9 and 0: two matching blocks plus a drop, which is enough to
		// start a clear.
		assertFalse("not while the loop clears", check());
		assertEquals(2, GameLoop.pieces[0].state);
		// Score 2 matches the two blocks cleared.
		assertEquals(2, GameLoop.score);
		// selected 0 with keyCode 50 stands for a held link, so loop 1's two matching blocks must
		// stay uncleared.
		GameLoop.selected = 0; // a held link
		Selection.keyCode = 50;
		GameLoop.pieces[1].items[0] = new Item(1);
		GameLoop.pieces[1].items[1] = new Item(1);
		GameLoop.pieces[1].itemCount = 2;
		GameLoop.pieces[0].state = 0;
		check();
		assertEquals("no clear while a link is held", 0, GameLoop.pieces[1].state);
	}

	@Test
	public void sevenLinksTheMergeTrackOnlyToAnIdleThirdLoop() throws Exception {
		board(2, new int[] {0, 1, 2, 3}, new int[0]);
		GameLoop.pieces[2].state = 2; // loop 2 clears while loop 0 stands
		check();
		Selection.keyCode = 55;
		check();
		assertEquals(-1, GameLoop.selected);
		assertNull(GameLoop.mergeTrack.neighbor);
	}

	@Test
	public void plainLevelsWantNoBlocksAndBitFourNotEvenADrop() throws Exception {
		board(0, new int[] {0, 1, 2, 3}, new int[] {9});
		assertTrue(check());
		GameLoop.state = 2;
		GameLoop.flags = 4;
		assertFalse(check());
		GameLoop.pieces[0].items[0] = null;
		GameLoop.mergeTrack.itemCount = 1;
		assertFalse("a block on the merge track", check());
		GameLoop.mergeTrack.itemCount = 0;
		assertTrue(check());
	}

	@Test
	public void scoreLevelsWantFifteenOrTwentyFive() throws Exception {
		board(20, new int[] {0, 1, 2, 3}, new int[] {0});
		GameLoop.score = 14;
		assertFalse(check());
		GameLoop.score = 15;
		assertTrue(check());
		GameLoop.state = 2;
		GameLoop.flags = 21;
		assertFalse(check());
		GameLoop.score = 25;
		assertTrue(check());
	}

	@Test
	public void eightBlocksClearedAtOnceWinBitSixteenAndAtShapeZeroFlagThirtyFour() throws Exception {
		board(16, new int[] {1, 1, 2, 3}, new int[] {1, 1, 1, 1, 1, 1, 1, 1});
		check();
		finishClearing();
		// Loop 0 held eight shape-1 blocks, so mergeCount reaches 8 once the clear finishes.
		assertEquals(8, mergeCount());
		assertTrue(check());

		anEmptyBoard();
		board(34, new int[] {1, 1, 2, 3}, new int[] {1, 1, 1, 1, 1, 1, 1, 1});
		check();
		finishClearing();
		assertFalse("eight, but not at shape 0", check());

		anEmptyBoard();
		board(34, new int[] {0, 1, 2, 3}, new int[] {0, 0, 0, 0, 0, 0, 0, 0});
		check();
		assertEquals(1, GameLoop.pieces[0].targetPosition);
		finishClearing();
		assertTrue(check());
	}

	@Test
	public void clearedLoopsTurnByTheLevelsRule() throws Exception {
		// Each row is {flags, starting position and block shape, expected targetPosition}; for
		// example, under flags 8 a loop at 2 holding two shape-2 blocks ends up targeting -1.
		int[][] turns = {{8, 2, -1}, {24, 3, 0}, {30, 2, 4}, {30, 5, 0}, {31, 7, 4}, {34, 7, 0}, {0, 2, 2}};
		for (int i = 0; i < turns.length; i++) {
			anEmptyBoard();
			board(turns[i][0], new int[] {turns[i][1], 1, 2, 3}, new int[] {turns[i][1], turns[i][1]});
			check();
			assertEquals("flags " + turns[i][0] + " from " + turns[i][1], turns[i][2], GameLoop.pieces[0].targetPosition);
		}
	}

	@Test
	public void shapeLevelsWantAllLoopsAlikeAtZeroOrAllDifferent() throws Exception {
		// Each row is {flags, then the positions of loops 0 to 3}.
		int[][] wins = {{24, 2, 2, 2, 2}, {25, 0, 0, 0, 0}, {26, 3, 1, 0, 2}};
		int[][] not = {{24, 2, 2, 3, 2}, {25, 0, 1, 0, 0}, {26, 3, 1, 3, 2}};
		for (int i = 0; i < wins.length; i++) {
			anEmptyBoard();
			board(wins[i][0], new int[] {wins[i][1], wins[i][2], wins[i][3], wins[i][4]}, new int[0]);
			assertTrue("flags " + wins[i][0], check());
			anEmptyBoard();
			board(not[i][0], new int[] {not[i][1], not[i][2], not[i][3], not[i][4]}, new int[0]);
			assertFalse("flags " + not[i][0], check());
		}
	}
}
