package renmevan.sketsa.actions;

import static org.junit.Assert.*;
import static renmevan.sketsa.loaders.EditorTestSupport.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;

import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.tool.NewDocumentPane;
import renmevan.sketsa.tool.PreviewPane;
import renmevan.sketsa.windows.canvas.CanvasTopComponent;
import renmevan.sketsa.windows.canvas.Navigator;

import org.apache.batik.swing.JSVGCanvas;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.openide.cookies.SaveCookie;
import org.openide.filesystems.FileObject;
import org.openide.util.actions.SystemAction;
import org.openide.windows.TopComponent;
import org.w3c.dom.Node;
import org.w3c.dom.svg.SVGElement;
import org.w3c.dom.svg.SVGMatrix;
import org.w3c.dom.svg.SVGTransformable;

/**
 * The editor actions of the View and Object menus (and File New, Open, Preview) as the menus run them:
 * the editor is opened and active, so the actions find its SVGEditorCookie in the global context.
 */
public class EditorActionsTest {

    private CanvasTopComponent tc;
    private VectorCanvas canvas;

    @Before
    public void setUp() throws Exception {
        // Each test gets a freshly opened editor of the same SVG, and tearDown closes it, so
        // z-order and other edits never carry over.
        tc = open(write("actions.svg", SVG));
        canvas = tc.getVectorCanvas();
    }

    @After
    public void tearDown() throws Exception {
        closeEditors();
    }

    /** Runs the action as its menu item does and waits for the work it posts */
    private static void perform(Class<? extends AbstractEditorAction> type) throws Exception {
        // The action runs on the EDT like a menu click, and flush then waits for the work it
        // posted.
        onEDT(() -> SystemAction.get(type).performAction());
        flush();
    }

    /** The ids of the root's element children, in document order */
    private String order() {
        StringBuilder sb = new StringBuilder();
        // Every child of the root must be an element with an id; a whitespace text node would fail
        // the cast.
        for (Node n = canvas.getSVGDocument().getRootElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            sb.append(((SVGElement) n).getId()).append(' ');
        }
        return sb.toString().trim();
    }

    private SVGMatrix matrix(String id) {
        // Reads the first transform item only.
        return ((SVGTransformable) element(tc, id)).getTransform().getBaseVal().getItem(0).getMatrix();
    }

    private Color pixel(int x, int y) throws Exception {
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        // Paints off screen on the EDT. The image is large enough for the points the tests sample.
        onEDT(() -> canvas.paint(image.getGraphics()));
        return new Color(image.getRGB(x, y));
    }

    @Test
    public void zoomMenuItemZoomsTheCanvas() throws Exception {
        JMenu menu = (JMenu) SystemAction.get(ZoomAction.class).getMenuPresenter();
        for (Component item : menu.getMenuComponents()) {
            // The 200% item is found by its label. At zoom 2 the width becomes 400, which is twice
            // the document width of 200.
            if (((JMenuItem) item).getText().equals("2:1 (200%)")) {
                onEDT(() -> ((JMenuItem) item).doClick());
            }
        }
        flush();
        assertEquals(2.0, canvas.getZoomFactor(), 0);
        assertEquals(400, canvas.getWidth());

        // a submenu first built while the action is enabled is enabled too
        ZoomAction zoom = SystemAction.get(ZoomAction.class);
        // Dropping the cached submenu makes the next getMenuPresenter build a new one.
        zoom.menuPresenter = null;
        assertTrue(zoom.isEnabled());
        assertTrue(zoom.getMenuPresenter().isEnabled());
    }

    @Test
    public void gridSnapAndRulerFollowTheirCheckBoxes() throws Exception {
        onEDT(() -> {
            // Each actionPerformed toggles once, so calling ShowGridAction a second time turns the
            // grid off again.
            SystemAction.get(ShowGridAction.class).actionPerformed(null);
            SystemAction.get(SnapToGridAction.class).actionPerformed(null);
            SystemAction.get(ShowRulerAction.class).actionPerformed(null);
        });
        assertTrue(canvas.isGridVisible());
        assertTrue(canvas.isSnapToGrid());
        assertTrue(tc.isRulerVisible());
        onEDT(() -> SystemAction.get(ShowGridAction.class).actionPerformed(null));
        assertFalse(canvas.isGridVisible());
    }

