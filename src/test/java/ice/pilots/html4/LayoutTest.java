/*
 * Drives the HTML pilot through whole pages and checks what it builds: computed CSS from sheets,
 * attributes and media, dynamic pseudo-classes, generated content, zoom and font settings, block,
 * float and positioned geometry, painting, image maps, anchors, selection and search, and printing
 * page by page. Each test loads markup through the base class, then reads either the box that each
 * element points to via box(tag, i) or the pixels a paint produced. Expected values are therefore
 * box fields in pixels and colors as 24-bit RGB integers.
 */
package ice.pilots.html4;

import static org.junit.Assert.*;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.awt.print.*;
import javax.swing.JScrollPane;

import org.junit.Test;

public class LayoutTest extends PilotTestBase {
    @Test
    public void sheetsAttributesAndMediaGiveTheComputedStyle() throws Exception {
        file("s.css", "p.l { color: red }");
        // s.css is written into the same folder as page.html, so the relative link finds it. The
        // user style sheet is reached through a static call on ThePilot, not through the page.
        ThePilot.getUserStyleSheet().parse("h2, p { color: lime }", null);
        load("<style>h1 { margin-top: 30px } @media print { h1 { color: blue } }</style><link rel=stylesheet href=s.css>"
            + "<body bgcolor=yellow text=green><h1 style='font-size: 20px'>h</h1><p class=l>l</p><font color=#00f size=7>f</font>"
            + "<p align=center>c</p><div style='display:none'>n</div><h2>u</h2>");
        CSSManager.unload();
        CSSAttribs h1 = box("h1", 0).css, font = box("font", 0).css;
        // In order: the h1 keeps margin-top 30 from the page sheet and font-size 20 from its style
        // attribute. Its color 32768 (0x008000) is the body's text=green inherited, not blue,
        // because the print-only rule is skipped on screen. 16776960 is bgcolor yellow, 16711680
        // is red from s.css for p.l, and 255 is #00f, with size=7 giving 48. Align=center is
        // stored as textAlign 1, 65280 is lime from the user sheet on h2, and 32896 is teal
        // (0x008080).
        assertEquals("30 20 32768 16776960 16711680 255 48 1 65280 32896", h1.margin[0] + " " + h1.fontSize + " " + rgb(h1.color) + " "
            + rgb(box("body", 0).css.background) + " " + rgb(box("p", 0).css.color) + " " + rgb(font.color) + " " + font.fontSize + " "
            + box("p", 1).css.textAlign + " " + rgb(box("h2", 0).css.color) + " " + rgb((Color) ThePilot.getColorHashtable().get("teal")));
        // display:none leaves the element with no box at all.
        assertNull(box("div", 0));
        // A printer layout is built apart from the screen one, and only in it does the @media
        // print rule turn the h1 blue.
        CSSLayout printer = (CSSLayout) pilot.createPrinter();
        printer.layout(500, 0);
        assertEquals(Color.blue, printer.topBox.first.first.css.color);
    }

    static int rgb(Color c) {
        // Drops the alpha byte so colors compare as 0xRRGGBB: opaque red 0xffff0000 gives 0xff0000
        // = 16711680.
        return c.getRGB() & 0xffffff;
    }

    @Test
    public void hoverActiveAndFocusStylesComeAndGo() throws Exception {
        load("<style>a:hover { color: red } a:active { color: lime } a:focus { color: maroon } a { cursor: crosshair }</style><a href=x.html>link</a>");
        String colors = "";
        // Every event goes to the same point inside the link with keyCode 9 (Tab). After each one
        // the link's color and the view's cursor type are recorded.
        for (String type : new String[]{"mousemove", "mousedown", "mouseup", "mouseout", "keydown"}) {
            event(type, at("a", 0), 9);
            colors += rgb(box("a", 0).css.color) + "/" + ((JScrollPane) view).getViewport().getView().getCursor().getType() + " ";
        }
        // Hover gives red with the crosshair cursor (type 1), pressing gives lime, and release
        // goes back to hover red. Leaving drops to the plain link color 0x0000ff with the default
        // cursor 0, and the key press gives :focus maroon 0x800000.
        assertEquals("16711680/1 65280/1 16711680/1 255/0 8388608/0 ", colors);
    }

    @Test
    public void generatedContentCountsAndRestartsPerParent() throws Exception {
        load("<style>div { counter-reset: s } h2:before { content: 'S' counter(s) ': '; counter-increment: s } p:after { content: '!' }</style>"
            + "<div><h2>a</h2><h2>b</h2></div><div><h2>c</h2></div><p>p</p>");
        // h2 index 1 is "b", the second h2 in the first div, so it reads "S2: ". "c" sits in
        // another div whose counter-reset starts over, giving "S1: ". The p's ::after text is the
        // first child of its last child box.
        assertEquals("S2: S1: !", ((TextBox) box("h2", 1).first.first).text.data + ((TextBox) box("h2", 2).first.first).text.data
            + ((TextBox) box("p", 0).last.first).text.data);
    }

