/*
 * Runs each path operation of PathModifier on a canvas loaded with a fixed document, selecting
 * elements by id and checking the resulting shapes by area, attributes and element counts. A mock
 * DialogDisplayer collects the messages the modifier shows instead of displaying them. setUp
 * resets those messages and builds a new canvas for each test. Each operation leaves its result as
 * the canvas selection, which result reads.
 */
package renmevan.sketsa.tool;

import java.awt.Dialog;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import renmevan.sketsa.canvas.VectorCanvas;

import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.util.XMLResourceDescriptor;
import org.junit.Before;
import org.junit.Test;
import org.netbeans.junit.MockServices;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.w3c.dom.svg.SVGDocument;
import org.w3c.dom.svg.SVGElement;

import static org.junit.Assert.*;

public class PathModifierTest {

    /**
     * Rects a and b overlap in the square from 30 to 50; hole lies inside a from 20 to 30; t is
     * rotated by its transform; the line is a 10 wide horizontal stroke at y 150 from x 10 to 90;
     * p1 and p2 are separate triangles.
     */
    private static final String SVG =
        "<svg xmlns='http://www.w3.org/2000/svg' width='200' height='200'>"
        + "<rect id='a' x='10' y='10' width='40' height='40' fill='red'/>"
        + "<rect id='b' x='30' y='30' width='40' height='40' fill='blue'/>"
        + "<rect id='hole' x='20' y='20' width='10' height='10'/>"
        + "<rect id='t' x='100' y='10' width='20' height='10' transform='translate(5,5) rotate(30)' fill='green'/>"
        + "<line id='l' x1='10' y1='150' x2='90' y2='150' stroke='blue' stroke-width='10'/>"
        + "<path id='p1' d='M110 110 L150 110 L150 150 Z'/>"
        + "<path id='p2' d='M160 160 L190 160 L190 190 Z'/>"
        + "</svg>";

    /**
     * Static because MockServices creates the Displayer itself; cleared in setUp so the count is
     * per test.
     */
    private static final List<String> messages = new ArrayList<String>();

    private VectorCanvas canvas;
    private PathModifier modifier = new PathModifier();

    /** Records the messages instead of showing them */
    public static class Displayer extends DialogDisplayer {
        public Object notify(NotifyDescriptor descriptor) {
            messages.add(String.valueOf(descriptor.getMessage()));
            return NotifyDescriptor.OK_OPTION;
        }
        public Dialog createDialog(DialogDescriptor descriptor) {
            throw new UnsupportedOperationException();
        }
    }

