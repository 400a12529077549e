/*
 * Tests GameLoop's level parsing without the emulator. It writes level strings into the private
 * levelData array and calls the private loadLevel and setupBoard by reflection. The first test
 * checks how a hand-made string splits into board, requirements, shape, notes and rule. The second
 * reads the 49 strings of d.dat in order and checks that each shape is won before any level
 * requires it.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/** GameLoop.loadLevel and setupBoard on a level string, and the 49 levels of d.dat. */
public class LevelTest {
	/**
	 * The instance exists only so the private methods can be invoked on it; the results are read
	 * from GameLoop's static fields.
	 */
	private final GameLoop game = new GameLoop(null, null);

	private static char[][] levels() throws Exception {
		Field f = GameLoop.class.getDeclaredField("levelData");
		f.setAccessible(true);
		return (char[][]) f.get(null);
	}

	/**
	 * A negative level picks the no-argument method, such as setupBoard; otherwise the int
	 * overload, such as loadLevel, gets level.
	 */
	private void call(String name, int level) throws Exception {
		if (level < 0) {
			Method m = GameLoop.class.getDeclaredMethod(name);
			m.setAccessible(true);
			m.invoke(game);
		} else {
			Method m = GameLoop.class.getDeclaredMethod(name, int.class);
			m.setAccessible(true);
			m.invoke(game, Integer.valueOf(level));
		}
	}

	@Test
	public void aLevelStringGivesTheBoardThenFeedRequirementsShapeGoalAndRule() throws Exception {
		// Four header characters come first; the leading 5 becomes loop 0's lastPosition. Then 32
		// board characters follow, eight slots for each of the four loops, so the last '1' lands
		// in pieces[3].items[7]. The rest is fields split at ';': "04" becomes requirements, "-"
		// leaves unlockIndex negative and 25 becomes flags.
		levels()[0] = ("5123" + "0-9-----" + "--------" + "--------" + "-------1" + "12;04;-;swap themj;25").toCharArray();
		call("loadLevel", 0);
		assertEquals("04", new String(GameLoop.requirements));
		assertTrue("no shape", GameLoop.unlockIndex < 0);
		assertEquals("swap themj", new String(GameLoop.notes));
		assertEquals(25, GameLoop.flags);
		// setupBoard is run with levelIndex 0, the slot that loadLevel was given.
		GameLoop.levelIndex = 0;
		call("setupBoard", -1);
		assertEquals(5, GameLoop.pieces[0].lastPosition);
		assertEquals(0, GameLoop.pieces[0].items[0].type);
		assertNull(GameLoop.pieces[0].items[1]);
		assertEquals(9, GameLoop.pieces[0].items[2].type);
		assertEquals("a drop is not counted", 1, GameLoop.pieces[0].itemCount);
		assertEquals(1, GameLoop.pieces[3].items[7].type);
		assertEquals("rules above 16 feed", 10, Dispenser.queueSize);
		for (int i = 0; i < 10; i++)
			assertTrue(Dispenser.queue[i] == 1 || Dispenser.queue[i] == 2);

		// Every board slot holds 0, the shape field "1" sets unlockIndex, the empty requirements
		// field gives a zero-length array and rule 0 feeds nothing.
		levels()[0] = ("0123" + "00000000000000000000000000000000" + "0;;1;goj;0").toCharArray();
		call("loadLevel", 0);
		call("setupBoard", -1);
		assertEquals(1, GameLoop.unlockIndex);
		assertEquals(0, GameLoop.requirements.length);
		assertEquals("plain levels do not feed", 0, Dispenser.queueSize);
	}

	@Test
	public void theFortyNineLevelsOpenInOrderWinEveryShapeAndUseEveryRule() throws Exception {
		DataInputStream in = new DataInputStream(new FileInputStream("src/main/resources/d.dat"));
		boolean[] won = new boolean[9];
		StringBuffer rules = new StringBuffer(",");
		// A shape counts as won only after its own level is loaded, so every requirement must be
		// met by an earlier level.
		for (int i = 0; i < 49; i++) {
			levels()[i] = in.readUTF().toCharArray();
			call("loadLevel", i);
			assertEquals("level " + i + " needs shapes", i > 0, GameLoop.requirements.length > 0);
			for (int j = 0; j < GameLoop.requirements.length; j++)
				assertTrue("level " + i + " needs a shape won before it", won[GameLoop.requirements[j] - '0']);
			if (GameLoop.unlockIndex >= 0)
				won[GameLoop.unlockIndex] = true;
			assertTrue(GameLoop.notes.length > 0);
			rules.append(GameLoop.flags).append(',');
		}
		in.close();
		assertEquals("the last level wins shape 8", 8, GameLoop.unlockIndex);
		for (int i = 0; i < 9; i++)
			assertTrue("shape " + i, won[i]);
		// Each rule is searched with commas on both sides, so 2 does not match inside 20 or 21.
		int[] used = {0, 1, 2, 4, 8, 9, 12, 16, 17, 20, 21, 22, 23, 24, 25, 26, 30, 31, 34};
		for (int i = 0; i < used.length; i++)
			assertTrue("rule " + used[i], rules.toString().indexOf("," + used[i] + ",") >= 0);
	}
}
