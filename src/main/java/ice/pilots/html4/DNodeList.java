/*
 * Node list backed by a vector that other classes fill directly.
 */
package ice.pilots.html4;

import ice.w3c.dom.Node;
import ice.w3c.dom.NodeList;

import java.util.Vector;

public class DNodeList implements NodeList {
    Vector nodes = new Vector();

    public int getLength() {
        return nodes.size();
    }

    public Node item(int index) {
        // Indexes past the end give null.
        return (index < nodes.size()) ? (Node) nodes.elementAt(index) : null;
    }

    public Node namedItem(String name) {
        for (int i = 0; i < nodes.size(); i++) {
            DElement el = (DElement) nodes.elementAt(i);
            // First element whose name or id attribute equals the given string exactly, case
            // included.
            if (name.equals(el.getAttribute(63)) || name.equals(el.getAttribute(50))) return el;
        }
        return null;
    }
}
