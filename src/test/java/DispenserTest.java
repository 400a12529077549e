/*
 * Checks Dispenser's static queue and its spawn and advance steps against a Track built by hand.
 * The queue is static and shared, so the first test empties it with ten dequeues and the second
 * sets queueSize itself.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Dispenser: the queue of blocks to feed, and where a fed block lands. */
public class DispenserTest {
	@Test
	public void theQueueHoldsTenAndShiftsDown() {
		for (int i = 10; --i >= 0;)
			Dispenser.dequeue();
		assertEquals(0, Dispenser.queueSize);
		// Eleven enqueues into room for ten keep 0 to 9 and drop the 10; a dequeue then shifts 1
		// to the front.
		for (int i = 0; i < 11; i++)
			Dispenser.enqueue(i);
		assertEquals(10, Dispenser.queueSize);
		Dispenser.dequeue();
		assertEquals(9, Dispenser.queueSize);
		assertEquals(1, Dispenser.queue[0]);
		assertEquals(9, Dispenser.queue[8]);
	}

	@Test
	public void aFedBlockLandsInTheSlotFoundEmptyAndCounts() {
		GameLoop.soundOn = false;
		Track loop = new Track(39, 39, -1);
		Dispenser.track = loop;
		Dispenser.queueSize = 0;
		Dispenser.enqueue(2);
		// spawn starts a block only when the phase brings empty slot 6 under it; phase 8 does not,
		// phase 9 does.
		loop.phase = 8;
		Dispenser.spawn();
		assertFalse("slot 6 is at offset 68, not 69", Dispenser.active);
		loop.phase = 9;
		Dispenser.spawn();
		assertTrue(Dispenser.active);
		assertEquals(2, Dispenser.current.type);
		for (int i = 0; i < 9; i++) {
			loop.phase--; // the loop turns on while the block travels
			Dispenser.advance();
		}
		assertFalse(Dispenser.active);
		assertEquals(2, loop.items[6].type);
		assertEquals(1, loop.itemCount);
	}
}
