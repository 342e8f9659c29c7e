/*
 * Input element with a type read from its attribute, a value that is never null, and a checked
 * state that, when set on a radio, unchecks the other radios of the same name.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;

public class DInputElement extends DElement {
    /** The current state; null stands for the default that the attributes give. */
    Boolean checked;

    DInputElement(DDocument doc, int tagId, String name) {
        super(doc, tagId, name);
    }

    public String getType() {
        // No type attribute means "text"; the type is lower-cased.
        return getAttribute(111) == null ? "text" : getAttribute(111).toLowerCase();
    }

    public String getValue() {
        return super.getValue() == null ? "" : super.getValue();
    }

    public boolean getChecked() {
        return checked != null ? checked.booleanValue() : getDAttr(19) != null;
    }

    public void setChecked(boolean b) {
        checked = Boolean.valueOf(b);
        changed();
        DNode root = getForm();
        // Only checking a radio scans, within its form or over the whole document outside a form;
        // a radio without a name unchecks nothing.
        for (DNode n = root == null ? doc : root; b && getType().equals("radio") && n != null; n = n.following(root)) {
            if (n != this && n instanceof DInputElement && ((DInputElement) n).getType().equals("radio") && getName() != null
                    && getName().equals(((DInputElement) n).getName()) && ((DInputElement) n).getChecked()) {
                ((DInputElement) n).setChecked(false);
            }
        }
    }

    public Object getDynamicValue(String name, DynEnv env) {
        return name.equals("checked") ? (Object) getChecked() : super.getDynamicValue(name, env);
    }

    public int setDynamicValue(String name, Object v, DynEnv env) {
        // Only a Boolean true checks; any other value, the string "true" included, unchecks.
        if (name.equals("checked")) setChecked(Boolean.TRUE.equals(v));
        else return super.setDynamicValue(name, v, env);
        return 1;
    }
}
