/*
 * Drives one HTML viewport. It parses loaded content into a DOM document, lays it out through CSS
 * and connects scripts to the page. init builds the document, object pool, CSS manager, layout and
 * view, and createComponent then builds the on-screen component. parse feeds the stream through a
 * lexer and DOM builder and ends in finalize_parsing, which lays out or opens frames, fires body
 * load and starts refresh threads. Script-written content reuses the lexer through
 * do_document_write and do_document_close, and a non-null currentLexer holds back the body load
 * event. Window properties shared with the body are parked in tmpBodyEventHandlers until a body
 * exists.
 */
package ice.pilots.html4;

import ice.storm.ContentLoader;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Pilot;
import ice.storm.PilotContext;
import ice.storm.Scripter;
import ice.storm.StormPrinter;
import ice.storm.Viewport;
import ice.util.alg.HashArray;
import ice.w3c.dom.Document;
import ice.w3c.dom.NodeList;
import ice.w3c.dom.events.EventListener;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Vector;

/**
 *  Main pilot class that ties all the parts together.
 */
public class ThePilot extends Pilot {
    /**
     * The document that nearly every method reads. init creates it, clear empties it and dispose
     * sets it to null, after which methods that dereference it throw NullPointerException.
     */
    private DDocument doc;
    private TheView theView;
    private CSSManager cssManager;
    private CSSLayout cssLayout;
    /**
     * The same pool is handed to the screen layout in init and to each print layout in
     * createPrinter.
     */
    ObjectPool objectPool;
    private ComponentFactory componentFactory;
    /**
     * Set from a system property in init, from the viewport's "encoding" property in
     * createComponent, or through setEncoding. clear copies it into encoding before it looks for a
     * charset in the content type.
     */
    private String defaultEncoding = null;
    /**
     * Per-document charset that parse passes to the lexer. clear resets it for each new content
     * type.
     */
    private String encoding = null;
    /**
     * Flat list that alternates a type string and its listener. appendPersistentListeners can
     * re-register these pairs on the document.
     */
    private Vector domPListeners;
    /**
     * Same layout as domPListeners, holding the capture-phase registrations.
     */
    private Vector domPCapturers;
    /**
     * Holds the last refresh thread started by finalize_parsing. clear and dispose only drop the
     * reference.
     */
    Thread waitForHttpRefresh = null;
    /**
     * The one event object that scripts see as window "event". preProcessScriptEvent copies each
     * handled event into it, and postProcessScriptEvent copies its cancel flags back.
     */
    DOMUIEvent globalEvent = new DOMUIEvent("click");

    /**
     * Starts true, so sendBodyLoadEvent does nothing until parse resets it to false. Sending the
     * load event sets it back to true.
     */
    boolean bodyOnloadSent = true;

    /**
     * Non-null while parse runs, or while content written by script is still open.
     * sendBodyLoadEvent waits until it is null.
     */
    private Lex2 currentLexer;
    /**
     * True only for a lexer that do_document_write created. This lets do_document_close finish
     * that lexer and never one that parse owns.
     */
    private boolean lexerShouldFinishOnScriptEnd;
    private boolean allowedToLoadImages = true;

    URL currentLocation;
    /**
     * Set when an event handler script runs. afterAWTEventHandling checks it and clears it.
     */
    private boolean didScriptExecution;
    /**
     * Values assigned to body-shared window properties before the body exists, keyed by attribute
     * id.
     */
    HashArray tmpBodyEventHandlers;
    private Component docView;

    /**
     * toDynamicId ORs a method number with EXEC_MASK. Callers test that bit and then strip it to
     * recover the number, so Option becomes 1.
     */
    private static final int METHOD_MASK = 0x4000;
    private static final int EXEC_MASK = 0x4000;
    private static final int Method_Option = 1;

    /**
     * Marks a window field in the id from toDynamicId. The low bits select the field, and 1 is
     * "event".
     */
    private static final int FIELD_MASK = 0x8000;
    private static final int FieldOnly_event = 1;

    /**
     * Returns the id only for window names that propertyNameToEventAttributeId maps to onblur
     * (69), onfocus (73), onload (77) or onunload (86). Every other name gives -1. For example,
     * "onclick" maps to 71 and so returns -1 here.
     */
    private int IE_nameToWinBodySharedAttr(String propertyName) {
        int i = propertyNameToEventAttributeId(propertyName);
        switch (i) {
            case 69:
            case 73:
            case 77:
            case 86:
                return i;
            default:
                return -1;
        }
    }

    /**
     * @exclude
     */
    public void addPersistentDOMEventListener(String typeStr, EventListener listener, boolean useCapture) {
        // Registers the listener on the current document at once and records the pair, so it can
        // be registered again later. Each list is created on first use, and a repeated call
        // records the pair a second time.
        Vector list;
        if (useCapture) {
            if (this.domPCapturers == null)
                this.domPCapturers = new Vector();
            list = this.domPCapturers;
            doc.addEventListener(typeStr, listener, true);
        } else {
            if (this.domPListeners == null)
                this.domPListeners = new Vector();
            list = this.domPListeners;
            doc.addEventListener(typeStr, listener, false);
        }
        // The type goes first and the listener second. appendPersistentListeners and
        // removePersistentDOMEventListener read the pairs in this order.
        list.addElement(typeStr);
        list.addElement(listener);
    }

    /**
     * @exclude
     */
    void afterAWTEventHandling() {
        // Asks the viewport to run prescheduled events only after a handler script has run. The
        // flag is cleared first, so a second call does nothing.
        if (this.didScriptExecution) {
            this.didScriptExecution = false;
            pushDelayedEvents();
        }
    }

    /**
     * Refuses only type 19, which getEventHandlerAttr maps to onsubmit. It refuses when the node
     * is a form element and is not the event's own target, so a form's submit handler runs only
     * for events aimed at that form.
     */
    protected boolean allowedToRunHandler(DOMEvent event, DNode node) {
        switch (event.getTypeId()) {
            case 19:
                if ((node instanceof DFormElement) && (event.getTarget() != node)) {
                    return false;
                }
                break;
        }
        return true;
    }

