/*
 * Holds one attribute of a node: its table id, its name and its value.
 */
package ice.pilots.html4;

public class DAttr {
    int id;
    String name;
    Object value;

    DAttr(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public Object getObjectValue() {
        return value;
    }
}
