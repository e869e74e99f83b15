package renmevan.sketsa.loaders;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import renmevan.sketsa.cookies.SVGEditorCookie;
import renmevan.sketsa.registration.ReminderDialog;
import renmevan.sketsa.windows.canvas.CanvasTopComponent;

import org.openide.cookies.OpenCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.filesystems.LocalFileSystem;
import org.openide.filesystems.Repository;
import org.openide.loaders.DataObject;
import org.openide.windows.TopComponent;
import org.w3c.dom.svg.SVGElement;

/**
 * Files, editors and dialog answers shared by the editor tests. The editors are opened the way
 * the application opens them (DataObject.find and its OpenCookie) and the modal dialogs are
 * answered by a timer on the event thread, as a user would answer them.
 */
public final class EditorTestSupport {

    public static final String SVG =
        "<svg xmlns='http://www.w3.org/2000/svg' width='200' height='200'>"
        + "<rect id='r1' x='10' y='10' width='50' height='40' fill='#ff0000'/>"
        + "<rect id='r2' x='100' y='100' width='50' height='40' fill='#00ff00'/>"
        + "<circle id='c1' cx='150' cy='50' r='20' fill='#0000ff'/>"
        + "</svg>";

    private static File dir;

    public interface Job {
        void run() throws Exception;
    }

    public interface DialogJob {
        void run(Dialog dialog) throws Exception;
    }

    /**
     * A folder for the test files. It is mounted as a local file system, so that
     * FileUtil.toFileObject finds its files as masterfs does in the application.
     */
    public static synchronized File dir() throws IOException {
        // Created once; every test shares the one folder and the one mounted file system.
        if (dir == null) {
            // FileUtil.toFileObject expects a normalized file, and the files made here are
            // children of this folder.
            dir = FileUtil.normalizeFile(Files.createTempDirectory("sketsa").toFile());
            LocalFileSystem fs = new DiskFileSystem();
            try {
                fs.setRootDirectory(dir);
            } catch (Exception ex) {
                throw new IOException(ex);
            }
            // Mounted in the default repository so FileUtil.toFileObject can map files in the
            // folder.
            Repository.getDefault().addFileSystem(fs);
        }
        return dir;
    }

    /** A local file system that looks on disk again for a file it does not know yet, as masterfs does */
    private static final class DiskFileSystem extends LocalFileSystem {
        @Override
        public FileObject findResource(String name) {
            FileObject fo = super.findResource(name);
            // A file written after the folder was last read is unknown until the root is
            // refreshed.
            if (fo == null) {
                getRoot().refresh();
                fo = super.findResource(name);
            }
            return fo;
        }
    }

