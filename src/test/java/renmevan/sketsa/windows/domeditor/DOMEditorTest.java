/*
 * Parses a small SVG with Batik, opens it in a VectorCanvas and attaches that canvas to a
 * DOMEditor, whose first child is a JScrollPane holding the CanvasDOMTree. Each test works through
 * the tree, the editor or the canvas, then checks the DOM, the tree nodes built by the
 * DOMTreeModel, the rendered labels and the canvas undo history. The private helpers map a DOM
 * node to its tree node, and from there to its child DOM nodes, a selection path or a label, so
 * assertions compare DOM objects by identity. setUp runs before every test, so each test starts on
 * a fresh document and canvas.
 */
package renmevan.sketsa.windows.domeditor;

import java.io.StringReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.swing.tree.dom.DOMTreeModel;

import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.util.XMLResourceDescriptor;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Comment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.svg.SVGDocument;
import org.w3c.dom.svg.SVGElement;

import static org.junit.Assert.*;

/**
 * The DOM editor jobs, through DOMEditor and CanvasDOMTree on a document open in a VectorCanvas.
 * The JOptionPane prompts are left out; the calls made under them are tested.
 */
public class DOMEditorTest {
    /**
     * Passed to createElementNS so that Batik creates an SVG g element rather than a
     * namespace-less one.
     */
    private static final String SVG_NS = "http://www.w3.org/2000/svg";

    private SVGDocument doc;
    private VectorCanvas canvas;
    private DOMEditor editor;
    private CanvasDOMTree tree;
    /**
     * Looked up by id after parsing and kept as references, because the assertions compare nodes
     * with assertSame and array equality.
     */
    private Element svg, rect, circle, text;

    @Before
    public void setUp() throws Exception {
        // The newline and space between elements become whitespace text nodes: four under svg,
        // which with the three elements gives the seven children counted when empty text is shown.
        String src = "<svg xmlns='http://www.w3.org/2000/svg' width='100' height='100'>\n"
                + " <rect id='r' width='10' height='10'/>\n"
                + " <circle id='c' cx='50' cy='50' r='5'/>\n"
                + " <text id='t' x='5' y='50'>Hello</text>\n"
                + "</svg>";
        SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName());
        // The URI only names the document; its content comes from the reader.
        doc = factory.createSVGDocument("file:/test.svg", new StringReader(src));
        canvas = new VectorCanvas();
        // The canvas gets its document before the editor is attached, so the tree built by
        // putVectorCanvas shows this document, as the first test checks.
        canvas.setSVGDocument(doc);

        editor = new DOMEditor();
        editor.putVectorCanvas(canvas);
        // Relies on the editor's layout: component 0 must be a JScrollPane whose view is the tree,
        // or these casts throw ClassCastException.
        tree = (CanvasDOMTree)((JScrollPane)editor.getComponent(0)).getViewport().getView();

