package renmevan.sketsa.canvas;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.awt.datatransfer.Clipboard;
import java.awt.image.BufferedImage;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.RepaintManager;
import javax.swing.TransferHandler;

import renmevan.sketsa.canvas.tool.DefaultSelectionTool;
import renmevan.sketsa.canvas.tool.DropperTool;
import renmevan.sketsa.canvas.tool.point.PointToolModel;
import renmevan.sketsa.canvas.tool.point.RemovePointTool;
import renmevan.sketsa.undo.DOMUndoManager;

import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.gvt.TextNode;
import org.apache.batik.util.XMLResourceDescriptor;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.css.ViewCSS;
import org.w3c.dom.svg.SVGDocument;
import org.w3c.dom.svg.SVGElement;
import org.w3c.dom.svg.SVGMatrix;
import org.w3c.dom.svg.SVGTransformable;

import static org.junit.Assert.*;

/**
 * Drives a VectorCanvas, set up as CanvasTopComponent does, with the selection
 * tool and synthetic events, and checks the DOM.
 */
public class VectorCanvasTest {
    
    /**
     * Layout the tests rely on: r1 covers 10..50 on both axes, r2 covers x 100..140 and y 10..50,
     * and p1 covers x 10..35 and y 60..65. g1 shifts r3 and r4 5 px right. t2 spreads "ABCDE" over
     * three runs.
     */
    private static final String SVG = 
        "<svg xmlns='http://www.w3.org/2000/svg' width='200' height='200'>"
        + "<rect id='r1' x='10' y='10' width='40' height='40' fill='red'/>"
        + "<rect id='r2' x='100' y='10' width='40' height='40' fill='blue'/>"
        + "<path id='p1' d='M10 60 l10 0 m5 5 l10 0' stroke='black'/>"
        + "<path id='p2' d='M160 10 v20 l20 0' stroke='black'/>"
        + "<g id='g1' transform='translate(5,0)'>"
        + "<rect id='r3' x='10' y='100' width='20' height='20'/>"
        + "<rect id='r4' x='40' y='100' width='20' height='20'/>"
        + "</g>"
        + "<text id='t1' x='100' y='150' font-size='20'>Hello</text>"
        + "<text id='t2' x='10' y='190' font-size='20'>AB<tspan>C</tspan><tspan>DE</tspan></text>"
        + "</svg>";
    
    private VectorCanvas canvas;
    private SVGDocument doc;
    private DOMUndoManager undo;
    
    @Before
    public void setUp() throws Exception {
        canvas = createCanvas(SVG);
        doc = canvas.getSVGDocument();
        undo = canvas.getUndoManager();
    }
    
