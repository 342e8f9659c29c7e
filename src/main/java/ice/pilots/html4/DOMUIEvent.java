/*
 * Adds user-interface fields to the DOM event and exposes some of them to scripts by name. Reads
 * give type, position, button and key code, and writes of cancelBubble and returnValue set the two
 * cancel flags. copyFrom reuses one instance for another event and takes button and key code only
 * from a UI source.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;

import java.util.Arrays;

public class DOMUIEvent extends DOMEvent {
    public boolean cancel, cancelDefault, shiftKey;
    public DNode nodeAfterMap, relatedNode;
    public int scrollX, scrollY, button, keyCode;

    public DOMUIEvent(String type) {
        super(typeId(type), null);
    }

    public int getPosX() {
        return posX;
    }

    public int getPosY() {
        return posY;
    }

    public void setPosX(int x) {
        posX = x;
    }

    public void setPosY(int y) {
        posY = y;
    }

    public int getScrollX() {
        return scrollX;
    }

    public int getScrollY() {
        return scrollY;
    }

    public int getButton() {
        return button;
    }

    public void copyFrom(DOMEvent e) {
        // A source that is not a UI event is paired with a fresh UI event, so button and key code
        // fall back to its default zeros.
        DOMUIEvent u = e instanceof DOMUIEvent ? (DOMUIEvent) e : new DOMUIEvent("click");
        typeId = e.typeId;
        target = e.target;
        posX = e.posX;
        posY = e.posY;
        cancel = cancelDefault = false;
        button = u.button;
        keyCode = u.keyCode;
    }

    public void clearReferences() {
        target = nodeAfterMap = relatedNode = null;
    }

    public Object getDynamicValue(String name, DynEnv env) {
        int i = Arrays.asList("clientX", "clientY", "button", "keyCode").indexOf(name);
        // clientX, clientY, button and keyCode map by position onto the array; any other name
        // gives NOT_FOUND.
        return name.equals("type") ? getType() : i >= 0 ? new Integer(new int[]{posX, posY, button, keyCode}[i]) : NOT_FOUND;
    }

    public int setDynamicValue(String name, Object value, DynEnv env) {
        if (name.equals("cancelBubble")) cancel = Boolean.TRUE.equals(value);
        else if (name.equals("returnValue")) cancelDefault = Boolean.FALSE.equals(value);
        // Returns 1 when the name was handled and 0 otherwise; cancelDefault is set only by an
        // explicit false.
        return name.equals("cancelBubble") || name.equals("returnValue") ? 1 : 0;
    }
}
