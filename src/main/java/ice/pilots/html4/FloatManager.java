/*
 * Records floated boxes as rectangles in context coordinates, with (dx, dy) shifting them into the
 * coordinates of the box being laid out. place finds the first y where a float fits, records its
 * rectangle and chains the box. edges, nextY and skipTill describe the room that floats leave to
 * line layout. Instances come from a shared pool through newFloatManager and return to it through
 * dispose.
 */
package ice.pilots.html4;

import java.util.Vector;

/**
 * The floats of a block formatting context [left, left + width]. Coordinates are those of the
 * box being laid out, which sits at (dx, dy) in the context.
 */
class FloatManager {
    private static Vector pool = new Vector();

    int dx, dy;
    private int left, width;
    private Vector floats = new Vector(); // {left, top, right, bottom, side} in the context
    private CSSBox firstFloater, lastFloater;

    static synchronized FloatManager newFloatManager(int left, int width) {
        // A pooled instance was already reset by dispose, so only the bounds need setting.
        FloatManager fm = pool.isEmpty() ? new FloatManager() : (FloatManager) pool.remove(pool.size() - 1);
        fm.left = left;
        fm.width = width;
        return fm;
    }

    static synchronized void clearPool() {
        pool.clear();
    }

    void dispose() {
        floats.removeAllElements();
        dx = dy = 0;
        firstFloater = lastFloater = null;
        synchronized (FloatManager.class) {
            pool.addElement(this);
        }
    }

    int[] edges(int y, int h, int l, int r) {
        // Starts from the context bounds clipped to [l, r], then narrows them for floats
        // overlapping [y, y + h): side 1 pushes the left edge, side 2 the right edge. For example,
        // a left float ending at x 120 with dx 20 moves the left edge to 100.
        int[] e = {Math.max(l, left - dx), Math.min(r, left + width - dx)};
        for (int i = 0; i < floats.size(); i++) {
            int[] f = (int[]) floats.elementAt(i);
            if (f[1] < y + dy + h && f[3] > y + dy && f[4] == 1) e[0] = Math.max(e[0], f[2] - dx);
            if (f[1] < y + dy + h && f[3] > y + dy && f[4] == 2) e[1] = Math.min(e[1], f[0] - dx);
        }
        return e;
    }

    int nextY(int y) {
        int n = Integer.MAX_VALUE;
        // The nearest float bottom below y, or y itself when no float ends lower.
        for (int i = 0; i < floats.size(); i++) n = Math.min(n, ((int[]) floats.elementAt(i))[3] - dy > y ? ((int[]) floats.elementAt(i))[3] - dy : n);
        return n == Integer.MAX_VALUE ? y : n;
    }

    int skipTill(int y) {
        int bottom = y;
        for (int i = 0; i < floats.size(); i++) bottom = Math.max(bottom, ((int[]) floats.elementAt(i))[3] - dy);
        // The distance from y down to the lowest float bottom, or 0 when none is lower.
        return bottom - y;
    }

    void place(CSSBox b, int y, int l, int r) {
        int[] m = b.css.margin;
        int w = b.width + m[1] + m[3], h = b.height + m[0] + m[2], e[] = edges(y, h, l, r);
        while (e[1] - e[0] < w && nextY(y) != y) e = edges(y = nextY(y), h, l, r);
        int x = b.css.floating == 1 ? e[0] : e[1] - w;
        floats.addElement(new int[]{x + dx, y + dy, x + w + dx, y + h + dy, b.css.floating});
        // The box origin lies inside its margins.
        b.ox = x + m[3];
        b.oy = y + m[0];
        chain(b);
    }

    private void chain(CSSBox b) {
        b.nextFloat = null;
        if (lastFloater == null) firstFloater = b;
        else lastFloater.nextFloat = b;
        lastFloater = b;
    }

    void adopt(FloatManager fm) {
        for (CSSBox b = fm.firstFloater, n; b != null; b = n) {
            // The next link is read first because chain clears nextFloat.
            n = b.nextFloat;
            chain(b);
        }
    }

    CSSBox getFirstFloater() {
        return firstFloater;
    }
}
