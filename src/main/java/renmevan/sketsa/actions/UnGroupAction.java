/*
 * Ungroups the current canvas selection as a single undoable step, on the event thread. An empty
 * selection shows an error. Otherwise an undo step is started, the canvas ungroups, and on an
 * exception the step is cancelled and the error is shown. Once the step has started, it is always
 * ended and the canvas refreshed.
 */
package renmevan.sketsa.actions;

import java.awt.EventQueue;
import java.util.List;

import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.undo.DOMUndoManager;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;
import org.w3c.dom.svg.SVGElement;

public class UnGroupAction extends AbstractEditorAction {
    
    @Override
    public void performAction() {
        if (editorCookie == null) {
            return;
        }
        
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                final VectorCanvas canvas = editorCookie.getVectorCanvas();
                List<SVGElement> selectionList = canvas.getCanvasSelection().getSelectionList();
                // This check runs before any undo step is started, so an empty selection records
                // nothing.
                if (selectionList.isEmpty()) {
                    String msg = NbBundle.getMessage(UnGroupAction.class, "MSG_SelectionEmpty.Text");
                    NotifyDescriptor nd = new NotifyDescriptor.Message(msg, NotifyDescriptor.ERROR_MESSAGE);
                    DialogDisplayer.getDefault().notify(nd);
                    return;
                }
               
                DOMUndoManager undoManager = canvas.getUndoManager();
                String undoName = "UnGroup Selection";
                // Opens the undo step under this name; every edit made by ungroupSelection until
                // end() belongs to it.
                undoManager.start(undoName);
                try {
                    canvas.ungroupSelection();
                    
                } catch (Exception ex) {
                    undoManager.cancel();
                    String msg = NbBundle.getMessage(UnGroupAction.class, "MSG_CanvasException.Text");
                    // For example, a message of "  bad group " is appended as "bad group" on a new
                    // line. A null or blank message leaves only the bundle text.
                    String desc = ex.getMessage() == null ? "" : ex.getMessage().trim();
                    if (desc.length() > 0) {
                        msg = msg + System.getProperty("line.separator") + desc;
                    }
                    NotifyDescriptor nd = new NotifyDescriptor.Message(msg, NotifyDescriptor.ERROR_MESSAGE);
                    DialogDisplayer.getDefault().notify(nd);
                    
                } finally {
                    // This runs after both success and cancel, so the step opened by start() is
                    // always closed and the canvas is refreshed either way.
                    undoManager.end();
                    canvas.refresh();
                }       
            }
        });
    }
    
    public String getName() {
        return NbBundle.getMessage(UnGroupAction.class, "CTL_UnGroupAction");
    }
}
