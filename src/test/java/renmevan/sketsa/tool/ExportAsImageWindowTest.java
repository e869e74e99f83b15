/*
 * Exports a 100 by 100 area of the test document to a temporary file in a chosen format and width,
 * then reads the image back to check its size and pixels.
 */
package renmevan.sketsa.tool;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ExportAsImageWindowTest {

    private BufferedImage export(int format, String suffix) throws Exception {
        File file = File.createTempFile("export", suffix);
        file.deleteOnExit();
        ExportAsImageWindow window = new ExportAsImageWindow((Frame) null, true);
        window.setSVGDocument(ToolTestSupport.createDocument());
        window.setArea(new Rectangle2D.Double(0, 0, 100, 100));
        // Index 0 is PNG and 1 is JPEG, as the suffixes the two tests pass show.
        window.formatCombo.setSelectedIndex(format);
        window.widthField.setText("200");
        window.fileField.setText(file.getPath());
        window.exportImage();
        window.dispose();
        return ImageIO.read(file);
    }

    @Test
    public void exportsPngOfAskedSizeWithDocumentColors() throws Exception {
        BufferedImage image = export(0, ".png");
        assertEquals(200, image.getWidth());
        assertEquals(100, image.getHeight());
        // Pixel values are full ARGB; a red pixel toward the left and a blue one toward the right
        // show the document's colours were drawn.
        assertEquals(0xffff0000, image.getRGB(20, 50));
        assertEquals(0xff0000ff, image.getRGB(180, 50));
    }

    @Test
    public void exportsJpegOfAskedSize() throws Exception {
        BufferedImage image = export(1, ".jpg");
        assertEquals(200, image.getWidth());
        assertEquals(100, image.getHeight());
    }
}
