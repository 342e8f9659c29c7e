package ice.pilots.html4;

import java.awt.*;
import java.util.Vector;

/** The computed style of a box. Lengths are pixels, already zoomed. */
class CSSAttribs {
    /**
     * No real length equals Integer.MIN_VALUE, so test for AUTO before any arithmetic.
     */
    static final int AUTO = Integer.MIN_VALUE;

    int display = 2; // none 0, block 1, inline 2, inline-block 3, list-item 4
    int position; // static 0, relative 1, absolute 2, fixed 3
    int[] offsets = {AUTO, AUTO, AUTO, AUTO}; // top, right, bottom, left
    int floating, clear; // float: none 0, left 1, right 2; clear: also both 3
    /**
     * A percent width leaves width AUTO and sets widthPercent; -1 means no percent.
     */
    int width = AUTO, height = AUTO, widthPercent = -1;
    int[] margin = new int[4], padding = new int[4], border = new int[4];
    Color[] borderColor = new Color[4];
    Color color = Color.black, background, outlineColor;
    String background_image, fontFamily = "serif", content, counterResetValue;
    /**
     * Bits: 1 repeat-x, 2 repeat-y, 4 fixed attachment; 3 repeats both ways.
     */
    int background_params = 3, fontSize = 16;
    boolean bold, italic;
    int textDecoration; // underline 1, line-through 2
    int textAlign, whiteSpace; // left 0, center 1, right 2; normal 0, pre 1, nowrap 2
    int cursor = -1, outlineWidth, zIndex;
    Vector counterReset, counterIncrement;

    /**
     * Copies only inherited properties; box properties start again from their defaults.
     */
    CSSAttribs inherit() {
        CSSAttribs a = new CSSAttribs();
        a.color = color;
        a.fontFamily = fontFamily;
        a.fontSize = fontSize;
        a.bold = bold;
        a.italic = italic;
        a.textDecoration = textDecoration;
        a.textAlign = textAlign;
        a.whiteSpace = whiteSpace;
        a.cursor = cursor;
        return a;
    }

    Font getFont() {
        return FontCache.getFont(fontFamily, fontSize, (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0));
    }
}
