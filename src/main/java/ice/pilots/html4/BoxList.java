/*
 * Handles boxes out of normal flow: addChild collects them, and layout shifts relative ones by
 * their left and top offsets and places the rest inside their containing block, then adds each to
 * the inherited boxes list. Layout has to follow the in-flow pass, because it starts from each
 * box's static ox and oy and from its ancestors' sizes.
 */
package ice.pilots.html4;

import java.awt.*;
import java.util.Vector;

class BoxList extends FloatPainter {
    private static final int AUTO = CSSAttribs.AUTO;
    private Vector positioned = new Vector();

    void addChild(CSSBox b) {
        positioned.addElement(b);
    }

    void clear() {
        super.clear();
        positioned.removeAllElements();
    }

    CSSBox findCSSBox(DNode node) {
        for (int i = 0; i < positioned.size(); i++) {
            if (((CSSBox) positioned.elementAt(i)).getDomNode() == node) return (CSSBox) positioned.elementAt(i);
        }
        return null;
    }

    void layout(CSSBox topBox) {
        super.clear();
        for (int i = 0; i < positioned.size(); i++) {
            CSSBox b = (CSSBox) positioned.elementAt(i), cb = b.parentBox;
            int[] o = b.css.offsets;
            if (b.css.position == 1) {
                b.ox += o[3] != AUTO ? o[3] : 0;
                b.oy += o[0] != AUTO ? o[0] : 0;
            } else {
                while (cb.parentBox != null && (cb.kind == CSSBox.LEAF || cb.css.position == 0)) cb = cb.parentBox;
                Point c = new Point(), p = new Point();
                cb.findAbsolutePosition(c);
                b.parentBox.findAbsolutePosition(p);
                int[] w = cb.css.border;
                // c minus p moves the containing block's padding edge into the coordinates of b's
                // parent, which is where b.ox and b.oy are measured.
                place(b, c.x - p.x + w[3], c.y - p.y + w[0], cb.width - w[1] - w[3], cb.height - w[0] - w[2], this);
            }
            boxes.addElement(b);
        }
    }

    static void place(CSSBox b, int x, int y, int w, int h, FloatPainter into) {
        FloatManager fm = FloatManager.newFloatManager(0, w);
        b.layout(w, h, fm);
        into.addChain(fm.getFirstFloater());
        fm.dispose();
        int[] o = b.css.offsets, m = b.css.margin;
        // An auto offset keeps the static position; x 10, left 20 and margin-left 5 give ox 35.
        if (o[3] != AUTO) b.ox = x + o[3] + m[3];
        if (o[0] != AUTO) b.oy = y + o[0] + m[0];
    }

    void paint(Graphics g) {
        paintPositiveZ_Indices(g);
    }
}
