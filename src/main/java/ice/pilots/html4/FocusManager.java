/*
 * Keeps the focusable elements in layout order beside their boxes; registerNewElement fills the
 * lists during layout and clearElements resets them. After layout, focus moves to the focused
 * element's new box, or is dropped if the element is gone. Key code 9 moves focus forward, or back
 * with shift, wrapping at the ends, and fires blur and then focus.
 */
package ice.pilots.html4;

import java.util.Vector;

public class FocusManager {
    private CSSLayout layout;
    private Vector boxes = new Vector(), elements = new Vector();
    private DElement focused;

    public FocusManager(CSSLayout layout) {
        this.layout = layout;
    }

    void registerNewElement(CSSBox box, DElement el) {
        boxes.addElement(box);
        elements.addElement(el);
    }

    void clearElements() {
        boxes.removeAllElements();
        elements.removeAllElements();
    }

    void layoutComplete() {
        int i = elements.indexOf(focused);
        if (i < 0) focused = null;
        else if (layout.focusedBox != boxes.elementAt(i)) layout.setFocusedBox((CSSBox) boxes.elementAt(i));
    }

    void handleKey(DOMUIEvent e) {
        // With nothing focused the index starts at -1, so forward gives 0 and shift gives -2,
        // which wraps to the last element.
        int i = elements.indexOf(focused) + (e.shiftKey ? -1 : 1);
        if (e.keyCode == 9 && !elements.isEmpty()) {
            DElement old = focused;
            i = i < 0 ? elements.size() - 1 : i >= elements.size() ? 0 : i;
            focused = (DElement) elements.elementAt(i);
            layout.setFocusedBox((CSSBox) boxes.elementAt(i));
            if (old != null) old.dispatchEvent(new DOMEvent(22, old));
            focused.dispatchEvent(new DOMEvent(21, focused));
        } else if (e.keyCode == 10 && focused != null && focused.getDAttr(46) != null) {
            focused.dispatchEvent(focused.doc.createDOMEvent(1));
        }
    }
}
