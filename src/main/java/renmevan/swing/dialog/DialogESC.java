package renmevan.swing.dialog;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Creates dialogs that close when the Esc key is pressed.
 */
public class DialogESC {

    /**
     * The same key links the Esc keystroke in the input map to the action in the action map.
     */
    private static final String CLOSE_ACTION_KEY = "dialog_esc_close";

    /**
     * Only the static factory is meant to be used.
     */
    private DialogESC() {
    }

    /**
     * Creates a dialog owned by the window of the given component. Esc closes it just like the
     * window's close box does, so its default close operation applies.
     * @param parent a component inside the owner window
     * @param title the dialog title
     * @param modal true for a modal dialog
     * @return the new dialog
     */
    public static JDialog createDialog(Component parent, String title, boolean modal) {
        final JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(parent), title,
                modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);

        JRootPane rootPane = dialog.getRootPane();
        // WHEN_IN_FOCUSED_WINDOW makes Esc work whichever component in the dialog has the focus.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), CLOSE_ACTION_KEY);
        rootPane.getActionMap().put(CLOSE_ACTION_KEY, new AbstractAction() {
            public void actionPerformed(ActionEvent evt) {
                // WINDOW_CLOSING is sent instead of hiding the dialog. The window listeners and
                // the default close operation then run, just as for the close box.
                dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
            }
        });
        return dialog;
    }
}
