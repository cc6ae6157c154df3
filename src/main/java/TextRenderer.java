/*
 * Draws multi-line text in MIDP system fonts and loads string tables from resources. setFont
 * builds the Font from the logical name and makes that name's stored palette array current, so
 * setPalette and every draw act on the font chosen last. textWidth and wrapText record the line
 * count that textHeight multiplies by the font height, so measuring must come before asking for a
 * height. All state is static and shared by every instance, and the instance draw methods all end
 * in drawBlock.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text drawing with MIDP system fonts chosen by logical name ("fontSmall", "fontBig", "console",
 * "subtitles"), each with its own palette {background (0 = transparent), ink, outline (0 = none), 0},
 * plus the .lang string tables. '~' and '\n' break lines.
 */
public class TextRenderer {

    /**
     * Every font's palette starts as a copy of this array, which is private and never written, so
     * prepareFont can always copy the defaults back.
     */
    private static final int[] DEFAULT_PALETTE = {0, 0xFFFFFFFF, 0xFF000000, 0};

    /** Palettes of the loaded fonts, by name. */
    private static final Hashtable palettes = new Hashtable();

    /** The global table, from txts.lang. */
    private static String[] strings;

    /**
     * Null until the first setFont; the measuring and drawing methods dereference it, so setFont
     * must run before any of them.
     */
    private static Font font;
    /**
     * The very array stored in palettes for the current name, not a copy, so setPalette changes
     * that font's colours until prepareFont restores them.
     */
    private static int[] palette;

    /** Line count of the text most recently wrapped or measured. */
    private static int lines;

    public static String[] loadStrings(String name) throws IOException {
        DataInputStream in = Util.openResource(name);
        String[] table = new String[in.readShort()];
        for (int i = 0; i < table.length; i++) {
            table[i] = in.readUTF();
        }
        in.close();
        // Only the txts.lang table becomes the one behind getText; other tables are just returned,
        // and loading txts.lang again replaces the global table.
        if (name.equals("txts.lang")) {
            strings = table;
        }
        return table;
    }

    /**
     * Reads the whole table, then copies count entries from index first; a range past the end
     * makes arraycopy throw.
     */
    public static String[] loadStrings(String name, int first, int count) throws IOException {
        String[] slice = new String[count];
        System.arraycopy(loadStrings(name), first, slice, 0, count);
        return slice;
    }

    /**
     * Throws NullPointerException until txts.lang has been loaded.
     */
    public static String getText(int id) {
        return strings[id];
    }

    public static String getString(int id) { return getText(id); }

    public static String lookup(int id) { return getText(id); }

    /**
     * A name already present keeps its palette, with any colours set on it; the Font itself is
     * made only in setFont.
     */
    public static void loadFont(String name) {
        if (!palettes.containsKey(name)) {
            palettes.put(name, createPalette(DEFAULT_PALETTE));
        }
    }

    public static void load(String name) { loadFont(name); }

    public static void unloadFont(String name) {
        palettes.remove(name);
    }

    public static void unload(String name) { unloadFont(name); }

