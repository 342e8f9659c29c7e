/*
 * Callbacks through which a layout reaches the view that shows it: reflow, repaint and clear
 * requests, cursor and scroll changes, and the view's size.
 */
package ice.pilots.html4;

import java.awt.Dimension;
import java.awt.Point;

public interface CSSLayoutListener {
    void reqReflow();

    void reqRepaint();

    void reqClear();

    void setCursor(int cursorType);

    void setScrollPosition(int x, int y);

    Point getScrollPosition(Point pos);

    Dimension getViewDimension(Dimension dim);

    void beginAutoLayout();

    void endAutoLayout();
}
