/*
 * Builds a notice panel with a bold centred heading above a read-only, word-wrapped text area
 * filled from a bundled text resource. A static helper shows that panel and also enforces a beta
 * time limit. The constructor lays out the widgets first and only then loads the text, because the
 * text area must exist before it is filled. showDialog blocks on the modal notice, then compares
 * the current time with four months past the date held in the build number, and exits the
 * application once that point has passed.
 */
package renmevan.sketsa.registration;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import renmevan.sketsa.Application;

import org.openide.LifecycleManager;

public class BetaVersionPane extends JPanel {
    

    private JLabel jLabel1;
    private JScrollPane jScrollPane1;
    private JTextArea textArea;
    
    public BetaVersionPane() {
        initComponents();

        initCustomComponents();
    }


    /**
     * Puts the heading in grid row 0, stretched across, and the scrolling text in row 1. The
     * weights of 1.0 give row 1 all extra space in both directions, and the 12-pixel top inset
     * separates it from the heading.
     */
    private void initComponents() {
        jLabel1 = new JLabel();
        jScrollPane1 = new JScrollPane();
        textArea = new JTextArea();


        setLayout(new GridBagLayout());

        jLabel1.setFont(new Font("Dialog", 1, 14));
        jLabel1.setHorizontalAlignment(SwingConstants.CENTER);

        jLabel1.setText("THANK YOU FOR TRYING SKETSA");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        add(jLabel1, gridBagConstraints);

        // Eighty columns by 24 rows set the text area's preferred size, and word wrapping breaks
        // long lines at spaces so no horizontal scrolling is needed.
        textArea.setColumns(80);
        textArea.setEditable(false);
        textArea.setFont(new java.awt.Font("Monospaced", 0, 12));
        textArea.setLineWrap(true);
        textArea.setRows(24);
        textArea.setTabSize(4);
        textArea.setWrapStyleWord(true);
        textArea.setOpaque(false);
        jScrollPane1.setViewportView(textArea);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(12, 0, 0, 0);
        add(jScrollPane1, gridBagConstraints);
    }

    private void initCustomComponents() {
        textArea.setText(loadText());
        // Moving the caret back to 0 after setText keeps the scroll pane showing the start of the
        // text rather than the end.
        textArea.setCaretPosition(0);
        // The colour comes from the look and feel's text pane background; UIManager returns null
        // when that key is not defined.
        Color color = UIManager.getColor("TextPane.background");
        textArea.setBackground(color);

    }

    /**
     * Reads the resource one character at a time using the platform default charset. If the
     * resource is missing, getResourceAsStream returns null and building the reader throws. The
     * catch then leaves the builder empty, so the pane shows blank text instead of failing.
     */
    private String loadText() {
        StringBuilder sb = new StringBuilder();
        InputStream inputStream = null;
        BufferedReader reader = null;
        try {
            inputStream = getClass().getResourceAsStream("/renmevan/sketsa/registration/BetaVersion.txt");
            reader = new BufferedReader(new InputStreamReader(inputStream));
            int c;
            while ((c = reader.read()) != -1) {
                sb.append((char)c);
            }
        } catch (Exception ex) {
            // ignore
        } finally {
            // Closing the reader also closes the stream it wraps. Each close has its own guard, so
            // a failure in the first does not skip the second.
            if (reader != null) {
                try {reader.close();} catch (Exception ex) {}
                reader = null;
            }

            if (inputStream != null) {
                try {inputStream.close();} catch (Exception ex) {}
                inputStream = null;
            }
        }

        return sb.toString();
    }
    
    /**
     * Display the dialog
     */
    public static void showDialog(Component owner) {
        BetaVersionPane pane = new BetaVersionPane();
        JOptionPane.showMessageDialog(owner, pane, Application.getFullName() + " " + 
                Application.getVersion() + " - Beta Version", JOptionPane.DEFAULT_OPTION);
        // check if it is expire
        String build = Application.getBuildNumber();
        // The build number must start with eight digits in yyyyMMdd order. A shorter or
        // non-numeric value makes substring or parseInt throw out of this method, after the notice
        // has already been shown.
        int year = Integer.parseInt(build.substring(0, 4)); // yyyy
        int month = Integer.parseInt(build.substring(4, 6)) - 1; // -1 MM Calendar.month 0 - 11
        int date = Integer.parseInt(build.substring(6, 8)); // dd

        Calendar cal = Calendar.getInstance();
        // Calendar months count from 0, so a build month of 01 becomes 0 here. Adding four months
        // below then gives month index 4 on the same day at midnight. set leaves the millisecond
        // field at its current value.
        cal.set(year, month, date, 0, 0, 0);
        // the beta stays usable for four months after the build date
        cal.add(Calendar.MONTH, 4);
        if (System.currentTimeMillis() > cal.getTimeInMillis()) {
            String msg = "<html>This beta version is already expired. Please download<br> " +
                         "the latest version from <a href='http://www.vendor.example/products/sketsa/?product=sketsa&tag=app'>" +
                         "http://www.vendor.example</a></html>";
            JOptionPane.showMessageDialog(owner, msg, Application.getFullName() + " " +
                    Application.getVersion(), JOptionPane.INFORMATION_MESSAGE);
            // The application is shut down through the platform lifecycle manager, and only after
            // the user has dismissed the expiry message.
            LifecycleManager.getDefault().exit();
        }
    }
    
}
