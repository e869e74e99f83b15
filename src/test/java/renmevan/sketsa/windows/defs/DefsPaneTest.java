/*
 * Builds a parsed document whose defs hold one each of linear gradient, radial gradient, filter,
 * marker and pattern, and shows a DefsPane for it in a frame. The tests drive the pane's popup
 * menu, buttons and table and the edit dialogs these open. All Swing work runs on the event thread
 * through run, while onNextDialog polls for the dialog a click brings up, applies a job to it and
 * disposes it. Failures from either path are kept in one field and rethrown by run. Each test then
 * checks the DOM, the table, a painted image or the undo history.
 */
package renmevan.sketsa.windows.defs;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.util.DOMUtilities;
import renmevan.sketsa.windows.canvas.CanvasUndoRedo;
import renmevan.sketsa.windows.defs.filter.FilterProperties;
import renmevan.swing.button.ColorChooserButton;

import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.util.XMLResourceDescriptor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.RGBColor;
import org.w3c.dom.css.ViewCSS;
import org.w3c.dom.svg.SVGColor;
import org.w3c.dom.svg.SVGDocument;
import org.w3c.dom.svg.SVGStylable;

import static org.junit.Assert.*;

/**
 * The Defs window jobs through DefsPane and the edit panels it opens, on a parsed document in a
 * VectorCanvas. Each dialog is handled by a timer on the event thread while it is up.
 */
public class DefsPaneTest {
    private static final String SVG_NS = "http://www.w3.org/2000/svg";
    /**
     * Tooltips and menu texts are looked up here, so the tests use the pane's own strings.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle("renmevan.sketsa.windows.defs.DefsPane");

    private SVGDocument doc;
    private VectorCanvas canvas;
    private DefsPane pane;
    private JFrame frame;
    /**
     * Set by run or by a dialog job on the event thread; JUnit makes a new instance for each test,
     * so it starts null.
     */
    private Throwable failure;

    /**
     * Event-thread work that may throw checked exceptions, which Runnable cannot.
     */
    private interface Job {
        void run() throws Exception;
    }

    private interface DialogJob {
        void run(JDialog dialog) throws Exception;
    }

