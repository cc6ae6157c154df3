/*
 * Holds the small plain system font with its line height and twice that height, both read once
 * when the class loads.
 */
import javax.microedition.lcdui.Font;

public final class TextMetrics
{
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final int fontHeight;
    public static final int doubleFontHeight;
    static {
        font.stringWidth("\u662f");
        fontHeight = font.getHeight();
        doubleFontHeight = font.getHeight() * 2;
    }
}
