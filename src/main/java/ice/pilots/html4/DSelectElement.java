package ice.pilots.html4;

import ice.w3c.dom.Node;

public class DSelectElement extends DElement {
    DSelectElement(DDocument doc, int tagId, String name) {
        super(doc, tagId, name);
    }

    private DNodeList options() {
        DNodeList list = new DNodeList();
        for (DNode n = first; n != null; n = n.following(this)) {
            if (n instanceof DOptionElement) list.nodes.addElement(n);
        }
        return list;
    }

    public int getLength() {
        return options().getLength();
    }

    public Node item(int index) {
        return options().item(index);
    }
}
