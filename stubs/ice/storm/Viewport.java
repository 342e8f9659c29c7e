// Stand-in for the host framework: a display area that may be split into frames.
package ice.storm;

import java.util.*;

public class Viewport {
    static int count;
    final String id, name;
    final Map props = new HashMap();
    final EventDispatchThread events = new EventDispatchThread();
    Frameset frameset; // outermost
    Frameset open;

    public Viewport() { this(null); }
    public Viewport(String name) {
        synchronized (Viewport.class) { id = "vp" + ++count; }
        this.name = name;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public void setProperty(String name, Object value) { props.put(name, value); }
    public Object getProperty(String name) { return props.get(name); }

    // types: 0 = pixels, 1 = percent, 2 = relative weight
    public void beginFrameset(int[] cols, int[] colTypes, int[] rows, int[] rowTypes) {
        Frameset f = new Frameset(open, cols, colTypes, rows, rowTypes);
        if (open == null) frameset = f; else open.items.add(f);
        open = f;
    }

    public void endFrameset() { if (open != null) open = open.parent; }
    public void addChild(Viewport child) { if (open != null) open.items.add(child); }
    public EventDispatchThread getEventDispatchThread() { return events; }

    static class Frameset {
        final Frameset parent;
        final int[][] sizes;
        final Vector items = new Vector(); // Viewports and Framesets
        Frameset(Frameset p, int[]... s) { parent = p; sizes = s; }
    }

    public static class EventDispatchThread {
        final Vector queue = new Vector();

        public synchronized void invokeLater(Runnable r) { queue.add(r); }
        public synchronized void invokePrescheduledLater() {
            for (Object r : queue) java.awt.EventQueue.invokeLater((Runnable) r);
            queue.clear();
        }
    }
}
