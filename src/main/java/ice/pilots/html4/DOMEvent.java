/*
 * A DOM event that names its type by an index into a fixed table, carries a target node and a
 * position, and records in two flags whether propagation was stopped or the default action
 * prevented.
 */
package ice.pilots.html4;

import ice.storm.DynamicObject;
import ice.w3c.dom.events.Event;

import java.util.Arrays;

public class DOMEvent extends DynamicObject implements Event {
    /**
     * The leading space puts click at index 1 and blur at 22; entries of "-" only hold places in
     * the numbering.
     */
    static final String[] TYPES = " click dblclick mousedown mouseup mouseover mousemove mouseout keypress keydown keyup - - load unload - - select change submit reset focus blur".split(" ");

    public int typeId;
    public DNode target;
    public int posX, posY;
    boolean stopped, prevented;

    public DOMEvent(int typeId, DNode target) {
        this.typeId = typeId;
        this.target = target;
    }

    /**
     * Gives -1 for a name not in the table.
     */
    static int typeId(String type) {
        return Arrays.asList(TYPES).indexOf(type);
    }

    public int getTypeId() {
        return typeId;
    }

    public DNode getTarget() {
        return target;
    }

    public String getType() {
        return TYPES[typeId];
    }

    public void preventDefault() {
        prevented = true;
    }

    public void stopPropagation() {
        stopped = true;
    }
}
