/*
 * Runs Save As for the active editor's data object. It looks up the object's SaveAsCookie and
 * calls it later on the event dispatch thread.
 */
package renmevan.sketsa.actions;

import java.awt.EventQueue;

import renmevan.sketsa.cookies.SaveAsCookie;
import renmevan.sketsa.loaders.SVGDataObject;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;

/**
 * Action to do Save As on the current loaded SVG document
 *
 */
public class SaveAsAction extends AbstractEditorAction {

    @Override
    public void performAction() {
        if (editorCookie == null) return;
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    SVGDataObject data = editorCookie.getSVGDataObject();
                    // The cookie comes from the data object's lookup, not from the editor itself.
                    SaveAsCookie cookie = data.getLookup().lookup(SaveAsCookie.class);
                    cookie.saveAs();
                } catch (Exception ex) {
                    // Any exception from the lookup or the save is shown to the user as an error
                    // dialog with its message.
                    NotifyDescriptor nd = new NotifyDescriptor.Message(ex.getMessage(), NotifyDescriptor.ERROR_MESSAGE);
                    DialogDisplayer.getDefault().notify(nd);
                }
            }
        });
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(SaveAsAction.class, "CTL_SaveAsAction");
    }
}
