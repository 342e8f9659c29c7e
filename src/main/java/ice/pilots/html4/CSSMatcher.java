/*
 * Turns style sheets into computed styles and boxes. build gathers the rules of the default sheet,
 * the document's own and linked sheets and the user sheet, keeps those for the layout's media, and
 * sorts them so that later rules win; it must run before createCSSBox. createCSSBox matches an
 * element against that list and computes its style through compute, hints and set. It then stores
 * state variants and counter changes on the layout and makes the box and any pseudo-element boxes.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.net.URL;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class CSSMatcher {
    /**
     * Groups 1 and 2 are double- and single-quoted strings; group 3 is a counter name.
     */
    private static final Pattern CONTENT = Pattern.compile("\"([^\"]*)\"|'([^']*)'|counter\\(\\s*([^)\\s]*)\\s*\\)");
    /**
     * Read at indexes 1 to 7 by the size attribute in hints.
     */
    private static final int[] FONT_SIZES = {9, 10, 13, 16, 18, 24, 32, 48};
    /**
     * For a shorthand with n values, side i (top, right, bottom, left) takes value SIDES[n-1][i],
     * so the values a b c give a b c b.
     */
    private static final int[][] SIDES = {{0, 0, 0, 0}, {0, 1, 0, 1}, {0, 1, 2, 1}, {0, 1, 2, 3}};

    private DDocument doc;
    private String media;
    private CSSManager manager;
    private Vector rules = new Vector();

    CSSMatcher(DDocument doc, String media, CSSManager manager) {
        this.doc = doc;
        this.media = media;
        this.manager = manager;
    }

    /**
     * A null list matches any media; otherwise the list must contain the media name or "all"
     * anywhere in it, ignoring case.
     */
    private boolean forMedia(String list) {
        return list == null || list.toLowerCase().indexOf(media) >= 0 || list.toLowerCase().indexOf("all") >= 0;
    }

    void build() {
        rules.removeAllElements();
        add(CSSManager.getDefaultStyle(), 0);
        for (DNode n = doc.first; n != null; n = n.following(null)) {
            DElement el = n instanceof DElement ? (DElement) n : null;
            if (el == null || !forMedia(el.getAttribute(60))) continue;
            URL url = el.getAttribute(46) == null ? null : doc.resolveURL(el.getAttribute(46));
            // tagId 76 elements give their own text as a sheet; tagId 54 elements whose attribute
            // 90 is "stylesheet" and that have a URL load one through the manager's cache.
            if (el.tagId == 76) add(manager.getSheet(el.getText(), null), 2);
            else if (el.tagId == 54 && "stylesheet".equalsIgnoreCase(el.getAttribute(90)) && url != null) add(manager.getSheet(null, url), 2);
        }
        add(CSSManager.getUserStyle(), 1);
        // Sorts by ascending origin, then specificity, then order. compute applies rules in this
        // order, so document rules beat user rules, which beat default ones.
        Collections.sort(rules, (x, y) -> {
            DStyleSheet.Rule a = (DStyleSheet.Rule) x, b = (DStyleSheet.Rule) y;
            return a.origin != b.origin ? a.origin - b.origin : a.specificity != b.specificity ? a.specificity - b.specificity : a.order - b.order;
        });
    }

    private void add(DStyleSheet sheet, int origin) {
        for (int i = 0; i < sheet.rules.size(); i++) {
            DStyleSheet.Rule r = (DStyleSheet.Rule) sheet.rules.elementAt(i);
            if (!forMedia(r.media)) continue;
            // origin and order are written onto the sheet's Rule objects themselves, so each build
            // renumbers them.
            r.origin = origin;
            r.order = rules.size();
            rules.addElement(r);
        }
    }

    CSSBox createCSSBox(DElement el, CSSBox parentBox, CSSLayout layout) {
        Vector matched = new Vector();
        int pseudos = 0, zoom = layout.zoom;
        for (int i = 0; i < rules.size(); i++) {
            DStyleSheet.Rule r = (DStyleSheet.Rule) rules.elementAt(i);
            if (r.matches(el)) {
                matched.addElement(r);
                pseudos |= r.pseudo;
            }
        }
        CSSAttribs parent = parentBox == null ? null : parentBox.css, a = compute(el, parent, matched, 0, zoom);
        // display none produces no box.
        if (a.display == 0) return null;
        // Slot 1 uses rules with pseudo bit 1, slot 2 rules with bit 1 or 2, and slot 3 rules with
        // bit 4; a slot is null when no matched rule carries those bits.
        if ((pseudos & 7) != 0) {
            layout.dynamicStyles.put(el, new CSSAttribs[]{a, (pseudos & 1) != 0 ? compute(el, parent, matched, 1, zoom) : null,
                (pseudos & 3) != 0 ? compute(el, parent, matched, 3, zoom) : null, (pseudos & 4) != 0 ? compute(el, parent, matched, 4, zoom) : null});
        }
        if (a.counterReset != null && a.counterResetValue == null) layout.resetCounters(a.counterReset);
        else if (a.counterReset != null) layout.resetCounters(a.counterReset, a.counterResetValue);
        if (a.counterIncrement != null) layout.incCounters(a.counterIncrement);
        // Absolute and fixed boxes cannot float, and floats and positioned boxes become blocks.
        if (a.position >= 2) a.floating = 0;
        if (a.floating != 0 || a.position >= 2) a.display = 1;
        CSSBox box = el.tagId == 15 ? new ButtonBox(el, a, layout) : new CSSBox(el, a, kind(a), layout);
        if (parentBox != null) parentBox.addChild(box);
        if (a.position == 1) layout.addRelativeBox(box);
        else if (a.position == 2) layout.addAbsoluteBox(box);
        else if (a.position == 3) layout.addFixedBox(box);
        // Pseudo-element boxes inherit from this element's style and are left on the layout; they
        // are not attached to any parent here.
        if ((pseudos & 8) != 0) layout.pseudoBefore = pseudoBox(el, a, matched, 8, layout);
        if ((pseudos & 16) != 0) layout.pseudoAfter = pseudoBox(el, a, matched, 16, layout);
        return box;
    }

    private static int kind(CSSAttribs a) {
        return a.display == 2 ? CSSBox.INLINE : a.display == 3 ? CSSBox.INLINE_BLOCK : CSSBox.BLOCK;
    }

    /**
     * pseudo 0 gives the plain style, 1 to 4 give state variants, and 8 or 16 give a
     * pseudo-element. size stays the parent's font size for font-size percentages.
     */
    private CSSAttribs compute(DElement el, CSSAttribs parent, Vector matched, int pseudo, int zoom) {
        CSSAttribs a = parent == null ? new CSSAttribs() : parent.inherit();
        // zoom counts in 256ths: a base size of 16 at zoom 512 gives 32.
        if (parent == null) a.fontSize = FontCache.baseFontSize * zoom / 256;
        int size = a.fontSize;
        boolean hinted = pseudo >= 8;
        for (int i = 0; i < matched.size(); i++) {
            DStyleSheet.Rule r = (DStyleSheet.Rule) matched.elementAt(i);
            // Hints are applied just before the first document rule, so they beat default and user
            // rules but lose to document ones; pseudo-elements get no hints.
            if (!hinted && r.origin > 1) hinted = hints(el, a, size, zoom);
            // Rules without a pseudo flag serve the plain and state styles but not
            // pseudo-elements.
            if (r.pseudo == 0 ? pseudo < 8 : (r.pseudo & pseudo) != 0) apply(a, r.declarations, size, zoom);
        }
        if (!hinted) hints(el, a, size, zoom);
        // Declarations from attribute 105 come last and so override every rule, except in
        // pseudo-elements.
        if (el.getAttribute(105) != null && pseudo < 8) apply(a, DStyleSheet.declarations(el.getAttribute(105)), size, zoom);
        return a;
    }

    /**
     * Colour attributes go through set so they are parsed like declarations. The method returns
     * true so that compute records the hints as applied.
     */
    private boolean hints(DElement el, CSSAttribs a, int size, int zoom) {
        String v;
        if ((v = el.getAttribute(12)) != null) set(a, "background-color", v, size, zoom);
        if ((v = el.getAttribute(11)) != null) a.background_image = v;
        if (el.tagId == 13) {
            if ((v = el.getAttribute(109)) != null) set(a, "color", v, size, zoom);
            if ((v = el.getAttribute(58)) != null) a.margin[1] = a.margin[3] = CSSUtil.length(v, 0, zoom);
            if ((v = el.getAttribute(57)) != null) a.margin[0] = a.margin[2] = CSSUtil.length(v, 0, zoom);
        } else if (el.tagId == 31) {
            if ((v = el.getAttribute(27)) != null) set(a, "color", v, size, zoom);
            if ((v = el.getAttribute(40)) != null) a.fontFamily = v;
            if ((v = el.getAttribute(100)) != null) {
                // A signed value counts from 3, and the result is clamped to 1..7; a value read as
                // 5 gives 24 at base size 16 and zoom 256.
                int n = CSSUtil.parseInt(v) + (v.trim().startsWith("+") || v.trim().startsWith("-") ? 3 : 0);
                a.fontSize = FONT_SIZES[Math.max(1, Math.min(7, n))] * FontCache.baseFontSize / 16 * zoom / 256;
            }
        } else if (el.isReplacedElement()) {
            if ((v = el.getAttribute(119)) != null && !v.endsWith("%")) a.width = CSSUtil.length(v, 0, zoom);
            if ((v = el.getAttribute(45)) != null && !v.endsWith("%")) a.height = CSSUtil.length(v, 0, zoom);
        }
        if ((v = el.getAttribute(6)) != null) {
            // Attribute 6 floats a replaced element but sets text alignment on any other element;
            // unknown words give 0.
            if (el.isReplacedElement()) a.floating = Math.max(0, word("none left right", v.toLowerCase()));
            else a.textAlign = Math.max(0, word("left center right", v.toLowerCase()));
        }
        return true;
    }

    /**
     * Returns the index of w among the space-separated words, or -1.
     */
    private static int word(String list, String w) {
        return Arrays.asList(list.split(" ")).indexOf(w);
    }

    /**
     * declarations holds name and value pairs in turn.
     */
    private static void apply(CSSAttribs a, String[] declarations, int size, int zoom) {
        for (int i = 0; i < declarations.length; i += 2) set(a, declarations[i], declarations[i + 1], size, zoom);
    }

    /**
     * Percentages come back as AUTO; other values are resolved by CSSUtil.length against a's font
     * size as computed so far.
     */
    private static int length(String v, CSSAttribs a, int zoom) {
        return v.equals("auto") || v.endsWith("%") ? CSSAttribs.AUTO : CSSUtil.length(v, a.fontSize, zoom);
    }

    /**
     * thin, medium and thick are 1, 3 and 5 pixels at zoom 256.
     */
    private static int borderWidth(String v, CSSAttribs a, int zoom) {
        int k = word("thin medium thick", v);
        return k >= 0 ? (2 * k + 1) * zoom / 256 : CSSUtil.length(v, a.fontSize, zoom);
    }

    /**
     * Style words such as solid are ignored, and the width defaults to 3 at zoom 256. A null
     * colour makes paint fall back to the text colour.
     */
    private static void border(CSSAttribs a, String[] t, int zoom) {
        int width = 3 * zoom / 256;
        Color color = null;
        for (int i = 0; i < t.length; i++) {
            Color c = CSSUtil.parseColor(t[i]);
            if (t[i].equals("none") || t[i].equals("hidden")) width = 0;
            else if (c != null) color = c;
            else if (word("thin medium thick", t[i]) >= 0 || t[i].matches("[\\d.].*")) width = borderWidth(t[i], a, zoom);
        }
        Arrays.fill(a.border, width);
        Arrays.fill(a.borderColor, color);
    }

    private static void set(CSSAttribs a, String name, String v, int size, int zoom) {
        // Spaces after commas are closed up so a comma list stays one token; original keeps the
        // case token for token, for URLs and counter names.
        String lv = v.toLowerCase().replaceAll(",\\s+", ",");
        String[] t = lv.split("\\s+"), original = v.trim().replaceAll(",\\s+", ",").split("\\s+");
        Color c = CSSUtil.parseColor(lv);
        int k;
        switch (name) {
            case "display":
                k = word("none block inline inline-block list-item", lv);
                a.display = k < 0 ? 1 : k; // tables and the rest as blocks
                break;
            case "position": a.position = Math.max(0, word("static relative absolute fixed", lv)); break;
            case "float": a.floating = Math.max(0, word("none left right", lv)); break;
            case "clear": a.clear = Math.max(0, word("none left right both", lv)); break;
            case "width":
                a.width = length(lv, a, zoom);
                // A percentage leaves width AUTO and keeps its number in widthPercent; any other
                // value resets widthPercent to -1.
                a.widthPercent = lv.endsWith("%") ? CSSUtil.parseInt(lv) : -1;
                break;
            case "height": a.height = length(lv, a, zoom); break;
            case "margin":
            case "padding":
            case "border-width":
                for (int i = 0; i < 4; i++) {
                    String s = t[SIDES[Math.min(t.length, 4) - 1][i]];
                    // Negative margins and padding are raised to 0.
                    if (name.equals("margin")) a.margin[i] = Math.max(length(s, a, zoom), 0);
                    else if (name.equals("padding")) a.padding[i] = Math.max(length(s, a, zoom), 0);
                    else a.border[i] = borderWidth(s, a, zoom);
                }
                break;
            case "border": border(a, t, zoom); break;
            case "color": if (c != null) a.color = c; break;
            // transparent clears the colour; other values that parse to no colour are ignored.
            case "background-color": if (c != null || lv.equals("transparent")) a.background = c; break;
            case "background":
                for (int i = 0; i < t.length; i++) {
                    set(a, t[i].startsWith("url(") ? "background-image" : t[i].startsWith("repeat") || t[i].equals("no-repeat") ? "background-repeat"
                        : t[i].equals("fixed") || t[i].equals("scroll") ? "background-attachment" : "background-color", original[i], size, zoom);
                }
                break;
            // Keeps the text between "url(" and the closing bracket, without quotes; any other
            // value removes the image.
            case "background-image": a.background_image = lv.startsWith("url(") ? v.trim().substring(4, v.trim().length() - 1).replaceAll("[\"']", "").trim() : null; break;
            // The low two bits hold the repeat (0 none, 1 across, 2 down, 3 both) and bit 4 holds
            // fixed attachment.
            case "background-repeat": a.background_params = (a.background_params & 4) | Math.max(0, word("no-repeat repeat-x repeat-y repeat", lv)); break;
            case "background-attachment": a.background_params = lv.equals("fixed") ? a.background_params | 4 : a.background_params & 3; break;
            case "font-family": a.fontFamily = v; break;
            // A percentage scales the parent's size, so 150% of 16 is 24.
            case "font-size": a.fontSize = lv.endsWith("%") ? size * CSSUtil.parseInt(lv) / 100 : CSSUtil.length(lv, size, zoom); break;
            case "font-weight": a.bold = lv.startsWith("bold") || CSSUtil.parseInt(lv) >= 600; break;
            case "font-style": a.italic = !lv.equals("normal"); break;
            case "text-decoration": a.textDecoration = (lv.indexOf("underline") >= 0 ? 1 : 0) | (lv.indexOf("line-through") >= 0 ? 2 : 0); break;
            case "text-align": a.textAlign = Math.max(0, word("left center right", lv)); break;
            case "white-space": a.whiteSpace = Math.max(0, word("normal pre nowrap", lv)); break;
            // An unknown name lands on index 0 and gives -1; pointer and hand share one code.
            case "cursor": a.cursor = new int[]{-1, 0, 1, 2, 12, 12}[word("default crosshair text pointer hand", lv) + 1]; break;
            case "outline":
                for (int i = 0; i < t.length; i++) {
                    if (CSSUtil.parseColor(t[i]) != null) a.outlineColor = CSSUtil.parseColor(t[i]);
                    else if (t[i].matches("[\\d.].*|thin|medium|thick")) a.outlineWidth = borderWidth(t[i], a, zoom);
                }
                break;
            case "z-index": a.zIndex = CSSUtil.parseInt(lv); break;
            case "content": a.content = lv.equals("none") ? null : v; break;
            case "counter-reset":
            case "counter-increment":
                Vector names = new Vector();
                for (int i = 0; i < t.length; i++) {
                    // Integer tokens are stored in counterResetValue for either property.
                    if (t[i].matches("-?\\d+")) a.counterResetValue = t[i];
                    else if (!t[i].equals("none")) names.addElement(original[i]);
                }
                if (name.equals("counter-reset")) a.counterReset = names;
                else a.counterIncrement = names;
                break;
            default:
                // A name without a hyphen stays whole, so top, right, bottom and left set offsets;
                // margin-* and padding-* set one side, and other names are ignored.
                String side = name.substring(name.indexOf('-') + 1);
                k = word("top right bottom left", side);
                if (k >= 0 && name.equals(side)) a.offsets[k] = length(lv, a, zoom);
                else if (k >= 0 && name.startsWith("margin-")) a.margin[k] = Math.max(length(lv, a, zoom), 0);
                else if (k >= 0 && name.startsWith("padding-")) a.padding[k] = Math.max(length(lv, a, zoom), 0);
        }
    }

    /**
     * Builds a detached box holding the generated text, or returns null when there is no content
     * or display is none. Quoted strings are copied, and counter(name) becomes the counter's value
     * after this pseudo-element's own increments.
     */
    private CSSBox pseudoBox(DElement el, CSSAttribs a, Vector matched, int pseudo, CSSLayout layout) {
        CSSAttribs pa = compute(el, a, matched, pseudo, layout.zoom);
        if (pa.content == null || pa.display == 0) return null;
        if (pa.counterIncrement != null) layout.incCounters(pa.counterIncrement);
        StringBuffer sb = new StringBuffer();
        Matcher m = CONTENT.matcher(pa.content);
        while (m.find()) {
            sb.append(m.group(3) != null ? layout.getCounterValue(m.group(3), true, "", 0) : m.group(1) != null ? m.group(1) : m.group(2));
        }
        DTextNode text = new DTextNode(doc, sb.toString());
        text.parent = el;
        CSSBox box = new CSSBox(el, pa, kind(pa), layout);
        box.addChild(new TextBox(text, layout));
        return box;
    }
}
