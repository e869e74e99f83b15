package renmevan.sketsa.windows.canvas;

import static org.junit.Assert.*;
import static renmevan.sketsa.loaders.EditorTestSupport.*;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

import renmevan.sketsa.canvas.VectorCanvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.netbeans.junit.NbTestCase;
import org.openide.actions.CopyAction;
import org.openide.actions.CutAction;
import org.openide.actions.DeleteAction;
import org.openide.actions.PasteAction;
import org.openide.awt.UndoRedo;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.util.actions.CallbackSystemAction;
import org.openide.util.actions.SystemAction;

/**
 * The Edit menu jobs of the editor: Cut, Copy, Paste and Delete reach the canvas through the
 * editor's action map under the keys of the platform's callback actions, Undo and Redo through
 * its UndoRedo; and the zoom box below the canvas.
 */
public class CanvasTopComponentTest {

    private CanvasTopComponent tc;
    private VectorCanvas canvas;

    @Before
    public void setUp() throws Exception {
        // Each test opens a new editor on a written file, and tearDown closes them all.
        tc = open(write("edit.svg", SVG));
        canvas = tc.getVectorCanvas();
    }

    @After
    public void tearDown() throws Exception {
        closeEditors();
    }

    /** Runs the editor's action bound to the platform action's key, as the Edit menu does */
    private void perform(Class<? extends CallbackSystemAction> type) throws Exception {
        // Looks the action up under the platform action's key, so a wrong key in the editor's
        // action map fails here.
        Object key = SystemAction.get(type).getActionMapKey();
        onEDT(() -> tc.getActionMap().get(key).actionPerformed(null));
    }

    /**
     * Counts elements by SVG namespace and local name across the whole document.
     */
    private int count(String tag) {
        return canvas.getSVGDocument().getElementsByTagNameNS("http://www.w3.org/2000/svg", tag).getLength();
    }

    @Test
    public void cutCopyAndPaste() throws Exception {
        select(tc, "r1");
        perform(CopyAction.class);
        // Copy leaves the document unchanged, with two rects before and after.
        assertEquals(2, count("rect"));
        perform(PasteAction.class);
        assertEquals(3, count("rect"));
        // Paste selects what it adds. That is a new node appended as the root's last child, not r1
        // itself.
        Object pasted = canvas.getCanvasSelection().getSelectionList().get(0);
        assertNotSame(element(tc, "r1"), pasted);
        assertSame(canvas.getSVGDocument().getRootElement().getLastChild(), pasted);
        select(tc, "c1");
        // Cut removes the only circle, and a paste must bring one back.
        perform(CutAction.class);
        assertEquals(0, count("circle"));
        perform(PasteAction.class);
        assertEquals(1, count("circle"));
    }

    @Test
    public void deleteIsUndoneAndRedone() throws Exception {
        UndoRedo undoRedo = tc.getUndoRedo();
        // The editor's UndoRedo is the canvas-backed one, with nothing to undo on a freshly opened
        // file.
        assertTrue(undoRedo instanceof CanvasUndoRedo);
        assertFalse(undoRedo.canUndo());
        select(tc, "r1", "c1");
        perform(DeleteAction.class);
        assertNull(element(tc, "r1"));
        assertNull(element(tc, "c1"));
        assertTrue(undoRedo.canUndo());
        // the Undo and Redo actions refresh on these changes
        List<Boolean> redoable = new ArrayList<Boolean>();
        // canRedo is recorded at each change event, so the list below shows both that events come
        // and what state they report.
        undoRedo.addChangeListener(e -> redoable.add(undoRedo.canRedo()));
        onEDT(() -> undoRedo.undo());
        assertNotNull(element(tc, "r1"));
        assertNotNull(element(tc, "c1"));
        assertTrue(undoRedo.canRedo());
        onEDT(() -> undoRedo.redo());
        assertNull(element(tc, "r1"));
        assertNull(element(tc, "c1"));
        // One event per step, in order: true after undo, false after redo.
        assertEquals("[true, false]", redoable.toString());
    }

    @Test
    public void aClosedEditorIsReleased() throws Exception {
        // the shared folder of the editors' popup menu stays in use
        FileObject popupFolder = FileUtil.getConfigFile("Sketsa/Canvas/Popup");
        Reference<CanvasTopComponent> closed = new WeakReference<CanvasTopComponent>(tc);
        closeEditors();
        // The fields would otherwise keep the editor and its canvas reachable, and assertGC would
        // fail.
        tc = null;
        canvas = null;
        // Fails if anything still holds the closed editor after collection is forced.
        NbTestCase.assertGC("closed editor", closed);
        assertNotNull(popupFolder);
    }

    @Test
    public void zoomBoxZoomsTheCanvas() throws Throwable {
        JComboBox<?> zoom = find(tc, JComboBox.class);
        // The box's own form is a percentage with two decimals: 50.00% gives factor 0.5.
        onEDT(() -> zoom.setSelectedItem("50.00%"));
        assertEquals(0.5, canvas.getZoomFactor(), 0);
        // a typed value, also without %
        onEDT(() -> zoom.setSelectedItem("150"));
        assertEquals(1.5, canvas.getZoomFactor(), 0);
        // a bad value is refused with a message
        List<String> messages = new ArrayList<String>();
        // The refusal shows a dialog, so the watcher is set up before the value is entered and
        // finished after it.
        Watcher watcher = watch(false, press("OK", messages));
        onEDT(() -> zoom.setSelectedItem("abc"));
        watcher.done();
        assertEquals("[Invalid zoom value]", messages.toString());
        // A refused value leaves the previous zoom of 1.5 in place.
        assertEquals(1.5, canvas.getZoomFactor(), 0);
    }
}
