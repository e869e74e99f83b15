/*
 * Lets the user pick an SVG file in a file chooser and opens it in the editor. The chosen file is
 * passed to IOUtilities.setUserDir. It is then converted to a FileObject, found as a DataObject
 * and opened through the OpenCookie from its lookup. Errors are logged as warnings rather than
 * shown to the user.
 */
package renmevan.sketsa.actions;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;

import renmevan.sketsa.io.SVGFileFilter;
import renmevan.sketsa.io.SVGFileView;
import renmevan.sketsa.util.IOUtilities;

import org.openide.cookies.OpenCookie;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CallableSystemAction;
import org.openide.windows.WindowManager;

/**
 * Action to open vector (svg) document from the file system.
 *
 */
public final class OpenAction extends CallableSystemAction {

    @Override
    public void performAction() {
        JFileChooser fc = IOUtilities.getFileChooser();
        // Only SVG files are offered: the all-files filter is removed, and directories cannot be
        // chosen as the result.
        fc.setAcceptAllFileFilterUsed(false);
        fc.setFileView(new SVGFileView());
        fc.setFileFilter(new SVGFileFilter());
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        int choice = fc.showOpenDialog(WindowManager.getDefault().getMainWindow());

        // Cancel, close or a chooser error return before setUserDir, so nothing is recorded.
        if (choice != JFileChooser.APPROVE_OPTION) return;
        File file = fc.getSelectedFile();
        // This is called before opening, so it takes effect even when the open below fails.
        IOUtilities.setUserDir(file);

        try {
            // Every exception from conversion, lookup or open is caught below, including the case
            // where the cookie cannot be found.
            DataObject data = DataObject.find(FileUtil.toFileObject(file));
            OpenCookie cookie = data.getLookup().lookup(OpenCookie.class);
            cookie.open();
        } catch (Exception ex) {
            Logger logger = Logger.getLogger(getClass().getName());
            // Failures are only logged, so the user sees no dialog when a file cannot be opened.
            logger.log(Level.WARNING, ex.getMessage(), ex);
        }
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(OpenAction.class, "CTL_OpenAction");
    }

    @Override
    protected String iconResource() {
        return NbBundle.getMessage(OpenAction.class, "ICON_OpenAction");
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }


    @Override
    protected boolean asynchronous() {
        return false;
    }
}
