/*
 * Checks that the width field rejects text that is not a positive number and that valid sizes
 * reach the new document's root.
 */
package renmevan.sketsa.tool;

import static org.junit.Assert.*;

import org.junit.Test;
import org.w3c.dom.Element;

public class NewDocumentPaneTest {

    @Test
    public void refusesWidthThatIsNotAPositiveNumber() {
        NewDocumentPane pane = new NewDocumentPane();
        // abc is not a number and 0 is not positive; both must fail.
        for (String width : new String[]{"abc", "0"}) {
            pane.widthField.setText(width);
            try {
                pane.validateValue();
                fail("width " + width + " accepted");
            } catch (Exception ex) {
                assertTrue(ex.getMessage().contains("width"));
            }
        }
    }

    @Test
    public void buildsDocumentOfGivenSize() throws Exception {
        NewDocumentPane pane = new NewDocumentPane();
        pane.widthField.setText("300");
        // The surrounding spaces are allowed and the decimal is kept, giving height 150.5.
        pane.heightField.setText(" 150.5 ");
        pane.validateValue();
        Element root = pane.createSVGDocument().getDocumentElement();
        assertEquals("svg", root.getLocalName());
        // Parsed back as a float, so both 300 and 300.0 pass.
        assertEquals(300f, Float.parseFloat(root.getAttribute("width")), 0f);
        assertEquals(150.5f, Float.parseFloat(root.getAttribute("height")), 0f);
    }
}
