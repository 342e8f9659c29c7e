/*
 * Keeps fixed-position boxes apart from the painted list. Each layout places every one of them
 * against the viewport, starting from the origin, and then lists it for sorting, hit testing and
 * painting.
 */
package ice.pilots.html4;

import java.util.Vector;

class FixedPainter extends FloatPainter {
    private Vector fixed = new Vector();

    void add(CSSBox b) {
        fixed.addElement(b);
    }

    boolean isEmpty() {
        return fixed.isEmpty();
    }

    void clear() {
        super.clear();
        fixed.removeAllElements();
    }

    void layout(int viewWidth, int viewHeight) {
        // Only the painted list is reset; the fixed boxes stay registered until clear is called.
        super.clear();
        for (int i = 0; i < fixed.size(); i++) {
            CSSBox b = (CSSBox) fixed.elementAt(i);
            b.ox = b.oy = 0;
            BoxList.place(b, 0, 0, viewWidth, viewHeight, this);
            boxes.addElement(b);
        }
    }
}