    @Test
    public void refreshRedrawsTheDocument() throws Exception {
        assertEquals(Color.RED, pixel(20, 20));
        onEDT(() -> element(tc, "r1").setAttribute("fill", "#0000ff"));
        // Changing the attribute alone leaves the old picture in place until RefreshAction runs.
        assertEquals(Color.RED, pixel(20, 20));
        perform(RefreshAction.class);
        // now and then the first refresh after the editor opens leaves a blank image, so a blank
        // canvas is refreshed again, as a user would do
        Color c = pixel(20, 20);
        // Up to 20 retries 100 ms apart, so about two seconds at most.
        for (int i = 0; i < 20 && Color.WHITE.equals(c); i++) {
            Thread.sleep(100);
            perform(RefreshAction.class);
            c = pixel(20, 20);
        }
        assertEquals(Color.BLUE, c);
    }

    @Test
    public void navigatorOpensOnTheActiveCanvas() throws Exception {
        perform(NavigatorAction.class);
        Dialog dialog = showing(Dialog.class);
        assertEquals("Navigator", dialog.getTitle());
        Navigator navigator = find(dialog, Navigator.class);
        // The Navigator's canvas field is read by reflection.
        Field f = navigator.getClass().getDeclaredField("canvas");
        f.setAccessible(true);
        assertSame(canvas, f.get(navigator));
        onEDT(() -> dialog.setVisible(false));
    }

    @Test
    public void groupsAndUngroupsTheSelection() throws Exception {
        // topmost first, as the selection tool lists them
        select(tc, "r2", "r1");
        perform(GroupAction.class);
        Node g = element(tc, "r1").getParentNode();
        assertEquals("g", g.getLocalName());
        assertSame(element(tc, "r1"), g.getFirstChild());
        assertSame(element(tc, "r2"), g.getLastChild());
        // After grouping, the new group is the whole selection.
        assertEquals(g, canvas.getCanvasSelection().getSelectionList().get(0));
        perform(UnGroupAction.class);
        // Ungrouping puts the children back in their first order, c1 still last.
        assertEquals("r1 r2 c1", order());
        // one undo step per action
        onEDT(() -> tc.getUndoRedo().undo());
        // A single undo reverts only the ungroup, so r1 is back inside a group.
        assertEquals("g", element(tc, "r1").getParentNode().getLocalName());
    }

    @Test
    public void groupOfNothingTellsTheSelectionIsEmpty() throws Throwable {
        List<String> messages = new ArrayList<String>();
        Watcher watcher = watch(false, press("OK", messages));
        perform(GroupAction.class);
        waitFor(() -> messages.size() == 1);
        watcher.done();
        assertEquals("[The selection is empty.]", messages.toString());
        // The empty selection leaves the document order unchanged.
        assertEquals("r1 r2 c1", order());
    }

    @Test
    public void movesTheSelectionInZOrder() throws Exception {
        select(tc, "r1");
        // Each step from r1 r2 c1: Up gives r2 r1 c1, Top gives r2 c1 r1, Down gives r2 r1 c1,
        // Bottom gives r1 r2 c1.
        perform(MoveUpAction.class);
        assertEquals("r2 r1 c1", order());
        perform(MoveTopAction.class);
        assertEquals("r2 c1 r1", order());
        perform(MoveDownAction.class);
        assertEquals("r2 r1 c1", order());
        perform(MoveBottomAction.class);
        assertEquals("r1 r2 c1", order());
    }

    @Test
    public void flipsAroundTheSelectionCentre() throws Exception {
        // r1 spans x 10..60 and y 10..50: its centre is (35, 30)
        select(tc, "r1");
        perform(FlipHorizontalAction.class);
        // A horizontal flip about x = 35 maps x to 70 - x, so a = -1 and e = 70.
        SVGMatrix m = matrix("r1");
        assertEquals(-1f, m.getA(), 1e-4f);
        assertEquals(70f, m.getE(), 1e-3f);
        assertEquals(1f, m.getD(), 1e-4f);
        // A vertical flip about y = 30 maps y to 60 - y, so d = -1 and f = 60.
        perform(FlipVerticalAction.class);
        m = matrix("r1");
        assertEquals(-1f, m.getD(), 1e-4f);
        assertEquals(60f, m.getF(), 1e-3f);
        // Both flips are folded into one transform item instead of being stacked.
        assertEquals(1, ((SVGTransformable) element(tc, "r1")).getTransform().getBaseVal().getNumberOfItems());
    }

