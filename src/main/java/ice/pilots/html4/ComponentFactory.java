/*
 * Abstract factory that builds the document view and the AWT controls for form elements, and lets
 * subclasses send DOM events from those controls.
 */
package ice.pilots.html4;

import java.awt.Component;
import java.util.Vector;

public abstract class ComponentFactory {
    protected Vector controls = new Vector();

    public abstract void prepareFactory(DDocument doc, CSSLayout layout);

    public abstract Component createDocView(ThePilot pilot, int scrolling);

    public abstract String getMedia();

    public abstract void dispose();

    public abstract Component createControl(DElement el);

    public abstract void updateControl(Component c, DElement el);

    /**
     * Dispatches a new event of the given type id on the element, then calls the pilot's
     * afterAWTEventHandling when a pilot is attached.
     */
    protected static void fireEvent(DElement el, int typeId) {
        el.dispatchEvent(el.doc.createDOMEvent(typeId));
        if (el.doc.pilot != null) el.doc.pilot.afterAWTEventHandling();
    }
}
