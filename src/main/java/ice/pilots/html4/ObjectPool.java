/*
 * Keeps one ObjectPainter per element and one image per resolved background URL for a document,
 * building painters on demand for embedded objects, nested frames and form controls. A painter
 * that gets a component is also appended to the factory's controls list, which the view places on
 * screen, so clear() has to empty that list as well as both maps. After creation ends, and after
 * loading is stopped, the number of painters still loading is reported to the pilot as the
 * "outstandingImages" property.
 */
package ice.pilots.html4;

import ice.storm.*;

import java.awt.*;
import java.net.URL;
import java.util.*;

public class ObjectPool {
    DDocument doc;
    ComponentFactory factory;
    ThePilot pilot;
    /**
     * painters is keyed by element and backgrounds by resolved URL, so each URL's image is created
     * at most once per document.
     */
    private Hashtable painters = new Hashtable(), backgrounds = new Hashtable();

    ObjectPool(DDocument doc, ComponentFactory factory, ThePilot pilot) {
        this.doc = doc;
        this.factory = factory;
        this.pilot = pilot;
    }

    ObjectPainter createEmbeddedObjectPainter(DElement el) {
        // A cached painter is returned before any branch runs, so a second call for the same
        // element never starts another load or builds another control.
        ObjectPainter p = (ObjectPainter) painters.get(el);
        String type = el.getAttribute(111);
        if (p != null) return p;
        p = new ObjectPainter(this, el);
        if (el.tagId == 46) {
            p.load(el.getAttribute(102));
        } else if (el.tagId == 60 && type != null && type.toLowerCase().startsWith("image/")) {
            p.load(el.getAttribute(33));
        } else if (el.tagId == 45) {
            // This branch builds a nested pilot in a new viewport under a child context of this
            // pilot; content is rendered there only when attribute 102 resolves to a URL.
            Viewport vp = new Viewport(el.getAttribute(63));
            PilotContext ctx = new PilotContext(pilot.getPilotContext(), vp);
            p.framePilot = new ThePilot();
            p.framePilot.init(ctx, vp.getId());
            p.component = p.framePilot.createComponent();
            URL url = el.getAttribute(102) == null ? null : doc.resolveURL(el.getAttribute(102));
            if (url != null) ctx.renderContent(url.toExternalForm(), null, vp.getId());
        } else if (el.tagId == 71 || el.tagId == 82 || el.tagId == 47 && !"hidden".equalsIgnoreCase(type)) {
            p.component = factory.createControl(el);
        } else {
            // Elements of any other kind get no painter and are not cached, so each later call
            // tests them again.
            return null;
        }
        // Only painters with a component join the factory's controls, the list that the view lays
        // out.
        if (p.component != null) factory.controls.addElement(p);
        // The painter is stored both in the map and on the element, and clear() unlinks both.
        painters.put(el, el.painter = p);
        return p;
    }

    void loadBackgroundImage(CSSBox box) {
        URL url = doc.resolveURL(box.css.background_image);
        Image img = url == null ? null : (Image) backgrounds.get(url);
        // When the pilot cannot load images and the URL is not cached, the box gets null; a
        // missing or unresolvable URL also gives null.
        if (img == null && url != null && pilot.canLoadImages()) {
            backgrounds.put(url, img = Toolkit.getDefaultToolkit().createImage(url));
            // the pilot's component repaints as the image arrives
            Toolkit.getDefaultToolkit().prepareImage(img, -1, -1, pilot.getComponent());
        }
        box.backgroundImage = img;
    }

    private int countLoading() {
        int n = 0;
        // Adds one for each painter whose loading flag is set.
        for (Enumeration e = painters.elements(); e.hasMoreElements(); ) n += ((ObjectPainter) e.nextElement()).loading ? 1 : 0;
        return n;
    }

    void beginCreating() {
        // the images tell their own progress
    }

    void endCreating() {
        fireOutstandingImagesEvent();
    }

    void stopImageLoading() {
        for (Enumeration e = painters.elements(); e.hasMoreElements(); ) ((ObjectPainter) e.nextElement()).stop();
        fireOutstandingImagesEvent();
    }

    /** Counts and tells at once, so that the last event that the host hears is right. */
    synchronized void fireOutstandingImagesEvent() {
        pilot.firePropertyChange("outstandingImages", null, String.valueOf(countLoading()));
    }

    void clear() {
        // Each painter is stopped, unlinked from its element, and its nested pilot is disposed,
        // before both caches and the factory's controls list are emptied.
        for (Enumeration e = painters.elements(); e.hasMoreElements(); ) {
            ObjectPainter p = (ObjectPainter) e.nextElement();
            p.stop();
            p.element.painter = null;
            if (p.framePilot != null) p.framePilot.dispose();
        }
        painters.clear();
        backgrounds.clear();
        factory.controls.removeAllElements();
    }
}
