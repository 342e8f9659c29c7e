/*
 * Builds the geometry and paint of the box tree. calcMinMaxWidths runs bottom-up and must come
 * first, since layout reads its results for shrink-to-fit boxes. layout then works top-down: it
 * stacks block children with collapsed margins and hands runs of inline content to Lines, which
 * breaks them into lines around the shared FloatManager's floats and records text fragments.
 * bounds then turns those fragment positions into offsets relative to each inline box. paint and
 * getBoxAt walk the same ox/oy chain and skip boxes out of flow.
 */
package ice.pilots.html4;

import java.awt.*;
import java.util.Vector;

/**
 * A box of the layout tree: a block, an inline or an inline-block; TextBox and ObjectBox are
 * the leaves. ox and oy place the border box in its parent's.
 */
public class CSSBox {
    static final int BLOCK = 0, INLINE = 1, INLINE_BLOCK = 2, LEAF = 3;
    private static final int AUTO = CSSAttribs.AUTO;

    CSSAttribs css;
    CSSBox parentBox, next, first, last;
    CSSBox nextFloat;
    DNode node;
    CSSLayout layout;
    /**
     * width and height are the border box; minWidth and maxWidth also include horizontal margins,
     * except for inline boxes.
     */
    int kind, ox, oy, width, height, minWidth, maxWidth;
    Image backgroundImage;

    CSSBox(DNode node, CSSAttribs css, int kind, CSSLayout layout) {
        this.node = node;
        this.css = css;
        this.kind = kind;
        this.layout = layout;
    }

    public CSSBox getFirstChild() {
        return first;
    }

    public DNode getDomNode() {
        return node;
    }

    /**
     * Returns this parent for chaining; a child without a style shares the parent's CSSAttribs
     * object itself.
     */
    CSSBox addChild(CSSBox box) {
        box.parentBox = this;
        if (box.css == null) box.css = css;
        if (last == null) first = box;
        else last.next = box;
        last = box;
        return this;
    }

    boolean inFlow() {
        return kind == LEAF || css.floating == 0 && css.position == 0;
    }

    /**
     * Floats, absolute and fixed boxes and inline-blocks take a shrink-to-fit width and get a
     * FloatManager of their own.
     */
    private boolean shrinks() {
        return css.floating != 0 || css.position >= 2 || kind == INLINE_BLOCK;
    }

    /**
     * An inline box whose element has tagId 14 ends a line in calcMinMaxWidths and Lines.add.
     */
    private boolean isBreak() {
        return kind == INLINE && node.tagId == 14;
    }

    int hMargins() {
        return kind == LEAF ? 0 : css.margin[1] + css.margin[3];
    }

    private int hExtra() {
        return css.border[1] + css.border[3] + css.padding[1] + css.padding[3];
    }

    /**
     * min is the widest child minimum, and max is the longest line. In-flow blocks and breaks end
     * a line; other inline content, floats and relative boxes add to it; absolute and fixed
     * children add nothing. For example, inline children of 40 and 30 followed by a block of 100
     * give lines of 70 and 100, so max is 100.
     */
    void calcMinMaxWidths() {
        int min = 0, max = 0, line = 0;
        for (CSSBox c = first; c != null; c = c.next) {
            c.calcMinMaxWidths();
            min = Math.max(min, c.minWidth);
            if (c.kind == BLOCK && c.inFlow() || c.isBreak()) {
                max = Math.max(max, Math.max(line, c.maxWidth));
                line = 0;
            } else if (c.kind == LEAF || c.css.position < 2) {
                line += c.maxWidth;
            }
        }
        max = Math.max(max, line);
        if (kind != INLINE && css.width != AUTO) min = max = css.width;
        int extra = kind == INLINE ? 0 : hExtra() + hMargins();
        minWidth = min + extra;
        // maxWidth is kept no smaller than minWidth.
        maxWidth = Math.max(min, max) + extra;
    }