    /**
     * Walks each list two slots at a time and adds each pair to doc with the matching capture
     * flag. The lists themselves are not changed.
     */
    void appendPersistentListeners() {
        String typeStr;
        EventListener listener;
        if (domPListeners != null) {
            int i = 0;
            while (i < domPListeners.size()) {
                typeStr = (String) domPListeners.elementAt(i++);
                listener = (EventListener) domPListeners.elementAt(i++);
                doc.addEventListener(typeStr, listener, false);
            }
        }
        if (domPCapturers != null) {
            int i = 0;
            while (i < domPCapturers.size()) {
                typeStr = (String) domPCapturers.elementAt(i++);
                listener = (EventListener) domPCapturers.elementAt(i++);
                doc.addEventListener(typeStr, listener, true);
            }
        }
    }

    /**
     * @exclude
     */
    public void applySnapshot(Object snapshot) {
        // Restores form state from the table that getSnapshot builds, matching controls by name.
        // Text inputs, textareas and checkboxes use the name as key, radios use name_value, and
        // select options use name_index. Controls with no entry keep their current value.
        DDocument doc = (DDocument) getDocument();

        Hashtable data = (Hashtable) snapshot;

        if ((doc == null) || (data == null)) {
            return;
        }

        Object obj = null, value = null;

        NodeList list = doc.getElementsByTagName("input");

        for (int i = 0; i < list.getLength(); i++) {
            DInputElement el = (DInputElement) list.item(i);
            String name = el.getName();
            String type = el.getType();

            // The key is built from the name, so unnamed inputs cannot be matched. An input
            // without a type is skipped as well.
            if ((name == null) || (type == null)) continue;

            if (type.equals("text")) {
                String s = (String) data.get(name);
                if (s != null) el.setValue(s);
            } else if (type.equals("checkbox")) {
                Boolean b = (Boolean) data.get(name);
                if (b != null) el.setChecked(b);
            } else if (type.equals("radio") && (el.getAttribute("value") != null)) {
                // For example, a radio named "size" with value "L" reads key "size_L", so each
                // button in a group has its own entry.
                Boolean b = (Boolean) data.get((name + "_" + el.getAttribute("value")));
                if (b != null) el.setChecked(b);
            }
        }

        list = doc.getElementsByTagName("textarea");

        for (int i = 0; i < list.getLength(); i++) {
            DTextAreaElement el = (DTextAreaElement) list.item(i);
            String name = el.getName();
            if (name == null) continue;
            String s = (String) data.get(name);
            if (s != null) el.setValue(s);
        }

        list = doc.getElementsByTagName("select");

        for (int i = 0; i < list.getLength(); i++) {
            DSelectElement el = (DSelectElement) list.item(i);
            String name = el.getName();
            if (name == null) continue;
            for (int j = 0; j < el.getLength(); j++) {
                DOptionElement op = (DOptionElement) el.item(j);
                // For example, the third option of select "color" reads key "color_2". Options are
                // matched by position, not by value.
                Boolean b = (Boolean) data.get((name + "_" + j));
                if (b != null) op.setSelected(b);
            }
        }
    }

    boolean canLoadImages() {
        return allowedToLoadImages;
    }

    /**
     * Runs on every clear and refresh. The first exception, from any of the three reads, silently
     * skips the settings after it.
     */
    private void checkLayoutProperties() {
        try {
            String imageAnimation = System.getProperty("ice.pilots.html4.imageAnimation");
            // Animation stays on unless the property is exactly "false". "FALSE", for example,
            // still leaves it enabled.
            cssLayout.doImageAnimation = (imageAnimation == null) || !imageAnimation.equals("false");
            String minFontSizeStr = System.getProperty("ice.pilots.html4.minFontSize");
            if (minFontSizeStr != null) {
                int minFontSize = CSSUtil.parseInt(minFontSizeStr);
                // Sizes below 4 are ignored, and the font cache keeps its current value.
                if (minFontSize >= 4) FontCache.setMinFontSize(minFontSize);
            }
            String baseFontSizeStr = System.getProperty("ice.pilots.html4.baseFontSize");
            if (baseFontSizeStr != null) {
                int baseFontSize = CSSUtil.parseInt(baseFontSizeStr);
                if (baseFontSize >= 4) FontCache.setBaseFontSize(baseFontSize);
            }
        } catch (Exception e) {
        }
    }

    /**
     * @exclude
     */
    public void clear(String contentType) {
        // Resets the pilot for new content. It fires event 14, which getEventHandlerAttr maps to
        // onunload, at the old body while the document still exists. Only then does it empty the
        // view, layout, pool and document.
        allowedToLoadImages = true;
        this.currentLocation = null;
        this.waitForHttpRefresh = null;

        doc.processEvent(new DOMEvent(14, doc.getDBody()));

        theView.clear();
        cssLayout.clear();
        objectPool.clear();
        doc.clear();

        if (CSSLayout.forceGC) {
            System.gc();
        }

        // HTML mode needs "html" after position 0, as in "text/html", or "unknown" anywhere in the
        // type. A type that starts with "html" is not HTML mode, because indexOf returns 0.
        String lc = contentType.toLowerCase();

        if ((lc.indexOf("html") > 0) || (lc.indexOf("unknown") >= 0)) {
            doc.setHtmlMode(true);
        } else {
            doc.setHtmlMode(false);
        }

        // Reset on every clear, so the charset of the previous document does not carry over.
        encoding = defaultEncoding;

        int pos = contentType.indexOf("charset");

        // Only the all-lowercase or all-uppercase spelling of charset is found.
        if (pos == -1) pos = contentType.indexOf("CHARSET");

        if (pos > 0) {
            pos = contentType.indexOf('=', pos);

            if (pos > 0) {
                // Everything after the equals sign is taken, trimmed and stripped of quotes. For
                // example, text/html; charset="utf-8" gives utf-8.
                encoding = contentType.substring(pos + 1).trim().replace("\"", "");
            }
        }

        checkLayoutProperties();
        firePropertyChange("title", null, "");
    }

    /**
     * @exclude
     */
    protected CSSManager createCSSManager() {
        return new CSSManager();
    }

