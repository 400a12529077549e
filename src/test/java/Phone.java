import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The game's jar started in the emulator with no display, as a player has it: keys go to its
 * canvas, and what it shows is read from its own state.
 */
final class Phone {
	static final int SOFT = -6, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	/** The lines the Sound stand-in printed, one for each sound played. */
	static final Vector sounds = new Vector();
	private static Common emulator;

	/** Starts the game with an empty record store. */
	static void start() throws Exception {
		start(new MemoryRecordStoreManager());
	}

	/**
	 * Ends the running game, as the phone does, and starts it again from its jar with a fresh
	 * class loader; a null store keeps the record store of the last run.
	 */
	static void start(MemoryRecordStoreManager store) throws Exception {
		stop();
		if (store != null)
			emulator.setRecordStoreManager(store);
		emulator.initMIDlet(true);
		boot();
	}

	/** Waits for the game to leave its boot state; its loop runs by then, so ending it stops it. */
	private static void boot() throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (game("state") == 22) // the boot state loads
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the game did not leave its boot screen");
			else
				Thread.sleep(5);
	}

	/** Starts the emulator once, then ends the game that is running, if any. */
	private static void stop() throws Exception {
		if (emulator == null) {
			Logger.removeAllAppenders();
			Logger.addAppender(new LoggerAppender() {
				public void append(LoggingEvent event) {
					if (event.getMessage().startsWith("Sound.play"))
						sounds.addElement(event.getMessage());
				}
			});
			Headless.main(new String[] {"--rms", "memory", "--appclasspath", System.getProperty("game.jar"), "--quiet", "Rotobotix"});
			Field instance = Common.class.getDeclaredField("instance");
			instance.setAccessible(true);
			emulator = (Common) instance.get(null);
			boot();
		}
		if (running())
			MIDletBridge.getMIDletAccess().destroyApp(true);
	}

	/** A record store whose record 1 was deleted while another remains: it can't be read or saved. */
	static MemoryRecordStoreManager brokenStore() throws Exception {
		stop();
		MemoryRecordStoreManager store = new MemoryRecordStoreManager();
		emulator.setRecordStoreManager(store);
		RecordStore records = RecordStore.openRecordStore("rotobotix_data", true);
		records.addRecord(new byte[1], 0, 1);
		records.addRecord(new byte[1], 0, 1);
		records.deleteRecord(1);
		records.closeRecordStore();
		return store;
	}

	/**
	 * A record store holding a saved game in the layout of GameLoop.saveRecords: the first levels
	 * done with a best time of 30 s, the first shapes won, sound and tooltips on.
	 */
	static MemoryRecordStoreManager savedGame(int levelsDone, int shapesWon, boolean movie) throws Exception {
		stop();
		MemoryRecordStoreManager store = new MemoryRecordStoreManager();
		emulator.setRecordStoreManager(store);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int i = 49; --i >= 0;)
			out.writeInt(i < levelsDone ? 30 : -1);
		for (int i = 9; --i >= 0;)
			out.writeBoolean(i < shapesWon);
		for (int i = 49; --i >= 0;)
			out.writeByte(i < levelsDone ? 1 : 0);
		out.writeBoolean(true);
		out.writeBoolean(true);
		out.writeBoolean(movie);
		RecordStore records = RecordStore.openRecordStore("rotobotix_data", true);
		records.addRecord(bytes.toByteArray(), 0, bytes.size());
		records.closeRecordStore();
		return store;
	}

	static boolean running() {
		return MIDletBridge.getMIDletContext() != null && !MIDletBridge.getMIDletContext().isLauncher();
	}

	static Object get(String className, String field) throws Exception {
		return MIDletResourceLoader.classLoader.loadClass(className).getField(field).get(null);
	}

	static int game(String field) throws Exception {
		return ((Integer) get("GameLoop", field)).intValue();
	}

	/** A field of a loop (0-3), of the merge track (5) or of GameLoop.pieces[4]. */
	static Object loop(int i, String field) throws Exception {
		Object track = i == 5 ? get("GameLoop", "mergeTrack") : ((Object[]) get("GameLoop", "pieces"))[i];
		return track.getClass().getField(field).get(track);
	}

	static int menu(int i) throws Exception {
		Object list = ((Object[]) get("GameLoop", "menus"))[i];
		return list.getClass().getField("selected").getInt(list);
	}

	static String label(int i, int j) throws Exception {
		Object list = ((Object[]) get("GameLoop", "menus"))[i];
		return ((String[]) list.getClass().getField("items").get(list))[j];
	}

	static void down(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
	}

	static void up(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
	}

	/** A key held until the canvas has it and for three ticks of the game loop more, then let go. */
	static void press(int key) throws Exception {
		down(key);
		waitFor("Selection", "keyCode", key);
		Thread.sleep(180);
		up(key);
		if (running())
			waitFor("Selection", "keyCode", 0);
		Thread.sleep(130);
	}

	private static void waitFor(String className, String field, int value) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (((Integer) get(className, field)).intValue() != value)
			if (System.currentTimeMillis() > end)
				throw new AssertionError(className + "." + field + " stayed " + get(className, field) + ", not " + value);
			else
				Thread.sleep(2);
	}

	/** Waits for a GameLoop field to take a value, and fails after the timeout. */
	static void waitFor(String field, int value, long timeout) throws Exception {
		waitFor(field, value, timeout, value);
	}

	/**
	 * Waits for a GameLoop field to take a value and keep it for more than a tick, passing with a
	 * key a notice that may show first.
	 */
	static void waitFor(String field, int value, long timeout, int notice) throws Exception {
		long end = System.currentTimeMillis() + timeout;
		for (;;) {
			if (game(field) == value) {
				Thread.sleep(80);
				if (game(field) == value)
					return;
			} else if (game(field) == notice)
				press(FIRE);
			if (System.currentTimeMillis() > end)
				throw new AssertionError("GameLoop." + field + " stayed " + game(field) + ", not " + value);
			Thread.sleep(5);
		}
	}

	static void waitForState(int state) throws Exception {
		waitFor("state", state, 10000);
	}

	/** Presses a key, then waits for the state that it leads to. */
	static void go(int key, int state) throws Exception {
		press(key);
		waitForState(state);
	}

	/** Presses a key and waits for a menu's selection to move to an entry. */
	static void move(int key, int menu, int entry) throws Exception {
		press(key);
		long end = System.currentTimeMillis() + 5000;
		while (menu(menu) != entry || game("state") == 5)
			if (System.currentTimeMillis() > end)
				throw new AssertionError("menu " + menu + " stayed on " + menu(menu) + ", not " + entry);
			else
				Thread.sleep(5);
	}

	/** Pauses play and moves to an entry of the pause menu (1-6), the short way round. */
	static void pause(int entry) throws Exception {
		go(FIRE, 10);
		if (entry <= 3)
			for (int i = 2; i <= entry; i++)
				move(DOWN, 2, i);
		else
			for (int i = 6; i >= entry; i--)
				move(UP, 2, i);
	}

	/** From the title, through the notices where they show, into a level (group and level 1-7). */
	static void enter(int group, int level) throws Exception {
		go(FIRE, 1);
		press(FIRE);
		waitFor("state", 13, 5000, 18);
		for (int i = 1; i <= group; i++)
			move(UP, 3, i);
		press(FIRE);
		waitFor("state", 9, 5000, 19);
		for (int i = 1; i <= level; i++)
			move(RIGHT, 4, i);
		go(FIRE, 2);
	}

	/**
	 * Plays the level now in state 2: each key is held for one step of ten ticks (0 holds none),
	 * the steps lined up with the loops' turn.
	 */
	static void play(int[] steps) throws Exception {
		play(steps, null);
	}

	/** Something to look at on the board at the start of each step. */
	interface Look {
		void at(int step) throws Exception;
	}

	static void play(int[] steps, Look look) throws Exception {
		waitForState(2);
		for (int i = 0; i <= steps.length; i++) {
			// A step starts when loop 0 is five ticks past a hand-off; the first, when the loops
			// are where they were five ticks into the level.
			boolean turning = turnTo(i == 0 ? 80 : 10, i == 0 ? 75 : 5);
			if (i > 0 && steps[i - 1] != 0)
				up(steps[i - 1] + '0');
			if (!turning)
				return;
			if (look != null)
				look.at(i);
			if (i < steps.length && steps[i] != 0)
				down(steps[i] + '0');
			while (((Integer) loop(0, "phase")).intValue() % 10 == 5 && turning())
				Thread.sleep(2);
		}
	}

	/** Waits for loop 0's phase to reach a value modulo m; false when the loops stopped turning. */
	private static boolean turnTo(int m, int value) throws Exception {
		while (((Integer) loop(0, "phase")).intValue() % m != value)
			if (turning())
				Thread.sleep(2);
			else
				return false;
		return turning();
	}

	/** The loops turn only in play (state 2) and while a loop turns to its next shape (11). */
	private static boolean turning() throws Exception {
		return game("state") == 2 || game("state") == 11;
	}

	/** Plays the level now in state 2 through to its results screen. */
	static void win(int[] steps) throws Exception {
		play(steps);
		waitFor("state", 4, 20000);
	}
}