    void layout(int availWidth, int availHeight, FloatManager fm) {
        int extra = hExtra();
        // A fixed width counts content only, so border and padding are added. Shrink-to-fit clamps
        // the available width between minWidth and maxWidth: min 50, max 200 and 300 available
        // give 200 before margins are taken off.
        if (css.width != AUTO) width = css.width + extra;
        else if (css.widthPercent >= 0) width = availWidth * css.widthPercent / 100 + extra;
        else if (shrinks()) width = Math.min(Math.max(minWidth, availWidth), maxWidth) - hMargins();
        else width = availWidth - hMargins();
        int top = css.border[0] + css.padding[0];
        // floats, positioned boxes and inline-blocks have floats of their own
        FloatManager own = shrinks() ? FloatManager.newFloatManager(0, width) : fm;
        int y = layoutChildren(css.border[3] + css.padding[3], top, width - extra, own);
        if (own != fm) {
            // own.skipTill(y) is added so the box grows to take in its own floats, and own is then
            // passed to fm.adopt before it is disposed of.
            y += own.skipTill(y);
            fm.adopt(own);
            own.dispose();
        }
        // An explicit height is counted from below the top border and padding, as y is. The root
        // box is stretched to at least availHeight.
        height = (css.height != AUTO ? css.height + top : y) + css.padding[2] + css.border[2];
        if (parentBox == null) height = Math.max(height, availHeight);
    }

    /**
     * Shifts fm by the child's offset while the child lays out, so that fm works in the child's
     * coordinates, and then undoes the shift. b.ox and b.oy must already be set.
     */
    private void layoutChild(CSSBox b, int availWidth, FloatManager fm) {
        fm.dx += b.ox;
        fm.dy += b.oy;
        b.layout(availWidth, 0, fm);
        fm.dx -= b.ox;
        fm.dy -= b.oy;
    }

    /**
     * Stacks children down from y and returns the bottom, including the last bottom margin. margin
     * holds the previous block's bottom margin until the next block can collapse with it. A final
     * pass with b null flushes the last inline run.
     */
    private int layoutChildren(int x0, int y, int cw, FloatManager fm) {
        int margin = 0;
        Vector run = new Vector();
        for (CSSBox b = first; ; b = b.next) {
            CSSAttribs c = b == null ? null : b.css;
            // A run gathers inline content, positioned boxes and floats that follow inline
            // content; a float met with no run pending is placed at once.
            if (b != null && (b.kind != BLOCK || c.position >= 2 || c.floating != 0 && !run.isEmpty())) {
                run.addElement(b);
                continue;
            }
            if (!run.isEmpty()) {
                int ny = layoutLines(run, x0, y + margin, cw, fm);
                // A run that took no height, such as whitespace alone, leaves the pending margin
                // to collapse with the next block.
                if (ny != y + margin) {
                    y = ny;
                    margin = 0;
                }
                run.removeAllElements();
            }
            if (b == null) return y + margin;
            if (c.floating != 0) {
                b.layout(cw, 0, fm);
                fm.place(b, y + margin, x0, x0 + cw);
                continue;
            }
            // Collapsing keeps the larger margin: a bottom margin of 20 above a top margin of 10
            // leaves a gap of 20.
            y += Math.max(margin, c.margin[0]);
            if (c.clear != 0) y += fm.skipTill(y);
            b.ox = x0 + c.margin[3];
            b.oy = y;
            layoutChild(b, cw, fm);
            y += b.height;
            margin = c.margin[2];
        }
    }

    /**
     * The last newLine flushes the final line, and bounds runs only after every line is placed.
     */
    private int layoutLines(Vector run, int x0, int y, int cw, FloatManager fm) {
        Lines lines = new Lines(x0, y, cw, fm);
        for (int i = 0; i < run.size(); i++) lines.add((CSSBox) run.elementAt(i));
        lines.newLine(false);
        for (int i = 0; i < run.size(); i++) bounds((CSSBox) run.elementAt(i));
        return lines.y;
    }

