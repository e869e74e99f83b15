/*
 * Redraws the active editor's canvas when the user asks for it, on the event dispatch thread.
 * Without an active editor it does nothing.
 */
package renmevan.sketsa.actions;

import java.awt.EventQueue;

import org.openide.util.NbBundle;

/**
 * Action to manually refresh the Canvas display
 */
public class RefreshAction extends AbstractEditorAction {

    @Override
    public void performAction() {
        if (editorCookie == null) return;
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                editorCookie.getVectorCanvas().refresh();
            }
        });
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(RefreshAction.class, "CTL_RefreshAction");
    }
}
