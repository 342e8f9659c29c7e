/*
 * A textarea whose value is the stored value once one is set, and its text content until then.
 */
package ice.pilots.html4;

public class DTextAreaElement extends DElement {
    DTextAreaElement(DDocument doc, int tagId, String name) {
        super(doc, tagId, name);
    }

    public String getValue() {
        return value != null ? value : getText();
    }
}
