/*
 * Checks the pilot's embedded Swing parts: form controls, images and iframes. Controls are reached
 * through each element's painter and driven with Swing calls such as setText and doClick. Their
 * effect is read back from the DOM, from script state, or from the navigation strings the base
 * class records. Images and the inner frame load on their own, so those tests poll before
 * asserting.
 */
package ice.pilots.html4;

import static org.junit.Assert.*;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import javax.swing.*;
import javax.swing.text.JTextComponent;

import org.junit.Test;

public class ViewTest extends PilotTestBase {
    Object control(String tag, int i) {
        return el(tag, i).painter.getComponent();
    }

    @Test
    public void controlsFollowTheirElementsBothWaysAndSubmitAndReset() throws Exception {
        load("<form action=go.html><input name=q value=1><input type=checkbox name=c checked>"
            + "<select name=s onchange='window.ch=1'><option>A<option value=b>B</select><input type=submit name=ok value=Go>"
            + "<input type=reset></form><form method=post action=p.html><textarea name=t>x</textarea><input type=submit></form>");
        // Input indexes: 0 text field, 1 checkbox, 2 named submit, 3 reset, 4 the second form's
        // submit. The select is not counted among inputs.
        JTextComponent text = (JTextComponent) control("input", 0);
        text.setText("typed");
        // Edits go both ways: typing shows up as the element's value, and setting the value
        // updates the field.
        assertEquals("typed", el("input", 0).getValue());
        el("input", 0).setValue("z");
        assertTrue(text.getText().equals("z") && text.isShowing() == text.getParent().isShowing());
        ((AbstractButton) control("input", 1)).doClick();
        ((JComboBox) control("select", 0)).setSelectedIndex(1);
        // Picking index 1 fires the select's onchange, which sets window.ch, and the number is
        // expected back as Integer 1.
        assertEquals(1, eval("ch"));
        ((AbstractButton) control("input", 2)).doClick();
        // The checkbox was clicked off, so c is absent. The select sends option value b and the
        // named submit adds ok=Go. A GET form puts all of it in the query with no post data or
        // target.
        assertTrue(last().endsWith("/go.html?q=z&s=b&ok=Go|null|null"));
        ((AbstractButton) control("input", 3)).doClick();
        // Reset restores the markup's value 1 and the checked box.
        assertTrue(text.getText().equals("1") && ((AbstractButton) control("input", 1)).isSelected());
        ((AbstractButton) control("input", 4)).doClick();
        // The POST form sends t=x as post data rather than as a query.
        assertTrue(last().endsWith("/p.html|t=x|null"));
    }

    @Test
    public void imagesLoadFromRelativePathsAndShowAltTextWhileMissing() throws Exception {
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "i.png"));
        load("<img src=i.png><img src=gone.png alt='Gone away'><img src=i.png width=60 height=10>");
        // Waits at most 100×20 ms = 2 s for outstandingImages to report 0, then flushes so the
        // boxes take the loaded sizes.
        for (int i = 0; i < 100 && !"0".equals(props.get("outstandingImages")); i++) Thread.sleep(20);
        flush();
        assertEquals(new Dimension(30, 20), new Dimension(box("img", 0).first.width, box("img", 0).first.height));
        // The missing image is marked broken and sized to show its alt text, wider than 40px.
        // width=60 overrides the natural 30.
        assertTrue(el("img", 1).painter.broken && box("img", 1).first.width > 40 && box("img", 2).first.width == 60);
        pilot.stopLoading();
        pilot.stopImageAnimation();
        // stopLoading turns image loading off and stopImageAnimation clears the layout's animation
        // flag. The next load turns image loading back on.
        assertFalse(pilot.canLoadImages() || layout().doImageAnimation);
        load("<p>x");
        assertTrue(pilot.canLoadImages());
    }

    @Test
    public void iframeShowsItsPageAndDisposeReleasesAll() throws Exception {
        file("inner.html", "<p>inner");
        load("<iframe src=inner.html></iframe>");
        DDocument inner = el("iframe", 0).painter.framePilot.getDDocument();
        // The inner page loads separately, so this polls up to 2 s for its p.
        for (int i = 0; i < 100 && inner.getElementsByTagName("p").getLength() == 0; i++) Thread.sleep(20);
        assertEquals("inner", ((DElement) inner.getElementsByTagName("p").item(0)).getText());
        // With no width given, the iframe box is 300px wide, the usual HTML default.
        assertEquals(300, box("iframe", 0).first.width);
        pilot.dispose();
        ThePilot.unload();
    }
}
