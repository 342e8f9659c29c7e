package ice.pilots.html4;

import java.util.Vector;

public class DRange {
    DNode startNode, endNode;
    int startOffset, endOffset;
    private Vector nodes = new Vector();

    public void setRange(DNode start, int so, DNode end, int eo) {
        nodes = new Vector();
        for (DNode n = start; n != null && !nodes.contains(end); n = n.following(null)) {
            if (n instanceof DTextNode) nodes.addElement(n);
        }
        if (!nodes.contains(end) || start == end && so > eo) {
            setRange(end, eo, start, so);
            return;
        }
        startNode = start;
        startOffset = so;
        endNode = end;
        endOffset = eo;
    }

    public void empty() {
        nodes = new Vector();
        startNode = endNode = null;
    }

    int[] rangeIn(DNode n) {
        int len = n instanceof DTextNode ? ((DTextNode) n).data.length() : 0;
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