    /**
     * @exclude
     */
    public java.awt.Component createComponent() {
        // Scrolling code 0 means the viewport gave no value or an unknown one, 1 means "yes" and 2
        // means "no", compared without case. A viewport "encoding" property replaces
        // defaultEncoding, and the next clear applies it.
        int scrolling = 0;
        PilotContext ctx = context;
        if (ctx != null) {
            String scrollingStr = (String) ctx.getViewportProperty("scrolling");
            if (scrollingStr != null) {
                if (scrollingStr.equalsIgnoreCase("yes")) {
                    scrolling = 1;
                } else if (scrollingStr.equalsIgnoreCase("no")) {
                    scrolling = 2;
                }
            }
            String encodingStr = (String) ctx.getViewportProperty("encoding");
            if (encodingStr != null) defaultEncoding = encodingStr;
        }
        // The factory must know the document and layout before it builds the view.
        componentFactory.prepareFactory(doc, cssLayout);
        this.docView = componentFactory.createDocView(this, scrolling);
        return this.docView;
    }

    /**
     * @exclude
     */
    public StormPrinter createPrinter() {
        // Builds a separate layout for print media that shares the screen's object pool. When the
        // manager returns null, so does this method.
        CSSLayout printer = cssManager.createCSSLayout("print");
        if (printer != null) printer.setObjectPool(objectPool);
        return (StormPrinter) printer;
    }

    /**
     * @exclude
     */
    protected void deleteSlotOnNode(DNode node, String slotID) {
    }

    /**
     * @exclude
     */
    public void dispose() {
        // Drops the listener lists first, so nothing is re-registered. It then releases the parts
        // and nulls each reference. Afterwards only stopLoading and
        // removePersistentDOMEventListener check for the nulls.
        waitForHttpRefresh = null;
        domPListeners = null;
        domPCapturers = null;
        componentFactory.dispose();
        theView.dispose();
        cssLayout.clear();
        objectPool.clear();
        cssLayout.dispose();
        doc.dispose();
        componentFactory = null;
        theView = null;
        cssLayout = null;
        cssManager = null;
        objectPool = null;
        doc = null;
        tmpBodyEventHandlers = null;
        super.dispose();
    }

    Object doScriptEval(String language, String code, DynamicObject this_obj) {
        // Returns null for empty code, or when the context has no scripter for the language.
        if ((code == null) || (code.length() == 0)) {
            return null;
        }

        Scripter scripter = context.getScripter(language);

        if (scripter == null) {
            return null;
        }

        return scripter.eval(this_obj, code, "<anonymous>", 0, this);
    }

    private Object doScriptHandlerEval(String language, Object callable, Object event, DynamicObject this_obj) {
        Scripter scripter = context.getScripter(language);

        if (scripter == null) {
            return null;
        }

        return scripter.evalEventHandler(this_obj, callable, event, getCurrentLocation(), 0, this);
    }

    void do_document_close() {
        // Finishes only a lexer that do_document_write opened. During a parse run by a loader,
        // this returns at once.
        if ((currentLexer == null) || !lexerShouldFinishOnScriptEnd) {
            return;
        }
        lexerShouldFinishOnScriptEnd = false;
        try {
            // IO errors are ignored, so the document is still finalized.
            currentLexer.parse(false, true);
        } catch (IOException e) {
        }
        // Clearing the lexer before finalize_parsing lets sendBodyLoadEvent fire the load event.
        // finalize_parsing gets no URL, so it waits for no fragment and treats the content as not
        // from history.
        currentLexer = null;
        finalize_parsing(null, false);
    }

    void do_document_write(String data) {
        boolean isNew = false;
        // While parse runs, currentLexer is the loader's lexer, so written text joins the document
        // being parsed. Only with no open lexer does a write clear the viewport and start a fresh
        // lexer on the same document.
        if (currentLexer == null) {
            getPilotContext().clearContent("text/html", getViewportId());
            DOMBuilder builder = new DOMBuilder(doc, this);
            currentLexer = new Lex2(builder);
            lexerShouldFinishOnScriptEnd = true;
            isNew = true;
        }
        currentLexer.appendGeneratedContent(data);
        try {
            // isNew is true only for the first chunk of a write-opened lexer. Later writes append
            // to the same lexer.
            currentLexer.parse(isNew, false);
        } catch (IOException e) {
        }
    }

    /**
     * @exclude
     */
    protected void evalScriptHandlerListeners(DNode target, DOMEvent event) {
        // Takes the handler stored in the target's attribute for this event type. It runs the
        // handler in ECMAScript with globalEvent as the argument and sets didScriptExecution, so
        // afterAWTEventHandling later pushes delayed events.
        Object jsHandler = getScriptEventHandler(event, target);
        if ((jsHandler != null) && allowedToRunHandler(event, target)) {
            didScriptExecution = true;
            DynamicObject scriptThis = getScriptHandlerThis(target, event);
            preProcessScriptEvent(event); // the single global script event mirrors this event while the handler runs
            Object ret = doScriptHandlerEval("ECMAScript", jsHandler, globalEvent, scriptThis);
            postProcessScriptEvent(event);
            // a handler returning false cancels the default action
            if ((ret instanceof Boolean) && !((Boolean) ret).booleanValue()) {
                event.preventDefault();
            }
        }
    }

    /**
     * Only Option, number 1, is known here. Any other number returns null.
     */
    private Object execDynamicMethodOnWindow(int id, Object[] params, DynEnv env) {
        Object ret = null;
        switch (id) {
            case Method_Option:
                ret = script_createOption(params);
                break;
        }
        return ret;
    }

    /**
     * @exclude
     */
    public Object execDynamicMethodOnWindow(DynamicObject this_obj, String field_name, Object[] params, DynEnv env) {
        // For example, "Option" gives 0x4001. Masking leaves 1, which reaches script_createOption.
        // Names without the bit go to the Pilot base class.
        int id = toDynamicId(field_name);
        if ((id & EXEC_MASK) != 0) return execDynamicMethodOnWindow(id & ~EXEC_MASK, params, env);
        return super.execDynamicMethodOnWindow(this_obj, field_name, params, env);
    }