    public static void setFont(String name) {
        loadFont(name);
        palette = (int[]) palettes.get(name);
        font = Font.getFont(name.equals("console") ? Font.FACE_MONOSPACE : Font.FACE_SYSTEM,
                name.equals("fontBig") ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
                name.equals("fontBig") ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
    }

    public static void selectFont(String name) { setFont(name); }

    public static void setGroup(String name) { setFont(name); }

    /** Restores the default palette of the named font. */
    public static void prepareFont(String name) {
        loadFont(name);
        // Copies into the stored array in place, so a current palette pointing at it sees the
        // defaults at once.
        System.arraycopy(DEFAULT_PALETTE, 0, (int[]) palettes.get(name), 0, 4);
    }

    private static int[] createPalette(int[] from) {
        int[] copy = new int[4];
        System.arraycopy(from, 0, copy, 0, 4);
        return copy;
    }

    public static int[] createPalette() { return createPalette(palette); }

    public static void setPalette(int[] colors) {
        // Writes through to the palette stored for the current name, so the colours stick to that
        // font, not just the next draw; colors needs at least four entries.
        System.arraycopy(colors, 0, palette, 0, 4);
    }

    public static void setColors(int[] colors) { setPalette(colors); }

    public static void applyPalette() {
    }

    public static void applyFont() { applyPalette(); }

    public static void reset() {
    }

    public static void resetCache() { reset(); }

    public static int fontHeight() {
        return font.getHeight();
    }

    public static int getFontHeight() { return fontHeight(); }

    public static int getLineHeight() { return fontHeight(); }

    public static int lineHeight() { return fontHeight(); }

    public static int lineSpacing() { return fontHeight(); }

    public static int ascent() {
        return font.getBaselinePosition();
    }

    public static int charWidth(char c) {
        return font.charWidth(c);
    }

    /** Console cell width. */
    public static int charWidth() { return charWidth('W'); }

    /** Width of the widest line. */
    public static int textWidth(String s) {
        int widest = 0;
        int w = 0;
        lines = 1;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '~' || c == '\n') {
                w = 0;
                lines++;
            } else if ((w += font.charWidth(c)) > widest) {
                widest = w;
            }
        }
        return widest;
    }

    public static int measureText(String s) { return textWidth(s); }

    /** Breaks lines at the last space that fits, else between two characters. */
    public static String wrapText(String s, int maxWidth) {
        StringBuffer b = new StringBuffer(s);
        int start = 0;
        int space = -1;
        int w = 0;
        lines = 1;
        for (int i = 0; i < b.length(); i++) {
            char c = b.charAt(i);
            if (c != '~' && c != '\n') {
                if (c == ' ') {
                    space = i;
                }
                // The i == start test lets a single character stand on its line even when wider
                // than maxWidth, so no break is ever put before a line's first character.
                if ((w += font.charWidth(c)) <= maxWidth || i == start) {
                    continue;
                }
                // A space at the line start itself does not count; i moves back to the space so
                // the characters after it are measured again on the new line.
                if (space > start) {
                    b.setCharAt(i = space, '\n');
                } else {
                    // After the insert, b.charAt(i) is the new break, so the reset below makes the
                    // overflowing character the first of the next line.
                    b.insert(i, '\n');
                }
            }
            start = i + 1;
            space = -1;
            w = 0;
            lines++;
        }
        return b.toString();
    }

    public static String wrap(String s, int maxWidth) { return wrapText(s, maxWidth); }

    public static int textHeight() {
        return lines * font.getHeight();
    }

    public static int getWrappedHeight() { return textHeight(); }

    /** Draws s with a MIDP anchor, line by line, outline first, then the ink. */
    private static void drawBlock(Graphics g, int x, int y, int anchor, String s) {
        // Counts lines itself and leaves the lines field alone, so drawing does not disturb a
        // pending textHeight.
        int h = font.getHeight();
        int n = 1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '~' || s.charAt(i) == '\n') {
                n++;
            }
        }
        // Moves y to the block's top; three lines of height 12 shift it up 36 for BOTTOM and 18
        // for VCENTER.
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= n * h;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= n * h / 2;
        }
        g.setFont(font);
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == '~' || s.charAt(i) == '\n') {
                String line = s.substring(start, i);
                int w = font.stringWidth(line);
                // Each line is placed by its own width, so in a centred block every line is
                // centred.
                int lx = (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
                if (palette[0] != 0) {
                    g.setColor(palette[0]);
                    g.fillRect(lx, y, w, h);
                }
                if (palette[2] != 0) {
                    g.setColor(palette[2]);
                    // The outline is the line drawn one pixel left, right, up and down before the
                    // ink covers the middle.
                    for (int d = -1; d <= 1; d += 2) {
                        g.drawString(line, lx + d, y, Graphics.TOP | Graphics.LEFT);
                        g.drawString(line, lx, y + d, Graphics.TOP | Graphics.LEFT);
                    }
                }
                g.setColor(palette[1]);
                g.drawString(line, lx, y, Graphics.TOP | Graphics.LEFT);
                y += h;
                start = i + 1;
            }
        }
    }

    public static void drawChar(Graphics g, int x, int y, int anchor, char c) {
        drawBlock(g, x, y, anchor, String.valueOf(c));
    }

    /** Each line centred on the screen, block top at y. */
    public void drawText(Graphics g, int y, String s) {
        drawBlock(g, Display2.centerX, y, Graphics.HCENTER | Graphics.TOP, s);
    }

    public void drawCentered(Graphics g, int y, String s) { drawText(g, y, s); }

    /** Left-aligned, top-left corner at (x, y). */
    public void drawText(Graphics g, int x, int y, String s) {
        drawBlock(g, x, y, Graphics.LEFT | Graphics.TOP, s);
    }

    public void drawString(Graphics g, int x, int y, String s) { drawText(g, x, y, s); }

    public void drawWrapped(Graphics g, int x, int y, String s) { drawText(g, x, y, s); }

    public void drawWrappedCentered(Graphics g, int x, int y, String s) { drawText(g, x, y, s); }

    public void drawText(Graphics g, int x, int y, String s, boolean flag) { drawText(g, x, y, s); }

    public void drawTextId(Graphics g, int x, int y, int anchor, int id) {
        drawBlock(g, x, y, anchor, getText(id));
    }

    public void draw(Graphics g, int x, int y, int anchor, int id) { drawTextId(g, x, y, anchor, id); }
}
