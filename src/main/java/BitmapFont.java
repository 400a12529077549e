/*
 * Renders text as a new Image using 8-pixel-tall glyphs cut from the sheet /a.png. loadFont or
 * loadFontWithWidths must run first, setting the static sheet, extra-character list and width
 * table that renderChars reads; renderString and renderChar just wrap their input for it.
 * renderChars measures the text right to left, fills the background, then clips each glyph from
 * the sheet in a second right-to-left pass.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    private static Image fontImage;
    private static char[] charset;
    private static byte[] widths;
    private static int glyphOffset;

    public static void loadFont(String chars) {
        try {
            fontImage = Image.createImage("/a.png");
            // A sheet wider than 56 pixels has its own lowercase glyphs: digits take 0-9,
            // uppercase 10-35, lowercase 36-61, and extra characters follow at 36 plus this
            // offset.
            if (fontImage.getWidth() > 56) {
                glyphOffset = 26;
            }
            charset = chars.toCharArray();
            widths = new byte[36 + glyphOffset + charset.length];

            for (int i = 0; i < widths.length; i++) {
                widths[i] = 8; // Default glyph width of 8 pixels
            }
        } catch (Exception e) {
            System.out.println("Problem loading font image: a.png");
            System.out.println(e.toString());
        }
    }

    public static void loadFontWithWidths(String chars, byte[] data) {
        loadFont(chars);
        // Overwrites widths from index 0; later entries keep 8, and data longer than the table
        // makes arraycopy throw.
        System.arraycopy(data, 0, widths, 0, data.length);
    }

    public static Image renderString(String text, int background) {
        return renderChars(text.toCharArray(), background);
    }

    public static Image renderChar(char ch, int background) {
        return renderChars(new char[]{ch}, background);
    }

    public static Image renderChars(char[] chars, int background) {
        int padding = 0;
        int totalWidth = 0;
        int index = chars.length;

        while (--index >= 0) {
            int glyphIndex = 62 + charset.length;
            char ch = chars[index];

            if ((ch > 47) && (ch < 58)) {
                glyphIndex = (ch - 48);
            } else if ((ch > 64) && (ch < 91)) {
                glyphIndex = (ch - 55);
            } else if ((ch > 96) && (ch < 123)) {
                glyphIndex = (ch - 87 + glyphOffset);
            } else {
                int j = charset.length;

                // Scanning downward means a character listed twice in charset resolves to its
                // first position.
                while (--j >= 0) {
                    if (ch == charset[j]) {
                        glyphIndex = (36 + glyphOffset + j);
                    }
                }
            }

            // An unmatched character is measured as glyph 0, the same width the drawing pass skips
            // for it.
            if (glyphIndex == (62 + charset.length)) {
                glyphIndex = 0;
            }
            totalWidth += widths[glyphIndex];
        }

        // Leaves a one-pixel gap between glyphs; padding is 0. Example: "A1" at default widths is
        // 8 + 8 + 1 = 17 by 8 pixels.
        int textWidth = totalWidth + (chars.length - 1) + padding;
        int textHeight = 8 + padding;
        Image textImage = Image.createImage(textWidth, textHeight);
        Graphics g = textImage.getGraphics();

        g.setColor(background);
        g.fillRect(0, 0, textWidth, textHeight);
        int offset = textWidth - padding;
        int i = chars.length;

        while (--i >= 0) {
            int glyphIndex = (62 + charset.length);
            char ch = chars[i];

            if ((ch > 47) && (ch < 58)) {
                glyphIndex = (ch - 48);
            } else if ((ch > 64) && (ch < 91)) {
                glyphIndex = (ch - 55);
            } else if ((ch > 96) && (ch < 123)) {
                glyphIndex = (ch - 87 + glyphOffset);
            } else {
                int j = charset.length;

                while (--j >= 0) {
                    if (ch == charset[j]) {
                        glyphIndex = (36 + glyphOffset + j);
                    }
                }
            }

            if (glyphIndex == (62 + charset.length)) {
                offset -= widths[0];
                --offset;
                continue;
            }

            byte width = widths[glyphIndex];
            offset -= width;
            // A width below 8 crops the right of the 8-pixel cell; e.g. glyph 12 is drawn with the
            // sheet 8 pixels left and 32 up.
            g.setClip(offset, 0, width + padding, 8 + padding);
            // Shifts the image so cell index (column index/8, row index%8) lands inside the clip.
            g.drawImage(fontImage, offset - ((glyphIndex >> 3) * 8), -((glyphIndex % 8) * 8), Graphics.LEFT | Graphics.TOP);
            --offset;
        }

        return textImage;
    }
}
