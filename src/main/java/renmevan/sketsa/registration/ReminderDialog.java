/*
 * Shows the evaluation notice as a modal, fixed-size dialog with buttons to buy, to enter a serial
 * and to keep evaluating; RegistrationManager.showReminder opens it. initComponents builds the
 * fixed layout. initCustomComponents then sets the title, the default button and the expiry line
 * from RegistrationManager's elapsed days and expiry time. The window's close control does
 * nothing, so the dialog goes away only through the evaluate button or after a successful serial
 * entry.
 */
package renmevan.sketsa.registration;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.text.DateFormat;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import renmevan.sketsa.Application;

import org.openide.awt.HtmlBrowser;
import org.openide.util.NbBundle;

public class ReminderDialog extends JDialog {

    private JPanel buttonPane;
    private JButton buyButton;
    private JButton evaluateButton;
    private JLabel expireLabel;
    private JPanel infoPane;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JPanel jPanel1;
    private JSeparator jSeparator1;
    private JSeparator jSeparator2;
    private JButton registerButton;
    
    public ReminderDialog(Frame parent, boolean modal) {
        super(parent, modal);
        
        initComponents();
        initCustomComponents();
    }


    /**
     * infoPane stacks every widget in column 0 by gridy, so the row numbers set the order, not the
     * order of the add calls. The buy button, though added later, sits at row 5 between the
     * ordering text and the first separator, and the expiry label at row 10 comes last.
     */
    private void initComponents() { 
        jPanel1 = new JPanel();
        infoPane = new JPanel();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        jLabel6 = new JLabel();
        jLabel7 = new JLabel();
        jSeparator1 = new JSeparator();
        jLabel4 = new JLabel();
        jLabel5 = new JLabel();
        jSeparator2 = new JSeparator();
        buyButton = new JButton();
        expireLabel = new JLabel();
        buttonPane = new JPanel();
        registerButton = new JButton();
        evaluateButton = new JButton();


        setResizable(false);
        // Twelve-pixel empty border on the top and sides; the button row's FlowLayout gaps provide
        // the spacing at the bottom.
        jPanel1.setBorder(BorderFactory.createEmptyBorder(12, 12, 0, 12));
        jPanel1.setLayout(new BorderLayout());

        infoPane.setLayout(new GridBagLayout());

        jLabel1.setFont(jLabel1.getFont().deriveFont(jLabel1.getFont().getStyle() | Font.BOLD));
        jLabel1.setText("THANK YOU FOR TRYING SKETSA");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(0, 0, 12, 0);
        infoPane.add(jLabel1, gridBagConstraints);

        jLabel2.setText("This is a fully functional unregistered version for evaluation purpose only.");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        infoPane.add(jLabel2, gridBagConstraints);

        jLabel3.setText("The registered version does not display this notice.");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        infoPane.add(jLabel3, gridBagConstraints);

        jLabel6.setText("You can order the registration version from http://www.vendor.example");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.insets = new Insets(12, 0, 0, 0);
        infoPane.add(jLabel6, gridBagConstraints);

        jLabel7.setText("or authorized dealers only.");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        infoPane.add(jLabel7, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        // A horizontal separator has no preferred width of its own, so fill BOTH stretches it to
        // the column width set by the widest label.
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        infoPane.add(jSeparator1, gridBagConstraints);

        jLabel4.setText("I understand that I may use Sketsa only for evaluation purposes, and");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.insets = new Insets(12, 0, 0, 0);
        infoPane.add(jLabel4, gridBagConstraints);

        jLabel5.setText("any other use requires payment of the registration fees.");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.insets = new Insets(0, 0, 12, 0);
        infoPane.add(jLabel5, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 9;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        infoPane.add(jSeparator2, gridBagConstraints);

        buyButton.setText("Buy Now!");
        buyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buyButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.ipadx = 20;
        gridBagConstraints.insets = new Insets(12, 0, 12, 0);
        infoPane.add(buyButton, gridBagConstraints);

        // Placeholder text; initCustomComponents replaces it with the computed expiry line.
        expireLabel.setText("This evaluation period will expire in: 31 Dec 2013");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.insets = new Insets(12, 0, 0, 0);
        infoPane.add(expireLabel, gridBagConstraints);

        jPanel1.add(infoPane, BorderLayout.CENTER);

        buttonPane.setLayout(new FlowLayout(FlowLayout.CENTER, 12, 12));

        registerButton.setText("Enter Serial Number");
        registerButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                registerButtonActionPerformed(evt);
            }
        });
        buttonPane.add(registerButton);

        evaluateButton.setText("Evaluate Software");
        evaluateButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                evaluateButtonActionPerformed(evt);
            }
        });
        buttonPane.add(evaluateButton);

        jPanel1.add(buttonPane, BorderLayout.SOUTH);

        getContentPane().add(jPanel1, BorderLayout.NORTH);

        // Packing sizes the dialog to its preferred size, and setResizable(false) keeps it there.
        pack();
    }

    private void evaluateButtonActionPerformed(ActionEvent evt) {
        setVisible(false);
    }

    private void registerButtonActionPerformed(ActionEvent evt) {
        // RegisterWindow is modal, so setVisible blocks until it closes. This dialog hides only if
        // isRegistered then reports success; otherwise the reminder stays up.
        RegisterWindow dialog = new RegisterWindow(this, true);
        dialog.pack();
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        if (dialog.isRegistered()) {
            setVisible(false);
        }
    }

    private void buyButtonActionPerformed(ActionEvent evt) {
        try {
            // Opens the purchase page in the platform browser. A malformed URL or a display
            // failure is swallowed, and the dialog stays open.
            HtmlBrowser.URLDisplayer.getDefault().showURL(
                    new URL("http://www.vendor.example/purchase/?product=sketsa&tag=app"));
        } catch (Exception ex) {
            // ignore
        }
    }
    
    private void initCustomComponents() {
        setTitle("Evaluate " + Application.getFullName());
        // With the close control disabled, the user must choose a button, and Enter triggers the
        // serial entry button.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        getRootPane().setDefaultButton(registerButton);
        registerButton.requestFocusInWindow();
        
        // day counts whole days since the evaluation start, and the date shown is that start plus
        // the evaluation length, in the locale's medium style. The verb and colour follow day
        // alone: on day 0 the label uses "will" in the default colour, and from day 1 on it uses
        // "was" in red.
        int day = RegistrationManager.getInstance().getElapsedDays();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(RegistrationManager.getInstance().getExpiredMillis());
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
        String date = df.format(cal.getTime());
        String verb = "will";
        if (day > 0) {
            verb = "was";
        }
        // The bundle pattern receives the verb and the formatted date as its two arguments.
        String text = NbBundle.getMessage(ReminderDialog.class, "LBL_EvaluationExpireIn", verb, date);
        expireLabel.setText(text);
        if (day > 0) {
            expireLabel.setForeground(Color.red);
        }
    }

}
