/*
 * Draws an object element as an AWT toolkit image, a component, or a gray box with the alt text.
 * Its natural size is scaled by the layout zoom, where 256 means 1:1. As the image observer it
 * tracks loading and broken state and asks the screen box's layout listener to reflow or repaint.
 * It tells the pool when loading ends.
 */
package ice.pilots.html4;

import java.awt.*;
import java.awt.image.ImageObserver;
import java.net.URL;

public class ObjectPainter implements ImageObserver {
    DElement element;
    /** The screen box; the printer's boxes draw the painter without taking it. */
    CSSBox box;
    Component component;
    Image image;
    ThePilot framePilot;
    /**
     * Set by observer callbacks, which AWT may call on its own threads.
     */
    volatile boolean loading, broken;
    private ObjectPool pool;

    ObjectPainter(ObjectPool pool, DElement element) {
        this.pool = pool;
        this.element = element;
    }

    void setBox(CSSBox box) {
        if (box != null && !box.layout.inPrintMode) this.box = box;
    }

    public Component getComponent() {
        return component;
    }

    public Rectangle getBounds() {
        Rectangle r = new Rectangle();
        if (box != null) box.findBoundingBox(r);
        // Gives null when there is no screen box.
        return box == null ? null : r;
    }

    void load(String src) {
        URL url = src == null ? null : pool.doc.resolveURL(src);
        if (url == null || !pool.pilot.canLoadImages()) return;
        image = Toolkit.getDefaultToolkit().createImage(url);
        loading = true;
        // prepareImage returns true when the image is already complete.
        if (Toolkit.getDefaultToolkit().prepareImage(image, -1, -1, this)) loading = false;
    }

    private static FontMetrics altMetrics() {
        return FontCache.getMetrics(FontCache.getFont("sans-serif", 12, 0));
    }

    private String alt() {
        return element.getAttribute(8) == null ? "" : element.getAttribute(8);
    }

    private int size(boolean w) {
        int zoom = pool.doc.view == null ? 256 : pool.doc.view.layout.zoom;
        // An element with tag 45 and a component takes 300 by 150 scaled, so zoom 512 gives 600 by
        // 300.
        if (component != null && element.tagId == 45) return (w ? 300 : 150) * zoom / 256;
        if (component != null) return w ? component.getPreferredSize().width : component.getPreferredSize().height;
        int v = image == null || broken ? -1 : w ? image.getWidth(null) : image.getHeight(null);
        FontMetrics m = altMetrics();
        // A 100-pixel image at zoom 384 gives 150. With no usable size, the result is the alt text
        // width plus 8, or the font height plus 6.
        return v > 0 ? v * zoom / 256 : w ? m.stringWidth(alt()) + 8 : m.getHeight() + 6;
    }

    int getWidth() {
        return size(true);
    }

    int getHeight() {
        return size(false);
    }

    void draw(Graphics g) {
        int w = box != null ? box.width : getWidth(), h = box != null ? box.height : getHeight();
        // The image is drawn while loading once its width is known.
        if (component == null && image != null && !broken && (!loading || image.getWidth(null) > 0)) {
            g.drawImage(image, 0, 0, w, h, this);
        } else if (component == null) {
            FontMetrics m = altMetrics();
            g.setColor(Color.gray);
            g.drawRect(0, 0, w - 1, h - 1);
            g.setFont(m.getFont());
            g.drawString(alt(), 4, 3 + m.getAscent());
        }
    }

    public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
        CSSLayout layout = box == null ? null : box.layout;
        boolean wasLoading = loading;
        broken |= (flags & (ERROR | ABORT)) != 0;
        if ((flags & (ERROR | ABORT | ALLBITS | FRAMEBITS)) != 0) loading = false;
        // Size, error and abort news may change the layout and asks for a reflow; other news asks
        // only for a repaint.
        if (layout != null && layout.listener != null && (flags & (WIDTH | HEIGHT | ERROR | ABORT)) != 0) layout.listener.reqReflow();
        else if (layout != null && layout.listener != null) layout.listener.reqRepaint();
        if (wasLoading && !loading) pool.fireOutstandingImagesEvent();
        // Returning true asks for more updates: while loading, or for animation frames when the
        // layout animates images.
        return !broken && (loading || (flags & FRAMEBITS) != 0 && layout != null && layout.doImageAnimation);
    }

    void stop() {
        if (!loading) return;
        loading = false;
        broken = true;
        // Flushing runs on its own thread.
        new Thread(image::flush).start();
    }

    void update() {
        if (component != null) pool.factory.updateControl(component, element);
    }
}
