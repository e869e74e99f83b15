package renmevan.sketsa.xmleditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import renmevan.swing.dialog.DialogESC;

/**
 * The pane of the modal Find dialog. Each button press fires the property "value_property"
 * with the button's value (0 = find next) while the dialog stays open; the old value is null,
 * so pressing the same button again fires again.
 */
public class FindPane extends JPanel {
    
    public static final String VALUE_PROPERTY = "value_property";
    public static final String CASE_SENSITIVE_OPTION = "case_sensitive";
    
    /**
     * Loaded once for the class; it supplies every label and the title.
     */
    protected static ResourceBundle bundle = ResourceBundle.getBundle("renmevan.sketsa.xmleditor.FindPane");
    
    /** The dialog title */
    protected String title;
    /** The rows of labels and text boxes; the find text is row 0, the options row 2 */
    protected JPanel fieldPane;
    /** The buttons, with Close last */
    protected JPanel buttonPane;
    
    private JComboBox<String> findComboBox;
    private JCheckBox caseCheckBox;
    private JButton findNextButton;
    /**
     * Latest first, with no duplicates and no size limit.
     */
    private List<String> findTextHistory = new ArrayList<String>();
    private String findText;
    /**
     * Set by showDialog(); a new dialog is made on each call.
     */
    private JDialog dialog;
    
    /** Creates new FindPane */
    public FindPane() {
        title = bundle.getString("CTL_Find.Title");
        
        setLayout(new BorderLayout(8, 8));
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        
        fieldPane = new JPanel(new GridBagLayout());
        findComboBox = new JComboBox<String>();
        findComboBox.setEditable(true);
        // a fixed width, whatever the length of the texts
        findComboBox.setPrototypeDisplayValue("MMMMMMMMMMMMMMMMMMMM");
        addRow(0, new JLabel(bundle.getString("CTL_FindText.Text")), findComboBox);
        caseCheckBox = new JCheckBox(bundle.getString("CTL_CaseSensitive.Text"));
        // Row 1 is left empty, and GridBagLayout gives an empty row no height. With no label the
        // check box sits in column 1, under the combo box.
        addRow(2, null, caseCheckBox);
        add(fieldPane, BorderLayout.CENTER);
        
        JPanel eastPane = new JPanel(new BorderLayout());
        // One column of equal-width buttons, 4 pixels apart.
        buttonPane = new JPanel(new GridLayout(0, 1, 0, 4));
        findNextButton = createButton(bundle.getString("CTL_FindNext.Text"), 0);
        buttonPane.add(findNextButton);
        JButton closeButton = new JButton(bundle.getString("CTL_Close.Text"));
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dialog.dispose();
            }
        });
        buttonPane.add(closeButton);
        // North, so the buttons keep their height instead of filling the side.
        eastPane.add(buttonPane, BorderLayout.NORTH);
        add(eastPane, BorderLayout.EAST);
    }
    
    /** Adds a label (or null) and a component as the row of fieldPane at gridy */
    protected void addRow(int gridy, JLabel label, Component comp) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = gridy;
        // 4 pixels below and to the right of every cell.
        c.insets = new Insets(0, 0, 4, 4);
        c.anchor = GridBagConstraints.WEST;
        if (label != null) {
            label.setLabelFor(comp);
            fieldPane.add(label, c);
        }
        // The component always goes in column 1, so rows with and without a label line up.
        c.gridx = 1;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        fieldPane.add(comp, c);
    }
    
    /** Creates a button that fires its value */
    protected JButton createButton(String text, final int value) {
        JButton button = new JButton(text);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                fireValue(value);
            }
        });
        return button;
    }
    
    /**
     * Takes the entered texts and fires the value; without a find text nothing happens.
     */
    protected void fireValue(int value) {
        // Read from the editor, so text just typed counts. It is not trimmed, so spaces are
        // searched for as typed.
        String text = String.valueOf(findComboBox.getEditor().getItem());
        if (text.length() == 0) {
            return;
        }
        findText = text;
        addToHistory(findTextHistory, text, findComboBox);
        // value is boxed to an Integer for the event.
        firePropertyChange(VALUE_PROPERTY, null, value);
    }
    
    /** Moves the text to the top of the history, and shows the history in the combo box */
    protected static void addToHistory(List<String> history, String text, JComboBox<String> comboBox) {
        // A repeated text moves to the top; for example, [b, a, c] plus a gives [a, b, c].
        history.remove(text);
        history.add(0, text);
        setHistory(history, comboBox);
    }
    
    /** Shows the history in the combo box, its latest text selected */
    protected static void setHistory(List<String> history, JComboBox<String> comboBox) {
        // A new model on each call. It selects its first item, the latest text, and selects
        // nothing when the history is empty.
        comboBox.setModel(new DefaultComboBoxModel<String>(history.toArray(new String[history.size()])));
    }
    
    /** Shows this pane in a modal dialog and returns when it is closed
     * @param parent a component in the owner window
     */
    public void showDialog(Component parent) {
        // Reloaded here, since setFindTextHistory() may have replaced the list after construction.
        setHistory(findTextHistory, findComboBox);
        dialog = DialogESC.createDialog(parent, title, true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setContentPane(this);
        // Enter in the dialog presses Find Next.
        dialog.getRootPane().setDefaultButton(findNextButton);
        // Packed before placing, so the centering uses the final size.
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        // Blocks until the dialog is closed, since it is modal.
        dialog.setVisible(true);
    }
    
    /** Returns the text of the last button press, or null before any */
    public String getFindText() {
        return findText;
    }
    
    public void setFindTextHistory(List<String> history) {
        // Copied, so later finds do not change the caller's list; null starts an empty history.
        findTextHistory = history == null ? new ArrayList<String>() : new ArrayList<String>(history);
    }
    
    /** Returns the find texts, latest first; never null */
    public List<String> getFindTextHistory() {
        // The list itself, not a copy.
        return findTextHistory;
    }
    
    /** Returns the options: "case_sensitive" as a Boolean */
    public Map<String, Object> getOptionMap() {
        Map<String, Object> optionMap = new HashMap<String, Object>();
        optionMap.put(CASE_SENSITIVE_OPTION, caseCheckBox.isSelected());
        // A new map on each call.
        return optionMap;
    }
}
