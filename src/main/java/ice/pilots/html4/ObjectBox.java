/*
 * A leaf box for an object painter's element, sized by the CSS width and height when set and by
 * the painter otherwise. Painting hands the painter to the layout's callback at the box offset.
 * Hit testing returns a contained area of the map named by attribute 112.
 */
package ice.pilots.html4;

import ice.w3c.dom.*;

import java.awt.Graphics;

class ObjectBox extends CSSBox {
    ObjectPainter painter;

    ObjectBox(ObjectPainter painter, CSSLayout layout) {
        super(painter.element, null, LEAF, layout);
        this.painter = painter;
    }

    void calcMinMaxWidths() {
        minWidth = maxWidth = css.width != CSSAttribs.AUTO ? css.width : painter.getWidth();
    }

    void layout(int availWidth, int availHeight, FloatManager fm) {
        width = css.width != CSSAttribs.AUTO ? css.width : painter.getWidth();
        height = css.height != CSSAttribs.AUTO ? css.height : painter.getHeight();
    }

    void paint(Graphics g) {
        g.translate(ox, oy);
        layout.paintCallback(g, painter);
        g.translate(-ox, -oy);
    }

    DNode getDomNode(int x, int y) {
        String usemap = ((DElement) node).getAttribute(112);
        // The value's first character is dropped, so a value needs at least two characters to name
        // a map.
        Node map = usemap == null || usemap.length() < 2 ? null : layout.doc.getMaps().namedItem(usemap.substring(1));
        NodeList areas = map instanceof DMapElement ? ((DMapElement) map).getAreas() : new DNodeList();
        for (int i = 0; i < areas.getLength(); i++) {
            if (((DAreaElement) areas.item(i)).contains(x, y)) return (DNode) areas.item(i);
        }
        return node;
    }

    void dispose() {
        // The painter is unlinked only if it still points at this box.
        if (painter.box == this) painter.box = null;
    }
}
