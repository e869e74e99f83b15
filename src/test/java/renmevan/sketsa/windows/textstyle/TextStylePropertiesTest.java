/*
 * Tests TextStyleProperties against a VectorCanvas on a document with two texts and one rectangle.
 * The panel's private combo boxes are reached by reflection and changed directly, and the font
 * properties written are read back from the style or presentation attributes. Further tests cover
 * styling part of a text while the canvas TextEditor has a caret selection, the font set dialog
 * (opened on the event thread and answered from the test thread), the FontChooserPane, the panel's
 * width, disabled controls for a non-text selection and undo over several texts.
 */
package renmevan.sketsa.windows.textstyle;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;

import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.canvas.text.TextEditor;
import renmevan.sketsa.options.FontSetOptions;

import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.util.XMLResourceDescriptor;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.svg.SVGDocument;
import org.w3c.dom.svg.SVGElement;
import org.w3c.dom.svg.SVGStylable;
import org.w3c.dom.svg.SVGTextElement;

public class TextStylePropertiesTest {

    /**
     * t1 has a font-family for the initial combo value and t2 has none; r1 is the non-text
     * selection.
     */
    private static final String SVG =
        "<svg xmlns='http://www.w3.org/2000/svg' width='200' height='200'>"
        + "<rect id='r1' x='10' y='10' width='50' height='40'/>"
        + "<text id='t1' x='5' y='100' font-family='Arial'>Hello</text>"
        + "<text id='t2' x='5' y='150'>World</text>"
        + "</svg>";

    private VectorCanvas canvas;
    private TextStyleProperties pane;

