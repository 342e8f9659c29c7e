/*
 * Form element: submit walks the controls inside the form, encodes the successful ones as a query
 * and asks the pilot's context to load the action URL with it, while reset clears each control
 * back to its attribute defaults. Both first dispatch an event and stop when a listener prevents
 * its default.
 */
package ice.pilots.html4;

import java.io.UnsupportedEncodingException;
import java.net.*;

public class DFormElement extends DElement {
    DFormElement(DDocument doc, int tagId, String name) {
        super(doc, tagId, name);
    }

    void submit(DNode submitter) {
        if (!dispatchEvent(doc.createDOMEvent(19))) return;
        StringBuffer query = new StringBuffer();
        // following(this) keeps the walk inside the form; controls without a name or with a
        // disabled attribute are skipped.
        for (DNode n = first; n != null; n = n.following(this)) {
            String name = n instanceof DElement ? ((DElement) n).getAttribute(63) : null;
            if (name == null || n.getDAttr(38) != null) continue;
            if (n instanceof DInputElement) {
                DInputElement in = (DInputElement) n;
                String type = in.getType();
                boolean checkable = type.equals("checkbox") || type.equals("radio");
                // Checkboxes and radios count when checked, with value "on" when they have no
                // value attribute; submit and image only when they are the submitter; reset and
                // button never; any other type always.
                if (checkable ? in.getChecked() : type.equals("submit") || type.equals("image") ? n == submitter : !type.equals("reset") && !type.equals("button")) {
                    add(query, name, checkable && in.getAttribute(114) == null ? "on" : in.getValue());
                }
            } else if (n instanceof DTextAreaElement) {
                add(query, name, ((DTextAreaElement) n).getValue());
            } else if (n instanceof DSelectElement) {
                DSelectElement select = (DSelectElement) n;
                for (int i = 0; i < select.getLength(); i++) {
                    // Each selected option adds its own pair under the select's name.
                    if (((DOptionElement) select.item(i)).getSelected()) add(query, name, ((DOptionElement) select.item(i)).getValue());
                }
            }
        }
        // A missing action resolves to the base URL; a missing or empty target falls back to the
        // base target.
        URL url = doc.resolveURL(getAttribute(5) == null ? "" : getAttribute(5));
        String target = getAttribute(108) == null || getAttribute(108).equals("") ? doc.getBaseTarget() : getAttribute(108);
        if (url == null) return;
        String href = url.toExternalForm();
        if ("post".equalsIgnoreCase(getAttribute(61))) doc.pilot.getPilotContext().renderContent(href, query.toString(), target);
        else doc.pilot.getPilotContext().renderContent(href.replaceAll("\\?.*", "") + "?" + query, null, target);
    }

    private void add(StringBuffer query, String name, String value) {
        try {
            // Encodes in the document charset, ISO-8859-1 when none is set; a null value encodes
            // as empty, and pairs join with "&".
            String charset = doc.charset == null ? "ISO-8859-1" : doc.charset;
            query.append(query.length() > 0 ? "&" : "").append(URLEncoder.encode(name, charset)).append('=').append(URLEncoder.encode(value == null ? "" : value, charset));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    void reset() {
        if (!dispatchEvent(doc.createDOMEvent(20))) return;
        for (DNode n = first; n != null; n = n.following(this)) {
            // Nulling the control's own state makes the getters fall back to the value, checked
            // and selected attributes.
            if (n instanceof DInputElement || n instanceof DTextAreaElement) ((DElement) n).value = null;
            if (n instanceof DInputElement) ((DInputElement) n).checked = null;
            if (n instanceof DOptionElement) ((DOptionElement) n).selected = null;
            if (n instanceof DElement) ((DElement) n).changed();
            // The select that holds an option is repainted too, since what it shows depends on its
            // options.
            if (n instanceof DOptionElement && ((DOptionElement) n).getSelect() != null) ((DOptionElement) n).getSelect().changed();
        }
    }
}
