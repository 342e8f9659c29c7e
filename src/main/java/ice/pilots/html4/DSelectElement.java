/*
 * A select element whose length and items count only the option elements found below it.
 */
package ice.pilots.html4;

import ice.w3c.dom.Node;

public class DSelectElement extends DElement {
    DSelectElement(DDocument doc, int tagId, String name) {
        super(doc, tagId, name);
    }

    public int getLength() {
        return below(DOptionElement.class).getLength();
    }

    public Node item(int index) {
        return below(DOptionElement.class).item(index);
    }
}
