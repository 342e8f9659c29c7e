/*
 * Drives the HTML pilot through whole pages: parsing with implied elements and charsets, HTTP
 * headers and cookies from a local server, document.write, framesets, meta refresh, form
 * snapshots, link following, DOM event dispatch and keyboard focus. Each test loads markup through
 * the base class helpers, then checks DOM nodes, script values read with eval, and render
 * requests, which the assertions expect as "url|target|viewport" strings.
 */
package ice.pilots.html4;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import ice.w3c.dom.events.EventListener;

import java.awt.Point;
import java.io.*;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Vector;

import org.junit.Test;

public class DocumentTest extends PilotTestBase {
    @Test
    public void pageGetsImpliedElementsEndTagsEntitiesTitleAndCharset() throws Exception {
        DNode body = load("<title>T</title><p>a &amp;&#65; b<p>c<ul><li>x<li>y</ul>").getDBody();
        // The second p is a child of the body, so the first p was closed implicitly, and the
        // second li is still a child of the ul.
        assertTrue(body == el("p", 1).parent && el("ul", 0) == el("li", 1).parent);
        // &amp; decodes to & and &#65; to A, and the title reaches the pilot's properties.
        assertEquals("a &A b T", el("p", 0).getText() + " " + props.get("title"));
        // e holds the UTF-8 bytes of é read as Latin-1; the charset given at load, a meta tag and
        // the pilot encoding must each turn it back into a single é.
        String e = new String("<p>\u00e9".getBytes("UTF-8"), "ISO-8859-1");
        load(file("u.html", e).getPath(), "text/html; charset=UTF-8");
        String s = el("p", 0).getText();
        load("<meta http-equiv=Content-Type content='text/html; charset=UTF-8'>" + e);
        s += el("p", 0).getText();
        pilot.setEncoding("UTF-8");
        load(e);
        assertEquals("\u00e9\u00e9\u00e9", s + el("p", 0).getText());
    }

