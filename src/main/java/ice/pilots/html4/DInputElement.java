package ice.pilots.html4;

import ice.storm.DynEnv;

public class DInputElement extends DElement {
    /** The current state; null stands for the default that the attributes give. */
    String value;
    Boolean checked;

    DInputElement(DDocument doc, int tagId, String name) {
        super(doc, tagId, name);
    }

    public String getName() {
        return getAttribute(63);
    }

    public String getType() {
        return getAttribute(111) == null ? "text" : getAttribute(111).toLowerCase();
    }

    public String getValue() {
        return value != null ? value : getAttribute(114) != null ? getAttribute(114) : "";
    }

    public void setValue(String value) {
        this.value = value;
        changed();
    }

    public boolean getChecked() {
        return checked != null ? checked.booleanValue() : getDAttr(19) != null;
    }

    public void setChecked(boolean b) {
        checked = Boolean.valueOf(b);
        changed();
        DNode root = getForm();
        for (DNode n = root == null ? doc : root; b && getType().equals("radio") && n != null; n = n.following(root)) {
            if (n != this && n instanceof DInputElement && ((DInputElement) n).getType().equals("radio") && getName() != null
                    && getName().equals(((DInputElement) n).getName()) && ((DInputElement) n).getChecked()) {
                ((DInputElement) n).setChecked(false);
            }
        }
    }

    public Object getDynamicValue(String name, DynEnv env) {
        return name.equals("value") ? getValue() : name.equals("checked") ? (Object) getChecked() : super.getDynamicValue(name, env);
    }

    public int setDynamicValue(String name, Object v, DynEnv env) {
        if (name.equals("value")) setValue(String.valueOf(v));
        else if (name.equals("checked")) setChecked(Boolean.TRUE.equals(v));
        else return super.setDynamicValue(name, v, env);
        return 1;
    }
}