    @Before
    public void setUp() throws Exception {
        SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName());
        SVGDocument doc = factory.createSVGDocument("file:/test.svg", new StringReader(SVG));
        canvas = new VectorCanvas();
        canvas.setSVGDocument(doc);
        pane = new TextStyleProperties();
        // Only the canvas is given; the tests expect the pane to follow the canvas selection by
        // itself.
        pane.setVectorCanvas(canvas);
    }

    private Element element(String id) {
        return canvas.getSVGDocument().getElementById(id);
    }

    private void select(String... ids) {
        List<SVGElement> list = new ArrayList<SVGElement>();
        for (String id : ids) {
            list.add((SVGElement) element(id));
        }
        canvas.getCanvasSelection().setSelectionList(list);
    }

    private JComboBox combo(String name) throws Exception {
        Field f = TextStyleProperties.class.getDeclaredField(name);
        f.setAccessible(true);
        return (JComboBox) f.get(pane);
    }

    /** The value of a style property, from the style attribute or the presentation attribute */
    private static String style(Element element, String name) {
        String value = ((SVGStylable) element).getStyle().getPropertyValue(name);
        return value.length() > 0 ? value : element.getAttribute(name);
    }

    @Test
    public void changeTextStyle() throws Exception {
        select("t1");
        // The combo shows t1's font-family presentation attribute.
        assertEquals("Arial", combo("fontFamilyCombo").getSelectedItem());

        combo("fontFamilyCombo").setSelectedItem("Courier, monospace");
        combo("fontSizeCombo").setSelectedItem("24");
        combo("fontWeightCombo").setSelectedItem("bold");
        combo("fontStyleCombo").setSelectedItem("italic");
        combo("textAnchorCombo").setSelectedItem("middle");

        Element t1 = element("t1");
        // the style attribute writes the family list as "Courier",monospace
        assertEquals("Courier,monospace", style(t1, "font-family").replace("\"", "").replace(" ", ""));
        assertEquals("24", style(t1, "font-size"));
        assertEquals("bold", style(t1, "font-weight"));
        assertEquals("italic", style(t1, "font-style"));
        assertEquals("middle", style(t1, "text-anchor"));
    }

    @Test
    public void boldSelectedCharactersWhileEditing() throws Exception {
        TextEditor textEditor = canvas.getTextEditor();
        textEditor.setSVGTextElement((SVGTextElement) element("t1"));
        textEditor.startEdit();
        // Dot 1 and mark 3 select characters 1 and 2 of "Hello", that is "el".
        textEditor.getCaret().setDot(1);
        textEditor.getCaret().moveDot(3);

        // With an editing selection, the weight goes to a child element wrapping just those
        // characters.
        combo("fontWeightCombo").setSelectedItem("bold");

        String bold = null;
        // Scans t1's children for an element whose font-weight is bold and keeps its text.
        for (Node n = element("t1").getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "bold".equals(style((Element) n, "font-weight"))) {
                bold = n.getTextContent();
            }
        }
        assertEquals("el", bold);
        // t1 itself gets no font-weight.
        assertEquals("", style(element("t1"), "font-weight"));

        // a selection up to the end of the text takes the last character too
        textEditor.getCaret().setDot(4);
        // Dot 4 to 5 covers index 4, the last "o" of the five-character "Hello".
        textEditor.getCaret().moveDot(5);
        combo("fontStyleCombo").setSelectedItem("italic");
        // Joined, so text split over several italic elements would still be compared whole.
        String italic = "";
        for (Node n = element("t1").getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "italic".equals(style((Element) n, "font-style"))) {
                italic += n.getTextContent();
            }
        }
        assertEquals("o", italic);
    }

    @Test
    public void editedFontSetsAreOffered() throws Exception {
        FontSetOptions options = FontSetOptions.getInstance();
        // Kept so the finally block restores the shared FontSetOptions instance for other tests.
        List<List<String>> old = options.getFontSetList();
        options.setFontSetList(Arrays.asList(Arrays.asList("Arial", "serif"), Arrays.asList("Courier")));
        try {
            // A new pane is built after the options change, so it reads the two sets.
            pane = new TextStyleProperties();
            Field f = TextStyleProperties.class.getDeclaredField("fontSetButton");
            f.setAccessible(true);
            final JButton button = (JButton) f.get(pane);
            final CountDownLatch done = new CountDownLatch(1);
            // The click runs on the event thread and blocks in the modal dialog; the latch counts
            // down only once the dialog is closed.
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    button.doClick();
                    done.countDown();
                }
            });
            // The dialog is searched from the test thread while the click is blocked.
            final JDialog dialog = waitForDialog();
            // remove the first (selected) set, then OK
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    ((JButton) find(dialog, "Remove the font set")).doClick();
                    ((JOptionPane) find(dialog, null)).setValue(JOptionPane.OK_OPTION);
                }
            });
            // Waits up to ten seconds for the click to return.
            assertTrue(done.await(10, TimeUnit.SECONDS));

            JComboBox family = combo("fontFamilyCombo");
            assertEquals(1, family.getItemCount());
            // Only the Courier set is left in the family combo.
            assertEquals("Courier", family.getItemAt(0));
        } finally {
            options.setFontSetList(old);
        }
    }

    @Test
    public void fontAddedWithNoFontSetIsKept() throws Exception {
        // Starts with no font sets.
        FontChooserPane chooser = new FontChooserPane(new ArrayList<List<String>>());
        Field f = FontChooserPane.class.getDeclaredField("availableFontList");
        f.setAccessible(true);
        ((JList) f.get(chooser)).setSelectedValue("serif", false);
        ((JButton) find(chooser, "Add the font to the set")).doClick();
        // Adding a font with no set creates a set holding just that font.
        assertEquals("[[serif]]", chooser.generateFontSetList().toString());
    }

    @Test
    public void longFontSetKeepsPanelNarrow() throws Exception {
        // Width before the long item is added.
        int width = pane.getPreferredSize().width;
        combo("fontFamilyCombo").addItem("DejaVu Sans Condensed, DejaVu Serif Condensed, Liberation Sans Narrow, sans-serif");
        // The long family list does not widen the panel.
        assertEquals(width, pane.getPreferredSize().width);
    }

    @Test
    public void noTextSelectedChangesNothing() throws Exception {
        select("r1");
        JComboBox weight = combo("fontWeightCombo");
        // The controls are disabled when no text is selected.
        assertFalse(weight.isEnabled());

        // Setting the combo directly still fires its listeners, yet nothing is written and no undo
        // step is made.
        weight.setSelectedItem("bold");
        assertEquals("", style(element("r1"), "font-weight"));
        assertEquals("", style(element("t1"), "font-weight"));
        assertFalse(canvas.getUndoManager().canUndo());
    }

    @Test
    public void undoRestoresAllSelectedTexts() throws Exception {
        select("t1", "t2");
        // One change applied to both selected texts.
        combo("fontStyleCombo").setSelectedItem("italic");
        assertEquals("italic", style(element("t2"), "font-style"));

        // One undo clears the style on both texts and leaves nothing more to undo.
        canvas.getUndoManager().undo();
        assertEquals("", style(element("t1"), "font-style"));
        assertEquals("", style(element("t2"), "font-style"));
        assertFalse(canvas.getUndoManager().canUndo());
    }

    private static JDialog waitForDialog() throws InterruptedException {
        // Two hundred tries at 50 ms give up after about ten seconds.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    return (JDialog) w;
                }
            }
            Thread.sleep(50);
        }
        fail("no dialog");
        // fail throws, so this return is never reached.
        return null;
    }

    /** The button with the tooltip, or with null the JOptionPane, inside the container */
    private static Component find(Container container, String tooltip) {
        // Depth-first in component order; with a null tooltip it finds the first JOptionPane,
        // otherwise the first JButton with that exact tooltip.
        for (Component c : container.getComponents()) {
            if (tooltip == null ? c instanceof JOptionPane
                    : c instanceof JButton && tooltip.equals(((JButton) c).getToolTipText())) {
                return c;
            }
            if (c instanceof Container) {
                Component found = find((Container) c, tooltip);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
