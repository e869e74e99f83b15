/*
 * Asks the user for new document settings in a modal dialog, builds an SVG document from them and
 * opens it in an editor. The dialog repeats until the values validate or the user leaves it. The
 * document is then put into a fresh in-memory file, named from a running counter, so it opens like
 * any other SVG data object. Failures after the dialog are shown in an error message.
 */
package renmevan.sketsa.actions;

import renmevan.sketsa.loaders.SVGDataObject;
import renmevan.sketsa.tool.NewDocumentPane;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.cookies.OpenCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileSystem;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CallableSystemAction;
import org.w3c.dom.svg.SVGDocument;

/**
 * Action which creates a new SVG document and opens it.
 */
public final class NewAction extends CallableSystemAction {

    /**
     * This is static and only ever incremented, so numbering continues across every use of the
     * action in the session.
     */
    private static int counter = 1;

    @Override
    public void performAction() {
        SVGDocument doc = null;

        NewDocumentPane newDocPane = new NewDocumentPane();
        DialogDescriptor dialogDesc = new DialogDescriptor(newDocPane, newDocPane.getTitle());
        dialogDesc.setModal(true);
        DialogDisplayer dialogDisplayer = DialogDisplayer.getDefault();

        boolean valid = false;
        // The same descriptor and pane are shown again on each pass, so the values typed by the
        // user remain when validation fails.
        while (!valid) {
            Object choice = dialogDisplayer.notify(dialogDesc);
            // Any result other than OK, including closing the dialog, ends the loop with doc still
            // null.
            if (choice.equals(DialogDescriptor.OK_OPTION)) {
                try {
                    newDocPane.validateValue();
                    doc = newDocPane.createSVGDocument();
                    valid = true;
                } catch (Exception ex) {
                    // value not valid, get the user to correct it.
                    NotifyDescriptor nd = new NotifyDescriptor.Message(ex.getMessage(), NotifyDescriptor.ERROR_MESSAGE);
                    DialogDisplayer.getDefault().notify(nd);
                    // An exception from validateValue or createSVGDocument reopens the dialog
                    // after its message has been shown.
                    valid = false; // stay
                }
            } else { // cancel or close
                valid = true;
            }
        }

        if (doc == null) {
            // user cancelled, do nothing
            return;
        }

        // The counter is read and then incremented, so the first document gets 1 in the localized
        // name pattern and the next one gets 2.
        String name = NbBundle.getMessage(NewAction.class, "MSG_NewDocumentName.Text", new Object[]{new Integer(counter++)});
        try {
            /**
             * Create SVG in memory filesystem
             */
            FileSystem fs = FileUtil.createMemoryFileSystem();
            // Each document gets its own memory file system, so counter names never clash at its
            // root. The cast below needs the svg file to be found as an SVGDataObject.
            FileObject fob = fs.getRoot().createData(name, "svg");
            DataObject data = DataObject.find(fob);

            ((SVGDataObject)data).setSVGDocument(doc, false);

            // Opening goes through the data object's OpenCookie, the same path used for a file on
            // disk.
            OpenCookie cookie = data.getCookie(OpenCookie.class);
            cookie.open();

        } catch (Exception ex) {
            NotifyDescriptor nd = new NotifyDescriptor.Message(ex.getMessage(), NotifyDescriptor.ERROR_MESSAGE);
            DialogDisplayer.getDefault().notify(nd);
        }
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(NewAction.class, "CTL_NewAction");
    }

    @Override
    protected String iconResource() {
        return NbBundle.getMessage(NewAction.class, "ICON_NewAction");
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }


    @Override
    protected boolean asynchronous() {
        // The action runs synchronously on the calling thread, which is where the modal dialog
        // above is shown.
        return false;
    }
}
