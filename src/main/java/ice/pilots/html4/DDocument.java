/*
 * Root of the element tree: it builds elements by tag id, finds the head, body, base, map and
 * iframe elements by walking the tree in document order, resolves URLs against the base, and keeps
 * cookies and HTTP properties. Scripts reach it through the dynamic value and method hooks, which
 * pass write and close calls on to the pilot. Every node of the tree bumps the one mutation
 * counter here, and clear resets all document state while unlinking the pilot's slots node by
 * node.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.w3c.dom.*;

import java.net.*;
import java.util.*;

public class DDocument extends DNode implements Document {
    /** Bumped by every change of the tree or of an attribute; the layout rebuilds on a change. */
    int mutation;
    ThePilot pilot;
    boolean isFrameset, htmlMode = true;
    TheView view;
    String charset, serverRoot;
    private URL baseURL;
    private Hashtable httpProperties = new Hashtable();
    private LinkedHashMap cookies = new LinkedHashMap();
    private DRange selection = new DRange();

    /**
     * The document owns itself; tag id -2 matches no tag, and doc is set here because the super
     * call cannot pass this.
     */
    DDocument() {
        super(null, -2);
        doc = this;
    }

    public NodeList getElementsByTagName(String name) {
        return list(-1, name);
    }

    /**
     * Visits every node below the document in pre-order; a negative id matches elements by name,
     * case-insensitively, with "*" matching all of them, and any other id matches by tag id.
     */
    private DNodeList list(int id, String name) {
        DNodeList list = new DNodeList();
        for (DNode n = first; n != null; n = n.following(null)) {
            if (n instanceof DElement && (id < 0 ? name.equals("*") || name.equalsIgnoreCase(((DElement) n).name) : n.tagId == id)) list.nodes.addElement(n);
        }
        return list;
    }

    public Node getDocumentElement() {
        DNode n = first;
        while (n != null && !(n instanceof DElement)) n = n.next;
        return n;
    }

    /**
     * Looks only at direct children of the root element and returns the first with either tag id,
     * or null when there is no root element.
     */
    private DNode htmlChild(int id1, int id2) {
        DNode html = (DNode) getDocumentElement();
        for (DNode n = html == null ? null : html.first; n != null; n = n.next) {
            if (n.tagId == id1 || n.tagId == id2) return n;
        }
        return null;
    }

    DNode getHead() {
        return htmlChild(41, 41);
    }

    /**
     * The body or, in a frameset document, the frameset.
     */
    DNode getDBody() {
        return htmlChild(13, 34);
    }

    public Node getBody() {
        return getDBody();
    }

    /**
     * Tag ids with their own behavior get a subclass, for example 47 an input element; the name
     * comes from the tag table.
     */
    public DElement createElement(int tagId) {
        String name = DOM.TAGS[tagId];
        switch (tagId) {
            case 6: return new DAreaElement(this, tagId, name);
            case 32: return new DFormElement(this, tagId, name);
            case 46: return new DImageElement(this, tagId, name);
            case 47: return new DInputElement(this, tagId, name);
            case 55: return new DMapElement(this, tagId, name);
            case 63: return new DOptionElement(this, tagId, name);
            case 71: return new DSelectElement(this, tagId, name);
            case 82: return new DTextAreaElement(this, tagId, name);
        }
        return new DElement(this, tagId, name);
    }

    DElement createElement(String name) {
        int id = DOM.tagId(name);
        // Unknown names get tag id -1 and a lower-case name; outside HTML mode every element keeps
        // the name's case.
        DElement el = id > 0 ? createElement(id) : new DElement(this, -1, name.toLowerCase());
        if (!htmlMode) el.name = name;
        return el;
    }

    public DOMEvent createDOMEvent(int typeId) {
        // Ids up to 10 are UI events, built from their type name.
        return typeId <= 10 ? new DOMUIEvent(DOMEvent.TYPES[typeId]) : new DOMEvent(typeId, null);
    }

    public void processEvent(DOMEvent e) {
        if (e.target != null) e.target.dispatchEvent(e);
    }

    void clear() {
        // Slots are unlinked before the tree is dropped, because this walk needs the links that
        // the next line cuts.
        for (DNode n = first; n != null && pilot != null; n = n.following(null)) pilot.unlinkAllSlotsOnNode(n);
        first = last = null;
        isFrameset = false;
        baseURL = null;
        httpProperties.clear();
        cookies.clear();
        selection.empty();
        clearListeners();
        // The mutation bump makes the layout rebuild, and persistent listeners go back on after
        // clearListeners has removed them.
        mutation++;
        if (pilot != null) pilot.appendPersistentListeners();
    }

    void dispose() {
        // Clear runs while the pilot is still set, so its calls to the pilot still happen.
        clear();
        pilot = null;
        view = null;
    }

    void setHtmlMode(boolean html) {
        htmlMode = html;
    }

    void setPilot(ThePilot pilot) {
        this.pilot = pilot;
    }

    void setBaseURL(URL url) {
        baseURL = url;
    }

    private String base(int attr) {
        // The first base element in document order that has the attribute wins.
        NodeList bases = list(8, null);
        for (int i = 0; i < bases.getLength(); i++) {
            if (((DElement) bases.item(i)).getAttribute(attr) != null) return ((DElement) bases.item(i)).getAttribute(attr);
        }
        return null;
    }

    URL getBaseURL() {
        try {
            // A base href resolves against the URL given to setBaseURL; if that fails, that URL is
            // returned as it is, null included.
            return base(46) == null ? baseURL : new URL(baseURL, base(46));
        } catch (MalformedURLException e) {
            return baseURL;
        }
    }

    String getBaseTarget() {
        return base(108);
    }

    URL resolveURL(String href) {
        try {
            // Gives null rather than throwing when the href can't form a URL, e.g. a relative href
            // with no base.
            return new URL(getBaseURL(), href.trim());
        } catch (MalformedURLException e) {
            return null;
        }
    }

    void setServerRoot(String root) {
        serverRoot = root;
    }

    /** A cookie: the name=value pair that a Set-Cookie header (or a script) starts with. */
    void parseDocumentCookie(String header) {
        // Only the part before the first semicolon is kept, keyed by its name: "id=7; path=/"
        // stores "id=7" under "id", and a later cookie with that name replaces it in place.
        String pair = header.split(";")[0].trim();
        if (pair.length() > 0) cookies.put(pair.split("=")[0], pair);
    }

    void setHttpProperty(String name, String value) {
        httpProperties.put(name, value);
    }

    String getHttpProperty(String name) {
        return (String) httpProperties.get(name);
    }

    void setDefaultCharset(String charset) {
        this.charset = charset;
    }

    DRange getSelection() {
        return selection;
    }

    TheView getDefaultView() {
        return view;
    }

    DNodeList getMaps() {
        return list(55, null);
    }

    DNodeList getIFrames() {
        return list(45, null);
    }

    void notifyLayoutBuilt() {
        // nothing in the document depends on the boxes
    }

    void notifyLayoutBegin() {
        // nor on a layout that begins
    }

    void notifyLayoutEnd() {
        // Only the end of a layout reaches the pilot, which is asked to send the body load event.
        if (pilot != null) pilot.sendBodyLoadEvent();
    }

    public Object getDynamicValue(String name, DynEnv env) {
        if (name.equals("write") || name.equals("writeln") || name.equals("close")) return env.wrapMethod(this, name);
        if (name.equals("body")) return getDBody();
        // Cookies read back in first-set order, joined by "; ", e.g. "a=1; b=2"; any other name
        // gives NOT_FOUND.
        return name.equals("cookie") ? String.join("; ", cookies.values()) : NOT_FOUND;
    }

    public int setDynamicValue(String name, Object value, DynEnv env) {
        // Only cookie can be set; 0 tells the caller the name was not handled.
        if (!name.equals("cookie")) return 0;
        parseDocumentCookie(String.valueOf(value));
        return 1;
    }

    public Object execDynamicMethod(String name, Object[] params, DynEnv env) {
        StringBuffer sb = new StringBuffer();
        // Arguments join with no separator, so write("a", 1) writes "a1"; any name other than
        // close is a write, and writeln adds a newline.
        for (int i = 0; i < params.length; i++) sb.append(params[i]);
        if (name.equals("close")) pilot.do_document_close();
        else pilot.do_document_write(sb + (name.equals("writeln") ? "\n" : ""));
        return null;
    }
}
