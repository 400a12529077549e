import static org.junit.Assert.*;

import org.junit.Test;

/** Job 8: the last of the 49 levels leads to the ending text, then the movie. */
public class EndingTest {
	/** Group 7, level 7: swap on the top loops, then on the bottom ones. */
	static final int[] LAST_LEVEL = {0, 0, 2, 0, 8};

	@Test
	public void finishingTheLastLevelShowsTheEndingThenTheMovieAndUnlocksIt() throws Exception {
		Phone.start(Phone.savedGame(48, 8, false));
		Phone.waitForState(0);
		Phone.enter(7, 7);
		assertEquals(48, Phone.game("levelIndex"));
		Phone.win(LAST_LEVEL);
		assertTrue("shape 8", ((boolean[]) Phone.get("GameLoop", "solved"))[8]);
		Phone.go(Phone.FIRE, 14);
		assertEquals(Boolean.TRUE, Phone.get("GameLoop", "movieUnlocked"));
		assertEquals("view movie", Phone.label(1, 5));
		Phone.go(Phone.FIRE, 15);
		Thread.sleep(500);
		Phone.go(Phone.FIRE, 0);
	}
}
