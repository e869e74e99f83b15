/*
 * Shows a modal transform dialog for the graphics elements selected on the current canvas, and
 * applies the transform only when the user confirms. An empty selection shows an error instead of
 * a dialog. The pane is bound to the canvas before display; after OK it updates the canvas and is
 * unbound later on the event thread.
 */
package renmevan.sketsa.actions;

import java.awt.EventQueue;
import java.util.List;

import renmevan.sketsa.canvas.CanvasUtilities;
import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.tool.TransformPane;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;
import org.w3c.dom.svg.SVGElement;

public class TransformDialogAction extends AbstractEditorAction {
    
    @Override
    public void performAction() {
        if (editorCookie == null) {
            return;
        }
        final VectorCanvas canvas = editorCookie.getVectorCanvas();
        
        // The emptiness test uses the list returned by getGraphicsElement, not the raw selection
        // list.
        List<SVGElement> selectionList = CanvasUtilities.getGraphicsElement(canvas.getCanvasSelection().getSelectionList());
        if (selectionList.isEmpty()) {
            String msg = NbBundle.getMessage(FlipHorizontalAction.class, "MSG_SelectionEmpty.Text");
            NotifyDescriptor nd = new NotifyDescriptor.Message(msg, NotifyDescriptor.ERROR_MESSAGE);
            DialogDisplayer.getDefault().notify(nd);
            return;
        }
        
        final TransformPane pane = new TransformPane();
        pane.setVectorCanvas(canvas);
        
        DialogDescriptor dialogDesc = new DialogDescriptor(pane, pane.getTitle());
        dialogDesc.setModal(true);        
        // show the dialog
        Object choice = DialogDisplayer.getDefault().notify(dialogDesc);
        
        // Any result other than OK, such as cancel or closing the dialog, leaves the canvas
        // unchanged.
        if (! choice.equals(DialogDescriptor.OK_OPTION)) {
            return;
        }
        
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                // The pane applies its settings first and only then drops its canvas reference, so
                // the order here matters.
                pane.updateVectorCanvas();
                pane.setVectorCanvas(null); // dispose
            }
        });   
    }
    
    public String getName() {
        return NbBundle.getMessage(TransformDialogAction.class, "CTL_TransformDialogAction");
    }
}
