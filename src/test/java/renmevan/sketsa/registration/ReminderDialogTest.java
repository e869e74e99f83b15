/*
 * Shows the reminder from the event thread and answers it as a user would, checking that it closes
 * on Evaluate and that a made-up serial is refused without registering.
 */
package renmevan.sketsa.registration;

import static org.junit.Assert.*;
import static renmevan.sketsa.loaders.EditorTestSupport.*;

import java.awt.EventQueue;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.Test;

/** The registration reminder as the user answers it; the copy stays an unregistered evaluation copy */
public class ReminderDialogTest {

    /**
     * Written on the event thread and polled from the test thread, hence volatile.
     */
    private volatile boolean returned;

    private ReminderDialog showReminder() throws Exception {
        returned = false;
        // invokeLater leaves the test thread free to find and click the dialog while showReminder
        // runs; returned turns true only once that call comes back.
        EventQueue.invokeLater(() -> {
            RegistrationManager.getInstance().showReminder();
            returned = true;
        });
        return showing(ReminderDialog.class);
    }

    @Test
    public void evaluateClosesTheReminder() throws Exception {
        ReminderDialog reminder = showReminder();
        click(button(reminder, "Evaluate Software"));
        waitFor(() -> returned);
        assertFalse(reminder.isShowing());
    }

    @Test
    public void madeUpSerialIsRefusedAndTheWindowStaysOpen() throws Exception {
        ReminderDialog reminder = showReminder();
        click(button(reminder, "Enter Serial Number"));
        RegisterWindow register = showing(RegisterWindow.class);
        onEDT(() -> {
            find(register, JTextField.class).setText("Test User");
            find(register, JTextArea.class).setText("QUJDREVGR0hJSktMTU5PUA==");
        });
        click(button(register, "OK"));
        // The error message appears as a window owned by the register window; the wait needs it
        // both present and showing.
        waitFor(() -> register.getOwnedWindows().length > 0 && register.getOwnedWindows()[0].isShowing());
        JDialog error = (JDialog) register.getOwnedWindows()[0];
        JOptionPane pane = find(error, JOptionPane.class);
        assertEquals("The serial number is not valid.", pane.getMessage());
        // Setting the option pane's value closes its dialog as pressing OK would.
        onEDT(() -> pane.setValue(JOptionPane.OK_OPTION));
        waitFor(() -> !error.isShowing());
        assertTrue(register.isShowing());
        assertFalse(register.isRegistered());

        click(button(register, "Cancel"));
        waitFor(() -> !register.isShowing());
        // Cancelling registration returns to the reminder, which is still up.
        assertTrue(reminder.isShowing());
        click(button(reminder, "Evaluate Software"));
        waitFor(() -> returned);
        assertEquals(-1, RegistrationManager.getInstance().getElapsedChecked());
    }
}
