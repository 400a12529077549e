/*
 * Tests Track without the emulator. Before each test the top-left and top-right loops are built
 * and linked as neighbours. One update on a loop then moves or trades what sits in the two
 * touching slots. put places an item and counts it, leaving drops (type 9) out of itemCount.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Track: what passes between two linked loops where they touch. */
public class TrackTest {
	private Track left, right;

	@Before
	public void linkTheTopLoops() {
		GameLoop.soundOn = false;
		left = new Track(39, 39, -1);
		right = new Track(84, 39, 1);
		left.neighbor = right;
		right.neighbor = left;
		// With both phases 0, the left loop's slot 0 touches the right loop's slot 4.
	}

	private static Item put(Track track, int slot, int type) {
		track.items[slot] = new Item(type);
		// Drops are left out of itemCount, as setupBoard also does for a board with a drop.
		if (type != 9)
			track.itemCount++;
		return track.items[slot];
	}

	@Test
	public void aBlockMovesIntoAnEmptySlotAndTwoBlocksTradePlaces() {
		Item block = put(left, 0, 1);
		left.update();
		assertNull(left.items[0]);
		assertSame(block, right.items[4]);
		assertEquals(0, left.itemCount);
		assertEquals(1, right.itemCount);

		// A second block in slot 0 meets the first in the right loop's slot 4, and the two swap,
		// leaving each count at 1.
		Item other = put(left, 0, 2);
		left.update();
		assertSame(other, right.items[4]);
		assertSame(block, left.items[0]);
		assertEquals(1, left.itemCount);
		assertEquals(1, right.itemCount);
	}

	@Test
	public void aDropDestroysTheBlockItMeetsFromEitherSide() {
		Item drop = put(left, 0, 9);
		put(right, 4, 3);
		left.update();
		assertNull(left.items[0]);
		assertSame(drop, right.items[4]);
		assertEquals(0, right.itemCount);

		// Relinking builds new loops, so the second half starts from empty slots.
		linkTheTopLoops();
		drop = put(right, 4, 9);
		put(left, 0, 3);
		right.update(); // the right loop's drop meets the left loop's block
		assertSame(drop, left.items[0]);
		assertNull(right.items[4]);
		assertEquals(0, left.itemCount);
	}

	@Test
	public void nothingPassesToAClearingLoop() {
		Item block = put(left, 0, 1);
		// State 2 marks the right loop as clearing, so the block stays in the left loop.
		right.state = 2;
		left.update();
		assertSame(block, left.items[0]);
	}

	@Test
	public void aClearingLoopEmptiesThenTurnsToItsNextShape() {
		put(left, 1, 0);
		put(left, 5, 9);
		left.neighbor = null;
		left.state = 2;
		// Unlinked and in state 2, eight updates empty the loop. Seven more end with state 0,
		// lastPosition -1 and GameLoop.state 11.
		left.targetPosition = 3;
		for (int i = 0; i < 8; i++)
			left.update();
		assertNull(left.items[1]);
		assertNull(left.items[5]);
		for (int i = 0; i < 7; i++)
			left.update();
		assertEquals(0, left.state);
		assertEquals(-1, left.lastPosition);
		assertEquals(11, GameLoop.state);
	}

	@Test
	public void dropsFallUntilTheyLeaveTheScreen() {
		put(left, 2, 9);
		left.items[2].x = 60;
		left.items[2].y = 120;
		// moveDrops returns true while a drop is still falling and false once none is left.
		assertTrue(left.moveDrops());
		for (int i = 0; i < 9; i++) // at least 1 px down each time
			left.moveDrops();
		assertNull(left.items[2]);
		assertFalse(left.moveDrops());
	}
}
