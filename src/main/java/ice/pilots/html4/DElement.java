/*
 * Element node: adds a tag name, attribute access by id or by name, and a control value that
 * scripts and forms read through getValue, with the painter told of each value change.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;

public class DElement extends DNode {
    String name;
    CSSBox hack_box;
    ObjectPainter painter;
    String value;

    DElement(DDocument doc, int tagId, String name) {
        super(doc, tagId);
        this.name = name;
    }

    public String getNodeName() {
        return name;
    }

    public String getAttribute(int id) {
        return getAttribute(null, id);
    }

    public String getAttribute(String name) {
        // Unknown names get id -1, so the lookup falls back to matching the stored name.
        return getAttribute(name, DOM.attrId(name));
    }

    private String getAttribute(String name, int id) {
        DAttr a = getDAttr(id, name);
        // An absent attribute and a null value both give null; other values give their toString.
        return a == null || a.value == null ? null : a.value.toString();
    }

    public void setAttribute(int id, String value) {
        // Sets without bumping the mutation counter, so the layout is not rebuilt.
        setDAttr(id, value, false);
    }

    /** Scripts see a control's value as "value". */
    public Object getDynamicValue(String name, DynEnv env) {
        return name.equals("value") ? getValue() : super.getDynamicValue(name, env);
    }

    public int setDynamicValue(String name, Object v, DynEnv env) {
        if (!name.equals("value")) return super.setDynamicValue(name, v, env);
        setValue(String.valueOf(v));
        return 1;
    }

    public String getName() {
        return getAttribute(63);
    }

    /** A control's value: its own, or the value attribute while it has none. */
    public String getValue() {
        return value != null ? value : getAttribute(114);
    }

    public void setValue(String value) {
        this.value = value;
        changed();
    }

    boolean isReplacedElement() {
        // Ids are bounded by commas so 5 cannot match 45: applet, iframe, img, input, object,
        // select and textarea.
        return ",5,45,46,47,60,71,82,".indexOf("," + tagId + ",") >= 0;
    }

    boolean isFocusable() {
        // A link is focusable only with an href; button, input, select and textarea always are.
        return tagId == 1 ? getDAttr(46) != null : ",15,47,71,82,".indexOf("," + tagId + ",") >= 0;
    }

    DFormElement getForm() {
        // Nearest form ancestor, or null outside any form.
        DNode n = parent;
        while (n != null && !(n instanceof DFormElement)) n = n.parent;
        return (DFormElement) n;
    }

    void changed() {
        if (painter != null) painter.update();
    }
}