    /**
     * Sets an inline box or TextBox to the union of its fragments and its in-flow, non-empty
     * children, all in the block's coordinates, and then makes those fragments and children
     * relative to it. Children are done first, so each child's union is taken before its own
     * contents shift. A box with nothing to measure keeps the origin that Lines.add gave it.
     */
    private static void bounds(CSSBox b) {
        Rectangle r = null;
        Vector frags = b instanceof TextBox ? ((TextBox) b).frags : new Vector();
        for (int i = 0; i < frags.size(); i++) {
            int[] f = (int[]) frags.elementAt(i);
            r = r == null ? new Rectangle(f[0], f[1], f[2], f[3]) : r.union(new Rectangle(f[0], f[1], f[2], f[3]));
        }
        for (CSSBox c = b.kind == INLINE ? b.first : null; c != null; c = c.next) {
            bounds(c);
            if (c.inFlow() && (c.width > 0 || c.height > 0)) r = r == null ? new Rectangle(c.ox, c.oy, c.width, c.height) : r.union(new Rectangle(c.ox, c.oy, c.width, c.height));
        }
        if (r != null) {
            b.ox = r.x;
            b.oy = r.y;
            b.width = r.width;
            b.height = r.height;
        }
        for (int i = 0; i < frags.size(); i++) {
            ((int[]) frags.elementAt(i))[0] -= b.ox;
            ((int[]) frags.elementAt(i))[1] -= b.oy;
        }
        for (CSSBox c = b.kind == INLINE ? b.first : null; c != null; c = c.next) {
            c.ox -= b.ox;
            c.oy -= b.oy;
        }
    }

    /**
     * Breaks one run into lines within x0..x0+cw, using the block's font for the first height
     * estimate and the block's text-align for every line.
     */
    class Lines {
        /**
         * y is the top of the current line, lineX is the width used on it so far, and left and
         * right are the free span that fm leaves at y.
         */
        int x0, cw, y, lineX, left, right, estimate;
        FloatManager fm;
        /**
         * space records whitespace owed before the next item, carried across boxes.
         */
        boolean space;
        Vector items = new Vector(), boxes = new Vector(); // {word, x, width} and the box

        Lines(int x0, int y, int cw, FloatManager fm) {
            this.x0 = x0;
            this.y = y;
            this.cw = cw;
            this.fm = fm;
            estimate = FontCache.getMetrics(css.getFont()).getHeight();
            edges();
        }

        private void edges() {
            int[] e = fm.edges(y, estimate, x0, x0 + cw);
            left = e[0];
            right = e[1];
        }

        void add(CSSBox b) {
            CSSAttribs c = b.css;
            // Positioned non-leaf boxes keep this pen position as their static place and get no
            // other layout here.
            if (b.kind == INLINE || b instanceof TextBox || b.kind != LEAF && c.position >= 2) {
                b.ox = left + lineX;
                b.oy = y;
            }
            if (b instanceof TextBox) {
                TextBox t = (TextBox) b;
                t.frags.removeAllElements();
                // Under pre, each entry after the first forces a new line and no space is
                // inserted; only normal white-space lets words wrap.
                boolean pre = t.parentBox.css.whiteSpace == 1;
                for (int i = 0; i < t.start.length; i++) {
                    if (pre && i > 0) newLine(true);
                    place(b, i, t.widths[i], !pre && (space || i > 0 || t.start[0] > 0), t.parentBox.css.whiteSpace == 0);
                }
                int len = t.text.data.length();
                // Whitespace is owed onward if the text runs past its last word or, when there are
                // no words, if there is any text at all.
                if (!pre) space = t.start.length == 0 ? space || len > 0 : t.end[t.end.length - 1] < len;
            } else if (b.kind == INLINE) {
                b.width = b.height = 0;
                if (b.isBreak()) newLine(true);
                for (CSSBox k = b.first; k != null; k = k.next) add(k);
            } else if (b.kind != LEAF && c.floating != 0) {
                b.layout(cw, 0, fm);
                fm.place(b, y, x0, x0 + cw);
                edges();
            } else if (b.kind == BLOCK && c.position < 2) {
                newLine(false);
                b.ox = x0 + c.margin[3];
                b.oy = y + c.margin[0];
                layoutChild(b, cw, fm);
                y = b.oy + b.height + c.margin[2];
                edges();
            } else if (b.kind != BLOCK) {
                b.layout(cw, 0, fm);
                place(b, -1, b.width + b.hMargins(), space, b.parentBox.css.whiteSpace == 0);
            }
        }