    @Before
    public void setUp() throws Exception {
        // Registers Displayer so DialogDisplayer.getDefault returns it to the code under test.
        MockServices.setServices(Displayer.class);
        messages.clear();
        SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName());
        SVGDocument doc = factory.createSVGDocument("file:/test.svg", new StringReader(SVG));
        canvas = new VectorCanvas();
        canvas.setSVGDocument(doc);
    }

    private void select(String... ids) {
        List<SVGElement> list = new ArrayList<SVGElement>();
        for (String id : ids) {
            list.add((SVGElement) canvas.getSVGDocument().getElementById(id));
        }
        canvas.getCanvasSelection().setSelectionList(list);
    }

    /** The selection made by the last operation */
    private SVGElement result(int index) {
        return canvas.getCanvasSelection().getSelectionList().get(index);
    }

    /** The element's filled area in document space */
    private Area area(SVGElement elt) {
        GraphicsNode gn = canvas.getModel().getGraphicsNode(elt);
        AffineTransform at = gn.getGlobalTransform();
        // The outline is moved by the node's global transform, so transformed shapes compare in
        // document coordinates.
        return new Area(at.createTransformedShape(gn.getOutline()));
    }

    private int count(String tag) {
        return canvas.getSVGDocument().getElementsByTagNameNS("http://www.w3.org/2000/svg", tag).getLength();
    }

    @Test
    public void testUnionCoversBothRectanglesWithFirstStyle() {
        // b is selected first, yet the result takes a's red fill and a's place, so first means
        // document order, not selection order.
        select("b", "a");
        modifier.add(canvas);
        assertNull(canvas.getSVGDocument().getElementById("a"));
        assertNull(canvas.getSVGDocument().getElementById("b"));
        Area area = area(result(0));
        assertTrue(area.contains(15, 15) && area.contains(65, 65) && area.contains(40, 40));
        // Point 65,15 is inside b's x range but above its top at 30, so it lies in neither rect.
        assertFalse(area.contains(65, 15));
        assertEquals("red", result(0).getAttribute("fill"));
        // placed where the first source was
        assertSame(result(0), canvas.getSVGDocument().getRootElement().getFirstChild());
    }

    @Test
    public void testSubtractCutsHoleOutOfLowest() {
        // The hole is cut from a, the element lower in the document, whichever is selected first.
        select("hole", "a");
        modifier.subtract(canvas);
        Area area = area(result(0));
        assertTrue(area.contains(15, 15));
        assertFalse(area.contains(25, 25));
    }

    @Test
    public void testIntersectAndExclusiveOr() {
        select("a", "b");
        modifier.intersect(canvas);
        Area area = area(result(0));
        assertTrue(area.contains(40, 40));
        assertFalse(area.contains(15, 15));

        // Undo restores a and b so the same pair can be XORed; 40,40 lies in both and drops out.
        canvas.getUndoManager().undo();
        select("a", "b");
        modifier.exclusiveOr(canvas);
        area = area(result(0));
        assertTrue(area.contains(15, 15) && area.contains(65, 65));
        assertFalse(area.contains(40, 40));
    }

    @Test
    public void testObjectToPathKeepsOutlineStyleAndTransform() {
        SVGElement rect = (SVGElement) canvas.getSVGDocument().getElementById("t");
        Area before = area(rect);
        select("t", "p1");
        modifier.objectToPath(canvas);
        SVGElement path = result(0);
        assertEquals("path", path.getLocalName());
        assertEquals("green", path.getAttribute("fill"));
        // The transform is kept as written, so the new path data stays in the rect's own
        // coordinates.
        assertEquals("translate(5,5) rotate(30)", path.getAttribute("transform"));
        Area after = area(path);
        // XOR of the two areas leaves only where they differ; a width under 0.01 means the
        // outlines match.
        after.exclusiveOr(before);
        assertTrue(after.getBounds2D().getWidth() < 0.01);
    }

    @Test
    public void testStrokeToPathFillsStrokeOutline() {
        select("l");
        modifier.strokeToPath(canvas);
        SVGElement path = result(0);
        assertEquals(0, count("line"));
        Area area = area(path);
        // The stroke covers y 145 to 155 and ends flat at x 10 and 90, so 8,150 and 50,156 lie
        // outside.
        assertTrue(area.contains(50, 154) && area.contains(11, 146));
        assertFalse(area.contains(50, 156) || area.contains(8, 150));
        GraphicsNode gn = canvas.getModel().getGraphicsNode(path);
        // Node bounds take in the stroke, so any stroke still on the path would widen it past the
        // 80 wide band.
        assertTrue(gn.getBounds().getWidth() < 81); // no stroke left
    }

    @Test
    public void testBreakApartAfterCombineGivesOriginalPaths() {
        select("p1", "p2");
        modifier.combine(canvas);
        assertEquals(1, count("path"));
        // Splitting on M gives an empty first piece, so 3 pieces mean two subpaths.
        assertEquals(2, result(0).getAttribute("d").split("M").length - 1);

        modifier.breakApart(canvas);
        assertEquals(2, count("path"));
        // Break apart gives back each subpath's data as written, in the original order.
        assertEquals("M110 110 L150 110 L150 150 Z", result(0).getAttribute("d"));
        assertEquals("M160 160 L190 160 L190 190 Z", result(1).getAttribute("d"));
    }

    @Test
    public void testUndoRestoresSources() {
        select("a", "b");
        modifier.add(canvas);
        canvas.getUndoManager().undo();
        // Four rects and the two paths are back, so the union path is gone.
        assertEquals(4, count("rect"));
        assertEquals(2, count("path"));
    }

    @Test
    public void testEmptyOrUnsuitableSelectionChangesNothing() {
        select();
        modifier.add(canvas);
        select("a");
        modifier.combine(canvas);
        // One message each, for the empty selection and for the single rect that combine cannot
        // use.
        assertEquals(2, messages.size());
        assertEquals(4, count("rect"));
        assertEquals(2, count("path"));
        // Neither refused operation put an edit on the undo stack.
        assertFalse(canvas.getUndoManager().canUndo());
    }
}
