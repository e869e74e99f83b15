/*
 * Drives TransformPane's fields on a canvas with the red rectangle selected, applies them, reads
 * the result back as one SVG transform matrix, and then undoes it through the canvas's undo
 * manager.
 */
package renmevan.sketsa.tool;

import static org.junit.Assert.*;

import java.util.Collections;

import renmevan.sketsa.canvas.VectorCanvas;

import org.junit.Test;
import org.w3c.dom.svg.SVGElement;
import org.w3c.dom.svg.SVGMatrix;
import org.w3c.dom.svg.SVGTransformList;
import org.w3c.dom.svg.SVGTransformable;

public class TransformPaneTest {

    @Test
    public void transformLandsInAttributeAndUndoRestoresIt() throws Exception {
        VectorCanvas canvas = ToolTestSupport.createCanvas();
        SVGElement red = (SVGElement) canvas.getSVGDocument().getElementById("red");
        canvas.getCanvasSelection().setSelectionList(Collections.singletonList(red));

        TransformPane pane = new TransformPane();
        pane.setVectorCanvas(canvas);
        // The scale field is in percent, so 200 gives a = 2; the Y scale is left as it is, so d
        // stays 1.
        pane.translateXField.setText("10");
        pane.translateYField.setText("20");
        pane.scaleXField.setText("200");
        pane.updateVectorCanvas();

        // scale x2 about the centre (25,50), then move by (10,20)
        assertTrue(red.getAttribute("transform").startsWith("matrix("));
        SVGTransformList list = ((SVGTransformable) red).getTransform().getBaseVal();
        assertEquals(1, list.getNumberOfItems());
        SVGMatrix m = list.getItem(0).getMatrix();
        assertEquals(2f, m.getA(), 1e-4);
        assertEquals(1f, m.getD(), 1e-4);
        // e = 25 - 2 * 25 + 10 = -15, because scaling about x = 25 shifts by -25 and the move adds
        // 10; f is just the move, 20.
        assertEquals(-15f, m.getE(), 1e-4);
        assertEquals(20f, m.getF(), 1e-4);

        canvas.getUndoManager().undo();
        assertEquals("", red.getAttribute("transform"));
    }
}