    /**
     * A frameset document opens its frames and reports rendering end and zero outstanding images
     * at once. Otherwise it waits for the fragment ref, applies viewport margins to the body, and
     * fires load when the layout is already valid or else validates the layout.
     */
    private void finalize_parsing(URL url, boolean fromHistory) {
        if (doc.isFrameset) {
            processFrameset(fromHistory);
            firePropertyChange("contentRendering", null, "end");
            firePropertyChange("outstandingImages", null, "0");
        } else {
            if (url != null) {
                String ref = url.getRef();
                if (ref != null) cssLayout.setWaitForRef(ref);
            }
            String marginwidth = (String) context.getViewportProperty("marginwidth");
            String marginheight = (String) context.getViewportProperty("marginheight");
            if ((marginwidth != null) || (marginheight != null)) {
                DElement body = (DElement) doc.getDBody();
                if (body != null) {
                    // Attribute ids 58 and 57 are the same ones processFrameset reads into the
                    // marginwidth and marginheight frame properties.
                    if (marginwidth != null) body.setAttribute(58, marginwidth);
                    if (marginheight != null) body.setAttribute(57, marginheight);
                    // Bumping the mutation counter records that the body's attributes were changed
                    // outside the parser.
                    doc.mutation++;
                }
            }

            if (cssLayout.isLayoutValid()) {
                sendBodyLoadEvent();
            } else cssLayout.validateLayout();
        }
        String val;
        // Scans only the direct children of head. Each element with name id 57 whose attribute 49
        // equals "refresh", in any case, starts its own RefreshThread with attribute 31's value,
        // and the field keeps the last one.
        DNode n, head = doc.getHead();
        if (head != null) {
            for (n = head.getFirstDChild(); n != null; n = n.next) {
                if (n.getNameId() == 57) {
                    DElement el = (DElement) n;
                    val = (String) el.getAttribute(49);
                    if ((val != null) && val.equalsIgnoreCase("refresh")) {
                        val = (String) el.getAttribute(31);
                        if (val != null) {
                            waitForHttpRefresh = new RefreshThread(this, val);
                            waitForHttpRefresh.start();
                        }
                    }
                }
            }
        }
        // Prescheduled events run only after parsing and finalizing are done.
        pushDelayedEvents();
    }

    public URL getBaseLocation() {
        return doc.getBaseURL();
    }

    /**
     * @exclude
     */
    public static Hashtable getColorHashtable() {
        return CSSUtil.colors;
    }

    public java.awt.Component getComponent() {
        return this.docView;
    }

    public URL getCurrentLocationURL() {
        return this.currentLocation;
    }

    protected DDocument getDDocument() {
        return doc;
    }

    public Document getDocument() {
        return doc;
    }

    /**
     * Fills the caller's object with the layout size and returns that same object.
     */
    public Dimension getDocumentDimension(Dimension dim) {
        dim.width = cssLayout.getWidth();
        dim.height = cssLayout.getHeight();
        return dim;
    }

    public final DynamicObject getDocumentObject() {
        return getDDocument();
    }

    private Object getDynamicValueOnWindow(int id) {
        Object ret = null;
        switch (id) {
            case FieldOnly_event:
                ret = globalEvent;
                break;
        }
        return ret;
    }

    /**
     * @exclude
     */
    public Object getDynamicValueOnWindow(DynamicObject this_obj, String field_name, DynEnv env) {
        int id = toDynamicId(field_name);
        // Method names return a wrapper, so a script call comes back through
        // execDynamicMethodOnWindow.
        if ((id & EXEC_MASK) != 0) return env.wrapMethod(this_obj, field_name);
        if ((id & FIELD_MASK) != 0) return getDynamicValueOnWindow(id & ~FIELD_MASK);
        // window.onblur, onfocus, onload and onunload read the body's attribute, so window and
        // body share one value. Before a body exists, they read the parked value instead.
        int winSharedId = IE_nameToWinBodySharedAttr(field_name);
        if (winSharedId >= 0) {
            Object ret;
            DNode dbody = doc.getDBody();
            if (dbody != null) ret = dbody.getDAttrValueOrNull(winSharedId);
            else ret = getTmpStoredBodyEventHandlers(winSharedId);
            return ret;
        }
        return super.getDynamicValueOnWindow(this_obj, field_name, env);
    }

    public String getEncoding() {
        return defaultEncoding;
    }

    /**
     * @exclude
     */
    protected int getEventHandlerAttr(DOMEvent event) {
        // Maps an event type id to the attribute id that getScriptEventHandler reads. For example,
        // type 13 gives 77, which propertyNameToEventAttributeId assigns to onload, and 14 gives
        // 86 for onunload. Types 11, 12, 15, 16 and any other unlisted type return -1, so they
        // have no handler.
        switch (event.getTypeId()) {
            case 1:
                return 71;
            case 2:
                return 72;
            case 3:
                return 78;
            case 4:
                return 82;
            case 5:
                return 81;
            case 6:
                return 79;
            case 7:
                return 80;
            case 8:
                return 75;
            case 9:
                return 74;
            case 10:
                return 76;
            case 13:
                return 77;
            case 14:
                return 86;
            case 17:
                return 84;
            case 18:
                return 70;
            case 19:
                return 85;
            case 20:
                return 83;
            case 21:
                return 73;
            case 22:
                return 69;
            default:
                return -1;
        }
    }

    public String getPageInfo(String name) {
        // parse stores headers with a lowercased key, so the name must be lowercase. For example,
        // getPageInfo("content-type") finds the Content-Type header.
        return doc.getHttpProperty("_http_" + name);
    }

    /**
     * @exclude
     */
    protected Object getScriptEventHandler(DOMEvent event, DNode target) {
        Object handler = null;
        // Returns null when the type has no handler attribute or the target lacks it. Otherwise it
        // returns the attribute's object value as stored.
        int attrId = getEventHandlerAttr(event);
        if (attrId >= 0) {
            DAttr attr = target.getDAttr(attrId);
            if (attr != null) handler = attr.getObjectValue();
        }
        return handler;
    }

