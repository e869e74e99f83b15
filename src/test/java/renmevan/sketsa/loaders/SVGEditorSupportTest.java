/*
 * Drives the editor end to end on the event thread: each test writes or creates an SVG file, opens
 * it in a canvas window, edits it, then invokes a cookie or closes the window while a Watcher
 * answers the dialogs that appear with the given jobs. Results are read back from the file on disk
 * and from the data object's modified flag and primary file, and tearDown calls closeEditors after
 * every test.
 */
package renmevan.sketsa.loaders;

import static org.junit.Assert.*;
import static renmevan.sketsa.loaders.EditorTestSupport.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import renmevan.sketsa.actions.NewAction;
import renmevan.sketsa.cookies.RevertCookie;
import renmevan.sketsa.cookies.SaveAsCookie;
import renmevan.sketsa.windows.canvas.CanvasTopComponent;

import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.util.XMLResourceDescriptor;
import org.junit.After;
import org.junit.Test;
import org.openide.cookies.SaveCookie;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.util.actions.SystemAction;
import org.openide.windows.TopComponent;
import org.w3c.dom.Document;

/**
 * Open, Save, Save As, Revert and close of documents through the data object's cookies, with the
 * registration reminder, the file chooser and the questions answered as a user answers them.
 */
public class SVGEditorSupportTest {

    @After
    public void tearDown() throws Exception {
        closeEditors();
    }

