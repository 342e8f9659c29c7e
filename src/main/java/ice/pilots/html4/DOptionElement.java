/*
 * An option whose selected state comes from attribute 98 until it is set, after which the stored
 * Boolean wins. Selecting one clears the other options of the enclosing select unless that select
 * has attribute 62, then tells the select it changed. Text and value fall back to the trimmed
 * child text.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;

public class DOptionElement extends DElement {
    /** The current state; null stands for the selected attribute. */
    Boolean selected;

    DOptionElement(DDocument doc, int tagId, String name) {
        super(doc, tagId, name);
    }

    DSelectElement getSelect() {
        // Walks up the ancestors; gives null when no select encloses the option.
        DNode n = parent;
        while (n != null && !(n instanceof DSelectElement)) n = n.parent;
        return (DSelectElement) n;
    }

    public boolean getSelected() {
        return selected != null ? selected.booleanValue() : getDAttr(98) != null;
    }

    public void setSelected(boolean b) {
        selected = Boolean.valueOf(b);
        DSelectElement select = getSelect();
        for (int i = 0; select != null && b && select.getDAttr(62) == null && i < select.getLength(); i++) {
            // Only the other options are cleared; the cast holds because the select lists only
            // option elements.
            if (select.item(i) != this) ((DOptionElement) select.item(i)).selected = Boolean.FALSE;
        }
        if (select != null) select.changed();
    }

    public String getOptionText() {
        return getText().trim();
    }

    public void setText(String text) {
        // Unlinks all children so that the new text node is the only one.
        first = last = null;
        appendChild(new DTextNode(doc, text));
    }

    public String getValue() {
        return super.getValue() == null ? getOptionText() : super.getValue();
    }

    public Object getDynamicValue(String name, DynEnv env) {
        return name.equals("selected") ? (Object) getSelected() : name.equals("text") ? getOptionText() : super.getDynamicValue(name, env);
    }

    public int setDynamicValue(String name, Object v, DynEnv env) {
        if (name.equals("selected")) setSelected(Boolean.TRUE.equals(v));
        else if (name.equals("text")) setText(String.valueOf(v));
        else return super.setDynamicValue(name, v, env);
        // Reports 1 for the two names handled here.
        return 1;
    }
}
