/*
 * Tests the XML source pane against a live canvas: opening with the selected element highlighted,
 * applying text as a new document, reporting broken text, the find, replace and go-to-line
 * dialogs, undo and redo shortcuts, keeping edits when the window's close prompt is dismissed, and
 * syntax colours following the options. setUp parses a fixed SVG with Batik, puts it on a fresh
 * canvas, and attaches a new pane whose first text editor the tests drive. Dialog tests start the
 * dialog with openDialog, which polls until it shows, and press its buttons with click, which
 * waits out the event queue. Components are found with a depth-first walk of the Swing tree.
 */
package renmevan.sketsa.xmleditor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;

import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.canvas.tool.DefaultSelectionTool;
import renmevan.sketsa.options.CodeColoringOptions;
import renmevan.swing.text.xml.XMLDocument;

import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.util.XMLResourceDescriptor;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.svg.SVGDocument;
import org.w3c.dom.svg.SVGElement;

import static org.junit.Assert.*;

/**
 * Drives a SourceEditorPane on a VectorCanvas set up as CanvasTopComponent does; dialogs are
 * opened on the event thread and clicked from the test thread.
 */
public class SourceEditorPaneTest {
    
    /**
     * Holds lowercase "red" twice, as fill values, and capital "Red" once, as text; the find and
     * replace tests count on those three hits and their order.
     */
    private static final String SVG = 
        "<svg xmlns='http://www.w3.org/2000/svg' width='200' height='200'>"
        + "<rect id='r1' x='10' y='10' width='40' height='40' fill='red'/>"
        + "<rect id='r2' x='60' y='10' width='40' height='40' fill='red'/>"
        + "<text id='t1' x='10' y='90'>Red</text>"
        + "</svg>";
    
    private VectorCanvas canvas;
    private SourceEditorPane pane;
    private XMLTextEditor editor;
    
