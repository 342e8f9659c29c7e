/*
 * Supplies style sheets and layouts for one document. The default and user sheets are static and
 * shared, loaded once and dropped by unload. Sheets named by a document are cached per manager,
 * keyed by URL or by their text. createCSSLayout needs setDocument first, and it returns a
 * printing layout for the print medium.
 */
package ice.pilots.html4;

import ice.storm.StormPrinter;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.io.*;
import java.net.URL;
import java.util.Hashtable;

public class CSSManager {
    private static DStyleSheet defaultStyle, userStyle;
    private DDocument doc;
    private Hashtable sheets = new Hashtable();

    void setDocument(DDocument doc) {
        this.doc = doc;
    }

    CSSLayout createCSSLayout(String media) {
        CSSMatcher matcher = new CSSMatcher(doc, media, this);
        return media.equals("print") ? new Printer(doc, matcher) : new CSSLayout(doc, matcher);
    }

    static synchronized DStyleSheet getDefaultStyle() {
        // The resource is read only while defaultStyle is unset; a null resource is neither read
        // nor closed, and a missing file leaves null to be returned.
        try (InputStream in = defaultStyle != null ? null : CSSManager.class.getResourceAsStream("html.css")) {
            if (in != null) defaultStyle = new DStyleSheet(new String(Lex2.readAll(in), "UTF-8"));
            return defaultStyle;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized DStyleSheet getUserStyle() {
        if (userStyle == null) userStyle = new DStyleSheet("");
        return userStyle;
    }

    static synchronized void unload() {
        defaultStyle = userStyle = null;
    }

    DStyleSheet getSheet(String text, URL url) {
        // Sheets without a URL are keyed by their text, so the same text is parsed only once.
        Object key = url == null ? text : url.toExternalForm();
        if (sheets.get(key) != null) return (DStyleSheet) sheets.get(key);
        try (InputStream in = url == null ? null : url.openStream()) {
            if (in != null) text = new String(Lex2.readAll(in), doc.charset == null ? "ISO-8859-1" : doc.charset);
        } catch (IOException e) {
            // A sheet that fails to load is cached as empty and is not fetched again.
            text = "";
        }
        sheets.put(key, new DStyleSheet(text));
        return (DStyleSheet) sheets.get(key);
    }

    /**
     * A print-mode layout that leaves backgrounds out by default and paints one page-height slice
     * per page.
     */
    static class Printer extends CSSLayout implements StormPrinter {
        Printer(DDocument doc, CSSMatcher matcher) {
            super(doc, matcher);
            inPrintMode = true;
            setPrintBack(false);
        }

        public int print(Graphics g, PageFormat format, int page) {
            int w = (int) format.getImageableWidth(), h = (int) format.getImageableHeight();
            // Lays out at the page width on page 0 or whenever the width has changed.
            if (page == 0 || getWidth() != w) layout(w, 0);
            if (page * h >= getHeight()) return NO_SUCH_PAGE;
            // For page 2 with a page height of 700, the content shifts up by 1400 and is clipped
            // to 1400..2100.
            g.translate((int) format.getImageableX(), (int) format.getImageableY() - page * h);
            g.clipRect(0, page * h, w, h);
            paint(g);
            return PAGE_EXISTS;
        }
    }
}
