/*
 * Inserts a small PNG into a fresh canvas, linked or embedded and with or without drawn bounds,
 * and checks the image element's position, size and reference.
 */
package renmevan.sketsa.tool;

import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

import renmevan.sketsa.canvas.VectorCanvas;

import org.junit.Test;
import org.w3c.dom.Element;

public class InsertImagePaneTest {

    /**
     * Namespace of the href attribute that holds the image reference.
     */
    private static final String XLINK = "http://www.w3.org/1999/xlink";

    private Element insert(boolean embed, Rectangle bounds, File file) throws Exception {
        VectorCanvas canvas = ToolTestSupport.createCanvas();
        InsertImagePane pane = new InsertImagePane();
        pane.fileField.setText(file.getPath());
        pane.embedRadio.setSelected(embed);
        pane.insertImage(canvas, bounds);
        // The inserted element is taken as the root's last child, so the pane must append it at
        // the end.
        Element image = (Element) canvas.getSVGDocument().getDocumentElement().getLastChild();
        assertEquals("image", image.getLocalName());
        return image;
    }

    private static File createPng() throws Exception {
        File file = File.createTempFile("insert", ".png");
        file.deleteOnExit();
        // A 4 by 3 image, so a result that takes the image's own size is easy to tell from drawn
        // bounds.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    @Test
    public void linkedImageTakesDrawnBounds() throws Exception {
        File file = createPng();
        Element image = insert(false, new Rectangle(10, 20, 30, 40), file);
        assertEquals("10", image.getAttribute("x"));
        assertEquals("20", image.getAttribute("y"));
        assertEquals("30", image.getAttribute("width"));
        assertEquals("40", image.getAttribute("height"));
        assertEquals(file.toURI().toString(), image.getAttributeNS(XLINK, "href"));
    }

    @Test
    public void embeddedImageWithoutBoundsTakesItsOwnSize() throws Exception {
        File file = createPng();
        Element image = insert(true, null, file);
        assertEquals("0", image.getAttribute("x"));
        assertEquals("4", image.getAttribute("width"));
        assertEquals("3", image.getAttribute("height"));
        String href = image.getAttributeNS(XLINK, "href");
        String prefix = "data:image/png;base64,";
        assertTrue(href.startsWith(prefix));
        // The decoded data equals the file's bytes, so the PNG is embedded as it is, not
        // re-encoded.
        assertArrayEquals(Files.readAllBytes(file.toPath()), Base64.getDecoder().decode(href.substring(prefix.length())));
    }

    @Test
    public void noFileChosenIsRefused() throws Exception {
        VectorCanvas canvas = ToolTestSupport.createCanvas();
        InsertImagePane pane = new InsertImagePane();
        try {
            pane.insertImage(canvas, null);
            // fail throws an AssertionError, which is not an Exception, so the catch below does
            // not swallow it.
            fail("inserted without a file");
        } catch (Exception ex) {
            // getElementsByTagName on the root counts only its descendants; two means nothing was
            // added before the refusal.
            assertEquals(2, canvas.getSVGDocument().getDocumentElement().getElementsByTagName("*").getLength());
        }
    }
}