    @Before
    public void setUp() throws Exception {
        // Parses the string with the XML parser Batik is configured for; the file URI only serves
        // as the document's address.
        SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName());
        SVGDocument doc = factory.createSVGDocument("file:/test.svg", new StringReader(SVG));
        canvas = new VectorCanvas(null);
        canvas.setSVGDocument(doc);
        DefaultSelectionTool tool = new DefaultSelectionTool();
        canvas.setTool(tool);
        // One tool instance serves as both the canvas tool and the selection's selection tool.
        canvas.getCanvasSelection().setSelectionTool(tool);
        pane = new SourceEditorPane();
        pane.setVectorCanvas(canvas);
        editor = find(pane, XMLTextEditor.class, 0);
    }
    
    @Test
    public void opensWithSelectedElementSelected() throws Exception {
        SVGElement r2 = (SVGElement)canvas.getSVGDocument().getElementById("r2");
        // The selection is set before a new pane is attached, so the pane sees it when it loads
        // its text.
        canvas.getCanvasSelection().setSelectionList(new ArrayList<SVGElement>(Arrays.asList(r2)));
        pane = new SourceEditorPane();
        pane.setVectorCanvas(canvas);
        editor = find(pane, XMLTextEditor.class, 0);
        
        assertTrue(editor.getText().startsWith("<"));
        // The fixture uses single quotes but the match expects double ones, so the editor shows
        // re-serialized markup with exactly r2's element selected.
        assertTrue(editor.getSelectedText().matches("<rect [^>]*id=\"r2\"[^>]*/>"));
        // Loading the initial text does not count as a modification.
        assertFalse(pane.isModified());
    }
    
    @Test
    public void appliesEditedText() {
        SVGDocument old = canvas.getSVGDocument();
        editor.setText(editor.getText().replace(">Red<", ">Hello<"));
        assertTrue(pane.isModified());
        
        assertNotNull(pane.apply());
        // apply swaps in a new document instead of editing the old one.
        assertNotSame(old, canvas.getSVGDocument());
        assertEquals("Hello", canvas.getSVGDocument().getElementById("t1").getTextContent());
        // A successful apply clears the modified flag.
        assertFalse(pane.isModified());
    }
    
    @Test
    public void parsesGoodTextAndReportsBrokenText() throws Exception {
        assertEquals("200", pane.parseText().getRootElement().getAttribute("width"));
        
        // The mismatched end tag leaves the text no longer well formed.
        editor.setText(editor.getText().replace("</svg>", "</sv>"));
        // Seeded with a non-null document so that assertNull proves parseText returned null rather
        // than never having run.
        final SVGDocument[] result = { canvas.getSVGDocument() };
        JDialog dialog = openDialog(new Runnable() {
            public void run() {
                result[0] = pane.parseText();
            }
        });
        assertEquals(bundle().getString("MSG_SyntaxError.Title"), dialog.getTitle());
        // Dismisses the error message; click returns only after parseText, blocked by the modal
        // dialog, has finished.
        click(find(dialog, AbstractButton.class, 0));
        assertNull(result[0]);
    }
    
    @Test
    public void findsWithAndWithoutCaseWrappingToTop() throws Exception {
        String text = editor.getText();
        JDialog dialog = openDialog(new Runnable() {
            public void run() {
                pane.find();
            }
        });
        // The first combo box is the search field; its editor gets the text directly.
        find(dialog, JComboBox.class, 0).getEditor().setItem("Red");
        AbstractButton findNext = button(dialog, "CTL_FindNext.Text");
        click(findNext);
        // Case is ignored by default, so "Red" first hits r1's lowercase fill.
        assertEquals(text.indexOf("red"), editor.getSelectionStart());
        click(findNext);
        // Second hit is r2's fill, third the text "Red"; the fourth search wraps to the top and
        // lands on r1's fill again.
        click(findNext);
        assertEquals(text.indexOf("Red"), editor.getSelectionStart());
        click(findNext);
        assertEquals(text.indexOf("red"), editor.getSelectionStart());
        
        // With the first check box ticked the search must match case, so from r1's fill it skips
        // r2's "red" and stops at "Red".
        find(dialog, JCheckBox.class, 0).setSelected(true);
        click(findNext);
        assertEquals(text.indexOf("Red"), editor.getSelectionStart());
        assertEquals("Red", editor.getSelectedText());
        click(button(dialog, "CTL_Close.Text"));
    }
    
    @Test
    public void replacesAndReplacesAll() throws Exception {
        JDialog dialog = openDialog(new Runnable() {
            public void run() {
                pane.replace();
            }
        });
        find(dialog, JComboBox.class, 0).getEditor().setItem("red");
        // The second combo box takes the replacement text.
        find(dialog, JComboBox.class, 1).getEditor().setItem("blue");
        click(button(dialog, "CTL_FindNext.Text"));
        click(button(dialog, "CTL_Replace.Text"));
        // After replacing r1's fill, the pane selects the next match, r2's fill.
        assertEquals("red", editor.getSelectedText());
        // The sum stays 2 because one lowercase "red" became "blue"; capital "Red" is not counted,
        // since count matches case.
        assertEquals(2, count(editor.getText(), "blue") + count(editor.getText(), "red"));
        assertEquals(1, count(editor.getText(), "blue"));
        
        click(button(dialog, "CTL_ReplaceAll.Text"));
        click(button(dialog, "CTL_Close.Text"));
        // Three blues: both fills plus the text "Red", so replace all ignores case too.
        assertEquals(3, count(editor.getText(), "blue"));
        // Three actions used the same search text, yet the history holds "red" only once.
        assertEquals(Arrays.asList("red"), pane.getFindTextHistory());
        
        pane.apply();
        // The replacements reach the canvas only through apply, as a new document.
        assertEquals("blue", canvas.getSVGDocument().getElementById("r2").getAttribute("fill"));
        assertEquals("blue", canvas.getSVGDocument().getElementById("t1").getTextContent());
    }
    
    @Test
    public void replaceWithoutFindTextOpensReplaceDialog() throws Exception {
        JDialog dialog = openDialog(new Runnable() {
            public void run() {
                pane.replaceFindNext();
            }
        });
        // With no search text, replaceFindNext opens the replace dialog, whose title comes from
        // the FindPane bundle.
        assertEquals(ResourceBundle.getBundle("renmevan.sketsa.xmleditor.FindPane").getString("CTL_Replace.Title"), dialog.getTitle());
        click(button(dialog, "CTL_Close.Text"));
    }
    
    @Test
    public void goesToLine() throws Exception {
        JDialog dialog = openDialog(new Runnable() {
            public void run() {
                pane.gotoLine();
            }
        });
        find(dialog, JTextField.class, 0).setText("3");
        click(find(dialog, AbstractButton.class, 0));
        Element root = editor.getDocument().getDefaultRootElement();
        // Line numbers typed by the user start at 1 while root elements start at 0, so "3" puts
        // the caret at the start of element 2.
        assertEquals(root.getElement(2).getStartOffset(), editor.getCaretPosition());
    }
    
    @Test
    public void undoesAndRedoesThroughShortcuts() throws Exception {
        String text = editor.getText();
        // The actions are looked up through the editor's own key bindings, so the test also covers
        // the Ctrl+Z and Ctrl+Y shortcuts.
        Action undo = editor.getActionMap().get(editor.getInputMap().get(KeyStroke.getKeyStroke("ctrl Z")));
        Action redo = editor.getActionMap().get(editor.getInputMap().get(KeyStroke.getKeyStroke("ctrl Y")));
        
        // nothing to undo right after the text was set
        undo.actionPerformed(new ActionEvent(editor, 0, "Undo"));
        assertEquals(text, editor.getText());
        
        // One insert is one undoable edit, so a single undo restores the text and a single redo
        // puts the comment back.
        editor.getDocument().insertString(0, "<!-- x -->", null);
        undo.actionPerformed(new ActionEvent(editor, 0, "Undo"));
        assertEquals(text, editor.getText());
        redo.actionPerformed(new ActionEvent(editor, 0, "Redo"));
        assertEquals("<!-- x -->" + text, editor.getText());
    }
    
    @Test
    public void closingThePromptOfTheWindowKeepsTheUnappliedEdits() throws Exception {
        final SourceEditorWindow window = new SourceEditorWindow(null, false);
        window.setVectorCanvas(canvas);
        XMLTextEditor text = find(window, XMLTextEditor.class, 0);
        text.setText(text.getText().replace(">Red<", ">Hello<"));
        SwingUtilities.invokeAndWait(() -> window.setVisible(true));
        // invokeLater keeps the test thread free while the modal prompt that the close shows
        // blocks the event thread.
        SwingUtilities.invokeLater(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
        Window prompt = null;
        // Polls up to 100 times at 50 ms, about five seconds, for a showing window owned by the
        // editor window.
        for (int i = 0; i < 100 && prompt == null; i++) {
            Thread.sleep(50);
            for (Window w : window.getOwnedWindows()) {
                prompt = w.isShowing() ? w : prompt;
            }
        }
        final Window closed = prompt;
        // Closing the prompt from its title bar must neither close the window nor apply or drop
        // the edits.
        SwingUtilities.invokeAndWait(() -> closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING)));
        // An empty task waits until the events queued by the prompt's closing have run.
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(window.isShowing());
        assertTrue(text.getText().contains(">Hello<"));
        window.dispose();
    }
    
    @Test
    public void coloursFollowCodeColoringOptions() {
        CodeColoringOptions opts = CodeColoringOptions.getInstance();
        Color old = opts.getSyntaxForeground("element");
        XMLDocument doc = (XMLDocument)editor.getDocument();
        // One past "<" lands inside the tag name "rect", which is styled with the element colour.
        int offset = editor.getText().indexOf("<rect") + 1;
        assertEquals(old, StyleConstants.getForeground(doc.getCharacterElement(offset).getAttributes()));
        try {
            opts.setSyntaxForeground("element", Color.ORANGE);
            // Changing the option recolours the existing document without resetting its text.
            assertEquals(Color.ORANGE, StyleConstants.getForeground(doc.getCharacterElement(offset).getAttributes()));
        } finally {
            // The options object is shared, so the old colour is restored even when an assertion
            // fails.
            opts.setSyntaxForeground("element", old);
        }
    }
    
    private static ResourceBundle bundle() {
        return ResourceBundle.getBundle("renmevan.sketsa.xmleditor.SourceEditorPane");
    }
    
    private static int count(String text, String part) {
        // The limit -1 keeps trailing empty strings, so a match at the very end counts: "a red"
        // splits into "a " and "", giving 1. The part is a regular expression, which plain words
        // like "red" match literally.
        return text.split(part, -1).length - 1;
    }
    
    /** Runs the task on the event thread and returns the modal dialog it shows */
    private static JDialog openDialog(Runnable task) throws Exception {
        // invokeLater returns at once, while the task stays blocked inside the modal dialog it
        // opens.
        SwingUtilities.invokeLater(task);
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                // Returns the first showing dialog found, whichever task opened it.
                if (w instanceof JDialog && w.isShowing()) {
                    return (JDialog)w;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog shown");
    }
    
    /** Clicks on the event thread, and waits until a dialog the click closes has returned */
    private static void click(final AbstractButton button) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                button.doClick();
            }
        });
        // The empty task cannot run until the task that opened a closed modal dialog has resumed
        // and finished on the event thread.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() { }
        });
    }
    
    private static AbstractButton button(Container c, String key) {
        String text = ResourceBundle.getBundle("renmevan.sketsa.xmleditor.FindPane").getString(key);
        // No bound is needed: find throws AssertionError once the index passes the last button, so
        // a missing label fails the test.
        for (int i = 0; ; i++) {
            AbstractButton b = find(c, AbstractButton.class, i);
            if (text.equals(b.getText())) {
                return b;
            }
        }
    }
    
    /** Returns the index-th component of the type in the tree, depth first */
    private static <T> T find(Container c, Class<T> type, int index) {
        ArrayList<Component> list = new ArrayList<Component>();
        collect(c, list);
        for (Component comp : list) {
            // The index is decremented only for components of the type, so index 1 returns the
            // second match.
            if (type.isInstance(comp) && index-- == 0) {
                return type.cast(comp);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
    
    private static void collect(Container c, ArrayList<Component> list) {
        // Each component is listed before its children, giving pre-order; every Swing component is
        // a Container, so the walk reaches all of them.
        for (Component comp : c.getComponents()) {
            list.add(comp);
            if (comp instanceof Container) {
                collect((Container)comp, list);
            }
        }
    }
}
