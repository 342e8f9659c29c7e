package ice.pilots.html4;

import ice.storm.DynEnv;

public class DTextAreaElement extends DElement {
    /** The current text; null stands for the element's own text. */
    String value;

    DTextAreaElement(DDocument doc, int tagId, String name) {
        super(doc, tagId, name);
    }

    public String getName() {
        return getAttribute(63);
    }

    public String getValue() {
        return value != null ? value : getText();
    }

    public void setValue(String value) {
        this.value = value;
        changed();
    }

    public Object getDynamicValue(String name, DynEnv env) {
        return name.equals("value") ? getValue() : super.getDynamicValue(name, env);
    }

    public int setDynamicValue(String name, Object v, DynEnv env) {
        if (!name.equals("value")) return super.setDynamicValue(name, v, env);
        setValue(String.valueOf(v));
        return 1;
    }
}
