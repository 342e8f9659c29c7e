/*
 * Base node of the tree: doubly linked children with parent links, a pre-order walk that can stay
 * inside a subtree, attributes kept in a list and found by id or by name, and DOM event dispatch
 * through capture, target and bubble phases followed by default actions for links and form
 * buttons. Scripts read and write node properties through the pilot's slots first, then through
 * attributes.
 */
package ice.pilots.html4;

import ice.storm.*;
import ice.w3c.dom.Node;
import ice.w3c.dom.events.EventListener;

import java.util.Vector;

public class DNode extends DynamicObject implements Node {
    DDocument doc;
    DNode parent, first, last, next, prev;
    int tagId;
    private Vector attrs = new Vector(), listeners = new Vector(); // listeners: {type id, listener, capture}

    DNode(DDocument doc, int tagId) {
        this.doc = doc;
        this.tagId = tagId;
    }

    public String getNodeName() {
        return "#document";
    }

    public DNode getFirstDChild() {
        return first;
    }

    public DNode getParentDNode() {
        return parent;
    }

    public int getNameId() {
        return tagId;
    }

    void appendChild(DNode n) {
        // Links n as the last child and bumps the document's mutation counter.
        n.parent = this;
        n.prev = last;
        if (last != null) last.next = n;
        else first = n;
        last = n;
        doc.mutation++;
    }

    /**
     * Pre-order successor: the first child, else the next sibling of this node or of the nearest
     * ancestor below root; null ends the walk, and a null root allows the whole tree.
     */
    DNode following(DNode root) {
        if (first != null) return first;
        for (DNode n = this; n != null && n != root; n = n.parent) {
            if (n.next != null) return n.next;
        }
        return null;
    }

    /** The nodes of a class below this one, in document order. */
    DNodeList below(Class type) {
        DNodeList list = new DNodeList();
        for (DNode n = first; n != null; n = n.following(this)) {
            if (type.isInstance(n)) list.nodes.addElement(n);
        }
        return list;
    }

    /**
     * Joins the data of all text nodes below, at any depth, in document order.
     */
    String getText() {
        StringBuffer sb = new StringBuffer();
        for (DNode n = first; n != null; n = n.following(this)) {
            if (n instanceof DTextNode) sb.append(((DTextNode) n).data);
        }
        return sb.toString();
    }

    DAttr getDAttr(int id, String name) {
        for (int i = 0; i < attrs.size(); i++) {
            DAttr a = (DAttr) attrs.elementAt(i);
            // A positive id matches by id, otherwise the name matches case-insensitively; the
            // first match wins.
            if (id > 0 ? a.id == id : name.equalsIgnoreCase(a.name)) return a;
        }
        return null;
    }

    public DAttr getDAttr(int id) {
        return getDAttr(id, null);
    }

    public Object getDAttrValueOrNull(int id) {
        DAttr a = getDAttr(id);
        return a == null ? null : a.value;
    }

    public void setDAttr(int id, Object value, boolean notify) {
        setDAttr(id, DOM.ATTRS[id], value, notify);
    }

    void setDAttr(int id, String name, Object value, boolean notify) {
        DAttr a = getDAttr(id, name);
        // Reuses the existing attribute or appends a new one; notify bumps the mutation counter so
        // the layout rebuilds.
        if (a == null) attrs.addElement(a = new DAttr(id, name));
        a.value = value;
        if (notify) doc.mutation++;
    }

    public void addEventListener(String type, EventListener listener, boolean useCapture) {
        listeners.addElement(new Object[]{new Integer(DOMEvent.typeId(type)), listener, useCapture});
    }

    public void removeEventListener(String type, EventListener listener, boolean useCapture) {
        for (int i = 0; i < listeners.size(); i++) {
            Object[] l = (Object[]) listeners.elementAt(i);
            // Removes only the first record holding this very listener object with the same type
            // and phase.
            if (l[1] == listener && l[0].equals(new Integer(DOMEvent.typeId(type))) && l[2].equals(useCapture)) {
                listeners.removeElementAt(i);
                return;
            }
        }
    }

    void clearListeners() {
        listeners.removeAllElements();
    }

    private void fire(DOMEvent e, boolean capture) {
        for (int i = 0; i < listeners.size(); i++) {
            Object[] l = (Object[]) listeners.elementAt(i);
            if (((Integer) l[0]).intValue() == e.typeId && l[2].equals(capture)) ((EventListener) l[1]).handleEvent(e);
        }
    }

    public boolean dispatchEvent(DOMEvent e) {
        e.target = this;
        // The flags are reset so an event object can be dispatched again.
        e.stopped = e.prevented = false;
        Vector path = new Vector();
        for (DNode n = this; n != null; n = n.parent) path.addElement(n);
        // Capture runs from the root down to the parent, never on the target itself.
        for (int i = path.size() - 1; i > 0 && !e.stopped; i--) ((DNode) path.elementAt(i)).fire(e, true);
        // Bubbling starts at the target, and focus, blur, load and unload stop there; at each node
        // the pilot's evalScriptHandlerListeners runs before the registered listeners.
        for (int i = 0; i < path.size() && !e.stopped && (i < 1 || !"focus blur load unload".contains(e.getType())); i++) {
            if (doc.pilot != null) doc.pilot.evalScriptHandlerListeners((DNode) path.elementAt(i), e);
            ((DNode) path.elementAt(i)).fire(e, false);
        }
        if (!e.prevented) defaultAction(e);
        // True when no listener prevented the default.
        return !e.prevented;
    }

    private void defaultAction(DOMEvent e) {
        int t = e.typeId;
        FocusManager fm = doc.view == null ? null : doc.view.layout.getFocusManager();
        // Type 9 goes to the focus manager's key handling whenever the view has a layout.
        if (t == 9 && fm != null) fm.handleKey((DOMUIEvent) e);
        for (DNode n = this; n != null; n = n.parent) {
            // The nearest link or area with an href ends the search, whether or not the type is
            // one that calls the pilot's link handling.
            if ((n.tagId == 1 || n.tagId == 6) && n.getDAttr(46) != null) {
                if (t == 1 || t >= 5 && t <= 7) doc.pilot.handleDefaultActionOnLinks((DElement) n, e);
                return;
            }
            // On type 1 the nearest button or input ends the search; a button without a type
            // submits, and an input without one does nothing.
            if (t == 1 && (n.tagId == 15 || n.tagId == 47)) {
                String type = ((DElement) n).getAttribute(111);
                type = type == null ? (n.tagId == 15 ? "submit" : "") : type.toLowerCase();
                DFormElement form = ((DElement) n).getForm();
                if (form != null && type.equals("reset")) form.reset();
                else if (form != null && (type.equals("submit") || type.equals("image"))) form.submit(n);
                return;
            }
        }
    }

    public Object getDynamicValue(String name, DynEnv env) {
        ThePilot p = doc.pilot;
        // Pilot slots shadow attributes; names that are not attributes give NOT_FOUND.
        if (p != null && p.hasSlotOnNode(this, name, env)) return p.getSlotOnNode(this, name, env);
        int id = DOM.attrId(name);
        return id > 0 ? getDAttrValueOrNull(id) : NOT_FOUND;
    }

    public int setDynamicValue(String name, Object value, DynEnv env) {
        ThePilot p = doc.pilot;
        if (p != null && p.setSlotOnNode(this, name, value, env)) return 1;
        int id = DOM.attrId(name);
        // Unknown names return 0 so the caller knows the name was not handled.
        if (id <= 0) return 0;
        // handlers don't change the layout
        setDAttr(id, value, id < 69 || id > 86);
        return 1;
    }
}