    /**
     * @exclude
     */
    protected DynamicObject getScriptHandlerThis(DNode target, DOMEvent event) {
        DynamicObject this_obj = target;
        // For tag id 13 with event type 13 or 14 (load or unload, by getEventHandlerAttr), the
        // handler runs with a null this.
        if (target.tagId == 13 && ((event.typeId == 13) || (event.typeId == 14))) {
            this_obj = null;
        }

        return this_obj;
    }

    public Point getScrollPosition(Point pos) {
        // Without a layout listener, the argument comes back unchanged.
        return (cssLayout.listener != null) ? cssLayout.listener.getScrollPosition(pos) : pos;
    }

    public Search getSearch() {
        return new Search(doc, cssLayout);
    }

    public String getSelectedText() {
        return cssLayout.selection.toString();
    }

    /**
     * @exclude
     */
    protected Object getSlotOnNode(DNode this_obj, String name, DynEnv env) {
        // No per-node script slots exist here: lookups report NOT_FOUND, hasSlotOnNode says false
        // and setSlotOnNode declines.
        return DynamicObject.NOT_FOUND;
    }

    /**
     * @exclude
     */
    public Object getSnapshot() {
        // Collects the keys that applySnapshot reads back. It returns null rather than an empty
        // table when there are no named controls.
        DDocument doc = (DDocument) getDocument();

        if (doc == null) {
            return null;
        }

        Hashtable ret = new Hashtable();

        Object obj = null, value = null;

        NodeList list = doc.getElementsByTagName("input");

        if (list != null) {
            for (int i = 0; i < list.getLength(); i++) {
                DInputElement el = (DInputElement) list.item(i);
                String name = el.getName();
                String type = el.getType();

                if ((name == null) || (type == null)) continue;

                if (type.equals("text")) {
                    ret.put(name, el.getValue());
                } else if (type.equals("checkbox")) {
                    // Checkboxes that share a name share one key, so the last one in document
                    // order wins.
                    ret.put(name, new Boolean(el.getChecked()));
                } else if (type.equals("radio") && (el.getAttribute("value") != null)) {
                    ret.put((name + "_" + el.getAttribute("value")), new Boolean(el.getChecked()));
                }
            }
        }

        list = doc.getElementsByTagName("textarea");

        if (list != null) {
            for (int i = 0; i < list.getLength(); i++) {
                DTextAreaElement el = (DTextAreaElement) list.item(i);
                String name = el.getName();
                if (name == null) continue;
                String val = el.getValue();
                if (val != null) ret.put(name, val);
            }
        }

        list = doc.getElementsByTagName("select");

        if (list != null) {
            for (int i = 0; i < list.getLength(); i++) {
                DSelectElement el = (DSelectElement) list.item(i);
                String name = el.getName();
                if (name == null) continue;
                for (int j = 0; j < el.getLength(); j++) {
                    DOptionElement op = (DOptionElement) el.item(j);
                    // Each option is stored by index, for example "color_0" and "color_1", whether
                    // it is selected or not.
                    ret.put((name + "_" + j), new Boolean(op.getSelected()));
                }
            }
        }

        return ret.isEmpty() ? null : ret;
    }

    private Object getTmpStoredBodyEventHandlers(int attrId) {
        // Returns null before anything has been parked.
        return (tmpBodyEventHandlers != null) ? tmpBodyEventHandlers.get(attrId) : null;
    }

    /**
     * @exclude
     */
    public static DStyleSheet getUserStyleSheet() {
        return CSSManager.getUserStyle();
    }

    public TheView getView() {
        return theView;
    }

    public Dimension getViewDimension(Dimension dim) {
        return (cssLayout.listener != null) ? cssLayout.listener.getViewDimension(dim) : dim;
    }

    /**
     * @exclude
     */
    public int getZoom() {
        return cssLayout.getZoom();
    }

    public void gotoRef(String ref) {
        // A null ref scrolls to the top.
        if (ref == null) {
            setScrollPosition(0, 0);
            return;
        }

        // A negative position means the layout has no such ref. In that case only "top" scrolls,
        // and any other unknown ref leaves the scroll position as it is.
        int pos = cssLayout.getRefPos(ref);

        if (pos >= 0) {
            setScrollPosition(0, pos);
        } else {
            if ("top".equals(ref)) {
                setScrollPosition(0, 0);
            }
        }
    }

    /**
     * @exclude
     */
    protected void handleDefaultActionOnLinks(DElement target, DOMEvent event) {
        // Works only when the element has attribute 46 as its href. Event type 1 (onclick) opens
        // the link unless it is "#". Type 5 (onmouseover) shows the URL in the status line, type 6
        // (onmousemove) shows it only for image-map coordinates, and type 7 (onmouseout) clears
        // it.
        String href = (String) target.getAttribute(46);
        if (href != null) {
            boolean hashHref = href.equals("#");
            boolean isClick = false;

            if (target.tagId == 1 && event.target instanceof DImageElement) {
                // a server-side image map appends the click coordinates to the link
                if (!hashHref && ((DImageElement) event.target).getIsMap()) {
                    // For example, href "map.cgi" clicked at 10,20 becomes "map.cgi?10,20" before
                    // it is resolved.
                    href = href + "?" + event.posX + "," + event.posY;
                    isClick = true;
                }
            }

            String target_attr = (String) target.getAttribute(108);
            // A missing or empty target attribute falls back to the document's base target.
            if ((target_attr == null) || target_attr.equals("")) target_attr = doc.getBaseTarget();

            URL url = doc.resolveURL(href);
            // When resolution fails, the raw href is used as it is.
            if (url != null) href = url.toExternalForm();

            switch (event.typeId) {
                case 1:
                    if (!hashHref) {
                        // A click reporting button 1 always opens in a new "_blank" target.
                        if ((event instanceof DOMUIEvent) && (((DOMUIEvent) event).getButton() == 1))
                            target_attr = "_blank";
                        context.renderContent(href, null, target_attr);
                    }
                    break;
                case 5:
                    firePropertyChange("statusLine", null, href);
                    break;
                case 6:
                    if (isClick) {
                        firePropertyChange("statusLine", null, href);
                    }
                    break;
                case 7:
                    firePropertyChange("statusLine", null, "");
                    break;
            }
        }
    }