    public static File write(String name, String text) throws IOException {
        File file = new File(dir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Opens the file through DataObject.find and its OpenCookie and returns the active editor */
    public static CanvasTopComponent open(File file) throws Exception {
        DataObject dob = DataObject.find(FileUtil.toFileObject(file));
        dob.getLookup().lookup(OpenCookie.class).open();
        return waitForEditor(dob);
    }

    /**
     * Waits until the editor of the data object is open and active, with its frame the active
     * window. (The test window manager shows each window in a frame of its own and activates the
     * window of a frame that gets the focus; a late focus event can give it back to an older frame,
     * which is then undone.)
     */
    private static CanvasTopComponent waitForEditor(DataObject dob) throws Exception {
        final SVGEditorCookie cookie = dob.getLookup().lookup(SVGEditorCookie.class);
        // The editor component appears some time after the OpenCookie opens it.
        waitFor(() -> cookie.getCanvasTopComponent() != null);
        final CanvasTopComponent tc = cookie.getCanvasTopComponent();
        waitFor(() -> {
            Window frame = SwingUtilities.getWindowAncestor(tc);
            // Both must hold; a late focus event can activate an older frame after the editor was
            // active.
            if (frame.isActive() && TopComponent.getRegistry().getActivated() == tc) {
                return true;
            }
            // Asked again on every poll until it sticks, which undoes a focus taken back by an
            // older frame.
            tc.requestActive();
            return false;
        });
        return tc;
    }

    public static SVGElement element(CanvasTopComponent tc, String id) {
        return (SVGElement) tc.getVectorCanvas().getSVGDocument().getElementById(id);
    }

    /** Selects the elements on the editor's canvas */
    public static void select(CanvasTopComponent tc, String... ids) throws Exception {
        onEDT(() -> {
            List<SVGElement> list = new ArrayList<SVGElement>();
            for (String id : ids) {
                list.add(element(tc, id));
            }
            tc.getVectorCanvas().getCanvasSelection().setSelectionList(list);
        });
    }

    /** Runs the job on the event thread and rethrows what it threw */
    public static void onEDT(Job job) throws Exception {
        // The job may not throw from the Runnable, so its exception is kept here and rethrown on
        // the calling thread.
        final Exception[] failure = new Exception[1];
        EventQueue.invokeAndWait(() -> {
            try {
                job.run();
            } catch (Exception ex) {
                failure[0] = ex;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /** Waits (at most 20 s) until the condition, read on the event thread, holds */
    public static void waitFor(BooleanSupplier condition) throws Exception {
        final boolean[] ok = new boolean[1];
        // 400 polls 50 ms apart give the 20 s limit; the condition is read on the event thread
        // because it reads Swing state.
        for (int i = 0; i < 400; i++) {
            EventQueue.invokeAndWait(() -> ok[0] = condition.getAsBoolean());
            if (ok[0]) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not reached");
    }

    /** Lets the events already queued (e.g. by an action's invokeLater) run */
    public static void flush() throws Exception {
        // Each call queues behind what is already pending. The second also runs events that the
        // first batch queued in turn.
        EventQueue.invokeAndWait(() -> { });
        EventQueue.invokeAndWait(() -> { });
    }

    /** Waits for a showing window of the type and returns it */
    public static <T extends Window> T showing(Class<T> type) throws Exception {
        final List<T> found = new ArrayList<T>();
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    found.add(type.cast(w));
                    return true;
                }
            }
            return false;
        });
        // Not empty: waitFor returns only after an element was added.
        return found.get(0);
    }

    /** Clicks the button later on the event thread, as it may show a modal dialog */
    public static void click(AbstractButton button) {
        // doClick would block the caller until a modal dialog it opens is closed; run later, the
        // caller can go on and answer it.
        EventQueue.invokeLater(() -> button.doClick());
    }

    /** The first component of the type inside the container, or null */
    public static <T extends Component> T find(Container container, Class<T> type) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The button with the text inside the container, or null */
    public static AbstractButton button(Container container, String text) {
        for (Component c : container.getComponents()) {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
                return (AbstractButton) c;
            }
            if (c instanceof Container) {
                AbstractButton found = button((Container) c, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Records the message of a DialogDisplayer dialog (when messages is given) and presses the button */
    public static DialogJob press(final String text, final List<String> messages) {
        return d -> {
            if (messages != null) {
                messages.add(find(d, JTextArea.class).getText());
            }
            button(d, text).doClick();
        };
    }

    /**
     * Answers the modal dialogs as they show: each registration reminder with its "Evaluate
     * Software" button (when evaluate is set), the other dialogs with the jobs in turn.
     */
    public static Watcher watch(boolean evaluate, DialogJob... jobs) {
        return new Watcher(evaluate, jobs);
    }

    public static final class Watcher {
        private final List<Window> seen = new ArrayList<Window>();
        private final LinkedList<DialogJob> jobs = new LinkedList<DialogJob>();
        /**
         * The timer fires on the event thread, so seen and jobs are touched only there. failure
         * and reminders are volatile because the test thread reads them.
         */
        private final Timer timer = new Timer(50, null);
        private final boolean evaluate;
        private volatile Throwable failure;
        public volatile int reminders;

        Watcher(boolean evaluate, DialogJob... jobs) {
            this.evaluate = evaluate;
            for (DialogJob job : jobs) {
                this.jobs.add(job);
            }
            timer.addActionListener(evt -> tick());
            timer.start();
        }

        private void tick() {
            for (final Window w : Window.getWindows()) {
                // A dialog stays showing across several ticks; seen makes sure each one is
                // answered only once.
                if (!(w instanceof Dialog) || !w.isShowing() || seen.contains(w)) {
                    continue;
                }
                seen.add(w);
                final DialogJob job;
                // Reminders are answered without using up one of the jobs, so they may show at any
                // point.
                if (evaluate && w instanceof ReminderDialog) {
                    reminders++;
                    job = d -> button(d, "Evaluate Software").doClick();
                } else if (!jobs.isEmpty()) {
                    job = jobs.removeFirst();
                } else {
                    // The unexpected dialog is still disposed so the test does not hang, and done
                    // reports the failure.
                    failure = new AssertionError("unexpected dialog " + ((Dialog) w).getTitle());
                    job = d -> d.dispose();
                }
                // run later, so that a job which shows another modal dialog does not stop the timer
                EventQueue.invokeLater(() -> {
                    try {
                        job.run((Dialog) w);
                    } catch (Throwable t) {
                        failure = t;
                    }
                });
            }
        }

        /** Stops watching; fails if a job failed, a dialog was not expected or a job was left over */
        public void done() throws Throwable {
            // Stopped first, so no dialog is answered after the checks below.
            timer.stop();
            if (failure != null) {
                throw failure;
            }
            if (!jobs.isEmpty()) {
                throw new AssertionError(jobs.size() + " dialog(s) did not show");
            }
        }
    }

    /** Closes the open editors, dropping their changes */
    public static void closeEditors() throws Exception {
        onEDT(() -> {
            for (TopComponent tc : TopComponent.getRegistry().getOpened()) {
                if (tc instanceof CanvasTopComponent) {
                    ((CanvasTopComponent) tc).getSVGDataObject().setModified(false);
                    tc.close();
                }
            }
        });
    }

    private EditorTestSupport() {
    }
}
