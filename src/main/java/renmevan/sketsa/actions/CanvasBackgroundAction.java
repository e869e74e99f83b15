/*
 * Opens a modal dialog with background settings for the active canvas and writes them back only
 * when OK is chosen.
 */
package renmevan.sketsa.actions;

import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.tool.CanvasBackgroundPane;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.util.NbBundle;

public class CanvasBackgroundAction extends AbstractEditorAction {

    @Override
    public void performAction() {
        if (editorCookie == null) {
            return;
        }
        VectorCanvas canvas =  editorCookie.getVectorCanvas();
        CanvasBackgroundPane pane = new CanvasBackgroundPane();
        pane.setVectorCanvas(canvas);

        DialogDescriptor dialogDesc = new DialogDescriptor(pane, pane.getTitle());
        dialogDesc.setModal(true);
        // notify blocks until the modal dialog closes. Cancelling or closing it leaves the canvas
        // untouched. Unlike most actions here, this runs directly instead of being posted to the
        // event queue.
        Object choice = DialogDisplayer.getDefault().notify(dialogDesc);
        if(choice.equals(DialogDescriptor.OK_OPTION)) {
            pane.updateVectorCanvas();
        }

    }

    @Override
    public String getName() {
        return NbBundle.getMessage(CanvasBackgroundAction.class, "CTL_CanvasBackgroundAction");
    }

}