        svg = doc.getRootElement();
        rect = doc.getElementById("r");
        circle = doc.getElementById("c");
        text = doc.getElementById("t");
    }

    private DefaultMutableTreeNode treeNode(Node node) {
        // Asks the tree's DOMTreeModel for the tree node that wraps the DOM node, so the other
        // helpers can work from DOM objects.
        return (DefaultMutableTreeNode)((DOMTreeModel)tree.getModel()).getTreeNode(node);
    }

    /** DOM nodes of the tree children of the node */
    private Object[] treeChildren(Node node) {
        // Reads the user objects of the tree children, not the DOM child list, so hidden
        // whitespace text is skipped: svg gives rect, circle, text although its DOM has seven
        // children.
        DefaultMutableTreeNode parent = treeNode(node);
        Object[] nodes = new Object[parent.getChildCount()];
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = ((DefaultMutableTreeNode)parent.getChildAt(i)).getUserObject();
        }
        return nodes;
    }

    private void select(Node node) {
        // The path runs from the root down to the node; setting it fires the tree's selection
        // handling, which the tests expect to select on the canvas too.
        tree.setSelectionPath(new TreePath(treeNode(node).getPath()));
    }

    private String label(Node node) {
        // Renders the node as an unselected, collapsed, unfocused leaf in row 0, giving the text
        // the tree shows, such as <rect id="r">.
        return tree.convertValueToText(treeNode(node), false, false, true, 0, false);
    }

    @Test
    public void showsTheDocumentTreeAndFollowsCanvasEdits() {
        assertSame(doc, ((DefaultMutableTreeNode)tree.getModel().getRoot()).getUserObject());
        assertArrayEquals(new Object[] {svg}, treeChildren(doc));
        assertArrayEquals(new Object[] {rect, circle, text}, treeChildren(svg));
        assertEquals("<rect id=\"r\">", label(rect));

        // Deleting through the canvas selection, not through the tree, checks that the tree
        // follows DOM changes made elsewhere.
        canvas.getCanvasSelection().setSelectionList(new ArrayList<SVGElement>(Arrays.asList((SVGElement)rect)));
        canvas.deleteSelection();
        assertArrayEquals(new Object[] {circle, text}, treeChildren(svg));

        // After detaching, the model has no root.
        editor.removeVectorCanvas(canvas);
        assertNull(tree.getModel().getRoot());
    }

    @Test
    public void syncsSelectionBothWays() {
        // Tree to canvas: the tree selection becomes the canvas selection list.
        select(rect);
        assertEquals(Arrays.asList(rect), canvas.getCanvasSelection().getSelectionList());

        // Canvas to tree: the canvas selection becomes the tree's last selected DOM node.
        canvas.getCanvasSelection().setSelectionList(new ArrayList<SVGElement>(Arrays.asList((SVGElement)circle)));
        assertSame(circle, tree.getLastSelectedDOMNode());
    }

    @Test
    public void addsAnElementEditedBeforeItIsInTheDocument() throws Exception {
        Element g = doc.createElementNS(SVG_NS, "g");
        ElementEditor elementEditor = new ElementEditor();
        elementEditor.setVectorCanvas(canvas);
        elementEditor.setElement(g);
        // The element is not yet in the document, so the test expects the attribute to be set
        // directly with no undo step recorded.
        elementEditor.updateAttribute(null, "id", "g1", "Add Attribute");
        assertEquals("g1", g.getAttribute("id"));
        assertFalse(canvas.getUndoManager().canUndo());

        select(svg);
        // Appends g as the last child of the selected svg and moves the tree selection to it.
        tree.addToSelected(g);
        assertSame(svg, g.getParentNode());
        assertSame(g, tree.getLastSelectedDOMNode());

        // Only the insertion was recorded, so one undo detaches g and the tree goes back to its
        // three children.
        canvas.getUndoManager().undo();
        assertNull(g.getParentNode());
        assertArrayEquals(new Object[] {rect, circle, text}, treeChildren(svg));
    }

    @Test
    public void addsCommentTextAndCDATA() throws Exception {
        select(circle);
        Comment comment = doc.createComment("note");
        // Inserts the comment as the previous sibling of the selected circle; comments are shown
        // in the tree, unlike whitespace.
        tree.addAboveSelected(comment);
        assertSame(circle, comment.getNextSibling());
        assertArrayEquals(new Object[] {rect, comment, circle, text}, treeChildren(svg));

        select(text);
        Text newText = doc.createTextNode(" world");
        tree.addToSelected(newText);
        // Selected again because adding moved the selection to the new text node.
        select(text);
        Node cdata = doc.createCDATASection("x<y");
        tree.addToSelected(cdata);
        // Text content joins the three children in order: "Hello", " world" and the CDATA data.
        assertEquals("Hello world" + "x<y", text.getTextContent());
        assertEquals(3, treeChildren(text).length);
        // A CDATA section is labelled in its markup form.
        assertEquals("<![CDATA[x<y]]>", label(cdata));
    }

    @Test
    public void editsAttributesInOneUndoStepEach() throws Exception {
        ElementEditor elementEditor = new ElementEditor();
        elementEditor.setVectorCanvas(canvas);
        elementEditor.setElement(rect);
        JTable table = (JTable)((JScrollPane)elementEditor.getComponent(1)).getViewport().getView();
        // Three rows for the id, width and height attributes of rect.
        assertEquals(3, table.getRowCount());
        // The svg node is expanded so the rect row is visible; getPathBounds gives null for a row
        // that is not shown.
        tree.expandPath(new TreePath(treeNode(svg).getPath()));
        int rowWidth = tree.getPathBounds(new TreePath(treeNode(rect).getPath())).width;

        elementEditor.updateAttribute(null, "width", "30", "Edit Attribute");
        elementEditor.updateAttribute(null, "opacity", "0.5", "Add Attribute");
        elementEditor.updateAttribute(null, "id", null, "Remove Attribute");
        assertEquals("30", rect.getAttribute("width"));
        assertEquals("0.5", rect.getAttribute("opacity"));
        // Still three rows: width was changed in place, opacity added and id removed.
        assertEquals(3, table.getRowCount());
        assertEquals("<rect>", label(rect));
        // the row follows its shorter label
        assertTrue(tree.getPathBounds(new TreePath(treeNode(rect).getPath())).width < rowWidth);

        // Two undos reverse the id removal and the opacity addition; the width edit, the older
        // step, stays at 30.
        canvas.getUndoManager().undo();
        canvas.getUndoManager().undo();
        assertEquals("<rect id=\"r\">", label(rect));
        assertFalse(rect.hasAttribute("opacity"));
        assertEquals("30", rect.getAttribute("width"));
    }

    @Test
    public void editsATextNode() throws Exception {
        Text hello = (Text)text.getFirstChild();
        CharacterDataEditor dataEditor = new CharacterDataEditor();
        dataEditor.setCharacterData(hello);
        assertEquals("Hello", dataEditor.getText());

        // what DOMEditor.editCharacterData does on OK
        canvas.getUndoManager().start("Edit Node");
        // The value change between start and end forms one undo step, named by the start argument.
        hello.setNodeValue("World");
        canvas.getUndoManager().end();
        // A text node is labelled with its data.
        assertEquals("World", label(hello));

        canvas.getUndoManager().undo();
        assertEquals("Hello", label(hello));
    }

    @Test
    public void removesANodeButNotTheRootElement() throws Exception {
        select(circle);
        // Detaches the circle from svg and the tree drops its node.
        editor.removeSelected();
        assertNull(circle.getParentNode());
        assertArrayEquals(new Object[] {rect, text}, treeChildren(svg));

        select(svg);
        // The root element is refused: svg stays under the document.
        editor.removeSelected();
        assertSame(doc, svg.getParentNode());

        // Undo puts circle back in its old place between rect and text.
        canvas.getUndoManager().undo();
        assertArrayEquals(new Object[] {rect, circle, text}, treeChildren(svg));
    }

    @Test
    public void movesANodeUpAndDownOverHiddenWhitespace() throws Exception {
        select(circle);
        // Moving up passes over the hidden whitespace: circle lands directly before rect in the
        // DOM, not just before the whitespace between them.
        tree.moveSelectedUp();
        assertSame(circle, rect.getPreviousSibling());
        assertArrayEquals(new Object[] {circle, rect, text}, treeChildren(svg));
        // The selection follows the moved node.
        assertSame(circle, tree.getLastSelectedDOMNode());

        // From circle, rect, text the first move down gives rect, circle, text and the second
        // rect, text, circle.
        tree.moveSelectedDown();
        tree.moveSelectedDown();
        assertArrayEquals(new Object[] {rect, text, circle}, treeChildren(svg));

        // Each move is its own undo step, so two undos bring back circle, rect, text.
        canvas.getUndoManager().undo();
        canvas.getUndoManager().undo();
        assertArrayEquals(new Object[] {circle, rect, text}, treeChildren(svg));
    }

    @Test
    public void findsAnElementById() {
        // the calls DOMEditor.find makes for an id typed in its prompt
        Element found = tree.getSVGDocument().getElementById("c");
        // What find does with the result: select the element's tree node.
        tree.setSelectionPath(new TreePath(treeNode(found).getPath()));
        assertSame(circle, tree.getLastSelectedDOMNode());

        // An unknown id gives null, the case in which DOMEditor shows its not-found message.
        assertNull(tree.getSVGDocument().getElementById("nothing"));
        ResourceBundle bundle = ResourceBundle.getBundle("renmevan.sketsa.windows.domeditor.DOMEditor");
        // The message pattern takes the typed id as argument {0}; the test expects it to come out
        // in double quotes.
        String msg = MessageFormat.format(bundle.getString("MSG_ElementNotFound.Text"), "nothing");
        assertTrue(msg, msg.contains("\"nothing\""));
    }

    @Test
    public void showsAndHidesWhitespaceText() {
        tree.setEmptyTextVisible(true);
        // Seven children shown: three elements and the four whitespace text nodes.
        assertEquals(7, treeChildren(svg).length);
        tree.setEmptyTextVisible(false);
        assertEquals(3, treeChildren(svg).length);

        // a text node edited into whitespace leaves the tree, and comes back with text
        Text hello = (Text)text.getFirstChild();
        // Only whitespace is left, so the node leaves the tree; new visible text brings it back.
        hello.setNodeValue("  ");
        assertEquals(0, treeChildren(text).length);
        hello.setNodeValue("Hi");
        assertEquals(1, treeChildren(text).length);
    }
}