    @Test
    public void httpHeadersAndCookiesReachThePage() throws Exception {
        // Port 0 lets the system pick a free port; the handler answers with headers and an empty
        // body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            x.getResponseHeaders().add("Set-Cookie", "a=1; Path=/");
            x.getResponseHeaders().add("Content-Type", "text/html");
            x.sendResponseHeaders(200, 0);
            x.close();
        });
        server.start();
        load("http://127.0.0.1:" + server.getAddress().getPort() + "/", "text/html");
        server.stop(0);
        // The cookie from Set-Cookie is visible to scripts, and the header value is kept as page
        // info.
        assertEquals("a=1 text/html", eval("document.cookie") + " " + pilot.getPageInfo("content-type"));
    }

    @Test
    public void documentWriteGoesWhereTheScriptStandsOrReplacesTheLoadedPage() throws Exception {
        DDocument doc = load("<p>a</p><script>document.write('<b>w</b>')</script><p>c</p>");
        // Written during parsing, the b lands after the script element, whose previous sibling is
        // the first p.
        assertSame(el("p", 0), el("b", 0).prev.prev);
        // A write after loading has finished replaces the page, so the body starts with the new i
        // element.
        eval("document.write('<i>new</i>'); document.close()");
        assertEquals("i", doc.getDBody().first.getNodeName());
    }

    @Test
    public void framesetConfiguresViewportAndLoadsFrames() throws Exception {
        load("<frameset cols='30%,*' onload='window.loaded=1'>\n<frame src=a.html name=left>\n<frame src=b.html></frameset>");
        Field f = frames.getClass().getDeclaredField("frameset"), sizes = f.getType().getDeclaredField("sizes");
        f.setAccessible(true);
        sizes.setAccessible(true);
        // Reads the private frameset's parsed sizes by reflection and compares them with the
        // expected table.
        assertArrayEquals(new int[][]{{30, 1}, {1, 2}, {100}, {1}}, (int[][]) sizes.get(f.get(frames)));
        // Both frames are requested, the first one a.html in its own viewport, and the frameset's
        // onload runs.
        assertTrue(((String) rendered.get(0)).matches("file:.*/a.html\\|null\\|vp\\d+") && rendered.size() == 2);
        assertEquals(1, eval("loaded"));
    }

    @Test
    public void metaRefreshLoadsLaterUnlessCleared() throws Exception {
        String page = "<meta http-equiv=refresh content='1; URL=next.html'>";
        load(page);
        // The 1.5-second wait gives the 1-second refresh time to fire.
        Thread.sleep(1500);
        assertTrue(last().matches("file:.*/next.html\\|null\\|vp\\d+"));
        load(page);
        pilot.clear("text/html");
        Thread.sleep(1500);
        // Clearing before the delay ends adds no second render request.
        assertEquals(1, rendered.size());
    }

    @Test
    public void snapshotPutsFormStateBackAndIsNullWithoutFields() throws Exception {
        String page = "<input name=t><input type=radio name=r value=1 checked><input type=checkbox name=c>"
            + "<textarea name=x></textarea><select name=s><option>A<option>B</select>";
        load(page);
        el("input", 0).setValue("a");
        el("textarea", 0).setValue("b");
        ((DInputElement) el("input", 2)).setChecked(true);
        ((DOptionElement) el("option", 1)).setSelected(true);
        Object snapshot = pilot.getSnapshot();
        load(page);
        // A snapshot taken on the first load puts text, checkbox and option state back into a
        // fresh load of the same page.
        pilot.applySnapshot(snapshot);
        assertEquals("a b true true", el("input", 0).getValue() + " " + el("textarea", 0).getValue() + " "
            + ((DInputElement) el("input", 2)).getChecked() + " " + ((DOptionElement) el("option", 1)).getSelected());
        load("<p>none");
        // A page without form fields gives a null snapshot.
        assertNull(pilot.getSnapshot());
    }

    @Test
    public void missingStreamThrowsAndEmptyPageStillHasBody() throws Exception {
        try {
            load(new File(dir, "missing.html").getPath(), "text/html");
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("Could not connect to: "));
        }
        // Empty markup still yields a body element.
        assertEquals(13, load("").getDBody().tagId);
    }

    @Test
    public void linksFollowUnlessAHandlerReturnsFalse() throws Exception {
        // The base element sets both the URL and the target for links, and an onclick that returns
        // false cancels following the link.
        load("<base href='http://example.org/d/' target=right><a href=b.html onclick='return false'>no</a><br><a href=c.html>yes</a>");
        click(at("a", 0));
        assertTrue(rendered.isEmpty());
        click(at("a", 1));
        // c.html resolves against the base and opens in the base's target, right.
        assertEquals("http://example.org/d/c.html|null|right", last());
        Thread.sleep(300);
        event("mousedown", at("a", 1), 0);
        DOMUIEvent up = new DOMUIEvent("mouseup");
        up.button = 1;
        layout().handleEvent(up);
        // Releasing button 1 opens the link with target _blank, while the base and the current
        // location stay apart.
        assertTrue((last() + pilot.getBaseLocation() + pilot.getCurrentLocationURL()).matches(".*_blankhttp://example.org/d/file:.*/page.html"));
    }

    @Test
    public void cancelBubbleStopsTheParentAndOnsubmitRunsOnlyForTheForm() throws Exception {
        DDocument doc = load("<div onclick='window.hit=1'><p onclick='event.cancelBubble=true'>x</p></div><form onsubmit="
            + "'window.sub=(window.sub||0)+1; return false'><p>in</p><input type=submit></form><p onclick=\"document.write('<b>')\">w");
        click(at("p", 0));
        pilot.getDDocument().processEvent(new DOMEvent(19, el("p", 1)));
        el("input", 0).dispatchEvent(pilot.getDDocument().createDOMEvent(1));
        // hit stays undefined because cancelBubble stopped the div's handler; sub is 1 from the
        // form's onsubmit, and its return false keeps anything from being rendered.
        assertEquals("undefined 1", eval("typeof window.hit + ' ' + window.sub"));
        assertTrue(rendered.isEmpty());
        click(at("p", 2));
        // document.write from a click after loading replaces the body's content.
        assertEquals("b", doc.getDBody().first.getNodeName());
    }

    @Test
    public void hoverShowsTheLinkInTheStatusLineAndIsmapSendsCoordinates() throws Exception {
        load("<a href=l.html>link</a><br><a href=m.html><img src=none.png width=50 height=40 ismap></a>");
        event("mousemove", at("a", 0), 0);
        assertTrue(((String) props.get("statusLine")).endsWith("/l.html"));
        event("mousemove", new Point(700, 500), 0);
        // Moving away from any link empties the status line.
        assertEquals("", props.get("statusLine"));
        click(new Point(at("img", 0).x + 8, at("img", 0).y + 3));
        // The ismap link gets the click position inside the image appended as an x,y query.
        assertTrue(last().endsWith("/m.html?10,5|null|null"));
    }

    @Test
    public void windowMembersOnloadOnunloadEventAndOption() throws Exception {
        load("<script>window.onload = function() { window.n = (window.n || 0) + 1 }; window.onunload = function() { u = 1 }</script>"
            + "<p onmousedown='window.t = event.type + event.button'>x</p>");
        pilot.refresh();
        flush();
        event("mousemove", at("p", 0), 0);
        event("mousedown", at("p", 0), 0);
        pilot.clear("text/html");
        // After refresh, onload has run once on the page that is now loaded, clear ran onunload,
        // and the mousedown handler saw its type and button 0.
        assertEquals("1 1 mousedown0", eval("n + ' ' + u + ' ' + t"));
        // The Option object keeps its text and value, and the assignment to Option does not
        // replace the constructor.
        assertEquals("A a function", eval("var o = new Option('A', 'a'); Option = 5; o.text + ' ' + o.value + ' ' + typeof Option"));
    }

    @Test
    public void persistentListenersOutliveClearUntilRemoved() throws Exception {
        Vector heard = new Vector();
        EventListener l = e -> heard.addElement(e.getType());
        load("<p>x");
        pilot.addPersistentDOMEventListener("click", l, false);
        pilot.addPersistentDOMEventListener("mousedown", l, false);
        load("<p>y");
        click(at("p", 0));
        pilot.removePersistentDOMEventListener("mousedown", l, false);
        load("<p>z");
        click(at("p", 0));
        // Both listeners hear the second page; after mousedown is removed, the third page gives
        // only a click.
        assertEquals("[mousedown, click, click]", "" + heard);
    }

    @Test
    public void mouseMakesClicksDoubleClicksOverAndOutAndKeysGoToTheBody() throws Exception {
        DDocument doc = load("<p onclick='window.c=(window.c||0)+1' ondblclick='window.d=1'>x</p><p>y</p>");
        Vector heard = new Vector();
        doc.addEventListener("mouseout", e -> heard.addElement(((DOMUIEvent) e).relatedNode), false);
        doc.addEventListener("keydown", e -> heard.addElement(((DOMEvent) e).target), true);
        click(at("p", 0));
        event("mousedown", at("p", 0), 0);
        event("mouseup", at("p", 0), 0);
        // The second press and release on the same paragraph count as a double click, not as
        // another click.
        assertEquals("1 1", eval("c + ' ' + d"));
        event("mousemove", at("p", 1), 0);
        event("keydown", at("p", 1), 0);
        // Moving to the second paragraph gives a mouseout whose related node is its text, and a
        // keydown goes to the body.
        assertArrayEquals(new Object[]{el("p", 1).first, doc.getDBody()}, heard.toArray());
    }

    @Test
    public void tabMovesTheFocusAndEnterFollowsTheLink() throws Exception {
        load("<a href=a.html onfocus='window.f=1' onblur='window.b=1'>a</a> <input name=q> <a href=b.html>b</a>");
        // Key code 9 is Tab: the first press focuses the first link, and two more pass the input
        // to reach the second link, running onfocus and onblur.
        DOMUIEvent tab = event("keydown", new Point(), 9);
        assertSame(box("a", 0), layout().focusedBox);
        layout().handleEvent(tab);
        layout().handleEvent(tab);
        assertSame(box("a", 1), layout().focusedBox);
        assertEquals("1 1", eval("f + ' ' + b"));
        tab.shiftKey = true;
        layout().handleEvent(tab);
        layout().handleEvent(tab);
        // After two Shift+Tab presses the first link has the focus again, and key code 10, Enter,
        // follows it.
        event("keydown", new Point(), 10);
        assertTrue(last().endsWith("/a.html|null|null"));
    }
}
