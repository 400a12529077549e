/*
 * Works the title, the main menu (menus[0]) and the options menu (menus[1]) by key presses,
 * checking selections, labels and the states that choices lead to. openOptions and openOption
 * expect the game on the title or the main menu and are shared by the tests. The reset test
 * restarts with a null store to show that its effect was written to the record store.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 2 and 3: the title, the main menu and the options menu. */
public class MenuTest {
	@Test
	public void anyKeyOpensTheMainMenuWhereUpAndDownWrapAndExitEndsTheMIDlet() throws Exception {
		Phone.start();
		Phone.waitForState(0);
		// A key, here '3', leaves the title for the main menu in state 1.
		Phone.go('3', 1);
		assertEquals("start", Phone.label(0, 0));
		Phone.move(Phone.DOWN, 0, 1);
		assertEquals("menu", Phone.label(0, 1));
		Phone.move(Phone.UP, 0, 0);
		// UP from entry 0 wraps to entry 2, where the soft key ends the MIDlet.
		Phone.move(Phone.UP, 0, 2);
		Phone.press(Phone.SOFT);
		Thread.sleep(300);
		assertFalse("the MIDlet ended", Phone.running());
	}

	/** From the title, or from the main menu, to the options on "back". */
	private static void openOptions() throws Exception {
		// From the title, the main menu is opened first and moved to entry 1, whose fire opens the
		// options in state 12.
		if (Phone.game("state") == 0) {
			Phone.go(Phone.FIRE, 1);
			Phone.move(Phone.DOWN, 0, 1);
		}
		Phone.go(Phone.FIRE, 12);
		assertEquals(1, Phone.menu(1));
	}

	/** From the main menu to an entry of the options. */
	private static void openOption(int entry) throws Exception {
		openOptions();
		// Starts at 2 because openOptions leaves entry 1 selected.
		for (int i = 2; i <= entry; i++)
			Phone.move(Phone.DOWN, 1, i);
	}

	@Test
	public void optionsShowAboutSwitchSoundAndResetOnlyOnYes() throws Exception {
		Phone.start(Phone.savedGame(7, 2, false));
		Phone.waitForState(0);
		openOptions();
		Phone.move(Phone.UP, 1, 4); // wraps past "back"; no "view movie" yet
		Phone.move(Phone.UP, 1, 3);
		Phone.move(Phone.UP, 1, 2);
		Phone.go(Phone.FIRE, 16);
		Phone.go(Phone.FIRE, 1);

		openOption(3);
		Phone.go(Phone.FIRE, 1);
		assertEquals(Boolean.FALSE, Phone.get("GameLoop", "soundOn"));
		assertEquals("sound on", Phone.label(1, 3));
		assertEquals("sound on", Phone.label(2, 4));

		openOption(4);
		Phone.go(Phone.FIRE, 17);
		// The yes/no menu (menus[5]) must open with "no" selected, so a stray fire keeps the
		// progress.
		assertEquals("no", Phone.label(5, Phone.menu(5)));
		Phone.go(Phone.FIRE, 1);
		assertEquals("no keeps the progress", 7, Phone.game("completedCount"));

		openOption(4);
		Phone.go(Phone.FIRE, 17);
		// Down to entry 5 of menus[5], then fire confirms the reset.
		Phone.move(Phone.DOWN, 5, 5);
		Phone.go(Phone.FIRE, 1);
		assertEquals(0, Phone.game("completedCount"));
		assertEquals(-1, ((int[]) Phone.get("GameLoop", "records"))[0]);
		assertFalse(((boolean[]) Phone.get("GameLoop", "solved"))[0]);

		Phone.start(null);
		assertEquals("the reset was saved", 0, Phone.game("completedCount"));
	}

	@Test
	public void theMovieIsOfferedOnceUnlockedAndAKeyEndsIt() throws Exception {
		// The saved game has the movie flag set, so the options offer "view movie" as entry 5.
		Phone.start(Phone.savedGame(49, 9, true));
		Phone.waitForState(0);
		openOptions();
		Phone.move(Phone.UP, 1, 5);
		assertEquals("view movie", Phone.label(1, 5));
		Phone.go(Phone.FIRE, 15);
		Phone.go(Phone.FIRE, 1);
	}
}
