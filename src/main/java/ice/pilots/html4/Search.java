/*
 * Finds text in laid-out text nodes, searching forward or backward from the current selection, or
 * from one end of the document when nothing in the list is selected. The first match becomes the
 * selection and, when a listener exists, the view scrolls to the match and repaints. A match never
 * spans two text nodes.
 */
package ice.pilots.html4;

import java.awt.Point;
import java.util.Vector;

public class Search {
    private DDocument doc;
    private CSSLayout layout;

    public Search(DDocument doc, CSSLayout layout) {
        this.doc = doc;
        this.layout = layout;
    }

    public boolean find(String text, boolean matchCase, boolean forward) {
        Vector nodes = new Vector();
        // Only text nodes that have a box are searched, in document order.
        for (DNode n = doc.first; n != null; n = n.following(null)) {
            if (n instanceof DTextNode && layout.findCSSBox(n) != null) nodes.addElement(n);
        }
        DRange sel = layout.selection;
        String t = matchCase ? text : text.toLowerCase();
        int k = nodes.indexOf(forward ? sel.endNode : sel.startNode);
        // from the selection on, or from the start (the end) when nothing is selected
        int from = k < 0 ? Integer.MIN_VALUE : forward ? sel.endOffset : sel.startOffset - 1;
        for (k = k >= 0 ? k : forward ? 0 : nodes.size() - 1; k >= 0 && k < nodes.size(); k += forward ? 1 : -1, from = Integer.MIN_VALUE) {
            DTextNode n = (DTextNode) nodes.elementAt(k);
            String data = matchCase ? n.data : n.data.toLowerCase();
            // When going backward, a from of -1 (a selection at offset 0) skips that node. Going
            // forward clamps to 0, so a whole node is searched from its start.
            int i = forward ? data.indexOf(t, Math.max(from, 0)) : from == Integer.MIN_VALUE ? data.lastIndexOf(t) : from < 0 ? -1 : data.lastIndexOf(t, from);
            if (i < 0) continue;
            sel.setRange(n, i, n, i + t.length());
            layout.somethingSelected = true;
            if (layout.listener == null) return true;
            Point p = new Point();
            layout.findCSSBox(n).findAbsolutePosition(p);
            // Scrolls vertically to the top of the matching node's box, with x reset to 0.
            layout.listener.setScrollPosition(0, p.y);
            layout.listener.reqRepaint();
            return true;
        }
        return false;
    }
}