    protected boolean hasSlotOnNode(DNode this_obj, String name, DynEnv env) {
        return false;
    }

    /**
     * @exclude
     */
    public void init(PilotContext context, String viewportId) {
        super.init(context, viewportId);
        // The component factory is the Swing one, whatever the viewport. If it fails to load,
        // componentFactory stays null and the later calls in this method fail.
        String tfClass = "ice.pilots.html4.swing.TheFactory";

        try {
            componentFactory = (ComponentFactory) Class.forName(tfClass).newInstance();
            defaultEncoding = System.getProperty("ice.pilots.html4.defaultEncoding");
        } catch (Exception e) {
        }

        // The order matters. The document comes before the pool that uses it, the manager is bound
        // to the document before it creates the layout for the factory's media, and the view comes
        // last because it needs both.
        doc = DOM.getInstance().createDDocument(true);
        doc.setPilot(this);
        objectPool = new ObjectPool(doc, componentFactory, this);
        cssManager = createCSSManager();
        cssManager.setDocument(doc);
        cssLayout = cssManager.createCSSLayout(componentFactory.getMedia());
        cssLayout.setObjectPool(objectPool);
        theView = new TheView(doc, cssLayout);
    }

    /**
     * @exclude
     */
    public void modifiedByScript() {
        // With no lexer, or a lexer opened by a write, this finishes the content and revalidates
        // the layout. During a loader parse it does nothing, and layout waits for the parse to
        // end.
        if ((currentLexer == null) || lexerShouldFinishOnScriptEnd) { // in case if script calls doc.close
            do_document_close();
            if (cssLayout != null) {
                cssLayout.validateLayout();
            }
        }
    }

    void moveToBodyTmpBodyEventHandlers() {
        // The parked table is detached before the body is checked, so with no body the parked
        // values are dropped.
        if (tmpBodyEventHandlers == null) return;
        HashArray hashTable = tmpBodyEventHandlers;
        tmpBodyEventHandlers = null;
        DNode body = doc.getDBody();
        if (body == null) return;
        HashArray.Entry[] entries = hashTable.getEntries();
        // Entries are applied from last to first. Each entry's index is the attribute id that was
        // parked.
        for (int len = entries.length; len-- != 0; ) {
            HashArray.Entry entry = entries[len];
            body.setDAttr(entry.index(), entry.value, false);
        }
    }

    /**
     * @exclude
     */
    public void parse(ContentLoader loader) throws IOException {
        InputStream stream;

        // Re-arms the body load event, which sendBodyLoadEvent fires once this parse is finalized.
        bodyOnloadSent = false;
        long start = System.currentTimeMillis();
        URL url = loader.getURL();

        DOMBuilder builder = new DOMBuilder(doc, this);
        Lex2 lex = new Lex2(builder);
        // Publishing the lexer lets do_document_write append to the stream being parsed.
        currentLexer = lex;
        try {
            currentLocation = url;
            doc.setBaseURL(url);
            doc.setServerRoot(loader.getServerRoot());

            URLConnection conn = loader.getURLConnection();

            if (conn != null) {
                // Index 0 is skipped, since a URLConnection reports the status line there with no
                // key. The loop stops at the first header missing either key or value.
                int i = 1;
                for (; ; ) {
                    String key = conn.getHeaderFieldKey(i);
                    String val = conn.getHeaderField(i);
                    if ((key == null) || (val == null)) {
                        break;
                    }
                    if (key.equalsIgnoreCase("set-cookie")) {
                        // Each Set-Cookie header goes to the document cookie parser, not into the
                        // HTTP properties.
                        doc.parseDocumentCookie(val);
                    } else {
                        // For example, "Content-Type" is stored as "_http_content-type", which
                        // getPageInfo reads back.
                        doc.setHttpProperty("_http_" + key.toLowerCase(), val);
                    }
                    i++;
                }
                try {
                    // getRequestProperty throws once a URLConnection is connected, so any failure
                    // here is ignored.
                    String cookies = conn.getRequestProperty("Cookie");
                    if (cookies != null) {
                        doc.parseDocumentCookie(cookies);
                    }
                } catch (java.lang.Throwable e) {
                }
            }

            stream = loader.getInputStream();

            if (stream == null) {
                throw new IOException("Could not connect to: " + loader.getLocation());
            }

            /* setting location after reading content headers as the
             * redirection may change the content location.
             */
            url = loader.getURL();

            if (url != null) {
                firePropertyChange("location", null, url.toExternalForm());
            }

            // Starts from the charset that clear found, then switches to the encoding the lexer
            // settled on once parsing succeeds.
            doc.setDefaultCharset(encoding);

            lex.setInputStream(stream, encoding);

            if (cssLayout.listener != null) {
                cssLayout.listener.beginAutoLayout();
            }

            // Memory and runtime failures are turned into IOException, so callers see one type.
            // The stream is closed in every case.
            try {
                lex.parse();
                doc.setDefaultCharset(lex.getEncoding());
            } catch (OutOfMemoryError e) {
                throw new IOException("Out of memory");
            } catch (RuntimeException e) {
                throw new IOException("Parsing problem");
            } catch (IOException e) {
                throw e;
            } finally {
                stream.close();
            }

            // Skipped when parsing throws, because the exception leaves the method first.
            if (cssLayout.listener != null) {
                cssLayout.listener.endAutoLayout();
            }
        } finally {
            // The lexer is cleared even on failure, but finalize_parsing and its load event run
            // only after a successful parse.
            currentLexer = null;
        }
        finalize_parsing(url, loader.isFromHistory());

        long end = System.currentTimeMillis();
    }

    /**
     * @exclude
     */
    protected void postProcessScriptEvent(DOMEvent event) {
        // Copies the script's stopPropagation and preventDefault back to the real event. It then
        // clears the shared event's references, so it does not hold on to nodes between events.
        if (globalEvent.cancel) {
            event.stopPropagation();
        }

        if (globalEvent.cancelDefault) {
            event.preventDefault();
        }

        globalEvent.clearReferences();
    }

    /**
     * @exclude
     */
    protected void preProcessScriptEvent(DOMEvent event) {
        globalEvent.copyFrom(event);
    }

