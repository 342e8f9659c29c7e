package ice.pilots.html4;

public class TheView {
    DDocument doc;
    CSSLayout layout;

    TheView(DDocument doc, CSSLayout layout) {
        this.doc = doc;
        this.layout = layout;
        // dispose() undoes this link.
        doc.view = this;
    }

    CSSBox getCSSBox(DNode node) {
        return layout.findCSSBox(node);
    }

    /** A new page must not scroll to the anchor that the old one waited for. */
    void clear() {
        layout.setWaitForRef(null);
    }

    /**
     * Drops the link from the document and the link to the layout.
     */
    void dispose() {
        doc.view = null;
        layout = null;
    }
}
