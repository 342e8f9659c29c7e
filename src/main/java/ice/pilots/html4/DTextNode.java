/*
 * A text node that keeps its characters in data and is named #text.
 */
package ice.pilots.html4;

public class DTextNode extends DNode {
    String data;

    DTextNode(DDocument doc, String data) {
        super(doc, 0);
        this.data = data;
    }

    public String getNodeName() {
        return "#text";
    }
}
