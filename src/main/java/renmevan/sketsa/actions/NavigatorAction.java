/*
 * Opens the Navigator window through the shared NavigatorManager instance, deferred to the event
 * dispatch thread.
 */
package renmevan.sketsa.actions;

import java.awt.EventQueue;

import renmevan.sketsa.windows.canvas.NavigatorManager;

import org.openide.util.NbBundle;

/**
 * Action to open the Navigator window
 */
public class NavigatorAction extends AbstractEditorAction {

    @Override
    public void performAction() {
        // Unlike the editor actions, there is no editor check here, so this works even with no
        // document open.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                NavigatorManager.getInstance().openNavigator();
            }
        });
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(NavigatorAction.class, "CTL_NavigatorAction");
    }
}
