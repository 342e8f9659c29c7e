/*
 * Image element whose map flag is just the presence of the ismap attribute.
 */
package ice.pilots.html4;

public class DImageElement extends DElement {
    DImageElement(DDocument doc, int tagId, String name) {
        super(doc, tagId, name);
    }

    public boolean getIsMap() {
        return getDAttr(51) != null;
    }
}
