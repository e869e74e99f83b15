/*
 * Brings the selected shapes to the top of the SVG document's order as one undoable edit. On the
 * event dispatch thread it checks the selection, starts an undo unit, and lets the canvas do the
 * reordering. The unit is ended and the canvas refreshed whether or not that throws. Errors reach
 * the user as a message dialog rather than an exception.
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

/**
 * Move the currently selected shape(s) to the topmost of the document
 */
public class MoveTopAction extends AbstractEditorAction {

    @Override
    public void performAction() {
        if (editorCookie == null) return;
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                VectorCanvas canvas = editorCookie.getVectorCanvas();
                List<SVGElement> selectList = canvas.getCanvasSelection().getSelectionList();
                // With nothing selected, an error is shown and the method returns before the undo
                // manager is started.
                if (selectList.isEmpty()) {
                    String msg = NbBundle.getMessage(MoveTopAction.class, "MSG_SelectionEmpty.Text"); // NOI18N
                    NotifyDescriptor nd = new NotifyDescriptor.Message(msg, NotifyDescriptor.ERROR_MESSAGE);
                    DialogDisplayer.getDefault().notify(nd);
                    return;
                }
                // start  modification
                DOMUndoManager undoManager = canvas.getUndoManager();
                undoManager.start("Move Top");

                try {
                    canvas.moveTopSelection();
                } catch (Exception ex) {
                    // The failed edit is cancelled in the undo manager; end is still called by the
                    // finally block that follows.
                    undoManager.cancel();
                    String msg = NbBundle.getMessage(MoveTopAction.class, "MSG_CanvasException.Text"); // NOI18N
                    // A missing or whitespace-only message gives no extra line. Any other message
                    // is trimmed and appended after a line separator.
                    String desc = ex.getMessage() == null ? "" : ex.getMessage().trim();
                    if (desc.length() > 0) {
                        msg = msg + System.getProperty("line.separator") + desc; // NOI18N
                    }
                    NotifyDescriptor nd = new NotifyDescriptor.Message(msg, NotifyDescriptor.ERROR_MESSAGE);
                    DialogDisplayer.getDefault().notify(nd);
                    return;
                } finally {
                    // This runs even after the return in the catch block, which keeps start and
                    // end paired and always redraws the canvas.
                    undoManager.end();
                    canvas.refresh();
                }
            }
        });
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(MoveTopAction.class, "CTL_MoveTopAction");
    }
}
