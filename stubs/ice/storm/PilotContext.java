// Stand-in for the host framework: a viewport in a window; loads, link targets, frames.
package ice.storm;

import java.awt.*;
import java.net.URL;
import java.util.Vector;
import javax.swing.*;

public class PilotContext {
    Pilot pilot;
    Viewport viewport;
    PilotContext root;
    JPanel container = new JPanel(new BorderLayout());
    volatile boolean loading;
    Vector contexts = new Vector(); // the root's: all of the window
    JFrame frame;
    JLabel status = new JLabel(" ");
    Scripter scripter;
    Component view;

    public PilotContext(PilotContext parent, Viewport viewport) {
        this.viewport = viewport;
        root = parent == null ? this : parent.root;
        root.contexts.add(this);
    }

    public Object getViewportProperty(String name) {
        return viewport.getProperty(name);
    }

    public synchronized Scripter getScripter(String language) {
        if (scripter == null) scripter = new Scripter();
        return "ECMAScript".equals(language) ? scripter : null;
    }

    public void clearContent(String contentType, String viewportId) {
        PilotContext c = find(viewportId);
        if (c != null) c.pilot.clear(contentType);
    }

    PilotContext find(String id) {
        for (Object o : root.contexts) {
            Viewport v = ((PilotContext) o).viewport;
            if (id.equals(v.getId()) || id.equals(v.getName())) return (PilotContext) o;
        }
        return null;
    }

    public void renderContent(String url, String postData, String target) {
        PilotContext c = target == null || target.isEmpty() || target.equals("_self") ? this
            : target.equals("_top") || target.equals("_parent") ? root : find(target);
        if (c == null) {
            EventQueue.invokeLater(() -> openWindow(url)); // "_blank" or a name no frame has
            return;
        }
        int hash = url.indexOf('#');
        try {
            if (hash >= 0 && new URL(url).sameFile(c.pilot.getCurrentLocationURL())) {
                c.pilot.gotoRef(url.substring(hash + 1));
                return;
            }
        } catch (Exception e) {
        }
        if (c.loading) c.viewport.getEventDispatchThread().invokeLater(() -> c.load(url, postData));
        else c.load(url, postData);
    }

    void load(String url, String postData) {
        new Thread(() -> {
            try {
                ContentLoader l = new ContentLoader(url, postData);
                String type = l.getURLConnection() == null ? null : l.getURLConnection().getContentType();
                loading = true;
                container.removeAll();
                if (view != null) container.add(view);
                pilot.clear(type == null || type.equals("content/unknown") ? "text/html" : type);
                synchronized (this) {
                    scripter = null;
                }
                pilot.parse(l);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                loading = false;
            }
        }).start();
    }

    public boolean configureViewport(Viewport top) {
        container.removeAll();
        container.add(panel(top.frameset));
        container.revalidate();
        return true;
    }

    JPanel panel(Viewport.Frameset f) {
        JPanel p = new JPanel(new GridLayout(f.sizes[2].length, f.sizes[0].length));
        for (Object o : f.items) p.add(o instanceof Viewport ? newPilot(new PilotContext(this, (Viewport) o)) : panel((Viewport.Frameset) o));
        return p;
    }

    static JPanel newPilot(PilotContext c) {
        try {
            Pilot p = (Pilot) Class.forName("ice.pilots.html4.ThePilot").newInstance();
            p.init(c, c.viewport.getId());
            c.container.add(c.view = p.createComponent());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return c.container;
    }

    public void firePropertyChange(String name, Object oldValue, Object newValue) {
        if (name.equals("statusLine")) root.status.setText(newValue + " ");
        else if (!name.equals("title")) System.out.println(name + ": " + newValue);
        else if (root.frame != null) root.frame.setTitle("" + newValue);
    }

    static void openWindow(String url) {
        PilotContext c = new PilotContext(null, new Viewport());
        newPilot(c);
        JFrame f = c.frame = new JFrame();
        f.setSize(800, 600);
        f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        f.add(c.container);
        f.add(c.status, BorderLayout.SOUTH);
        f.setVisible(true);
        c.load(url, null);
    }
}