    @Test
    public void previewShowsACopyOfTheDocument() throws Throwable {
        perform(PreviewAction.class);
        JFrame frame = null;
        // Several frames may be showing, so the preview is the one that holds a PreviewPane.
        for (Window w : Window.getWindows()) {
            if (w instanceof JFrame && w.isShowing() && find((JFrame) w, PreviewPane.class) != null) {
                frame = (JFrame) w;
            }
        }
        assertEquals("actions.svg - Preview", frame.getTitle());
        JSVGCanvas preview = find(frame, JSVGCanvas.class);
        waitFor(() -> preview.getSVGDocument() != null);
        // The preview renders its own copy of the document, not the editor's.
        assertNotSame(canvas.getSVGDocument(), preview.getSVGDocument());
        assertNotNull(preview.getSVGDocument().getElementById("r1"));
        // saving another document leaves the title
        CanvasTopComponent other = open(write("other.svg", SVG));
        // The edit marks the other document as modified, which is what makes its SaveCookie
        // appear.
        onEDT(() -> element(other, "r1").setAttribute("fill", "#123456"));
        waitFor(() -> other.getSVGDataObject().getLookup().lookup(SaveCookie.class) != null);
        Watcher watcher = watch(true);
        onEDT(() -> other.getSVGDataObject().getLookup().lookup(SaveCookie.class).save());
        watcher.done();
        // Saving the other file must not rename this preview.
        assertEquals("actions.svg - Preview", frame.getTitle());
        JFrame shown = frame;
        onEDT(() -> shown.dispose());
    }

    @Test
    public void openOpensTheChosenFile() throws Throwable {
        File file = write("chosen.svg", SVG);
        // The file chooser dialog is answered by choosing the file and approving it.
        Watcher watcher = watch(false, d -> {
            JFileChooser fc = find(d, JFileChooser.class);
            fc.setSelectedFile(file);
            fc.approveSelection();
        });
        // The editor from setUp is closed, so the activated component can only be the one opened
        // here.
        closeEditors();
        onEDT(() -> SystemAction.get(OpenAction.class).performAction());
        watcher.done();
        waitFor(() -> TopComponent.getRegistry().getActivated() != tc
                && TopComponent.getRegistry().getActivated() instanceof CanvasTopComponent);
        CanvasTopComponent opened = (CanvasTopComponent) TopComponent.getRegistry().getActivated();
        assertEquals("chosen.svg", opened.getSVGDataObject().getPrimaryFile().getNameExt());
    }

    @Test
    public void newAsksAgainOnABadWidthAndOpensTheDocument() throws Throwable {
        List<String> messages = new ArrayList<String>();
        // Three dialogs are answered in order: the bad width, its error message, then a good
        // width.
        Watcher watcher = watch(false,
                d -> {
                    find(find(d, NewDocumentPane.class), JTextField.class).setText("abc");
                    button(d, "OK").doClick();
                },
                press("OK", messages),
                d -> {
                    find(find(d, NewDocumentPane.class), JTextField.class).setText("300");
                    button(d, "OK").doClick();
                });
        closeEditors();
        onEDT(() -> SystemAction.get(NewAction.class).performAction());
        watcher.done();
        assertEquals(1, messages.size());
        waitFor(() -> TopComponent.getRegistry().getActivated() != tc
                && TopComponent.getRegistry().getActivated() instanceof CanvasTopComponent);
        CanvasTopComponent created = (CanvasTopComponent) TopComponent.getRegistry().getActivated();
        FileObject file = created.getSVGDataObject().getPrimaryFile();
        // New documents are named Untitled followed by a number.
        assertTrue(file.getNameExt(), file.getNameExt().matches("Untitled\\d+\\.svg"));
        // The width is written back as a float, hence "300.0".
        assertEquals("300.0", created.getVectorCanvas().getSVGDocument().getRootElement().getAttribute("width"));
    }
}
