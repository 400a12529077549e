/*
 * Measures BitmapFont glyph widths inside the running game. The class is loaded through the
 * emulator's MIDlet class loader, so it is reached only by reflection. width renders a string and
 * reads the width of the returned image.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/** BitmapFont in the running game: which glyph, and so which width, each character takes. */
public class FontTest {
	private static int width(String text) throws Exception {
		Class font = org.microemu.app.util.MIDletResourceLoader.classLoader.loadClass("BitmapFont");
		Method render = font.getMethod("renderString", new Class[] {String.class, int.class});
		// renderString is static, so invoke gets null as its target; the int argument is passed as
		// 0.
		Object image = render.invoke(null, new Object[] {text, Integer.valueOf(0)});
		return ((Integer) image.getClass().getMethod("getWidth", new Class[0]).invoke(image, new Object[0])).intValue();
	}

	@Test
	public void digitsLettersLowercaseCellsAndExtrasTakeTheirOwnWidths() throws Exception {
		Phone.start();
		Phone.waitForState(0);
		assertEquals("two 8 px glyphs and 1 px between", 17, width("MM"));
		assertEquals("1 is narrow", 3, width("1"));
		assertEquals("Z's own cell", 2, width("Z"));
		assertEquals("a.png is wider than 56 px, so z has its own cell", 4, width("z"));
		assertEquals("the first extra, '.'", 4, width("."));
		assertEquals("an unknown character takes glyph 0's width", 5, width("?"));
	}
}