        /**
         * Adds an item at the pen, with a space before it unless it opens a line. Wrapping happens
         * only when the line already has items, so an item wider than the line sits alone on its
         * own line.
         */
        private void place(CSSBox b, int word, int w, boolean spaceBefore, boolean wrap) {
            int s = spaceBefore && !items.isEmpty() ? FontCache.getMetrics(b.css.getFont()).charWidth(' ') : 0;
            if (!items.isEmpty() && wrap && lineX + s + w > right - left) {
                newLine(false);
                s = 0;
            }
            // below the floats when even a line of its own is too narrow
            while (items.isEmpty() && w > right - left && (left > x0 || right < x0 + cw) && fm.nextY(y) > y) {
                y = fm.nextY(y);
                edges();
            }
            items.addElement(new int[]{word, lineX + s, w});
            boxes.addElement(b);
            lineX += s + w;
            space = false;
        }

        /**
         * An empty line advances y only when the break is forced, so each consecutive break adds
         * one estimated line height.
         */
        void newLine(boolean forced) {
            if (items.isEmpty()) {
                if (forced) y += estimate;
                edges();
                return;
            }
            // Text contributes its font's ascent and descent; other boxes stand on the baseline,
            // with their height plus vertical margins counted as ascent.
            int ascent = 0, descent = 0;
            for (int i = 0; i < boxes.size(); i++) {
                CSSBox b = (CSSBox) boxes.elementAt(i);
                if (b instanceof TextBox) {
                    FontMetrics m = ((TextBox) b).metrics();
                    ascent = Math.max(ascent, m.getAscent());
                    descent = Math.max(descent, m.getDescent() + m.getLeading());
                } else {
                    ascent = Math.max(ascent, b.height + (b.kind == LEAF ? 0 : b.css.margin[0] + b.css.margin[2]));
                }
            }
            int[] e = fm.edges(y, ascent + descent, x0, x0 + cw);
            // textAlign 0, 1 or 2 takes none, half or all of the free width: 200 free pixels
            // centred give a shift of 100. An overfull line gets no negative shift.
            int shift = e[0] + Math.max(0, (e[1] - e[0] - lineX) * css.textAlign / 2);
            for (int i = 0; i < items.size(); i++) {
                int[] it = (int[]) items.elementAt(i);
                CSSBox b = (CSSBox) boxes.elementAt(i);
                int x = shift + it[1];
                // Text fragments share the baseline y + ascent; each fragment holds x, y, width,
                // height and the word index.
                if (b instanceof TextBox) {
                    FontMetrics m = ((TextBox) b).metrics();
                    ((TextBox) b).frags.addElement(new int[]{x, y + ascent - m.getAscent(), it[2], m.getAscent() + m.getDescent(), it[0]});
                } else {
                    // A box's bottom margin edge sits on the baseline.
                    b.ox = x + (b.kind == LEAF ? 0 : b.css.margin[3]);
                    b.oy = y + ascent - b.height - (b.kind == LEAF ? 0 : b.css.margin[2]);
                }
            }
            y += ascent + descent;
            lineX = 0;
            items.removeAllElements();
            boxes.removeAllElements();
            edges();
        }
    }

    void paint(Graphics g) {
        g.translate(ox, oy);
        Rectangle clip = g.getClipBounds();
        // Only blocks are culled; a block outside the clip skips itself and its children, but the
        // translation is still undone.
        if (clip == null || kind != BLOCK || clip.y < height && clip.y + clip.height > 0) {
            paintBackground(g, clip, 0, 0, width, height, 0);
            int[] b = css.border;
            // The borders are four strips (top, right, bottom, left) in each side's colour, or in
            // the text colour when none is set.
            int[][] r = {{0, 0, width, b[0]}, {width - b[1], 0, b[1], height}, {0, height - b[2], width, b[2]}, {0, 0, b[3], height}};
            for (int i = 0; i < 4; i++) {
                g.setColor(css.borderColor[i] != null ? css.borderColor[i] : css.color);
                if (b[i] > 0) g.fillRect(r[i][0], r[i][1], r[i][2], r[i][3]);
            }
            if (css.outlineWidth > 0) layout.outlinePainter.add(this);
            // The root draws negative z-index boxes after its own background and borders but
            // before its in-flow children.
            if (parentBox == null) layout.boxList.paintNegativeZ_Indices(g);
            for (CSSBox c = first; c != null; c = c.next) {
                if (c.inFlow()) c.paint(g);
            }
        }
        g.translate(-ox, -oy);
    }

