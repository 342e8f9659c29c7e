/*
 * Supplies the Swing side of the HTML pilot. createDocView wraps a DocView in a scroll pane and
 * registers it as the layout's listener, so prepareFactory must have set the layout first.
 * createControl builds a Swing widget for a form element, with a Control that copies user edits
 * into the DOM element and fires DOM events; updateControl copies DOM state back into the widget.
 * DocView reflows on the event thread when the viewport resizes, places the components in the
 * factory's controls list, paints the layout with its fixed boxes on top, and turns Swing mouse
 * and key events into DOMUIEvents for the layout.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.*;
import ice.pilots.html4.FocusManager;

import java.awt.*;
import java.awt.event.*;
import javax.swing.*;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public class TheFactory extends ComponentFactory {
    private CSSLayout layout;
    private DocView view;

    public void prepareFactory(DDocument doc, CSSLayout layout) {
        this.layout = layout;
    }

    public Component createDocView(ThePilot pilot, int scrolling) {
        view = new DocView();
        // the scroll bar policies: as needed, always, never
        JScrollPane pane = new JScrollPane(view, new int[]{20, 22, 21}[scrolling], new int[]{30, 32, 31}[scrolling]);
        pane.getViewport().addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                // Resizing the viewport asks for a reflow, because the layout width follows the
                // viewport extent.
                view.reqReflow();
            }
        });
        layout.addCSSLayoutListener(view);
        layout.setFocusManager(new FocusManager(layout));
        return pane;
    }

    public String getMedia() {
        return "screen";
    }

    public void dispose() {
        layout.addCSSLayoutListener(null);
        layout = null;
    }

    private static int number(DElement el, String attribute, int otherwise) {
        // A missing attribute gives the default, and a non-numeric one throws
        // NumberFormatException.
        return el.getAttribute(attribute) == null ? otherwise : Integer.parseInt(el.getAttribute(attribute).trim());
    }

    public Component createControl(DElement el) {
        JComponent c;
        // An input uses its type, and other elements their node name, such as "textarea".
        String type = el instanceof DInputElement ? ((DInputElement) el).getType() : el.getNodeName();
        Control control = new Control(el);
        if (type.equals("checkbox") || type.equals("radio")) {
            c = type.equals("radio") ? new JRadioButton() : new JCheckBox();
            ((AbstractButton) c).addItemListener(control);
        } else if (",submit,reset,button,image,".indexOf("," + type + ",") >= 0) {
            // The label is the value attribute, else "Reset" for reset, and "Submit" for every
            // other button type, including "button" and "image".
            c = new JButton(el.getAttribute("value") != null ? el.getAttribute("value") : type.equals("reset") ? "Reset" : "Submit");
            ((JButton) c).addActionListener(e -> fireEvent(el, 1));
        } else if (el instanceof DSelectElement) {
            c = new JComboBox();
            for (int i = 0; i < ((DSelectElement) el).getLength(); i++) ((JComboBox) c).addItem(((DOptionElement) ((DSelectElement) el).item(i)).getOptionText());
            ((JComboBox) c).addActionListener(control);
        } else {
            // Every type not handled above becomes a text field; a textarea defaults to 2 rows and
            // 20 columns, and the other text widgets default to size 20.
            JTextComponent t = type.equals("textarea") ? new JTextArea(number(el, "rows", 2), number(el, "cols", 20))
                : type.equals("password") ? new JPasswordField(number(el, "size", 20)) : new JTextField(number(el, "size", 20));
            t.getDocument().addDocumentListener(control);
            c = t instanceof JTextArea ? new JScrollPane(t) : t;
            // A text area sits inside a scroll pane, so the text area itself also needs the focus
            // listener; the pane gets it on the next line.
            if (c != t) t.addFocusListener(control);
        }
        // Only text widgets and scroll panes paint their background, so buttons show the page
        // behind them.
        c.setOpaque(c instanceof JTextComponent || c instanceof JScrollPane);
        c.addFocusListener(control);
        // c is set before the first sync, because the listeners that setText, setSelected or
        // setSelectedIndex trigger read control.c; their equality guards keep that sync from
        // firing DOM events.
        updateControl(control.c = c, el);
        return c;
    }

    public void updateControl(Component c, DElement el) {
        // The text area inside a scroll pane is the widget to update.
        if (c instanceof JScrollPane) c = ((JScrollPane) c).getViewport().getView();
        // Toggling only on a difference leaves itemStateChanged finding widget and element equal,
        // so no event fires.
        if (c instanceof JToggleButton && ((JToggleButton) c).isSelected() != ((DInputElement) el).getChecked()) ((JToggleButton) c).setSelected(!((JToggleButton) c).isSelected());
        if (c instanceof JTextComponent && !((JTextComponent) c).getText().equals(el.getValue())) ((JTextComponent) c).setText(el.getValue());
        int index = 0;
        // Walking backward leaves index at the first selected option: options 1 and 3 selected
        // give 1, and none selected gives 0.
        for (int i = el instanceof DSelectElement ? ((DSelectElement) el).getLength() - 1 : -1; i >= 0; i--) {
            if (((DOptionElement) ((DSelectElement) el).item(i)).getSelected()) index = i;
        }
        // An empty combo box is skipped, because setSelectedIndex(0) would throw on it.
        if (c instanceof JComboBox && ((JComboBox) c).getItemCount() > 0 && ((JComboBox) c).getSelectedIndex() != index) ((JComboBox) c).setSelectedIndex(index);
    }

    /**
     * One Control per widget, listening to it and writing its changes into the element el.
     */
    private class Control implements DocumentListener, FocusListener, ItemListener, ActionListener {
        DElement el;
        JComponent c;
        /**
         * The value at focus gain, compared on focus loss to decide whether to fire event 18, the
         * same code that toggles and selections fire.
         */
        String before;

        Control(DElement el) {
            this.el = el;
        }

        public void itemStateChanged(ItemEvent e) {
            // Returns when widget and element already agree, as they do after updateControl sets
            // the widget.
            if (((JToggleButton) c).isSelected() == ((DInputElement) el).getChecked()) return;
            ((DInputElement) el).setChecked(((JToggleButton) c).isSelected());
            fireEvent(el, 18);
        }

        public void actionPerformed(ActionEvent e) {
            int i = ((JComboBox) c).getSelectedIndex();
            DOptionElement op = i < 0 ? null : (DOptionElement) ((DSelectElement) el).item(i);
            // No selection, or an option already selected, fires nothing.
            if (op == null || op.getSelected()) return;
            op.setSelected(true);
            fireEvent(el, 18);
        }

        public void insertUpdate(DocumentEvent e) {
            changedUpdate(e);
        }

        public void removeUpdate(DocumentEvent e) {
            changedUpdate(e);
        }

        public void changedUpdate(DocumentEvent e) {
            try {
                // Every insert, removal or change copies the whole text into the element's value.
                el.setValue(e.getDocument().getText(0, e.getDocument().getLength()));
            } catch (javax.swing.text.BadLocationException x) {
                throw new IllegalStateException(x);
            }
        }

        public void focusGained(FocusEvent e) {
            before = el.getValue();
            fireEvent(el, 21);
        }

        public void focusLost(FocusEvent e) {
            // before is null when focus is lost without a gain, and then only event 22 fires.
            if (before != null && !before.equals(el.getValue())) fireEvent(el, 18);
            fireEvent(el, 22);
        }
    }

    class DocView extends JComponent implements CSSLayoutListener {
        /**
         * Set while a reflow is queued, so several requests coalesce into one invokeLater call.
         */
        private boolean reflowPending;
        private Point press;

        DocView() {
            setFocusable(true);
            setFocusTraversalKeysEnabled(false);
            // Enabling these events lets the process methods below receive input without any
            // listeners being registered.
            enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
        }

        private JViewport viewport() {
            return getParent() instanceof JViewport ? (JViewport) getParent() : null;
        }

        public void reqReflow() {
            if (reflowPending) return;
            reflowPending = true;
            SwingUtilities.invokeLater(this::reflow);
        }

        private void reflow() {
            reflowPending = false;
            JViewport vp = viewport();
            if (vp == null || layout == null) return;
            // Lays out to the viewport's extent, then sizes the view to the result so the scroll
            // bars match the content.
            layout.layout(vp.getExtentSize().width, vp.getExtentSize().height);
            setSize(layout.getWidth(), layout.getHeight());
            setPreferredSize(getSize());
            java.util.Vector shown = new java.util.Vector();
            for (int i = 0; i < controls.size(); i++) {
                ObjectPainter p = (ObjectPainter) controls.elementAt(i);
                Rectangle r = p.getBounds();
                // Components not yet added become children; a painter with no bounds keeps its
                // component but hides it.
                if (p.getComponent().getParent() != this) add(p.getComponent());
                if (r != null) p.getComponent().setBounds(r);
                p.getComponent().setVisible(r != null);
                shown.add(p.getComponent());
            }
            // the controls of a page that was cleared
            for (Component c : getComponents()) {
                if (!shown.contains(c)) remove(c);
            }
            // Fixed boxes are painted relative to the view position, so blitting would drag them
            // along; simple scroll mode repaints instead.
            vp.setScrollMode(layout.containsFixedBoxes() ? JViewport.SIMPLE_SCROLL_MODE : JViewport.BLIT_SCROLL_MODE);
            revalidate();
            layout.postLayout();
            repaint();
        }

        public void reqRepaint() {
            repaint();
        }

        public void reqClear() {
            repaint();
        }

        public void setCursor(int cursorType) {
            setCursor(Cursor.getPredefinedCursor(cursorType));
        }

        public void setScrollPosition(int x, int y) {
            JViewport vp = viewport();
            if (vp == null) return;
            Dimension ext = vp.getExtentSize();
            // Clamps the position within the content: with a height of 1000 and an extent of 400,
            // y = 900 becomes 600, and negative values become 0.
            vp.setViewPosition(new Point(Math.max(0, Math.min(x, getWidth() - ext.width)), Math.max(0, Math.min(y, getHeight() - ext.height))));
        }

        public Point getScrollPosition(Point pos) {
            if (viewport() != null) pos.setLocation(viewport().getViewPosition());
            return pos;
        }

        public Dimension getViewDimension(Dimension dim) {
            if (viewport() != null) dim.setSize(viewport().getExtentSize());
            return dim;
        }

        public void beginAutoLayout() {
            // the page is laid out when it has been read: the pilot asks for it then
        }

        public void endAutoLayout() {
        }

        protected void paintComponent(Graphics g) {
            Rectangle clip = g.getClipBounds();
            g.setColor(Color.white);
            // The clip is filled white first, so a disposed layout leaves a blank view.
            g.fillRect(clip.x, clip.y, clip.width, clip.height);
            if (layout == null) return;
            layout.paint(g);
            Point s = getScrollPosition(new Point());
            // Translating by the scroll offset paints fixed boxes at viewport positions rather
            // than document positions.
            g.translate(s.x, s.y);
            layout.paintFixed(g);
            g.translate(-s.x, -s.y);
        }

        protected void processMouseEvent(MouseEvent e) {
            super.processMouseEvent(e);
            // Presses and releases also pass through the motion handler, so a single method
            // converts every mouse event.
            processMouseMotionEvent(e);
        }

        protected void processMouseMotionEvent(MouseEvent e) {
            Point s = getScrollPosition(new Point());
            // A press focuses the view, remembers the point and clears the selection; a drag then
            // selects from that point to the pointer.
            if (e.getID() == MouseEvent.MOUSE_PRESSED) {
                requestFocusInWindow();
                press = e.getPoint();
                layout.clearSelection();
            } else if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
                layout.setSelection(press.x - s.x, press.y - s.y, e.getX() - s.x, e.getY() - s.y, s.x, s.y);
            }
            // Pressed, released, moved, entered and exited give 0 to 4; clicked and dragged fall
            // outside that range and are not forwarded.
            int i = e.getID() - MouseEvent.MOUSE_PRESSED;
            if (i < 0 || i > 4) return;
            DOMUIEvent d = new DOMUIEvent(new String[]{"mousedown", "mouseup", "mousemove", "mouseover", "mouseout"}[i]);
            // The position is made relative to the viewport, and the scroll offset travels in
            // scrollX and scrollY.
            d.setPosX(e.getX() - s.x);
            d.setPosY(e.getY() - s.y);
            d.scrollX = s.x;
            d.scrollY = s.y;
            // Middle gives 1, right gives 2, and any other button gives 0.
            d.button = SwingUtilities.isMiddleMouseButton(e) ? 1 : SwingUtilities.isRightMouseButton(e) ? 2 : 0;
            layout.handleEvent(d);
        }

        protected void processKeyEvent(KeyEvent e) {
            super.processKeyEvent(e);
            // Typed, pressed and released map to keypress, keydown and keyup; keypress carries the
            // character, and the others carry the key code.
            DOMUIEvent d = new DOMUIEvent(new String[]{"keypress", "keydown", "keyup"}[e.getID() - KeyEvent.KEY_TYPED]);
            d.keyCode = e.getID() == KeyEvent.KEY_TYPED ? e.getKeyChar() : e.getKeyCode();
            d.shiftKey = e.isShiftDown();
            layout.handleEvent(d);
        }
    }
}
