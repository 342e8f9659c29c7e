/*
 * Caches AWT fonts by family, size and style, and measures them on the graphics of a one-pixel
 * image. The first name in a family list is mapped from the CSS generic names to Java's logical
 * fonts. Sizes are raised to the minimum size, which is why setting that minimum empties the
 * cache.
 */
package ice.pilots.html4;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

public class FontCache {
    static int minFontSize = 1, baseFontSize = 16;
    private static Hashtable fonts = new Hashtable();
    private static Graphics2D graphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();

    public static synchronized void setMinFontSize(int size) {
        minFontSize = size;
        fonts.clear();
    }

    public static void setBaseFontSize(int size) {
        baseFontSize = size;
    }

    public static synchronized void clear() {
        fonts.clear();
    }

    static synchronized Font getFont(String family, int size, int style) {
        // The key keeps the whole family list, while only its first name, with quotes removed,
        // chooses the font.
        String key = family + "/" + size + "/" + style, name = family.split(",")[0].replaceAll("[\"']", "").trim();
        String logical = name.equalsIgnoreCase("sans-serif") ? "SansSerif" : name.equalsIgnoreCase("monospace") ? "Monospaced" : name.equalsIgnoreCase("serif") ? "Serif" : name;
        if (fonts.get(key) == null) fonts.put(key, new Font(logical, style, Math.max(size, minFontSize)));
        return (Font) fonts.get(key);
    }

    static synchronized FontMetrics getMetrics(Font f) {
        return graphics.getFontMetrics(f);
    }
}
