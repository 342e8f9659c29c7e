/*
 * Collects boxes painted outside normal flow, following a float chain when one is added. Each use
 * sorts a copy by z-index and then by nesting depth. Painting walks that order in two passes split
 * by the sign of z-index, and hit testing walks it from the top down. Each box is handled relative
 * to its parent's absolute position unless its css.position is 3.
 */
package ice.pilots.html4;

import java.awt.*;
import java.util.*;

class FloatPainter {
    Vector boxes = new Vector();

    void add(CSSBox b) {
        addChain(b);
    }

    void addChain(CSSBox b) {
        for (; b != null; b = b.nextFloat) boxes.addElement(b);
    }

    void clear() {
        boxes.removeAllElements();
    }

    CSSBox getFirst() {
        return boxes.isEmpty() ? null : (CSSBox) boxes.firstElement();
    }

    private static int depth(CSSBox b) {
        return b == null ? 0 : 1 + depth(b.parentBox);
    }

    private Vector sorted() {
        Vector v = new Vector(boxes);
        Collections.sort(v, (x, y) -> {
            CSSBox a = (CSSBox) x, b = (CSSBox) y;
            // Two boxes with z-index 0 at depths 3 and 5 put the shallower first, so the deeper is
            // painted later and tested first; the sort is stable, so other ties keep insertion
            // order.
            return a.css.zIndex != b.css.zIndex ? a.css.zIndex - b.css.zIndex : depth(a) - depth(b);
        });
        return v;
    }

    private static Point origin(CSSBox b) {
        Point p = new Point();
        if (b.parentBox != null && b.css.position != 3) b.parentBox.findAbsolutePosition(p);
        return p;
    }

    CSSBox getBoxAt(int x, int y, Point p) {
        Vector v = sorted();
        CSSBox r = null;
        // Stops at the first box that reports a hit.
        for (int i = v.size() - 1; i >= 0 && r == null; i--) {
            Point o = origin((CSSBox) v.elementAt(i));
            r = ((CSSBox) v.elementAt(i)).getBoxAt(x - o.x, y - o.y, p);
        }
        return r;
    }

    void paintNegativeZ_Indices(Graphics g) {
        paint(g, true);
    }

    void paintPositiveZ_Indices(Graphics g) {
        paint(g, false);
    }

    private void paint(Graphics g, boolean negative) {
        Vector v = sorted();
        for (int i = 0; i < v.size(); i++) {
            CSSBox b = (CSSBox) v.elementAt(i);
            Point o = origin(b);
            g.translate(o.x, o.y);
            // Boxes with z-index 0 go in the positive pass.
            if (b.css.zIndex < 0 == negative) b.paint(g);
            g.translate(-o.x, -o.y);
        }
    }
}