    /** Parses a saved file (gzipped or not) */
    private static Document parse(File file, boolean gzipped) throws Exception {
        // The gzip flag picks the stream wrapper, and GZIPInputStream reads the gzip header as it
        // is built; try-with-resources closes the outer stream, which closes the file stream
        // beneath it.
        try (InputStream in = gzipped ? new GZIPInputStream(new FileInputStream(file)) : new FileInputStream(file)) {
            SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName());
            // The file URI is given as the document URI, so the parser has a base for relative
            // references.
            return factory.createSVGDocument(file.toURI().toString(), in);
        }
    }

    private static void edit(CanvasTopComponent tc) throws Exception {
        onEDT(() -> element(tc, "r1").setAttribute("fill", "#123456"));
        // Polls until the data object exposes a SaveCookie; callers look that cookie up right
        // after edit returns, and a null lookup would throw inside onEDT.
        waitFor(() -> tc.getSVGDataObject().getLookup().lookup(SaveCookie.class) != null);
    }

    /** Chooses the filter and the file in the Save As chooser and approves */
    private static DialogJob choose(String filter, File file) {
        return d -> {
            JFileChooser fc = find(d, JFileChooser.class);
            // Every filter whose description matches is set in turn, so with duplicates the last
            // one wins; with no match the chooser keeps its current filter.
            for (FileFilter f : fc.getChoosableFileFilters()) {
                if (f.getDescription().equals(filter)) {
                    fc.setFileFilter(f);
                }
            }
            // The file is given without an extension, e.g. copy; the tests expect copy.svg or
            // copy.svgz, so the chosen filter decides the suffix.
            fc.setSelectedFile(file);
            fc.approveSelection();
        };
    }

    private static void saveAs(CanvasTopComponent tc, Watcher watcher) throws Throwable {
        onEDT(() -> tc.getSVGDataObject().getLookup().lookup(SaveAsCookie.class).saveAs());
        watcher.done();
        assertTrue(watcher.reminders > 0);
    }

    @Test
    public void opensSvgAndSvgzInTheEditor() throws Exception {
        File svg = write("open.svg", SVG);
        File svgz = new File(dir(), "open.svgz");
        // Closing the writer finishes the gzip stream and writes its trailer before the file is
        // opened.
        try (Writer w = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(svgz)), "UTF-8")) {
            w.write(SVG);
        }
        for (File file : new File[] {svg, svgz}) {
            assertTrue(DataObject.find(FileUtil.toFileObject(file)) instanceof SVGDataObject);
            CanvasTopComponent tc = open(file);
            assertTrue(tc.isOpened());
            assertEquals("50", element(tc, "r1").getAttribute("width"));
            // The canvas and the data object must hold one and the same document instance, so what
            // the canvas edits is what Save writes.
            assertSame(tc.getVectorCanvas().getSVGDocument(), tc.getSVGDataObject().getSVGDocument());
        }
    }

    @Test
    public void savesTheEditThroughSaveCookie() throws Throwable {
        File file = write("save.svg", SVG);
        CanvasTopComponent tc = open(file);
        edit(tc);
        Watcher watcher = watch(true);
        onEDT(() -> tc.getSVGDataObject().getLookup().lookup(SaveCookie.class).save());
        watcher.done();
        assertTrue(watcher.reminders > 0);
        assertFalse(tc.getSVGDataObject().isModified());
        Document saved = parse(file, false);
        assertEquals("#123456", saved.getElementById("r1").getAttribute("fill"));
        // r2 was not edited; its fill shows the rest of the document survives the save.
        assertEquals("#00ff00", saved.getElementById("r2").getAttribute("fill"));
    }

    @Test
    public void savesAsSvgAndAsGzippedSvgz() throws Throwable {
        CanvasTopComponent tc = open(write("saveas.svg", SVG));
        edit(tc);
        File svg = new File(dir(), "copy.svg");
        saveAs(tc, watch(true, choose("SVG", new File(dir(), "copy"))));
        assertEquals("#123456", parse(svg, false).getElementById("r1").getAttribute("fill"));
        // the editor now edits the new file
        assertEquals("copy.svg", tc.getSVGDataObject().getPrimaryFile().getNameExt());
        assertFalse(tc.getSVGDataObject().isModified());

        File svgz = new File(dir(), "copy.svgz");
        saveAs(tc, watch(true, choose("SVG Compressed", new File(dir(), "copy"))));
        // The first two bytes are the gzip magic number, so the SVG Compressed filter wrote a
        // compressed file.
        byte[] bytes = Files.readAllBytes(svgz.toPath());
        assertEquals(0x1f, bytes[0] & 0xff);
        assertEquals(0x8b, bytes[1] & 0xff);
        assertEquals("#123456", parse(svgz, true).getElementById("r1").getAttribute("fill"));
        assertEquals("copy.svgz", tc.getSVGDataObject().getPrimaryFile().getNameExt());
    }

    @Test
    public void refusesSaveAsOverAnOpenDocument() throws Throwable {
        File busy = write("busy.svg", SVG);
        open(busy);
        CanvasTopComponent tc = open(write("other.svg", SVG.replace("#00ff00", "#abcdef")));
        List<String> messages = new ArrayList<String>();
        // The chooser picks busy.svg, still open in another editor, and the warning that follows
        // is dismissed with OK while its text is kept in messages.
        saveAs(tc, watch(true, choose("SVG", busy), press("OK", messages)));
        assertEquals("[busy.svg is open in the editor. Close it before saving over it.]", messages.toString());
        // The busy file still holds exactly the text it was written with, so nothing was written
        // over it.
        assertEquals(SVG, new String(Files.readAllBytes(busy.toPath()), "UTF-8"));
        assertEquals("other.svg", tc.getSVGDataObject().getPrimaryFile().getNameExt());
    }

    @Test
    public void revertReloadsTheFile() throws Throwable {
        CanvasTopComponent tc = open(write("revert.svg", SVG));
        edit(tc);
        // the Undo and Redo actions refresh on the changes of the undo/redo
        List<Boolean> undoable = new ArrayList<Boolean>();
        // Added after edit, so only changes from the revert are recorded; each entry records
        // whether undo is still possible.
        tc.getUndoRedo().addChangeListener(e -> undoable.add(tc.getUndoRedo().canUndo()));
        Watcher watcher = watch(true, press("Yes", null));
        onEDT(() -> tc.getSVGDataObject().getLookup().lookup(RevertCookie.class).revert());
        waitFor(() -> "#ff0000".equals(element(tc, "r1").getAttribute("fill")));
        watcher.done();
        assertFalse(tc.getSVGDataObject().isModified());
        // Exactly one change event, with undo no longer possible, so the revert clears the undo
        // history.
        assertEquals("[false]", undoable.toString());
    }

    @Test
    public void closeAsksToSave() throws Throwable {
        File file = write("close.svg", SVG);
        CanvasTopComponent tc = open(file);
        edit(tc);
        List<String> messages = new ArrayList<String>();
        // Cancel keeps the editor open and the file as it was
        Watcher watcher = watch(true, press("Cancel", messages));
        onEDT(() -> assertFalse(tc.close()));
        watcher.done();
        assertTrue(tc.isOpened());
        // The file still holds its original text, so Cancel wrote nothing.
        assertEquals(SVG, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Yes saves and closes
        watcher = watch(true, press("Yes", messages));
        onEDT(() -> assertTrue(tc.close()));
        watcher.done();
        assertFalse(tc.isOpened());
        assertEquals("#123456", parse(file, false).getElementById("r1").getAttribute("fill"));
        // messages.get(0) is the text of the first question, the one answered with Cancel, and it
        // must name the file.
        assertTrue(messages.get(0), messages.get(0).contains("close.svg"));
    }

    @Test
    public void closeOfANewDocumentStaysOpenWhenItsSaveAsIsCancelled() throws Throwable {
        Watcher watcher = watch(false, d -> button(d, "OK").doClick());
        onEDT(() -> SystemAction.get(NewAction.class).performAction());
        watcher.done();
        waitFor(() -> TopComponent.getRegistry().getActivated() instanceof CanvasTopComponent);
        CanvasTopComponent tc = (CanvasTopComponent) TopComponent.getRegistry().getActivated();
        // Changing the root width is enough to make the new document modified.
        onEDT(() -> tc.getVectorCanvas().getSVGDocument().getRootElement().setAttribute("width", "123"));
        waitFor(() -> tc.getSVGDataObject().isModified());
        // Yes to the save question leads to a file chooser, as a new document has no file yet;
        // cancelling that chooser must abort the close.
        watcher = watch(true, press("Yes", null), d -> find(d, JFileChooser.class).cancelSelection());
        onEDT(() -> assertFalse(tc.close()));
        watcher.done();
        assertTrue(tc.isOpened());
        // The document keeps its modified flag, so the unsaved change is not lost.
        assertTrue(tc.getSVGDataObject().isModified());
    }
}