    /**
     * Bit 1 of background_params tiles across and bit 2 tiles down; without a repeat, one tile is
     * drawn starting offset pixels above y.
     */
    void paintBackground(Graphics g, Rectangle clip, int x, int y, int w, int h, int offset) {
        if (layout.inPrintMode && !layout.getPrintBack()) return;
        // A root box with no colour or image of its own borrows those of its first child.
        CSSBox src = parentBox == null && css.background == null && css.background_image == null && first != null ? first : this;
        if (src.css.background != null) {
            g.setColor(src.css.background);
            g.fillRect(x, y, w, h);
        }
        Image img = src.backgroundImage;
        int iw = img == null ? -1 : img.getWidth(null), ih = img == null ? -1 : img.getHeight(null), p = src.css.background_params;
        // An image that reports no size yet is skipped.
        if (iw <= 0 || ih <= 0) return;
        Shape old = g.getClip();
        g.clipRect(x, y, w, h);
        for (int ty = y - offset; ty < ((p & 2) != 0 ? y + h : y - offset + 1); ty += ih) {
            for (int tx = x; tx < ((p & 1) != 0 ? x + w : x + 1); tx += iw) {
                if (clip == null || clip.intersects(tx, ty, iw, ih)) g.drawImage(img, tx, ty, null);
            }
        }
        g.setClip(old);
    }

    /**
     * In-flow children are tried first, in order, so the deepest box under the point wins, even
     * outside its parent's bounds. p receives the point in the found box's coordinates.
     */
    CSSBox getBoxAt(int x, int y, Point p) {
        x -= ox;
        y -= oy;
        for (CSSBox c = first; c != null; c = c.next) {
            CSSBox r = c.inFlow() ? c.getBoxAt(x, y, p) : null;
            if (r != null) return r;
        }
        if (x < 0 || y < 0 || x >= width || y >= height) return null;
        p.setLocation(x, y);
        return this;
    }

    /**
     * Adds to p, so p should start at zero; the walk stops after the first fixed box it meets.
     */
    void findAbsolutePosition(Point p) {
        for (CSSBox b = this; b != null; b = b.parentBox) {
            p.translate(b.ox, b.oy);
            if (b.kind != LEAF && b.css.position == 3) break;
        }
    }

    void findBoundingBox(Rectangle r) {
        Point p = new Point();
        findAbsolutePosition(p);
        r.setBounds(p.x, p.y, width, height);
    }

    void applyDynamicStyle(int styleId) {
        // styleId 4 or 5 selects hover, 3 active and 21 focus; any other value selects the plain
        // style.
        int pseudo = styleId == 5 || styleId == 4 ? CSSLayout.PSEUDO_HOVER : styleId == 3 ? CSSLayout.PSEUDO_ACTIVE
            : styleId == 21 ? CSSLayout.PSEUDO_FOCUS : CSSLayout.PSEUDO_NONE;
        boolean changed = false;
        for (CSSBox b = this; b != null; b = b.parentBox) {
            CSSAttribs a = layout.getDynamicStyle(b, pseudo);
            // A box without a style for the state falls back to its plain style, so leaving a
            // state restores that style.
            if (a == null) a = layout.getDynamicStyle(b, CSSLayout.PSEUDO_NONE);
            if (a != null && a != b.css) {
                b.css = a;
                changed = true;
            }
        }
        // Only a repaint is requested, not a reflow.
        if (changed && layout.listener != null) layout.listener.reqRepaint();
    }

    void dispose() {
        for (CSSBox c = first; c != null; c = c.next) c.dispose();
    }
}