    @Test
    public void zoomAndFontSizeSettingsScaleTheStyle() throws Exception {
        load("<p style='font-size: 10px; margin-left: 20px'>x</p><h1>y</h1>");
        pilot.setZoom(512);
        // 63 and 4001 are expected to be refused, since getZoom still reports 512. At 512 the 10px
        // font and 20px margin double to 20 and 40, so 256 is the unscaled zoom.
        pilot.setZoom(63);
        pilot.setZoom(4001);
        flush();
        assertEquals("20 40 512", box("p", 0).css.fontSize + " " + box("p", 0).css.margin[3] + " " + pilot.getZoom());
        pilot.setZoom(256);
        // Both rounds expect the same result. Base 20 makes the h1 40, and minimum 30 lifts the
        // p's 10px font. The second round's base 3 and unparsable minimum "big" are expected to
        // leave those settings in place.
        for (String[] v : new String[][]{{"20", "30"}, {"3", "big"}}) {
            System.setProperty("ice.pilots.html4.baseFontSize", v[0]);
            System.setProperty("ice.pilots.html4.minFontSize", v[1]);
            pilot.refresh();
            flush();
            assertEquals("40 30", box("h1", 0).css.fontSize + " " + box("p", 0).css.getFont().getSize());
        }
        // The system properties and FontCache's static sizes outlive this test, so they are put
        // back to base 16 and minimum 1 for later tests.
        System.clearProperty("ice.pilots.html4.baseFontSize");
        System.clearProperty("ice.pilots.html4.minFontSize");
        FontCache.setBaseFontSize(16);
        FontCache.setMinFontSize(1);
    }

    @Test
    public void blocksStackAndTextWrapsAlignsAndKeepsPreformattedLines() throws Exception {
        load("<div style='width:100px; padding:5px; border:2px solid; margin-bottom:20px'>aaa bbb ccc ddd eee fff</div>"
            + "<pre style='margin-top:10px'>l1\nl2 x\nl3</pre><p style='text-align:right; width:300px'>r</p>");
        CSSBox div = box("div", 0);
        // 100 width + 2×5 padding + 2×2 border = 114. The six words must wrap into fragments no
        // wider than 100, and right alignment in a 300px p puts "r" past x 280.
        assertTrue(div.width == 114 && ((TextBox) div.first).frags.size() > 1 && div.first.width <= 100 && box("p", 0).first.ox > 280);
        // The div's margin-bottom 20 and the pre's margin-top 10 collapse to the larger, 20, not
        // 30.
        assertEquals(div.oy + div.height + 20, box("pre", 0).oy);
        assertEquals(3, ((TextBox) box("pre", 0).first).frags.size());
        // 300 x's form one unbreakable word, so the document grows wider than the 800px view.
        load("<p>" + new String(new char[300]).replace('\0', 'x'));
        assertTrue(pilot.getDocumentDimension(new Dimension()).width > 800);
    }

    @Test
    public void floatsClearPositionedBoxesAndPaint() throws Exception {
        load("<div style='float:left; width:50px; height:800px'>f</div><p>beside</p><p style='clear:left'>below</p>"
            + "<div style='position:absolute; left:200px; top:300px; z-index:-1'>abs</div><div style='position:relative; left:10px'>rel</div>");
        // The first p's text starts right of the 50px float, and clear:left pushes the second p
        // below the float's 800px.
        assertTrue(box("p", 0).first.ox >= 50 && box("p", 1).oy >= 800);
        // The absolute position left 200, top 300, plus at's 2px inset.
        assertEquals(new Point(202, 302), at("div", 1));
        assertEquals(10, box("div", 2).ox);
        // Hit testing at (205,305) finds the absolute div's text box despite z-index -1, and
        // (12,100) lands on the float itself.
        assertSame(box("div", 1).first, layout().getBoxAt(205, 305, 0, 0, new Point()));
        assertSame(box("div", 0), layout().getBoxAt(12, 100, 0, 0, new Point()));
        assertTrue(pilot.getDocumentDimension(new Dimension()).height >= 808);
        load("<div style='margin:20px; height:30px; background-color:#ff0000; outline: 2px solid #0000ff'></div>"
            + "<div style='position:relative; top:-45px; height:40px; background:#00ff00'></div>");
        BufferedImage img = new BufferedImage(800, 200, BufferedImage.TYPE_INT_RGB);
        layout().paint(img.getGraphics());
        // (40,27) and (40,59) lie on the blue outline just above and below the red box. (40,59)
        // also falls inside the green div moved up by 45px, so the outline is expected to be
        // painted after that later background.
        assertArrayEquals(new int[]{0xff0000, 0x00ff00, 0x0000ff, 0x0000ff}, new int[]{img.getRGB(40, 30) & 0xffffff,
            img.getRGB(40, 40) & 0xffffff, img.getRGB(40, 27) & 0xffffff, img.getRGB(40, 59) & 0xffffff});
    }

