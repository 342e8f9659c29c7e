/*
 * Holds the tag and attribute name tables that give elements and attributes their numeric ids,
 * case-insensitive lookups from name to id, and a shared instance that creates empty documents.
 */
package ice.pilots.html4;

import java.util.Hashtable;

public class DOM {
    private static final DOM instance = new DOM();

    /**
     * The leading space makes index 0 an empty name, so real ids start at 1 and ids of 0 or below
     * mean unknown; a tag's id is its index, e.g. 47 for input.
     */
    static final String[] TAGS = (" a abbr acronym address applet area b base basefont bdo big blockquote body br button caption "
        + "center cite code col colgroup dd del dfn dir div dl dt em fieldset font form frame frameset "
        + "h1 h2 h3 h4 h5 h6 head hr html i iframe img input ins isindex kbd label legend li link map "
        + "menu meta noframes noscript object ol optgroup option p param pre q s samp script select "
        + "small span strike strong style sub sup table tbody td textarea tfoot th thead title tr tt u "
        + "ul var").split(" ");

    static final String[] ATTRS = (" abbr accept-charset accept accesskey action align alink alt archive axis background bgcolor "
        + "border cellpadding cellspacing char charoff charset checked cite class classid clear code "
        + "codebase codetype color cols colspan compact content coords data datetime declare defer dir "
        + "disabled enctype face for frame frameborder headers height href hreflang hspace http-equiv "
        + "id ismap label lang language link longdesc marginheight marginwidth maxlength media method "
        + "multiple name nohref noresize noshade nowrap object onblur onchange onclick ondblclick "
        + "onfocus onkeydown onkeypress onkeyup onload onmousedown onmousemove onmouseout onmouseover "
        + "onmouseup onreset onselect onsubmit onunload profile prompt readonly rel rev rows rowspan "
        + "rules scheme scope scrolling selected shape size span src standby start style summary "
        + "tabindex target text title type usemap valign value valuetype version vlink vspace width").split(" ");

    private static final Hashtable tagIds = index(TAGS);
    private static final Hashtable attrIds = index(ATTRS);

    /**
     * Index 0 is skipped, so the empty name maps to no id.
     */
    private static Hashtable index(String[] names) {
        Hashtable h = new Hashtable();
        for (int i = 1; i < names.length; i++) h.put(names[i], new Integer(i));
        return h;
    }

    static int tagId(String name) {
        // Unknown names give -1: "INPUT" gives 47, "blink" gives -1.
        Integer i = (Integer) tagIds.get(name.toLowerCase());
        return (i == null) ? -1 : i.intValue();
    }

    static int attrId(String name) {
        Integer i = (Integer) attrIds.get(name.toLowerCase());
        return (i == null) ? -1 : i.intValue();
    }

    public static DOM getInstance() {
        return instance;
    }

    public DDocument createDDocument(boolean html) {
        DDocument doc = new DDocument();
        doc.setHtmlMode(html);
        return doc;
    }
}
