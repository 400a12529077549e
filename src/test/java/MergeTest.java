import static org.junit.Assert.*;

import org.junit.Test;

/** Job 6 on a merge level: 7 takes blocks onto the merge track, which pairs them; 9 hands them on. */
public class MergeTest {
	@Test
	public void sevenTakesTwoBlocksThatMergeAndNineHandsTheResultToTheLastLoop() throws Exception {
		Phone.start(Phone.savedGame(1, 1, false));
		Phone.waitForState(0);
		Phone.enter(1, 5); // a 0 and a 1 on loop 2 to merge into the 4 that loop 3 needs
		assertEquals(2, Phone.game("flags"));
		Phone.play(new int[] {0, 7, 0, 0, 7, 0, 0, 9}, new Phone.Look() {
			public void at(int step) throws Exception {
				if (step == 3)
					assertEquals("the 0 is on the track", 0, type(Phone.loop(5, "slots"), 0));
				if (step == 7) {
					assertEquals("one block is left: the merged one", 1, ((Integer) Phone.loop(5, "itemCount")).intValue());
					assertEquals(4, type(Phone.loop(5, "slots"), 0));
					assertEquals("the merge flashed", -1, ((Integer) Phone.loop(4, "lastPosition")).intValue());
				}
			}
		});
		Phone.waitFor("state", 4, 20000);
		assertEquals(0, ((Integer) Phone.loop(5, "itemCount")).intValue());
	}

	static int type(Object slots, int i) throws Exception {
		Object item = ((Object[]) slots)[i];
		return item.getClass().getField("type").getInt(item);
	}
}