    @Before
    public void setUp() throws Throwable {
        run(() -> {
            // Both stops of lg are red, so the rect starts red; the pattern's height of 10 is the
            // value that undo is expected to restore.
            String src = "<svg xmlns='http://www.w3.org/2000/svg' width='100' height='100'><defs>"
                    + "<linearGradient id='lg'><stop offset='0' stop-color='red'/><stop offset='1' stop-color='red'/></linearGradient>"
                    + "<radialGradient id='rg'/><filter id='f'/><marker id='m'/><pattern id='p' width='10' height='10'/>"
                    + "</defs><rect id='r' width='100' height='100' fill='url(#lg)'/></svg>";
            SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName());
            doc = factory.createSVGDocument("file:/test.svg", new StringReader(src));
            canvas = new VectorCanvas();
            canvas.setSVGDocument(doc);
            pane = new DefsPane();
            pane.setVectorCanvas(canvas);
            frame = new JFrame();
            frame.add(pane);
            frame.pack();
            frame.setVisible(true);
        });
    }

    @After
    public void tearDown() throws Throwable {
        run(() -> frame.dispose());
    }

    /** Runs the job on the event thread and rethrows what it, or a dialog job, threw */
    private void run(Job job) throws Throwable {
        // invokeAndWait blocks until the job ends, and any throwable is kept rather than lost on
        // the event thread.
        SwingUtilities.invokeAndWait(() -> {
            try {
                job.run();
            } catch (Throwable t) {
                failure = t;
            }
        });
        // A dialog job's failure is rethrown here as well, provided it was stored before
        // invokeAndWait returned.
        if (failure != null) throw failure;
    }

    /** Once the next dialog shows, runs the job on it and closes it */
    private void onNextDialog(DialogJob job) {
        // Polls every 50 ms until a showing JDialog appears, so it is started before the click
        // that opens the dialog.
        Timer timer = new Timer(50, null);
        timer.addActionListener(evt -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    // Stopped first so the job runs only once, even if it takes longer than a
                    // tick.
                    timer.stop();
                    try {
                        job.run((JDialog) w);
                    } catch (Throwable t) {
                        failure = t;
                    }
                    // Disposed whether or not the job threw, so a failing test does not leave the
                    // dialog open.
                    w.dispose();
                    return;
                }
            }
        });
        timer.start();
    }

    /** The first component of the type (and name, if given) inside the container */
    private static <T extends Component> T find(Container container, Class<T> type, String name) {
        for (Component c : container.getComponents()) {
            // A null name matches any name; the first match in depth-first child order wins.
            if (type.isInstance(c) && (name == null || name.equals(c.getName()))) return type.cast(c);
            if (c instanceof Container) {
                T found = find((Container) c, type, name);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Finds a button by its tooltip text, searching depth first.
     */
    private static AbstractButton button(Container container, String tooltip) {
        for (Component c : container.getComponents()) {
            if (c instanceof AbstractButton && tooltip.equals(((AbstractButton) c).getToolTipText())) return (AbstractButton) c;
            if (c instanceof Container) {
                AbstractButton found = button((Container) c, tooltip);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void type(Container panel, String field, String value) {
        JTextField f = find(panel, JTextField.class, field);
        f.setText(value);
        // Fires the field's action listeners as Enter would, so listeners that act on Enter get
        // the typed value.
        f.postActionEvent();
    }

    private static void choose(Container panel, String combo, String value) {
        find(panel, JComboBox.class, combo).setSelectedItem(value);
    }

    /** Clicks the item of a private popup menu whose text is given */
    private static void popupItem(Object owner, String text) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so the field must be declared
        // there and not in a superclass.
        Field f = owner.getClass().getDeclaredField("popupMenu");
        f.setAccessible(true);
        // Each child is cast to JMenuItem, and every item whose text matches is clicked.
        for (Component c : ((JPopupMenu) f.get(owner)).getComponents()) {
            if (text.equals(((JMenuItem) c).getText())) ((JMenuItem) c).doClick();
        }
    }

    private boolean listed(String id) {
        JTable table = find(pane, JTable.class, null);
        for (int i = 0; i < table.getRowCount(); i++) {
            // Column 1 of the table holds the resource id.
            if (id.equals(table.getValueAt(i, 1))) return true;
        }
        return false;
    }

    private void selectRow(String id) {
        JTable table = find(pane, JTable.class, null);
        for (int i = 0; i < table.getRowCount(); i++) {
            // Selects a single row; when no row matches, the selection stays as it was.
            if (id.equals(table.getValueAt(i, 1))) table.setRowSelectionInterval(i, i);
        }
    }

    /** Opens the edit dialog of the resource through the Edit button and runs the job on its panel */
    private void edit(String id, DialogJob job) throws Throwable {
        // The timer is armed before the click and the job runs while the dialog is up; the DOM
        // checks come after run returns.
        run(() -> {
            selectRow(id);
            onNextDialog(job);
            button(pane, bundle.getString("CTL_Edit.Tooltip")).doClick();
        });
    }

    private Color stopColor(Element stop) {
        // Reads the computed stop-color rather than an attribute, so the check holds wherever the
        // dialog stores the colour, and turns the CSS number channels into an AWT Color.
        SVGColor c = (SVGColor) ((ViewCSS) doc.getDocumentElement()).getComputedStyle(stop, null).getPropertyCSSValue("stop-color");
        RGBColor rgb = c.getRGBColor();
        return new Color((int) rgb.getRed().getFloatValue(CSSPrimitiveValue.CSS_NUMBER),
                (int) rgb.getGreen().getFloatValue(CSSPrimitiveValue.CSS_NUMBER),
                (int) rgb.getBlue().getFloatValue(CSSPrimitiveValue.CSS_NUMBER));
    }

    @Test
    public void addsGradientsAndFilterToDefs() throws Throwable {
        run(() -> {
            // Each add is expected to open a dialog, which the empty job closes unchanged.
            for (String item : new String[] {"CTL_AddLinearGradient.Text", "CTL_AddRadialGradient.Text", "CTL_AddFilter.Text"}) {
                onNextDialog(d -> { });
                popupItem(pane, bundle.getString(item));
            }
        });
        NodeList children = doc.getElementsByTagNameNS(SVG_NS, "defs").item(0).getChildNodes();
        int n = children.getLength();
        // The three new elements are expected as the last three children of defs, in the order
        // added; the source string has no whitespace between its tags.
        assertEquals("linearGradient", children.item(n - 3).getLocalName());
        assertEquals("radialGradient", children.item(n - 2).getLocalName());
        Element filter = (Element) children.item(n - 1);
        assertEquals("filter", filter.getLocalName());
        // A new filter gets a generated id starting with fe and has no primitives.
        assertTrue(filter.getAttribute("id").startsWith("fe"));
        assertFalse(filter.hasChildNodes());
    }

    @Test
    public void editsLinearGradientAndItsStops() throws Throwable {
        edit("lg", d -> {
            Container p = d.getContentPane();
            type(p, "x2", "50%");
            choose(p, "spreadMethod", "reflect");
            // Stop 0 turns blue when the colour button is set and its listeners are called by hand
            // with a null event; stop 1 is then removed and a new stop is added, whose offset is
            // set afterwards.
            JList stops = find(p, JList.class, null);
            stops.setSelectedIndex(0);
            ColorChooserButton colorButton = find(p, ColorChooserButton.class, null);
            colorButton.setColor(Color.BLUE);
            for (ActionListener l : colorButton.getActionListeners()) l.actionPerformed(null);
            stops.setSelectedIndex(1);
            button(p, "Remove stop").doClick();
            button(p, "Add stop").doClick();
            type(p, "offset", "0.5");
        });
        Element lg = doc.getElementById("lg");
        assertEquals("50%", lg.getAttribute("x2"));
        assertEquals("reflect", lg.getAttribute("spreadMethod"));
        NodeList stops = lg.getElementsByTagNameNS(SVG_NS, "stop");
        // Two stops remain: the blue first one and the added one at 0.5, which the test expects to
        // be white.
        assertEquals(2, stops.getLength());
        assertEquals(Color.BLUE, stopColor((Element) stops.item(0)));
        assertEquals("0.5", ((Element) stops.item(1)).getAttribute("offset"));
        assertEquals(Color.WHITE, stopColor((Element) stops.item(1)));

        // the rect filled with the gradient is drawn with the new stops: blue at the left edge,
        // white from a quarter on (x2 is 50%)
        BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        run(() -> canvas.paint(image.getGraphics()));
        // With x2 = 50% of the 100-wide rect, the gradient runs from x = 0 to 50, so offset 0.5
        // falls at x = 25; pixel 1 lies near the blue end and pixel 30 lies past the white stop.
        Color left = new Color(image.getRGB(1, 50));
        // Blue above 240 and red below 40 allow for a slight blend toward white one pixel in.
        assertTrue(left.toString(), left.getBlue() > 240 && left.getRed() < 40);
        assertEquals(Color.WHITE, new Color(image.getRGB(30, 50)));
    }

    @Test
    public void editsRadialGradient() throws Throwable {
        // Fields and combos are found by component name, which here matches the SVG attribute they
        // edit.
        edit("rg", d -> {
            type(d.getContentPane(), "fx", "30%");
            choose(d.getContentPane(), "gradientUnits", "userSpaceOnUse");
        });
        Element rg = doc.getElementById("rg");
        assertEquals("30%", rg.getAttribute("fx"));
        assertEquals("userSpaceOnUse", rg.getAttribute("gradientUnits"));
    }

    @Test
    public void editsFilterRegionAndPrimitives() throws Throwable {
        edit("f", d -> {
            FilterProperties p = (FilterProperties) d.getContentPane();
            type(p, "x", "-10%");
            choose(p, "filterUnits", "userSpaceOnUse");
            // The filter panel's own popup menu adds primitives by element name.
            popupItem(p, "feGaussianBlur");
            JTable table = find(p, JTable.class, null);
            for (int i = 0; i < table.getRowCount(); i++) {
                // Column 0 lists attribute names and column 1 their values; the new blur's
                // stdDeviation is set to 5.
                if ("stdDeviation".equals(table.getValueAt(i, 0))) table.setValueAt("5", i, 1);
            }
            popupItem(p, "feMerge");
            // feMergeNode is expected to go inside the feMerge just added.
            popupItem(p, "feMergeNode");
            popupItem(p, "feOffset");
            // Expected to remove the feOffset added last, leaving the blur and the merge.
            button(p, "Remove primitive").doClick();
        });
        Element filter = doc.getElementById("f");
        assertEquals("-10%", filter.getAttribute("x"));
        assertEquals("userSpaceOnUse", filter.getAttribute("filterUnits"));
        NodeList primitives = filter.getChildNodes();
        assertEquals(2, primitives.getLength());
        Element blur = (Element) primitives.item(0);
        assertEquals("feGaussianBlur", blur.getLocalName());
        assertEquals("5", blur.getAttribute("stdDeviation"));
        // The new blur is expected to read from SourceGraphic without the test setting in.
        assertEquals("SourceGraphic", blur.getAttribute("in"));
        Element merge = (Element) primitives.item(1);
        assertEquals("feMerge", merge.getLocalName());
        assertEquals("feMergeNode", merge.getFirstChild().getLocalName());
    }

    @Test
    public void editsMarker() throws Throwable {
        edit("m", d -> {
            type(d.getContentPane(), "refX", "3");
            type(d.getContentPane(), "orient", "auto");
            choose(d.getContentPane(), "markerUnits", "userSpaceOnUse");
        });
        Element marker = doc.getElementById("m");
        assertEquals("3", marker.getAttribute("refX"));
        assertEquals("auto", marker.getAttribute("orient"));
        assertEquals("userSpaceOnUse", marker.getAttribute("markerUnits"));
    }

    @Test
    public void editsPattern() throws Throwable {
        edit("p", d -> {
            type(d.getContentPane(), "width", "20");
            choose(d.getContentPane(), "patternUnits", "userSpaceOnUse");
        });
        Element pattern = doc.getElementById("p");
        assertEquals("20", pattern.getAttribute("width"));
        assertEquals("userSpaceOnUse", pattern.getAttribute("patternUnits"));
    }

    @Test
    public void removesResourceWhenConfirmed() throws Throwable {
        run(() -> {
            selectRow("m");
            // The confirm box is answered Yes by setting the JOptionPane's value, and onNextDialog
            // then disposes it.
            onNextDialog(d -> find(d.getContentPane(), JOptionPane.class, null).setValue(JOptionPane.YES_OPTION));
            button(pane, bundle.getString("CTL_Remove.Tooltip")).doClick();
        });
        assertNull(doc.getElementById("m"));
        // The row goes away as well as the element.
        assertFalse(listed("m"));
    }

    @Test
    public void refreshListsNewElements() throws Throwable {
        run(() -> {
            Element marker = doc.createElementNS(SVG_NS, "marker");
            marker.setAttribute("id", "m2");
            doc.getElementsByTagNameNS(SVG_NS, "defs").item(0).appendChild(marker);
            // Appending through the DOM alone does not change the table; only Refresh makes the
            // new marker appear.
            assertFalse(listed("m2"));
            button(pane, bundle.getString("CTL_Refresh.Tooltip")).doClick();
            assertTrue(listed("m2"));
        });
    }

    @Test
    public void undoesAnEditAsOneStep() throws Throwable {
        // The typed height is one undo step: a single undo restores 10 and leaves nothing to undo,
        // so opening the dialog recorded no other edit.
        edit("p", d -> type(d.getContentPane(), "height", "30"));
        assertEquals("30", doc.getElementById("p").getAttribute("height"));
        canvas.getUndoManager().undo();
        assertEquals("10", doc.getElementById("p").getAttribute("height"));
        assertFalse(canvas.getUndoManager().canUndo());
    }

    @Test
    public void undoThroughTheEditorRedrawsTheUsersOfTheResource() throws Throwable {
        Element stop = (Element) doc.getElementById("lg").getElementsByTagNameNS(SVG_NS, "stop").item(0);
        BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        run(() -> {
            // The stop colour change is made directly as one undoable edit, then the references to
            // lg are updated and the canvas is refreshed and painted, so pixel 1 shows blue.
            canvas.getUndoManager().start("Stop Color");
            DOMUtilities.updateProperty((SVGStylable) stop, null, "stop-color", "blue");
            canvas.getUndoManager().end();
            DOMUtilities.updateReferences(doc, "#lg)");
            canvas.refresh();
            canvas.paint(image.getGraphics());
        });
        assertTrue(new Color(image.getRGB(1, 50)).getBlue() > 200);
        // the rect filled with the gradient is drawn red again, not with the undone blue
        run(() -> {
            // Undo runs through the editor's CanvasUndoRedo rather than the bare undo manager; the
            // expected red shows that it also redraws the rect that uses lg.
            new CanvasUndoRedo(canvas).undo();
            canvas.paint(image.getGraphics());
        });
        assertEquals(Color.RED, new Color(image.getRGB(1, 50)));
    }
}
