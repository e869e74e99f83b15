package renmevan.sketsa.xmleditor;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * The pane of the modal Replace dialog. Its buttons fire "value_property" with 0 (find next),
 * 1 (replace and find next) or 2 (replace all).
 */
public class ReplacePane extends FindPane {
    
    private JComboBox<String> replaceComboBox;
    private List<String> replaceTextHistory = new ArrayList<String>();
    private String replaceText;
    
    /** Creates new ReplacePane */
    public ReplacePane() {
        title = bundle.getString("CTL_Replace.Title");
        
        replaceComboBox = new JComboBox<String>();
        replaceComboBox.setEditable(true);
        // a fixed width, whatever the length of the texts
        replaceComboBox.setPrototypeDisplayValue("MMMMMMMMMMMMMMMMMMMM");
        addRow(1, new JLabel(bundle.getString("CTL_ReplaceText.Text")), replaceComboBox);
        
        // before the Close button
        buttonPane.add(createButton(bundle.getString("CTL_Replace.Text"), 1), 1);
        // Replace All goes right after Replace, so both stay before Close.
        buttonPane.add(createButton(bundle.getString("CTL_ReplaceAll.Text"), 2), 2);
    }
    
    protected void fireValue(int value) {
        // an empty replace text is kept too: it deletes the found text
        replaceText = String.valueOf(replaceComboBox.getEditor().getItem());
        // Only non-empty texts go into the history, though an empty text is still returned by
        // getReplaceText.
        if (replaceText.length() > 0) {
            addToHistory(replaceTextHistory, replaceText, replaceComboBox);
        }
        super.fireValue(value);
    }
    
    public void showDialog(Component parent) {
        // The history is loaded into the combo on every opening, so a list set with
        // setReplaceTextHistory shows up the next time.
        setHistory(replaceTextHistory, replaceComboBox);
        super.showDialog(parent);
    }
    
    /** Returns the replace text of the last button press, or null before any */
    public String getReplaceText() {
        return replaceText;
    }
    
    public void setReplaceTextHistory(List<String> history) {
        // The given list is copied, so later dialog use does not change the caller's list. Null
        // gives an empty history.
        replaceTextHistory = history == null ? new ArrayList<String>() : new ArrayList<String>(history);
    }
    
    /** Returns the replace texts, latest first; never null */
    public List<String> getReplaceTextHistory() {
        // This is the live list rather than a copy, and it grows as texts are used.
        return replaceTextHistory;
    }
}