    protected void processFrameset(boolean fromHistory) {
        // Returns at once when the document has no frameset element.
        NodeList list = doc.getElementsByTagName("frameset");
        if (list.getLength() == 0) {
            return;
        }

        Viewport child;
        DElement fset;
        String src, name;

        Viewport top = new Viewport();
        Vector srcs = new Vector();
        Vector childViewportIds = new Vector();
        Vector framesets = new Vector();

        // Walks the first frameset's subtree depth-first without recursion. Tag id 34 elements
        // open a nested layout from their cols and rows lists. Tag id 33 elements add a child
        // viewport with a resolved src and their scrolling and margin properties.
        DNode root = (DNode) list.item(0);
        DNode n = root;
        do {
            fset = (DElement) n;

            if (fset.tagId == 34) {
                int[] rows = null;
                int[] rTypes = null;
                int[] cols = null;
                int[] cTypes;

                framesets.addElement(fset);

                String colsStr = (String) fset.getAttribute(28);
                String rowsStr = (String) fset.getAttribute(92);

                if (colsStr != null) {
                    CoordsList coords = new CoordsList(colsStr);
                    cols = coords.getListOfValues();
                    cTypes = coords.getListOfTypes();
                } else {
                    // A missing list means one cell of value 100 with type 1.
                    cols = new int[1];
                    cTypes = new int[1];
                    cols[0] = 100;
                    cTypes[0] = 1;
                }

                if (rowsStr != null) {
                    CoordsList coords = new CoordsList(rowsStr);
                    rows = coords.getListOfValues();
                    rTypes = coords.getListOfTypes();
                } else {
                    rows = new int[1];
                    rTypes = new int[1];
                    rows[0] = 100;
                    rTypes[0] = 1;
                }

                top.beginFrameset(cols, cTypes, rows, rTypes);
            } else if (fset.tagId == 33) {
                src = (String) fset.getAttribute(102);
                name = (String) fset.getAttribute(63);
                if (src == null) src = "";
                if (src.length() > 0) {
                    URL url = doc.resolveURL(src);
                    if (url != null) src = url.toExternalForm();
                }
                // An empty name is treated as no name.
                if ((name != null) && (name.length() == 0)) name = null;
                child = new Viewport(name);
                top.addChild(child);
                childViewportIds.addElement(child.getId());
                srcs.addElement(src);
                String scrolling = (String) fset.getAttribute(97);
                if (scrolling != null) child.setProperty("scrolling", scrolling);
                String marginwidth = (String) fset.getAttribute(58);
                if (marginwidth != null) child.setProperty("marginwidth", marginwidth);
                String marginheight = (String) fset.getAttribute(57);
                if (marginheight != null) child.setProperty("marginheight", marginheight);
            }

            // The walk descends only into tag id 34 elements. Climbing back closes one layout for
            // each tag id 34 parent it passes, including the root, so every begin has its end.
            if ((fset.tagId == 34) && (n.getFirstDChild() != null)) {
                n = n.getFirstDChild();
            } else {
                while ((n != root) && (n.next == null)) {
                    n = n.parent;
                    if (n.getNameId() == 34) {
                        top.endFrameset();
                    }
                }
                if (n != root) n = n.next;
            }

        } while (n != root);

        PilotContext ctx = context;
        // configureViewport returning false means a script cancelled the action. Then no child
        // content is loaded, but the load events below are still fired.
        boolean scriptCanceledAction = !ctx.configureViewport(top);

        if (!scriptCanceledAction) {
            for (int i = 0; i < childViewportIds.size(); i++) {
                src = (String) srcs.elementAt(i);
                name = (String) childViewportIds.elementAt(i);
                ctx.clearContent("text/html", name);
                // Content from history clears each child but loads no src, and reports
                // childrenReady instead.
                if ((src.length() != 0) && !fromHistory) {
                    ctx.renderContent(src, null, name);
                }
            }
            if (fromHistory) ctx.firePropertyChange("viewport", null, "childrenReady");
        }

        for (int i = 0; i < framesets.size(); i++) {
            DElement element = (DElement) framesets.elementAt(i);
            // Event 13, which getEventHandlerAttr maps to onload, is fired at each layout element
            // in document order.
            doc.processEvent(new DOMEvent(13, element));
        }
    }

    /**
     * @exclude
     */
    protected int propertyNameToEventAttributeId(String propertyName) {
        // Picks one candidate name by length and one character, then requires an exact match. For
        // example, "onfocus" (length 7, character 2 'f') gives 73, while "onFocus" and "onfocuz"
        // both give -1.
        int ret = -1;
        String name = null;
        switch (propertyName.length()) {
            case 6:
                switch (propertyName.charAt(2)) {
                    case 'b':
                        ret = 69;
                        name = "onblur";
                        break;
                    case 'l':
                        ret = 77;
                        name = "onload";
                        break;
                }
                break;
            case 7:
                switch (propertyName.charAt(2)) {
                    case 'c':
                        ret = 71;
                        name = "onclick";
                        break;
                    case 'f':
                        ret = 73;
                        name = "onfocus";
                        break;
                    case 'k':
                        ret = 76;
                        name = "onkeyup";
                        break;
                    case 'r':
                        ret = 83;
                        name = "onreset";
                        break;
                }
                break;
            case 8:
                // For eight-character names, position 2 is 'c', 's' or 'u' and is not unique, so
                // position 5 is used.
                switch (propertyName.charAt(5)) {
                    case 'n':
                        ret = 70;
                        name = "onchange";
                        break;
                    case 'e':
                        ret = 84;
                        name = "onselect";
                        break;
                    case 'm':
                        ret = 85;
                        name = "onsubmit";
                        break;
                    case 'o':
                        ret = 86;
                        name = "onunload";
                        break;
                }
                break;
            case 9:
                switch (propertyName.charAt(2)) {
                    case 'k':
                        ret = 74;
                        name = "onkeydown";
                        break;
                    case 'm':
                        ret = 82;
                        name = "onmouseup";
                        break;
                }
                break;
            case 10:
                switch (propertyName.charAt(2)) {
                    case 'd':
                        ret = 72;
                        name = "ondblclick";
                        break;
                    case 'k':
                        ret = 75;
                        name = "onkeypress";
                        break;
                    case 'm':
                        ret = 80;
                        name = "onmouseout";
                        break;
                }
                break;
            case 11:
                // Every 11-character name here starts with "onmouse", so character 7 decides.
                switch (propertyName.charAt(7)) {
                    case 'd':
                        ret = 78;
                        name = "onmousedown";
                        break;
                    case 'm':
                        ret = 79;
                        name = "onmousemove";
                        break;
                    case 'o':
                        ret = 81;
                        name = "onmouseover";
                        break;
                }
        }
        if (name != null && name.equals(propertyName)) return ret;
        return -1;
    }

