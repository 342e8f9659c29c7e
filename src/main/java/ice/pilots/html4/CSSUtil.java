/*
 * Parses the small CSS values the layout needs: integers with an optional sign, colors given by
 * one of sixteen names or by three or six hex digits, and lengths in em or in zoom-scaled units,
 * with a static table mapping each color name to its color.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.util.Hashtable;

public class CSSUtil {
    public static final Hashtable colors = new Hashtable();

    static {
        String[] names = ("black 000000 silver c0c0c0 gray 808080 white ffffff maroon 800000 red ff0000 purple 800080 fuchsia ff00ff "
            + "green 008000 lime 00ff00 olive 808000 yellow ffff00 navy 000080 blue 0000ff teal 008080 aqua 00ffff").split(" ");
        for (int i = 0; i < names.length; i += 2) colors.put(names[i], new Color(Integer.parseInt(names[i + 1], 16)));
    }

    /**
     * Reads leading whitespace, an optional sign and digits and ignores the rest: " 30%" gives 30,
     * "abc" gives 0.
     */
    public static int parseInt(String s) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\s*([-+]?\\d+)").matcher(s);
        return m.lookingAt() ? Integer.parseInt(m.group(1).replace("+", "")) : 0;
    }

    static Color parseColor(String s) {
        s = s.trim().toLowerCase();
        if (colors.get(s) != null) return (Color) colors.get(s);
        s = s.startsWith("#") ? s.substring(1) : s;
        // Three digits double each: "f0a" becomes "ff00aa".
        if (s.length() == 3) s = s.replaceAll("(.)", "$1$1");
        return s.matches("[0-9a-f]{6}") ? new Color(Integer.parseInt(s, 16)) : null;
    }

    static int length(String s, int fontSize, int zoom) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\s*([-+]?[\\d.]+)\\s*(\\w*)").matcher(s);
        if (!m.lookingAt() || m.group(1).equals(".")) return 0;
        double v = Double.parseDouble(m.group(1));
        // Units other than em scale by zoom/256, so zoom 256 is one to one: "12px" at zoom 512
        // gives 24, and "1.5em" at font size 16 gives 24.
        return (int) Math.round(m.group(2).equalsIgnoreCase("em") ? v * fontSize : v * zoom / 256);
    }
}