    @Test
    public void imageMapAreasAreLinks() throws Exception {
        load("<img src=none.png width=100 height=50 usemap=#m><map name=m><area shape=rect coords='0,0,50,50' href=l.html>"
            + "<area shape=circle coords='75,25,10' href=r.html></map>");
        Point p = at("img", 0);
        // p is image point (2,2), inside the rect area, so the linked area shows the hand cursor.
        event("mousemove", p, 0);
        assertEquals(Cursor.HAND_CURSOR, ((javax.swing.JScrollPane) view).getViewport().getView().getCursor().getType());
        // at adds 2, so these are image points (8,25), (75,25) and (93,25). The first is in the
        // rect and the second is the circle's center. The third is 18 from the center, past radius
        // 10, so only two loads are recorded.
        for (int x : new int[]{8, 75, 93}) click(new Point(p.x + x - 2, p.y + 23));
        assertTrue(rendered.size() == 2 && last().endsWith("/r.html|null|null"));
    }

    @Test
    public void anchorsScrollTheView() throws Exception {
        String page = "<p style='height:2000px'>x</p><a name=Sec2>s</a><p style='height:2000px'>y";
        load(page);
        // Taking off at's 2px inset gives the anchor's own top, where the view is expected to
        // scroll.
        int y = at("a", 0).y - 2;
        // The lowercase ref still finds name=Sec2, so the name lookup ignores case.
        pilot.gotoRef("sec2");
        assertEquals(y, pilot.getScrollPosition(new Point()).y);
        // A null ref and the ref "top" both scroll back to 0.
        pilot.gotoRef(null);
        assertEquals(0, pilot.getScrollPosition(new Point()).y);
        pilot.gotoRef("sec2");
        pilot.gotoRef("top");
        assertEquals(0, pilot.getScrollPosition(new Point()).y);
        assertTrue(pilot.getViewDimension(new Dimension()).height > 500);
        // A #sec2 fragment on the loaded location scrolls there as soon as the page is in.
        load("file:" + file("page.html", page).getPath() + "#sec2", "text/html");
        assertEquals(y, pilot.getScrollPosition(new Point()).y);
    }

    @Test
    public void dragSelectsTextAndSearchMovesFromMatchToMatch() throws Exception {
        load("<p>hello world</p><p>second world</p>");
        // Drags from the first paragraph's left edge to 20px into the second. The expected text
        // starts at "ello" and runs straight on into "second".
        layout().setSelection(at("p", 0).x - 2, at("p", 0).y, at("p", 1).x + 20, at("p", 1).y, 0, 0);
        assertTrue(pilot.getSelectedText().matches("ello worlds.+"));
        layout().clearSelection();
        assertEquals("", pilot.getSelectedText());
        Search search = pilot.getSearch();
        // "WORLD" matches with the second argument false, so true asks for exact case. A true
        // third argument searches forward, so the second call moves on to the next paragraph.
        assertTrue(search.find("WORLD", false, true) && search.find("world", true, true));
        assertSame(el("p", 1).first, layout().selection.startNode);
        // Going forward there is no match after the last one, but searching backward returns to
        // the first paragraph.
        assertFalse(search.find("world", true, true));
        assertTrue(search.find("world", true, false));
        assertSame(el("p", 0).first, layout().selection.startNode);
    }

    @Test
    public void printsPageByPageWithBackgroundsOnlyWhenAsked() throws Exception {
        load("<body style='background-color:#ff0000'><p style='height:1500px'>x</p>");
        Printable printer = pilot.createPrinter();
        BufferedImage img = new BufferedImage(700, 900, BufferedImage.TYPE_INT_RGB);
        int[] pages = new int[4];
        // new PageFormat() is Letter with one-inch margins, 648 points high inside them. The
        // 1500px paragraph fills pages 0 to 2 (PAGE_EXISTS, 0), and page 3 gives NO_SUCH_PAGE (1).
        for (int i = 0; i < 4; i++) pages[i] = printer.print(img.getGraphics(), new PageFormat(), i);
        // By default the red body background is left out, so (200,200) keeps the image's initial
        // black.
        assertArrayEquals(new int[]{0, 0, 0, 1, 0}, new int[]{pages[0], pages[1], pages[2], pages[3], img.getRGB(200, 200) & 0xffffff});
        ((CSSLayout) printer).setPrintBack(true);
        // With setPrintBack(true), the same page now carries the red background.
        printer.print(img.getGraphics(), new PageFormat(), 0);
        assertEquals(0xff0000, img.getRGB(200, 200) & 0xffffff);
    }
}
