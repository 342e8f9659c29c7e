/*
 * Gives each test a fresh ThePilot, initialised in a PilotContext that records what the pilot asks
 * of its host, plus a view sized 800×600 and a temporary folder for pages and assets. Markup is
 * loaded by writing it to page.html, parsing it on the test thread, then flushing the Swing queue
 * so queued work lands before assertions. The other helpers reach an element, its box and its
 * absolute position, and feed synthetic UI events straight into the layout.
 */
package ice.pilots.html4;

import ice.storm.*;

import java.awt.*;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import javax.swing.SwingUtilities;

import org.junit.Before;

/** A pilot in the stand-in host that records loads and property changes. */
public abstract class PilotTestBase {
    ThePilot pilot = new ThePilot();
    Component view;
    Vector rendered = new Vector();
    Hashtable props = new Hashtable();
    Viewport frames, vp = new Viewport();
    File dir;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("pilot").toFile();
        // Navigations are kept as "url|post|target" strings, which tests match with endsWith.
        // Property changes keep their latest value as text, and a frameset request is stored in
        // frames and accepted.
        pilot.init(new PilotContext(null, vp) {
            public void renderContent(String url, String post, String target) {
                rendered.addElement(url + "|" + post + "|" + target);
            }

            public void firePropertyChange(String name, Object old, Object value) {
                props.put(name, "" + value);
            }

            public boolean configureViewport(Viewport top) {
                frames = top;
                return true;
            }
        }, vp.getId());
        view = pilot.createComponent();
        // Sized and laid out before any page loads, so every layout has an 800×600 area to fill.
        view.setSize(800, 600);
        view.doLayout();
    }

    File file(String name, String text) throws Exception {
        // Overwrites any earlier file of that name. Text is written as ISO-8859-1 bytes, so
        // characters outside Latin-1 are not kept.
        return Files.write(new File(dir, name).toPath(), text.getBytes("ISO-8859-1")).toFile();
    }

    DDocument load(String html) throws Exception {
        return load(file("page.html", html).getPath(), "text/html");
    }

    DDocument load(String location, String type) throws Exception {
        // clear comes first, then parse runs on this thread, and the flush drains what it queued
        // for the event thread.
        pilot.clear(type);
        pilot.parse(new ContentLoader(location, null));
        flush();
        return pilot.getDDocument();
    }

    static void flush() throws Exception {
        // Three empty invokeAndWait rounds run what is already queued on the event thread, plus
        // work those tasks queue in turn, two levels deep. invokeAndWait throws if called from the
        // event thread itself.
        for (int i = 0; i < 3; i++) SwingUtilities.invokeAndWait(() -> { });
    }

    CSSLayout layout() {
        return pilot.getView().layout;
    }

    DElement el(String tag, int i) {
        return (DElement) pilot.getDDocument().getElementsByTagName(tag).item(i);
    }

    CSSBox box(String tag, int i) {
        return el(tag, i).hack_box;
    }

    Object eval(String code) {
        return pilot.doScriptEval("ECMAScript", code, null);
    }

    Point at(String tag, int i) {
        // Starting at (2,2) puts the result 2px inside the box's top-left corner. Tests subtract 2
        // to get the edge.
        Point p = new Point(2, 2);
        box(tag, i).findAbsolutePosition(p);
        return p;
    }

    DOMUIEvent event(String type, Point p, int keyCode) {
        DOMUIEvent e = new DOMUIEvent(type);
        e.setPosX(p.x);
        e.setPosY(p.y);
        e.keyCode = keyCode;
        layout().handleEvent(e);
        return e;
    }

    void click(Point p) throws Exception {
        // Each click waits 300 ms, then sends move, press and release at one point.
        Thread.sleep(300);
        for (String type : new String[]{"mousemove", "mousedown", "mouseup"}) event(type, p, 0);
    }

    String last() {
        return (String) rendered.lastElement();
    }
}