    private void pushDelayedEvents() {
        Viewport viewport = getPilotViewport();

        // Without a viewport, nothing is scheduled.
        if (viewport != null) {
            viewport.getEventDispatchThread().invokePrescheduledLater();
        }
    }

    /**
     * @exclude
     */
    public void refresh() {
        // Re-reads the layout properties, and the mutation bump makes validateLayout redo the
        // layout.
        checkLayoutProperties();
        doc.mutation++;
        cssLayout.validateLayout();
    }

    /**
     * @exclude
     */
    public void removePersistentDOMEventListener(String typeStr, EventListener listener, boolean useCapture) {
        // Removes the listener from the live document when there is one. It then drops one
        // recorded pair with this type and listener from the matching list, and the other pairs
        // stay.
        Vector list = null;
        if (useCapture) {
            if (doc != null) doc.removeEventListener(typeStr, listener, true);
            list = this.domPCapturers;
        } else {
            if (doc != null) doc.removeEventListener(typeStr, listener, false);
            list = this.domPListeners;
        }
        if (list != null) {
            // Removes the listener slot of typeStr's pair, then the type string before it.
            int pos = list.indexOf(listener);
            while (pos > 0 && !typeStr.equals(list.elementAt(pos - 1))) pos = list.indexOf(listener, pos + 1);
            if (pos >= 0) {
                list.removeElementAt(pos);
                list.removeElementAt(pos - 1);
            }
        }
    }

    protected Object script_createOption(Object[] params) {
        // Builds the element for script "new Option(text, value)". Null arguments become empty
        // strings, and arguments after the second are ignored.
        DOptionElement option = (DOptionElement) doc.createElement(63);
        if (params.length >= 1) {
            Object text = params[0];
            option.setText((text == null) ? "" : text.toString());
            if (params.length >= 2) {
                Object value = params[1];
                option.setValue((value == null) ? "" : value.toString());
            }
        }
        return option;
    }

    void sendBodyLoadEvent() {
        // Fires at most once per parse, and never while a lexer is open. parse re-arms it, and
        // do_document_close or finalize_parsing trigger it.
        if ((currentLexer != null) || bodyOnloadSent) return;

        bodyOnloadSent = true;
        // Event 13 maps to onload through getEventHandlerAttr, and the images event follows it.
        doc.processEvent(new DOMEvent(13, doc.getDBody()));
        objectPool.fireOutstandingImagesEvent();
    }

    private int setDynamicValueOnWindow(int id, Object value, DynEnv env) {
        // Every field write is accepted and ignored, with the same code that a handled body
        // property returns.
        return 1;
    }

    /**
     * @exclude
     */
    public int setDynamicValueOnWindow(DynamicObject this_obj, String field_name, Object value, DynEnv env) {
        int id = toDynamicId(field_name);
        // Method names return 2. Field names reach the private setter, and body-shared names are
        // stored on the body. Anything else goes to Pilot.
        if ((id & EXEC_MASK) != 0) return 2;
        if ((id & FIELD_MASK) != 0) return setDynamicValueOnWindow(id & ~FIELD_MASK, value, env);
        int winSharedId = IE_nameToWinBodySharedAttr(field_name);
        if (winSharedId >= 0) {
            DNode dbody = doc.getDBody();
            if (dbody != null) dbody.setDAttr(winSharedId, value, false);
            else tmpStoreBodyEventHandlers(winSharedId, value);
            return 1;
        }
        return super.setDynamicValueOnWindow(this_obj, field_name, value, env);
    }

    public void setEncoding(String _defaultEncoding) {
        this.defaultEncoding = _defaultEncoding;
    }

    public void setScrollPosition(int x, int y) {
        if (cssLayout.listener != null) {
            cssLayout.listener.setScrollPosition(x, y);
        }
    }

    /**
     * @exclude
     */
    protected boolean setSlotOnNode(DNode this_obj, String name, Object value, DynEnv env) {
        return false;
    }

    /**
     * @exclude
     */
    public void setZoom(int value) {
        cssLayout.setZoom(value);
    }

    /**
     * @exclude
     */
    public void stopImageAnimation() {
        cssLayout.doImageAnimation = false;
    }

    public void stopLoading() {
        // canLoadImages reports false from now on, until the next clear turns image loading back
        // on.
        allowedToLoadImages = false;

        if (objectPool != null) {
            objectPool.stopImageLoading();
        }
    }

    private void tmpStoreBodyEventHandlers(int attrId, Object value) {
        // The table is created on first use.
        if (tmpBodyEventHandlers == null) tmpBodyEventHandlers = new HashArray();
        tmpBodyEventHandlers.put(attrId, value);
    }

    /**
     * @exclude
     */
    private static int toDynamicId(String name) {
        // Checking the length first limits the string comparisons. "event" gives 0x8001 and
        // "Option" gives 0x4001. Any other name gives 0, which carries neither mask bit.
        int id = 0;
        switch (name.length()) {
            case 5:
                if ("event".equals(name)) return id | FieldOnly_event | FIELD_MASK;
                break;
            case 6:
                if ("Option".equals(name)) return id | Method_Option | EXEC_MASK;
                break;
        }
        return id;
    }

    /**
     * @exclude
     */
    protected void unlinkAllSlotsOnNode(DNode this_obj) {
    }

    /**
     * @exclude
     */
    public static void unload() {
        // Clears static caches shared by every pilot in the process, not just this instance.
        FontCache.clear();
        FloatManager.clearPool();
        CSSManager.unload();
    }
}
