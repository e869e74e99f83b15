/*
 * Opens the image insertion dialog for the active editor's canvas, with the main window as its
 * parent.
 */
package renmevan.sketsa.actions;

import java.awt.Component;
import java.awt.EventQueue;

import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.tool.InsertImagePane;

import org.openide.util.NbBundle;
import org.openide.windows.WindowManager;

/**
 * Insert an image file to the canvas
 */
public class InsertImageAction extends AbstractEditorAction {

    @Override
    public void performAction() {
        // Without an active editor there is no canvas to insert into, so the action does nothing.
        if (editorCookie == null) return;
        // The dialog is built and shown later on the event dispatch thread, after the current
        // event has finished.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                VectorCanvas canvas = editorCookie.getVectorCanvas();
                Component mainWin = WindowManager.getDefault().getMainWindow();
                InsertImagePane.showDialog(mainWin, canvas, null);
            }
        });
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(InsertImageAction.class, "CTL_InsertImageAction");
    }
}
