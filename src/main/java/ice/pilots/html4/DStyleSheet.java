/*
 * Parses CSS text into rules and tests those rules against elements. parse strips comments and
 * HTML comment markers, recurses into @media blocks with their media text, and skips other
 * at-rules. Each selector group becomes a Rule holding its chain of simple selectors, the shared
 * declarations, a specificity and a pseudo-element bit. Rule.matches checks the last simple
 * selector against the element and each earlier one against some ancestor.
 */
package ice.pilots.html4;

import java.util.Arrays;
import java.util.Vector;
import java.util.regex.*;

public class DStyleSheet {
    /**
     * Group 1 is the tag name or *, group 2 the run of #id and .class parts, and group 3 the
     * pseudo name after one or more colons.
     */
    private static final Pattern SIMPLE = Pattern.compile("([\\w-]*|\\*)((?:[#.][\\w-]+)*)(?::+([\\w-]+))?");
    Vector rules = new Vector();

    static class Rule {
        /**
         * One array of {tag, id-and-class run, pseudo or null} per simple selector, leftmost
         * first.
         */
        String[][] selector;
        String[] declarations; // name, value pairs
        int specificity, order, origin;
        int pseudo; // the CSSLayout PSEUDO_ value of the subject, 0 for none
        String media;

        boolean matches(DElement el) {
            int i = selector.length - 1;
            if (!matches(selector[i], el, true)) return false;
            DNode n = el.parent;
            // Each earlier selector is sought above the last match. For "div p a", the code finds
            // the a, then a p ancestor, then a div above that p; leaving the elements fails the
            // rule.
            for (i--; i >= 0; i--, n = n.parent) {
                while (n instanceof DElement && !matches(selector[i], (DElement) n, false)) n = n.parent;
                if (!(n instanceof DElement)) return false;
            }
            return true;
        }

        private static boolean matches(String[] s, DElement el, boolean subject) {
            if (s[0].length() > 0 && !s[0].equals("*") && !s[0].equalsIgnoreCase(el.name)) return false;
            // Splitting before each # or . keeps the prefix on each part; an empty run gives one
            // empty part that neither test checks.
            String[] parts = s[1].split("(?=[#.])");
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].startsWith("#") && !parts[i].substring(1).equals(el.getAttribute(50))) return false;
                // Padding with spaces matches whole class words, so .a matches class "x a" but not
                // "ab".
                if (parts[i].startsWith(".") && (" " + el.getAttribute(21) + " ").indexOf(" " + parts[i].substring(1) + " ") < 0) return false;
            }
            // before and after never stop a match here, because the rule's pseudo bit carries
            // them.
            if (s[2] == null || s[2].equals("before") || s[2].equals("after")) return true;
            if (s[2].equals("link")) return el.tagId == 1 && el.getDAttr(46) != null;
            // hover, active and focus pass only on the subject; any other pseudo name fails.
            return subject && (s[2].equals("hover") || s[2].equals("active") || s[2].equals("focus"));
        }
    }

    DStyleSheet(String text) {
        parse(text, null);
    }

    public void parse(String text, String media) {
        text = text.replaceAll("(?s)/\\*.*?\\*/|<!--|-->", "");
        for (int i = 0, open; (open = text.indexOf('{', i)) >= 0; ) {
            String head = text.substring(i, open).trim();
            if (head.startsWith("@media")) {
                int depth = 1, j = open + 1;
                // Counting braces keeps nested rule blocks inside the @media block; j ends just
                // past its closing brace.
                for (; j < text.length() && depth > 0; j++) depth += text.charAt(j) == '{' ? 1 : text.charAt(j) == '}' ? -1 : 0;
                parse(text.substring(open + 1, j - 1), head.substring(6).trim());
                i = j;
            } else {
                // A body with no closing brace runs to the end of the text.
                int close = text.indexOf('}', open) < 0 ? text.length() : text.indexOf('}', open);
                if (!head.startsWith("@")) addRules(head, text.substring(open + 1, close), media);
                i = close + 1;
            }
        }
    }

    static String[] declarations(String body) {
        Vector decl = new Vector();
        String[] parts = body.split(";");
        for (int i = 0; i < parts.length; i++) {
            int colon = parts[i].indexOf(':');
            if (colon < 0) continue;
            decl.addElement(parts[i].substring(0, colon).trim().toLowerCase());
            // Names are lowercased and values lose any !important mark; parts without a colon are
            // skipped.
            decl.addElement(parts[i].substring(colon + 1).replaceAll("(?i)!\\s*important", "").trim());
        }
        return (String[]) decl.toArray(new String[decl.size()]);
    }

    private void addRules(String selectors, String body, String media) {
        String[] declarations = declarations(body), groups = selectors.split(",");
        for (int g = 0; g < groups.length; g++) {
            // Child > and sibling + combinators become spaces, so "ul > li" yields the simple
            // selectors ul and li.
            String[] simple = groups[g].trim().replaceAll("[>+]", " ").split("\\s+");
            Rule r = new Rule();
            r.selector = new String[simple.length][];
            for (int k = 0; k < simple.length; k++) {
                Matcher m = SIMPLE.matcher(simple[k]);
                // A part the pattern can't match, such as an attribute selector, drops the whole
                // group.
                if (!m.matches()) r = null; // a selector of another kind
                if (r == null) break;
                String pseudo = m.group(3) == null ? null : m.group(3).toLowerCase();
                int p = Arrays.asList("hover", "active", "focus", "before", "after").indexOf(pseudo);
                // The bit is 1 << index. before and after (indexes 3 and 4) set it wherever they
                // appear, while hover, active and focus set it only on the last part.
                if (p >= 3 || p >= 0 && k == simple.length - 1) r.pseudo = 1 << p;
                // Per part the score is 1 for a tag name, 100 per id, 10 per class, 1 for before
                // or after, and 10 for any other pseudo name. For example, div#m.a:hover scores 1
                // + 100 + 10 + 10 = 121.
                r.specificity += (m.group(1).matches("\\w.*") ? 1 : 0) + m.group(2).replaceAll("[^#]", "").length() * 100
                    + m.group(2).replaceAll("[^.]", "").length() * 10 + (pseudo == null ? 0 : p >= 3 ? 1 : 10);
                r.selector[k] = new String[]{m.group(1), m.group(2), pseudo};
            }
            if (r == null) continue;
            r.declarations = declarations;
            r.media = media;
            rules.addElement(r);
        }
    }
}