    private static VectorCanvas createCanvas(String svg) throws Exception {
        SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName());
        // Relative references such as missing.png are resolved against the base URI given here.
        SVGDocument doc = factory.createSVGDocument("file:/test.svg", new StringReader(svg));
        VectorCanvas canvas = new VectorCanvas(null);
        canvas.setBackground(Color.WHITE);
        canvas.setSVGDocument(doc);
        DefaultSelectionTool tool = new DefaultSelectionTool();
        canvas.setTool(tool);
        // The same tool is the canvas tool and the selection's tool.
        canvas.getCanvasSelection().setSelectionTool(tool);
        return canvas;
    }
    
    private Element get(String id) {
        return doc.getElementById(id);
    }
    
    private List<SVGElement> selection() {
        return canvas.getCanvasSelection().getSelectionList();
    }
    
    private void select(String... ids) {
        SVGElement[] elts = new SVGElement[ids.length];
        for (int i = 0; i < ids.length; i++) {
            elts[i] = (SVGElement) get(ids[i]);
        }
        // The list keeps the order given, which stands for the selecting order.
        canvas.getCanvasSelection().setSelectionList(new ArrayList<SVGElement>(Arrays.asList(elts)));
    }
    
    /** sends a mouse event to the canvas listeners, as AWT does */
    private void mouse(int id, int x, int y, int clicks) {
        // Every event except a plain move carries button 1 down, as a press or drag would.
        int mods = (id == MouseEvent.MOUSE_MOVED) ? 0 : InputEvent.BUTTON1_DOWN_MASK;
        MouseEvent e = new MouseEvent(canvas, id, 0, mods, x, y, clicks, false, MouseEvent.BUTTON1);
        canvas.dispatchEvent(e);
    }
    
    private void drag(int x1, int y1, int x2, int y2) {
        // The move comes first so the selection tool can pick its sub-tool for the point before
        // the press, as a real pointer would.
        mouse(MouseEvent.MOUSE_MOVED, x1, y1, 0);
        mouse(MouseEvent.MOUSE_PRESSED, x1, y1, 1);
        mouse(MouseEvent.MOUSE_DRAGGED, x2, y2, 0);
        mouse(MouseEvent.MOUSE_RELEASED, x2, y2, 1);
    }
    
    private void click(int x, int y, int clicks) {
        mouse(MouseEvent.MOUSE_MOVED, x, y, 0);
        // The click count goes to press, release and click alike, so a count of 2 is the second
        // click of a double click.
        mouse(MouseEvent.MOUSE_PRESSED, x, y, clicks);
        mouse(MouseEvent.MOUSE_RELEASED, x, y, clicks);
        mouse(MouseEvent.MOUSE_CLICKED, x, y, clicks);
    }
    
    /** sends a key stroke to the canvas listeners, KEY_TYPED only for a character */
    private void key(int code, char c, int mods) {
        // Listeners are called directly, so no keyboard focus is needed.
        for (KeyListener l : canvas.getKeyListeners()) {
            l.keyPressed(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, mods, code, c));
            // KEY_TYPED is sent only for a real character, as AWT does.
            if (c != KeyEvent.CHAR_UNDEFINED) {
                l.keyTyped(new KeyEvent(canvas, KeyEvent.KEY_TYPED, 0, mods, KeyEvent.VK_UNDEFINED, c));
            }
            l.keyReleased(new KeyEvent(canvas, KeyEvent.KEY_RELEASED, 0, mods, code, c));
        }
    }
    
    /** one undo step, as the actions do */
    private void edit(String name, Runnable r) {
        // finally closes the step even if the body throws, so later undo calls still pair up.
        undo.start(name);
        try {
            r.run();
        } finally {
            undo.end();
        }
    }
    
    private String attr(String id, String name) {
        return get(id).getAttribute(name);
    }
    
    @Test
    public void selectByPointAndByRectangle() {
        // (120, 30) lies inside r2.
        click(120, 30, 1);
        assertEquals(Arrays.asList(get("r2")), selection());
        // the group is selected as a whole; topmost first
        drag(5, 5, 150, 130);
        assertEquals(Arrays.asList(get("g1"), get("p1"), get("r2"), get("r1")), selection());
    }
    
    @Test
    public void moveWithMoveToolAndUndo() {
        // The box from (5,5) to (60,70) encloses r1 and all of p1.
        drag(5, 5, 60, 70); // r1 and p1
        // Dragging from inside r1 by (10, 20) moves x from 10 to 20 and y from 10 to 30.
        drag(30, 30, 40, 50);
        assertEquals(20f, Float.parseFloat(attr("r1", "x")), 0);
        assertEquals(30f, Float.parseFloat(attr("r1", "y")), 0);
        // only the first, absolute moveto is shifted
        assertEquals("M20 80 l10 0 m5 5 l10 0", normalize(attr("p1", "d")));
        undo.undo();
        assertEquals(10f, Float.parseFloat(attr("r1", "x")), 0);
        assertEquals("M10 60 l10 0 m5 5 l10 0", normalize(attr("p1", "d")));
    }
    
    private static String normalize(String d) {
        // Removes ".0", turns commas into spaces, drops the spaces after command letters and
        // collapses the rest. For example, "M20.0,80.0 l10.0,0.0" becomes "M20 80 l10 0".
        return d.replaceAll("\\.0\\b", "").replaceAll(",", " ").replaceAll("([a-zA-Z])\\s*", "$1").replaceAll("\\s+", " ").trim();
    }
    
    @Test
    public void resizeWithResizeToolAndUndo() {
        click(120, 30, 1);
        // bottom right handle of r2 (100,10,40,40) dragged 40 right and down: double size against (100,10)
        drag(140, 50, 180, 90);
        // Scaling by 2 about (100,10) maps x to 2x - 100 and y to 2y - 10, so e = -100 and f =
        // -10.
        SVGMatrix m = ((SVGTransformable) get("r2")).getTransform().getBaseVal().getItem(0).getMatrix();
        assertEquals(2f, m.getA(), 1e-4);
        assertEquals(2f, m.getD(), 1e-4);
        assertEquals(-100f, m.getE(), 1e-3);
        assertEquals(-10f, m.getF(), 1e-3);
        // When the resize ends, the selection tool comes back.
        assertTrue(canvas.getTool() instanceof DefaultSelectionTool);
        undo.undo();
        // Undo removes the transform item altogether, rather than leaving an identity.
        assertEquals(0, ((SVGTransformable) get("r2")).getTransform().getBaseVal().getNumberOfItems());
    }
    
    @Test
    public void removePointAndUndo() {
        select("p2");
        canvas.setTool(new RemovePointTool());
        // (160, 30) is the point reached by v20. Removing it leaves M160 10 l20 0.
        click(160, 30, 1);
        assertEquals("M160 10 l20 0", normalize(attr("p2", "d")));
        undo.undo();
        assertEquals("M160 10 v20 l20 0", normalize(attr("p2", "d")));

        // after a close path, a relative moveto starts from the start of the closed subpath
        Element p3 = doc.createElementNS("http://www.w3.org/2000/svg", "path");
        p3.setAttribute("id", "p3");
        // After z, m0 40 starts from (160,100), the start of the closed subpath, and so lands at
        // (160,140), where the click falls. The six segments M l l z m l lose one.
        p3.setAttribute("d", "M160 100 l20 0 l0 20 z m0 40 l20 0");
        p3.setAttribute("stroke", "black");
        doc.getRootElement().appendChild(p3);
        select("p3");
        canvas.setTool(new RemovePointTool());
        click(160, 140, 1);
        assertEquals(5, ((org.w3c.dom.svg.SVGPathElement) p3).getPathSegList().getNumberOfItems());
    }
    
    @Test
    public void groupUngroupAndUndo() throws Exception {
        // grouping inside a group keeps the objects in that group
        select("r4", "r3");
        undo.start("Group");
        canvas.groupSelection();
        undo.end();
        Element g = (Element) get("r3").getParentNode();
        assertSame(get("g1"), g.getParentNode());
        // The new group keeps r3 before r4 whatever the selecting order.
        assertSame(get("r4"), get("r3").getNextSibling());
        undo.undo();
        assertSame(get("g1"), get("r3").getParentNode());
        
        // ungroup folds the group transform into the children
        select("g1");
        edit("Ungroup", canvas::ungroupSelection);
        assertSame(doc.getRootElement(), get("r3").getParentNode());
        assertNull(get("g1"));
        // g1's translate(5,0) becomes r3's own transform.
        assertEquals(5f, ((SVGTransformable) get("r3")).getTransform().getBaseVal().getItem(0).getMatrix().getE(), 1e-4);
        undo.undo();
        assertSame(get("g1"), get("r3").getParentNode());
    }
    
    @Test
    public void ungroupAGroupWithWhitespaceBetweenItsChildren() {
        // as in a loaded file
        get("g1").insertBefore(doc.createTextNode("\n  "), get("r4"));
        select("g1");
        edit("Ungroup", canvas::ungroupSelection);
        assertNull(get("g1"));
        assertSame(doc.getRootElement(), get("r4").getParentNode());
        assertEquals(Arrays.asList(get("r3"), get("r4")), selection());
    }
    
    @Test
    public void pointHandlesAndOutlineOfRectCircleAndEllipse() throws Exception {
        canvas = createCanvas("<svg xmlns='http://www.w3.org/2000/svg' width='200' height='200'>"
                + "<rect id='r' x='10' y='10' width='40' height='40'/><circle id='c' cx='100' cy='100' r='10'/>"
                + "<ellipse id='e' cx='100' cy='150' rx='20' ry='10'/></svg>");
        doc = canvas.getSVGDocument();
        select("r", "c", "e");
        RemovePointTool tool = new RemovePointTool();
        canvas.setTool(tool);
        PointToolModel model = tool.getModel();
        // two handles a side for the rectangle, one on each axis end for the circle and the ellipse
        assertEquals(8, model.getPathSegmentList(0).size());
        assertEquals(4, model.getPathSegmentList(1).size());
        assertEquals(4, model.getPathSegmentList(2).size());
        model.updateOutline(0);
        // The outline bounds equal the rectangle's geometry.
        assertEquals(new Rectangle2D.Double(10, 10, 40, 40), model.getOutline(0).getBounds2D());
    }
    
    @Test
    public void rulerTicksStayOnTheGridWhenScrolled() {
        // laid out as in CanvasTopComponent
        JPanel pane = new JPanel(new GridBagLayout());
        pane.add(canvas);
        JScrollPane scrollPane = new JScrollPane(pane);
        scrollPane.setSize(100, 100);
        scrollPane.doLayout();
        scrollPane.getViewport().doLayout();
        Ruler ruler = new Ruler(canvas, Ruler.HORIZONTAL, Ruler.PX);
        // A view position of 23, not a multiple of 5, shows whether the ticks follow the document
        // grid rather than the visible edge.
        scrollPane.getViewport().setViewPosition(new Point(23, 0));
        BufferedImage image = new BufferedImage(200, 25, BufferedImage.TYPE_INT_RGB);
        ruler.paintComponent(image.getGraphics());
        // at zoom 1 a tick every 5 px, the one at 50 full length
        for (int x = 23; x < 80; x++) {
            // Row 20 is crossed by every tick, while row 2 is crossed only by full-length ticks
            // such as the one at 50.
            assertEquals("tick at " + x, x % 5 == 0, image.getRGB(x, 20) == Color.BLACK.getRGB());
        }
        assertEquals(Color.BLACK.getRGB(), image.getRGB(50, 2));
    }
    
    @Test
    public void zOrderAndUndo() {
        select("r1");
        // From r1 r2 p1 ..., Up puts r1 after r2, Top puts it last, and Bottom puts it first.
        edit("Up", canvas::moveUpSelection);
        assertSame(get("r1"), get("r2").getNextSibling());
        edit("Top", canvas::moveTopSelection);
        assertSame(get("r1"), doc.getRootElement().getLastChild());
        edit("Bottom", canvas::moveBottomSelection);
        assertSame(get("r1"), doc.getRootElement().getFirstChild());
        select("r2");
        // Down then moves r2 below r1; the one undo reverts only that step.
        edit("Down", canvas::moveDownSelection);
        assertSame(get("r2"), doc.getRootElement().getFirstChild());
        undo.undo();
        assertSame(get("r1"), doc.getRootElement().getFirstChild());
    }
    
    /** ids of the children of parent, a child without id by its name */
    private static String order(Node parent) {
        StringBuilder sb = new StringBuilder();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Every child must be an element; a child without an id shows as its name, e.g. "g".
            String id = ((Element) n).getAttribute("id");
            sb.append(id.length() > 0 ? id : n.getNodeName()).append(' ');
        }
        return sb.toString().trim();
    }
    
    @Test
    public void groupAndZOrderKeepTheStackingOrderWhateverTheSelectingOrder() throws Exception {
        // clicks give the selecting order, a rectangle gives the topmost first
        select("r1", "p1");
        edit("Top", canvas::moveTopSelection);
        assertEquals("r2 p2 g1 t1 t2 r1 p1", order(doc.getRootElement()));
        edit("Bottom", canvas::moveBottomSelection);
        assertEquals("r1 p1 r2 p2 g1 t1 t2", order(doc.getRootElement()));
        select("p1", "r1");
        edit("Up", canvas::moveUpSelection);
        assertEquals("r2 r1 p1 p2 g1 t1 t2", order(doc.getRootElement()));
        edit("Down", canvas::moveDownSelection);
        assertEquals("r1 p1 r2 p2 g1 t1 t2", order(doc.getRootElement()));
        // the group takes the place of the topmost object
        select("r1", "p1");
        canvas.groupSelection();
        // The group stands where the topmost member p1 was, which is at the front here.
        assertEquals("g r2 p2 g1 t1 t2", order(doc.getRootElement()));
        assertEquals("r1 p1", order(get("r1").getParentNode()));
    }
    
    @Test
    public void showGridRepaintsTheCanvas() {
        final List<JComponent> dirty = new ArrayList<JComponent>();
        // The replacement manager records dirty components and is reset in finally whatever the
        // outcome.
        RepaintManager.setCurrentManager(new RepaintManager() {
            public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
                dirty.add(c);
            }
        });
        try {
            canvas.setGridVisible(true);
        } finally {
            RepaintManager.setCurrentManager(null);
        }
        assertTrue(canvas.isGridVisible());
        assertTrue(dirty.contains(canvas));
    }
    
    @Test
    public void rightClickKeepsTheToolSoTheNextClickSelects() {
        click(30, 30, 1);
        // over the selected shape the move tool is chosen, then the popup is opened
        mouse(MouseEvent.MOUSE_MOVED, 31, 31, 0);
        for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
            // The button 3 press is the popup trigger; the release is not.
            canvas.dispatchEvent(new MouseEvent(canvas, id, 0, InputEvent.BUTTON3_DOWN_MASK, 31, 31, 1, id == MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3));
        }
        assertTrue(canvas.getTool() instanceof DefaultSelectionTool);
        // A plain click on r2 must select it, which shows the move tool was not left behind by the
        // popup.
        click(120, 30, 1);
        assertEquals(Arrays.asList(get("r2")), selection());
    }
    
    @Test
    public void deleteAndUndo() {
        select("r1", "r2");
        edit("Delete", canvas::deleteSelection);
        assertNull(get("r1"));
        assertNull(get("r2"));
        // Deleted elements also leave the selection.
        assertTrue(selection().isEmpty());
        undo.undo();
        assertSame(doc.getRootElement(), get("r1").getParentNode());
        assertNotNull(get("r2"));
    }
    
    @Test
    public void copyPasteCutAndUndo() throws Exception {
        TransferHandler th = canvas.getTransferHandler();
        // A private clipboard keeps the system clipboard untouched.
        Clipboard clipboard = new Clipboard("test");
        select("r3");
        th.exportToClipboard(canvas, clipboard, TransferHandler.COPY);
        edit("Paste", () -> assertTrue(th.importData(canvas, clipboard.getContents(null))));
        // the copy is appended to the root with the group transform baked in, and selected
        Element copy = (Element) doc.getRootElement().getLastChild();
        assertEquals("rect", copy.getLocalName());
        assertEquals(Arrays.asList(copy), selection());
        assertEquals(5f, ((SVGTransformable) copy).getTransform().getBaseVal().getItem(0).getMatrix().getE(), 1e-4);
        undo.undo();
        // The undo removes the pasted copy, so t2 is last again.
        assertSame(get("t2"), doc.getRootElement().getLastChild());
        
        // cut removes the original
        select("r1");
        edit("Cut", () -> th.exportToClipboard(canvas, clipboard, TransferHandler.MOVE));
        assertNull(get("r1"));
        undo.undo();
        assertNotNull(get("r1"));
        
        // pasted into another document, an unfilled group without filter keeps its paint
        VectorCanvas other = createCanvas("<svg xmlns='http://www.w3.org/2000/svg' width='10' height='10'>"
                + "<g id='gn' fill='none' stroke='none'><rect stroke='red' width='5' height='5'/></g></svg>");
        other.getCanvasSelection().setSelectionList(new ArrayList<SVGElement>(
                Arrays.asList((SVGElement) other.getSVGDocument().getElementById("gn"))));
        th.exportToClipboard(other, clipboard, TransferHandler.COPY);
        th.importData(canvas, clipboard.getContents(null));
        Element pasted = (Element) doc.getRootElement().getLastChild();
        ViewCSS view = (ViewCSS) doc.getDocumentElement();
        // The pasted group's fill must still compute to none in the new document.
        assertEquals("none", view.getComputedStyle(pasted, null).getPropertyValue("fill"));
    }
    
    @Test
    public void editTextWithTextToolAndUndo() {
        // The first click selects t1, whose glyphs cover about y 130..150; the double click starts
        // text editing with the caret at the start.
        click(110, 145, 1);
        click(110, 145, 2);
        assertTrue(canvas.getTextEditor().isEditable());
        key(KeyEvent.VK_X, 'X', 0);
        assertEquals("XHello", get("t1").getTextContent());
        key(KeyEvent.VK_ENTER, '\n', 0);
        // Enter starts a new line tspan, no newline character
        assertEquals("XHello", get("t1").getTextContent());
        assertEquals("tspan", ((Element) get("t1").getLastChild()).getLocalName());
        // Two undo steps, one for Enter and one for the typed X.
        undo.undo();
        undo.undo();
        assertEquals("Hello", get("t1").getTextContent());
        
        // a click outside the text stops editing and sets the selection tool again
        click(190, 100, 1);
        assertFalse(canvas.getTextEditor().isEditable());
        assertTrue(canvas.getTool() instanceof DefaultSelectionTool);
        
        // deleting "BCD" of "AB<tspan>C</tspan><tspan>DE</tspan>" removes every run it covers
        click(15, 185, 1);
        click(15, 185, 2);
        // The plain Right puts the caret after "A". The three Shift+Right then select "BCD" across
        // the text and both tspans, leaving "AE".
        key(KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED, 0);
        for (int i = 0; i < 3; i++) {
            key(KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED, InputEvent.SHIFT_DOWN_MASK);
        }
        key(KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED, 0);
        assertEquals("AE", get("t2").getTextContent());
        undo.undo();
        assertEquals("ABCDE", get("t2").getTextContent());
    }
    
    @Test
    public void textIsTypedAfterTheLastCharacter() {
        click(110, 145, 1);
        click(110, 145, 2);
        // a click on the trailing half of the last glyph puts the caret after it
        click(148, 145, 1);
        key(KeyEvent.VK_SLASH, '?', 0);
        assertEquals("Hello?", get("t1").getTextContent());
        // From 6, three Left moves reach 3. Six Right moves stop at the end, 6, so "!" is appended
        // after "?".
        for (int i = 0; i < 3; i++) {
            key(KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED, 0);
        }
        for (int i = 0; i < 6; i++) {
            key(KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED, 0);
        }
        key(KeyEvent.VK_1, '!', 0);
        assertEquals("Hello?!", get("t1").getTextContent());
        // Backspace deletes the character before the caret.
        key(KeyEvent.VK_BACK_SPACE, KeyEvent.CHAR_UNDEFINED, 0);
        assertEquals("Hello?", get("t1").getTextContent());
    }
    
    @Test
    public void theClickThatStopsEditingSelectsAsAPlainClick() {
        click(110, 145, 1);
        click(110, 145, 2);
        assertTrue(canvas.getTextEditor().isEditable());
        // The click that ends editing also selects r2.
        click(120, 30, 1);
        assertFalse(canvas.getTextEditor().isEditable());
        assertEquals(Arrays.asList(get("r2")), selection());
    }
    
    @Test
    public void userAgentRecordsErrorsAndServesBrokenLink() throws Exception {
        // a bad inserted node is reported through the user agent, as CanvasDOMTree expects
        Element bad = doc.createElementNS("http://www.w3.org/2000/svg", "rect");
        // A negative width is an error for the user agent to record.
        bad.setAttribute("width", "-5");
        doc.getRootElement().appendChild(bad);
        assertNotNull(canvas.getEditorUserAgent().getException());
        // exceptionHandled clears the recorded error.
        canvas.getEditorUserAgent().exceptionHandled();
        assertNull(canvas.getEditorUserAgent().getException());
        
        // a missing image shows the broken link picture
        VectorCanvas other = createCanvas("<svg xmlns='http://www.w3.org/2000/svg' "
                + "xmlns:xlink='http://www.w3.org/1999/xlink' width='10' height='10'>"
                + "<image id='i' xlink:href='missing.png' width='10' height='10'/></svg>");
        SVGElement image = (SVGElement) other.getSVGDocument().getElementById("i");
        // The missing image still gets a graphics node with bounds.
        assertNotNull(other.getModel().getGraphicsNode(image).getBounds());
    }
    
    @Test
    public void dropperPicksRenderedColor() {
        DropperTool dropper = new DropperTool();
        final Color[] fired = new Color[1];
        // The picked colour also arrives as the new value of a property change.
        dropper.addPropertyChangeListener(evt -> fired[0] = (Color) evt.getNewValue());
        canvas.setTool(dropper);
        // (30, 30) is inside red r1, and (190, 190) is empty background, white as set in
        // createCanvas.
        click(30, 30, 1);
        assertEquals(Color.RED, fired[0]);
        assertEquals(Color.RED, dropper.getColor());
        click(190, 190, 1);
        assertEquals(Color.WHITE, dropper.getColor());
    }

    @Test
    public void rootSizeChangeResizesTheCanvas() {
        assertEquals(200, canvas.getPreferredSize().width);
        // The preferred size follows the root width attribute with no extra call.
        doc.getRootElement().setAttribute("width", "300");
        assertEquals(300, canvas.getPreferredSize().width);
    }

    @Test
    public void textSelectionIsHighlightedWhereTheTextIsWhenZoomed() {
        // At zoom 2, t1 at (100,150) is drawn at (200,300), so (220,290) falls on its first
        // glyphs.
        canvas.setZoomFactor(2);
        click(220, 290, 1);
        click(220, 290, 2);
        canvas.getTextEditor().getCaret().setDot(0);
        // Selects characters 0 to 3, "Hel".
        canvas.getTextEditor().getCaret().moveDot(3);
        BufferedImage image = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        canvas.paint(image.getGraphics());
        // "Hel" of the text at (100,150) lies at about x 200-250, y 270-310 at zoom 2
        int tinted = 0;
        for (int x = 200; x < 250; x++) {
            for (int y = 270; y < 310; y++) {
                Color c = new Color(image.getRGB(x, y));
                // A pixel counts as highlighted when its blue exceeds its red by more than 10.
                if (c.getBlue() > c.getRed() + 10) tinted++;
            }
        }
        assertTrue("highlighted pixels: " + tinted, tinted > 100);
    }
    
    @Test
    public void deletingToTheEndOfTheTextRemovesTheWholeRange() {
        // "CDE", then "BCDE" of "AB<tspan>C</tspan><tspan>DE</tspan>"
        click(15, 185, 1);
        click(15, 185, 2);
        // Dot 2 to 5 selects "CDE" up to the end, leaving "AB". After the undo, 1 to 5 selects
        // "BCDE", leaving "A".
        canvas.getTextEditor().getCaret().setDot(2);
        canvas.getTextEditor().getCaret().moveDot(5);
        key(KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED, 0);
        assertEquals("AB", get("t2").getTextContent());
        undo.undo();
        canvas.getTextEditor().getCaret().setDot(1);
        canvas.getTextEditor().getCaret().moveDot(5);
        key(KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED, 0);
        assertEquals("A", get("t2").getTextContent());
    }
    
    @Test
    public void deletingATspanKeepsTheSpacesAroundIt() throws Exception {
        canvas = createCanvas("<svg xmlns='http://www.w3.org/2000/svg' width='200' height='200'>"
                + "<text id='t' x='10' y='50' font-size='20' xml:space='preserve'>A <tspan>C</tspan> B</text></svg>");
        doc = canvas.getSVGDocument();
        click(15, 45, 1);
        click(15, 45, 2);
        // xml:space='preserve' keeps both spaces, so the characters are A, space, C, space, B.
        // Range 2..3 is "C", and deleting it leaves "A  B".
        canvas.getTextEditor().getCaret().setDot(2);
        canvas.getTextEditor().getCaret().moveDot(3);
        key(KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED, 0);
        assertEquals("A  B", get("t").getTextContent());
    }
    
    @Test
    public void backspaceAtTheStartKeepsTheTextAndTypingOverAllOfItReplacesIt() {
        click(110, 145, 1);
        click(110, 145, 2);
        canvas.getTextEditor().getCaret().setDot(0);
        // Backspace at offset 0 has nothing before it and leaves the text as it is.
        key(KeyEvent.VK_BACK_SPACE, KeyEvent.CHAR_UNDEFINED, 0);
        assertEquals("Hello", get("t1").getTextContent());
        // Selecting all five characters makes typing replace the whole text.
        canvas.getTextEditor().getCaret().moveDot(5);
        key(KeyEvent.VK_X, 'X', 0);
        assertEquals("X", get("t1").getTextContent());
    }
    
    @Test
    public void movingTheCaretWhenZoomedRepaintsWhereItWas() {
        canvas.setZoomFactor(2);
        click(220, 290, 1);
        click(220, 290, 2);
        // Offset 4 puts the caret before the "o".
        canvas.getTextEditor().getCaret().setDot(4);
        final List<Rectangle2D> dirty = new ArrayList<Rectangle2D>();
        RepaintManager.setCurrentManager(new RepaintManager() {
            public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
                dirty.add(new Rectangle2D.Double(x, y, w, h));
            }
        });
        try {
            canvas.getTextEditor().getCaret().setDot(0);
        } finally {
            RepaintManager.setCurrentManager(null);
        }
        // the old caret covers the "o", at about x 280-300 at zoom 2
        TextNode node = (TextNode) canvas.getModel().getGraphicsNode((SVGElement) get("t1"));
        // The highlight of character 4 marks where the old caret was, turned into zoomed canvas
        // coordinates below.
        node.setSelection(node.getMarkerForChar(4, true), node.getMarkerForChar(4, false));
        Rectangle2D old = canvas.getTransform().createTransformedShape(node.getHighlightShape()).getBounds2D();
        boolean repainted = false;
        for (Rectangle2D r : dirty) {
            // One dirty region that holds the old caret's centre is enough.
            repainted |= r.contains(old.getCenterX(), old.getCenterY());
        }
        assertTrue(dirty + " should cover " + old, repainted);
    }
    
    @Test
    public void selectionHighlightCoversTheSelectedCharactersOnly() {
        click(110, 145, 1);
        click(110, 145, 2);
        // "H" from the start, "llo" back from the end, "ll" back from before "o"
        assertHighlight(0, 1, 0, 0);
        assertHighlight(5, -3, 2, 4);
        assertHighlight(4, -2, 2, 3);
    }
    
    /** puts the caret at dot, shift+arrows by steps, and checks the highlight spans characters first to last */
    private void assertHighlight(int dot, int steps, int first, int last) {
        canvas.getTextEditor().getCaret().setDot(dot);
        // The sign of steps picks Right or Left, and its size the number of key strokes.
        for (int i = 0; i < Math.abs(steps); i++) {
            key(steps > 0 ? KeyEvent.VK_RIGHT : KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED, InputEvent.SHIFT_DOWN_MASK);
        }
        // the blinking caret, a glyph-wide block, is hidden for the picture
        canvas.getTextEditor().getCaret().setVisible(false);
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        canvas.paint(image.getGraphics());
        // the highlight tints whole columns, glyph edges only a few pixels
        int min = 200, max = -1;
        for (int x = 0; x < 200; x++) {
            int tinted = 0;
            // Rows 120..160 cover t1's glyphs, with the baseline at 150 and a font size of 20.
            for (int y = 120; y < 160; y++) {
                Color c = new Color(image.getRGB(x, y));
                if (c.getBlue() > c.getRed() + 10) tinted++;
            }
            // More than 10 tinted pixels out of 40 makes a column count as highlighted.
            if (tinted > 10) {
                min = Math.min(min, x);
                max = Math.max(max, x);
            }
        }
        TextNode node = (TextNode) canvas.getModel().getGraphicsNode((SVGElement) get("t1"));
        node.setSelection(node.getMarkerForChar(first, true), node.getMarkerForChar(last, false));
        Rectangle2D chars = canvas.getTransform().createTransformedShape(node.getHighlightShape()).getBounds2D();
        // A 1.5 px tolerance allows for anti-aliased edges.
        assertEquals(chars.getMinX(), min, 1.5);
        assertEquals(chars.getMaxX(), max, 1.5);
    }
}
