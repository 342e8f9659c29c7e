package ice.pilots.html4;

import ice.w3c.dom.NodeList;

public class DMapElement extends DElement {
    DMapElement(DDocument doc, int tagId, String name) {
        super(doc, tagId, name);
    }

    public NodeList getAreas() {
        DNodeList list = new DNodeList();
        for (DNode n = first; n != null; n = n.following(this)) {
            if (n instanceof DAreaElement) list.nodes.addElement(n);
        }
        return list;
    }
}
