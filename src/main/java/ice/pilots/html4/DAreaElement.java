/*
 * Tests whether a point falls inside an image-map area, using its shape and coords attributes.
 */
package ice.pilots.html4;

import java.awt.Polygon;

public class DAreaElement extends DElement {
    DAreaElement(DDocument doc, int tagId, String name) {
        super(doc, tagId, name);
    }

    boolean contains(int x, int y) {
        // No shape means a rectangle; the shape is matched by prefix, so "circle" and "polygon"
        // work as well.
        String shape = getAttribute(99) == null ? "rect" : getAttribute(99).toLowerCase();
        int[] c = new CoordsList(getAttribute(32) == null ? "0" : getAttribute(32)).getListOfValues();
        Polygon p = new Polygon();
        // Coords pair up into polygon points; an odd last value is dropped.
        for (int i = 0; i + 1 < c.length; i += 2) p.addPoint(c[i], c[i + 1]);
        if (shape.startsWith("circ")) return c.length >= 3 && (x - c[0]) * (x - c[0]) + (y - c[1]) * (y - c[1]) <= c[2] * c[2];
        if (shape.startsWith("poly")) return p.contains(x, y);
        // A rectangle needs four values, with left and top inclusive and right and bottom
        // exclusive: coords 10,10,50,40 hold (10,10) but not (50,20).
        return shape.equals("default") || c.length >= 4 && x >= c[0] && y >= c[1] && x < c[2] && y < c[3];
    }
}
