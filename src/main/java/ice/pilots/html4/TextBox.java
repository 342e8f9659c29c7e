/*
 * Measures and paints the text of one DOM text node. calcMinMaxWidths splits the text into words,
 * or into lines when whiteSpace is 1, recording each run's offsets and pixel width and the box's
 * minimum and maximum widths. paint draws the fragments in frags, with the selection highlight and
 * decorations. getBoxAt records the fragment that was hit, and getCharacterIndex reads it, so
 * getBoxAt must be called first.
 */
package ice.pilots.html4;

import java.awt.*;
import java.util.Vector;

class TextBox extends CSSBox {
    DTextNode text;
    int[] start, end, widths;
    Vector frags = new Vector(); // the words in lines: {x, y, width, height, word}
    /**
     * The fragment found by the last successful getBoxAt; getCharacterIndex measures within it.
     */
    private int[] hit;

    TextBox(DTextNode text, CSSLayout layout) {
        super(text, null, LEAF, layout);
        this.text = text;
    }

    FontMetrics metrics() {
        return FontCache.getMetrics(parentBox.css.getFont());
    }

    private String word(int k) {
        // Tabs are measured and painted as spaces.
        return text.data.substring(start[k], end[k]).replace('\t', ' ');
    }

    void calcMinMaxWidths() {
        String s = text.data;
        boolean pre = parentBox.css.whiteSpace == 1;
        Vector v = new Vector();
        // In pre mode each line is a run, and the loop also runs at i == length, so "a\n" gives
        // [0,1] and an empty last line [2,2], and "" gives one empty line. A trailing \r is left
        // out of its line.
        for (int i = 0, e; i < s.length() || pre && i == s.length(); i = e) {
            if (pre) {
                e = s.indexOf('\n', i) < 0 ? s.length() : s.indexOf('\n', i);
                v.addElement(new int[]{i, e > i && s.charAt(e - 1) == '\r' ? e - 1 : e});
                e++;
                continue;
            }
            while (i < s.length() && " \t\n\r\f".indexOf(s.charAt(i)) >= 0) i++;
            for (e = i; e < s.length() && " \t\n\r\f".indexOf(s.charAt(e)) < 0; e++) ;
            if (e > i) v.addElement(new int[]{i, e});
        }
        int n = v.size(), line = 0;
        start = new int[n];
        end = new int[n];
        widths = new int[n];
        minWidth = maxWidth = 0;
        FontMetrics m = metrics();
        for (int k = 0; k < n; k++) {
            start[k] = ((int[]) v.elementAt(k))[0];
            end[k] = ((int[]) v.elementAt(k))[1];
            widths[k] = m.stringWidth(word(k));
            // Outside pre mode the line is every word joined by single spaces: widths 10 and 20
            // with a 4-pixel space give maxWidth 34, while minWidth is the widest word, 20.
            line = pre ? widths[k] : line + widths[k] + (k > 0 ? m.charWidth(' ') : 0);
            maxWidth = Math.max(maxWidth, line);
            minWidth = Math.max(minWidth, widths[k]);
        }
        // Any whiteSpace other than 0 never breaks lines, so the box cannot shrink below its
        // longest line.
        if (parentBox.css.whiteSpace != 0) minWidth = maxWidth;
    }

    private int offset(int[] f, int r) {
        // Clamps text offset r into the fragment's word: for a word at 5..9, r = 12 gives 4 and r
        // = 3 gives 0.
        return Math.max(0, Math.min(r, end[f[4]]) - start[f[4]]);
    }

    void paint(Graphics g) {
        CSSAttribs c = parentBox.css;
        FontMetrics m = metrics();
        g.setFont(m.getFont());
        int[] sel = layout.somethingSelected ? layout.selection.rangeIn(node) : null;
        for (int i = 0; i < frags.size(); i++) {
            int[] f = (int[]) frags.elementAt(i);
            int x = ox + f[0], y = oy + f[1], base = y + m.getAscent();
            String s = word(f[4]);
            // highlights and lines go on over the space to the next word of the line
            int[] n = i + 1 < frags.size() ? (int[]) frags.elementAt(i + 1) : f;
            // Extends to the next fragment's x when that fragment is on the same line, so
            // highlights and decorations bridge the space between words.
            int to = n != f && n[1] == f[1] ? ox + n[0] : x + f[2];
            if (sel != null) {
                int a = offset(f, sel[0]), b = offset(f, sel[1]), from = x + m.stringWidth(s.substring(0, a));
                g.setColor(new Color(0xb5d5ff));
                // The highlight runs on into the following space only when the selection covers
                // the word to its end and continues past it.
                if (b > a) g.fillRect(from, y, (b == s.length() && sel[1] > end[f[4]] ? to : x + m.stringWidth(s.substring(0, b))) - from, f[3]);
            }
            g.setColor(c.color);
            g.drawString(s, x, base);
            // Bit 1 draws a line one pixel below the baseline, and bit 2 draws a line a third of
            // the ascent above it.
            if ((c.textDecoration & 1) != 0) g.drawLine(x, base + 1, to, base + 1);
            if ((c.textDecoration & 2) != 0) g.drawLine(x, base - m.getAscent() / 3, to, base - m.getAscent() / 3);
        }
    }

    CSSBox getBoxAt(int x, int y, Point p) {
        x -= ox;
        y -= oy;
        for (int i = 0; i < frags.size(); i++) {
            int[] f = (int[]) frags.elementAt(i);
            // Fragment coordinates are relative to ox and oy, which were subtracted above.
            if (new Rectangle(f[0], f[1], f[2], f[3]).contains(x, y)) {
                hit = f;
                p.setLocation(x - f[0], y - f[1]);
                return this;
            }
        }
        return null;
    }

    int getCharacterIndex(int x, boolean roundUp) {
        String s = hit == null ? "" : word(hit[4]);
        for (int d = 0; d < s.length(); d++) {
            // Returns the first character whose prefix is wider than x: with 6-pixel characters, x
            // = 8 gives start+1, or start+2 with roundUp. Past the word's end the result is the
            // word's end, and with no hit it is 0.
            if (metrics().stringWidth(s.substring(0, d + 1)) > x) return start[hit[4]] + (roundUp ? d + 1 : d);
        }
        return hit == null ? 0 : end[hit[4]];
    }
}
