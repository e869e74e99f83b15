/*
 * Groups the current selection of the active editor as one undoable step on the event dispatch
 * thread. An empty selection only shows an error. Otherwise the canvas groups the selection
 * between undo start and end. Any exception cancels the recorded changes and reports a localized
 * message with the exception text.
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
 * Group Action
 */
public class GroupAction extends AbstractEditorAction {
    @Override
    public void performAction() {
        if (editorCookie == null) {
            return;
        }
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                VectorCanvas canvas = editorCookie.getVectorCanvas();
                // Unlike the flip actions, the raw selection is checked here, not only its
                // graphics elements.
                List<SVGElement> selectionList = canvas.getCanvasSelection().getSelectionList();
                if (selectionList.isEmpty()) {
                    String msg = NbBundle.getMessage(GroupAction.class, "MSG_SelectionEmpty.Text");
                    NotifyDescriptor nd = new NotifyDescriptor.Message(msg, NotifyDescriptor.ERROR_MESSAGE);
                    DialogDisplayer.getDefault().notify(nd);
                    return;
                }

                DOMUndoManager undoManager = canvas.getUndoManager();
                undoManager.start("Group Selection");
                try {
                    canvas.groupSelection();
                } catch (Exception ex) {
                    // cancel all events dispatched since start
                    undoManager.cancel();
                    String msg = NbBundle.getMessage(GroupAction.class, "MSG_CanvasException.Text");
                    // A null or blank exception message adds nothing. For example, " bad node " is
                    // trimmed to "bad node" and appended on a new line after the localized text.
                    String desc = ex.getMessage() == null ? "" : ex.getMessage().trim();
                    if (desc.length() > 0) {
                        msg = msg + System.getProperty("line.separator") + desc; // NOI18N
                    }
                    NotifyDescriptor nd = new NotifyDescriptor.Message(msg, NotifyDescriptor.ERROR_MESSAGE);
                    DialogDisplayer.getDefault().notify(nd);
                    return;
                } finally {
                    // Runs after the catch returns too, so the undo record is always closed and
                    // the canvas redrawn.
                    undoManager.end();
                    canvas.refresh();
                }
            }
        });
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(GroupAction.class, "CTL_GroupAction");
    }
}
