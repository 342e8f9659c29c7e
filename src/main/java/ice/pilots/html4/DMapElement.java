/*
 * Map element whose areas are all area elements below it in document order, nested ones included,
 * not only direct children.
 */
package ice.pilots.html4;

import ice.w3c.dom.NodeList;

public class DMapElement extends DElement {
    DMapElement(DDocument doc, int tagId, String name) {
        super(doc, tagId, name);
    }

    public NodeList getAreas() {
        return below(DAreaElement.class);
    }
}
