/*
 * Dialog for entering a registration name and serial number. OK trims both texts and passes them
 * to RegistrationManager.getInstance().register. An accepted pair sets the registered flag and
 * disposes the dialog. A refused pair shows an error message and leaves the dialog open with the
 * entered text kept. Cancel and the window's close box dispose the dialog without touching the
 * flag, so isRegistered stays false on those paths.
 */
package renmevan.sketsa.registration;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import renmevan.sketsa.Application;

import org.openide.util.NbBundle;

/**
 * Window to enter the registration name and serial number. OK hands them to the
 * RegistrationManager: an accepted serial closes the window, a refused one shows an error and
 * leaves the window open.
 */
public class RegisterWindow extends JDialog {
    
    private JTextField nameField;
    private JTextArea serialArea;
    private JButton okButton;
    private JButton cancelButton;
    
    /**
     * Set to true only by the OK handler after register accepts; it never goes back to false.
     */
    private boolean registered = false;
    
    public RegisterWindow(Dialog owner, boolean modal) {
        super(owner, modal);
        
        initComponents();
    }
    
    private void initComponents() {
        // The application's full name is passed as an argument to the bundle message, which places
        // it into the title text.
        setTitle(NbBundle.getMessage(RegisterWindow.class, "CTL_RegisterWindow.Title", Application.getFullName()));
        // Closing from the title bar disposes the dialog just as Cancel does, leaving registered
        // false.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        
        // Four grid rows: name label, name field, serial label, serial area. Only the serial row
        // has weights, so any extra space from resizing goes to the serial area.
        JPanel fieldPane = new JPanel(new GridBagLayout());
        fieldPane.setBorder(BorderFactory.createEmptyBorder(12, 12, 0, 12));
        
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 0, 6, 0);
        fieldPane.add(new JLabel(NbBundle.getMessage(RegisterWindow.class, "CTL_Name.Text")), gridBagConstraints);
        
        nameField = new JTextField(30);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 0, 12, 0);
        fieldPane.add(nameField, gridBagConstraints);
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 0, 6, 0);
        fieldPane.add(new JLabel(NbBundle.getMessage(RegisterWindow.class, "CTL_SerialNumber.Text")), gridBagConstraints);
        
        // A serial is a long Base64 text, often pasted over several lines
        serialArea = new JTextArea(6, 30);
        // Wrapping keeps a long unbroken serial inside the visible width instead of one very wide
        // line.
        serialArea.setLineWrap(true);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        fieldPane.add(new JScrollPane(serialArea), gridBagConstraints);
        
        JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 12));
        okButton = new JButton(NbBundle.getMessage(RegisterWindow.class, "CTL_OK.Text"));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });
        buttonPane.add(okButton);
        
        cancelButton = new JButton(NbBundle.getMessage(RegisterWindow.class, "CTL_Cancel.Text"));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        });
        buttonPane.add(cancelButton);
        
        getContentPane().add(fieldPane, BorderLayout.CENTER);
        getContentPane().add(buttonPane, BorderLayout.SOUTH);
        // Enter in the name field triggers OK; in the serial area Enter is taken by the text area
        // as a newline.
        getRootPane().setDefaultButton(okButton);
        pack();
    }
    
    private void okButtonActionPerformed(ActionEvent evt) {
        // Trimming drops whitespace and line breaks left around a pasted value; an empty field
        // reaches register as an empty string.
        String name = nameField.getText().trim();
        String serial = serialArea.getText().trim();
        if (RegistrationManager.getInstance().register(name, serial)) {
            registered = true;
            dispose();
        } else {
            // The error box is modal to this dialog; after it closes the user can edit the fields
            // and press OK again.
            JOptionPane.showMessageDialog(this,
                    NbBundle.getMessage(RegisterWindow.class, "MSG_InvalidSerial.Text"),
                    NbBundle.getMessage(RegisterWindow.class, "MSG_InvalidSerial.Title"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Return true if the entered serial number was accepted
     */
    public boolean isRegistered() {
        // Still false if the dialog was cancelled, closed, or every attempt was refused.
        return registered;
    }
}
