/*
 * Holds a text selection as start and end nodes with offsets, plus the text nodes from start to
 * end in document order. setRange walks forward from the start and retries with the ends swapped
 * if it never meets the end. rangeIn gives the slice of one node, and toString joins those slices.
 */
package ice.pilots.html4;

import java.util.Vector;

public class DRange {
    DNode startNode, endNode;
    int startOffset, endOffset;
    private Vector nodes = new Vector();

    /** Takes the two ends in document order; ends that can't be ordered select nothing. */
    public void setRange(DNode start, int so, DNode end, int eo) {
        empty();
        // The second pass runs only if the first found no order; the ends and offsets are swapped
        // at the bottom of the loop.
        for (int pass = 0; pass < 2 && startNode == null; pass++) {
            Vector v = new Vector();
            for (DNode n = start; n != null && !v.contains(end); n = n.following(null)) {
                if (n instanceof DTextNode) v.addElement(n);
            }
            // The end must be a text node that was reached, and within one node the start offset
            // must not exceed the end offset.
            if (v.contains(end) && (start != end || so <= eo)) {
                nodes = v;
                startNode = start;
                startOffset = so;
                endNode = end;
                endOffset = eo;
            }
            DNode n = start;
            start = end;
            end = n;
            int o = so;
            so = eo;
            eo = o;
        }
    }

    public void empty() {
        nodes = new Vector();
        startNode = endNode = null;
    }

    int[] rangeIn(DNode n) {
        int len = n instanceof DTextNode ? ((DTextNode) n).data.length() : 0;
        // Offsets are clamped to the node's length, so a node between the ends with length 5 gives
        // {0, 5}; a node outside the range gives null.
        return nodes.contains(n) ? new int[]{n == startNode ? Math.min(startOffset, len) : 0, n == endNode ? Math.min(endOffset, len) : len} : null;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < nodes.size(); i++) {
            int[] r = rangeIn((DNode) nodes.elementAt(i));
            sb.append(((DTextNode) nodes.elementAt(i)).data.substring(r[0], r[1]));
        }
        return sb.toString();
    }
}
