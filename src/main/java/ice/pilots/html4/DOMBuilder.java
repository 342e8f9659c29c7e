/*
 * Builds the tree from parser callbacks for start tags, end tags and text, with cur as the open
 * element that new nodes go into. In HTML mode it creates the html, head and body elements when
 * the markup leaves them out, routes head-only elements into the head, closes elements whose end
 * tags are optional, and ignores stray end tags. A closed title is sent to the pilot as a property
 * change, and a closed script is passed to the pilot to run.
 */
package ice.pilots.html4;

import java.util.Vector;

public class DOMBuilder {
    // ",id," lists: elements that close an open p, void elements, what goes in the head
    private static final String BLOCKS = ",4,12,17,22,25,26,27,28,30,32,35,36,37,38,39,40,42,53,56,61,64,66,79,90,",
        VOID = ",6,8,9,14,20,33,42,46,47,49,54,57,65,", HEAD = ",8,54,57,70,76,86,";

    private DDocument doc;
    ThePilot pilot;
    private DNode cur;
    private DElement html, head, body;

    public DOMBuilder(DDocument doc, ThePilot pilot) {
        this.doc = doc;
        this.pilot = pilot;
        cur = doc;
    }

    boolean isHtml() {
        return doc.htmlMode;
    }

    private static boolean in(String list, int id) {
        return list.indexOf("," + id + ",") >= 0;
    }

    void startTag(String name, Vector attrs, boolean empty) {
        int id = DOM.tagId(name);
        DElement el = null;
        // Repeated html or head tags, and a body tag once the body exists, reuse the existing
        // element; its attributes merge only when the tag matches, so a body tag in a frameset
        // document adds nothing.
        if (doc.htmlMode && (id == 43 || id == 41 || id == 13 && body != null)) {
            el = id == 43 ? html() : id == 41 ? head() : body;
            if (id == 41 && body == null) cur = head;
        } else if (doc.htmlMode && body == null && (id == 13 || id == 34)) {
            el = body(id);
        }
        if (el != null) {
            if (el.tagId == id) setAttributes(el, attrs);
            return;
        }
        // Before the body, head-only tags go into the head and any other tag first opens an
        // implied body.
        if (doc.htmlMode && body == null && in(HEAD, id)) cur = head();
        else if (doc.htmlMode && body == null) body(13);
        if (doc.htmlMode) closeImplied(id);
        cur.appendChild(el = doc.createElement(name));
        setAttributes(el, attrs);
        // Self-closed tags, and in HTML mode void elements, never become the insertion point.
        if (!empty && !(doc.htmlMode && in(VOID, id))) cur = el;
    }

    private void setAttributes(DElement el, Vector attrs) {
        // attrs alternates name and value.
        for (int i = 0; i < attrs.size(); i += 2) {
            String name = (String) attrs.elementAt(i);
            el.setDAttr(DOM.attrId(name), doc.htmlMode ? name.toLowerCase() : name, attrs.elementAt(i + 1), true);
        }
    }

    private DElement html() {
        if (html == null) doc.appendChild(html = doc.createElement(43));
        return html;
    }

    private DElement head() {
        if (head == null) html().appendChild(head = doc.createElement(41));
        return head;
    }

    private DElement body(int id) {
        // The head is made first so it always precedes the body.
        head();
        html.appendChild(cur = body = doc.createElement(id));
        doc.isFrameset = id == 34;
        pilot.moveToBodyTmpBodyEventHandlers();
        return body;
    }

    /** The optional end tags that a start tag implies. */
    private void closeImplied(int id) {
        // A block start closes an open p, but not past a block, body, cell or button: "<p>a<div>"
        // makes the div a sibling of the p.
        if (in(BLOCKS, id)) close(",64,", BLOCKS + "13,81,84,15,");
        if (id == 53) close(",53,", ",61,90,");
        if (id == 63) close(",63,", ",71,");
        if (id == 81 || id == 84) close(",81,84,", ",87,79,");
        if (id == 87) close(",87,", ",79,");
    }

    private void close(String targets, String stops) {
        // Climbs from cur; a target closes by moving cur to its parent, while a stop or the
        // document ends the search first: in "<li><ul><li>" the ul stops the climb, so the inner
        // li nests inside it.
        for (DNode n = cur; n instanceof DElement; n = n.parent) {
            if (in(targets, n.tagId)) cur = n.parent;
            if (in(targets, n.tagId) || in(stops, n.tagId)) return;
        }
    }

    void endTag(String name) {
        for (DNode n = cur; n instanceof DElement; n = n.parent) {
            // HTML mode matches names case-insensitively; end tags with no open match are ignored,
            // and the search never climbs past the body.
            if (doc.htmlMode ? name.equalsIgnoreCase(((DElement) n).name) : name.equals(((DElement) n).name)) {
                // the body stays open for whatever follows its end tag
                if (n == body || n == html) return;
                cur = n.parent;
                closed((DElement) n);
                return;
            }
            if (n == body) return;
        }
    }

    private void closed(DElement el) {
        if (el.tagId == 86) pilot.firePropertyChange("title", null, el.getText().trim());
        if (el.tagId != 70) return;
        String lang = el.getAttribute(54) != null ? el.getAttribute(54) : el.getAttribute(111);
        // No language or type, or one naming java, ecma or jscript, runs as ECMAScript; any other
        // is passed on by its name.
        boolean ecma = lang == null || lang.toLowerCase().matches(".*(java|ecma|jscript).*");
        pilot.doScriptEval(ecma ? "ECMAScript" : lang, el.getText(), doc);
    }

    void text(String s) {
        // Whitespace before the body is dropped; any other text opens the body.
        if (doc.htmlMode && body == null && (cur == doc || cur == html || cur == head)) {
            if (s.trim().length() == 0) return;
            body(13);
        }
        // a frameset holds only frames
        if (cur.tagId == 34) return;
        cur.appendChild(new DTextNode(doc, s));
    }

    void finish() {
        // An HTML document gets a body even when the markup had none.
        if (doc.htmlMode && body == null) body(13);
        cur = doc;
    }
}
