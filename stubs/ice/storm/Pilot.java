// Stand-in for the host framework: base class of a content renderer ("pilot").
package ice.storm;

import java.net.URL;

public abstract class Pilot {
    protected PilotContext context;
    private String viewportId;

    public void init(PilotContext context, String viewportId) {
        this.context = context;
        this.viewportId = viewportId;
        context.pilot = this;
    }

    public void dispose() { context = null; }

    public void firePropertyChange(String name, Object oldValue, Object newValue) {
        if (context != null) context.firePropertyChange(name, oldValue, newValue);
    }

    public PilotContext getPilotContext() { return context; }
    public String getViewportId() { return viewportId; }
    public Viewport getPilotViewport() { return context == null ? null : context.viewport; }

    public String getCurrentLocation() {
        URL u = getCurrentLocationURL();
        return u == null ? null : "" + u;
    }

    public Object getDynamicValueOnWindow(DynamicObject thisObj, String name, DynEnv env) {
        return "document".equals(name) ? getDocumentObject() : DynamicObject.NOT_FOUND;
    }

    public int setDynamicValueOnWindow(DynamicObject thisObj, String name, Object value, DynEnv env) { return 0; }

    public Object execDynamicMethodOnWindow(DynamicObject thisObj, String name, Object[] params, DynEnv env) {
        return DynamicObject.NOT_FOUND;
    }

    public abstract DynamicObject getDocumentObject();
    public abstract void modifiedByScript();
    public abstract URL getCurrentLocationURL();
    public abstract void clear(String contentType);
    public abstract void parse(ContentLoader loader) throws java.io.IOException;
    public abstract java.awt.Component createComponent();
    public abstract void gotoRef(String ref);
}
