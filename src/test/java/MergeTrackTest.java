import static org.junit.Assert.*;

import org.junit.Test;

/** MergeTrack: what two blocks become once the second one has arrived. */
public class MergeTrackTest {
	/** The type left in slot 0, and the number of blocks left, for a pair. */
	private static int[] merge(int first, int second) {
		GameLoop.pieces[4] = new Track(39, -6, 0);
		GameLoop.pieces[4].lastPosition = 1;
		GameLoop.state = 2;
		MergeTrack track = new MergeTrack(39, 128, 0);
		track.slots[0] = new Item(first);
		track.slots[1] = new Item(second);
		track.itemCount = 2;
		track.state = 1;
		for (int i = 0; i < 21; i++) // the second block's path ends on the 21st step
			track.update();
		return new int[] {track.slots[0].type, track.itemCount, GameLoop.state};
	}

	@Test
	public void neighbouringTypesPairIntoFourToSevenWithTheMergeFlash() {
		assertArrayEquals(new int[] {4, 1, 11}, merge(1, 0));
		assertArrayEquals(new int[] {5, 1, 11}, merge(1, 2));
		assertArrayEquals(new int[] {6, 1, 11}, merge(3, 2));
		assertArrayEquals(new int[] {7, 1, 11}, merge(0, 3));
	}

	@Test
	public void twoOfAKindBecomeOneADropWinsAndOtherPairsStay() {
		assertArrayEquals(new int[] {2, 1, 11}, merge(2, 2));
		assertArrayEquals(new int[] {9, 1, 2}, merge(1, 9));
		assertArrayEquals(new int[] {0, 2, 2}, merge(0, 2));
	}
}
