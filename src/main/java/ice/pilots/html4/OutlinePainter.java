/*
 * Collects CSS boxes and paints an outline just outside each one, in the outline colour, or in the
 * text colour when none is set.
 */
package ice.pilots.html4;

import java.awt.*;
import java.util.Vector;

class OutlinePainter {
    private Vector boxes = new Vector();

    void add(CSSBox b) {
        boxes.addElement(b);
    }

    void clear() {
        boxes.removeAllElements();
    }

    void paint(Graphics g) {
        for (int i = 0; i < boxes.size(); i++) {
            CSSBox b = (CSSBox) boxes.elementAt(i);
            Point p = new Point();
            b.findAbsolutePosition(p);
            g.setColor(b.css.outlineColor != null ? b.css.outlineColor : b.css.color);
            // One rectangle per pixel of width, each one pixel further out: a width of 2 draws at
            // 1 and 2 pixels outside the box, and a width of 0 draws nothing.
            for (int w = 1; w <= b.css.outlineWidth; w++) g.drawRect(p.x - w, p.y - w, b.width + 2 * w - 1, b.height + 2 * w - 1);
        }
    }
}
