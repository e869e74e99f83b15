package renmevan.sketsa.options;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import renmevan.swing.button.ColorChooserButton;

/**
 * Options page for the syntax colouring of the source editor: one row per syntax name of
 * CodeColoringOptions, with its font (family, style, size) and its colour. refreshOptions copies
 * the current values into the controls, and applyChanges writes them back.
 */
public class CodeColoringOptionsPane extends AbstractOptionsPane {
    /**
     * The bundle needs a key "CTL_<name>.Text" for every syntax name, or getString throws
     * MissingResourceException.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle("renmevan.sketsa.options.CodeColoringOptionsPane");

    /** The controls of each syntax name, sorted by name */
    Map<String, SyntaxControls> controlsMap;

    /** Creates new form CodeColoringOptionsPane */
    public CodeColoringOptionsPane() {
        super();
        initComponents();
    }

    private void initComponents() {
        setLayout(new GridBagLayout());
        // A TreeMap, so the rows appear sorted by syntax name.
        controlsMap = new TreeMap<String, SyntaxControls>();

        // Only the families installed on this machine can be chosen.
        String[] families = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        // The index of each entry is its Font style: PLAIN 0, BOLD 1, ITALIC 2, BOLD|ITALIC 3.
        String[] styles = new String[] {
            bundle.getString("CTL_Plain.Text"),
            bundle.getString("CTL_Bold.Text"),
            bundle.getString("CTL_Italic.Text"),
            bundle.getString("CTL_BoldItalic.Text")};

        // Header row 0 has five columns, matching the five controls of each row.
        String[] headers = new String[] {"CTL_Syntax.Text", "CTL_Font.Text", "CTL_Style.Text",
                "CTL_Size.Text", "CTL_Color.Text"};
        for (int i = 0; i < headers.length; i++) {
            add(new JLabel(bundle.getString(headers[i])), createConstraints(i, 0));
        }

        // The rows come from the syntax names present when the page is built. Names added later
        // get no row.
        for (String syntaxName : CodeColoringOptions.getInstance().getSyntaxFontMap().keySet()) {
            controlsMap.put(syntaxName, new SyntaxControls(families, styles));
        }

        int row = 1;
        for (Map.Entry<String, SyntaxControls> entry : controlsMap.entrySet()) {
            SyntaxControls controls = entry.getValue();
            // The label key is made from the syntax name: a name "x" looks up "CTL_x.Text".
            add(new JLabel(bundle.getString("CTL_" + entry.getKey() + ".Text")), createConstraints(0, row));
            add(controls.familyCombo, createConstraints(1, row));
            add(controls.styleCombo, createConstraints(2, row));
            add(controls.sizeSpinner, createConstraints(3, row));
            add(controls.colorButton, createConstraints(4, row));
            row++;
        }

        // Empty panel that takes all extra space, keeping the rows at the top left.
        GridBagConstraints gridBagConstraints = createConstraints(0, row);
        // Spans all five columns of the rows above.
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(new JPanel(), gridBagConstraints);
    }

    private GridBagConstraints createConstraints(int x, int y) {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = x;
        gridBagConstraints.gridy = y;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        // 6 pixels above each control and 12 to its right.
        gridBagConstraints.insets = new Insets(6, 0, 0, 12);
        return gridBagConstraints;
    }

    @Override
    public void refreshOptions() {
        CodeColoringOptions opts = CodeColoringOptions.getInstance();
        for (Map.Entry<String, SyntaxControls> entry : controlsMap.entrySet()) {
            SyntaxControls controls = entry.getValue();
            Font font = opts.getSyntaxFont(entry.getKey());
            // A family that is not installed leaves the combo's selection unchanged.
            controls.familyCombo.setSelectedItem(font.getFamily());
            // The style index is the Font style, which is always one of 0 to 3, matching the order
            // of styles.
            controls.styleCombo.setSelectedIndex(font.getStyle());
            // Boxed to Integer, the type of the spinner model, which applyChanges casts back.
            controls.sizeSpinner.setValue(font.getSize());
            controls.colorButton.setColor(opts.getSyntaxForeground(entry.getKey()));
        }
    }

    @Override
    public void applyChanges() {
        CodeColoringOptions opts = CodeColoringOptions.getInstance();
        for (Map.Entry<String, SyntaxControls> entry : controlsMap.entrySet()) {
            SyntaxControls controls = entry.getValue();
            // This is the inverse of refreshOptions: the selected style index becomes the Font
            // style.
            Font font = new Font((String) controls.familyCombo.getSelectedItem(),
                    controls.styleCombo.getSelectedIndex(), (Integer) controls.sizeSpinner.getValue());
            opts.setSyntaxFont(entry.getKey(), font);
            opts.setSyntaxForeground(entry.getKey(), controls.colorButton.getColor());
        }
    }

    /**
     * The font and colour controls of one syntax name.
     */
    static class SyntaxControls {
        JComboBox<String> familyCombo;
        JComboBox<String> styleCombo;
        JSpinner sizeSpinner;
        ColorChooserButton colorButton;

        SyntaxControls(String[] families, String[] styles) {
            familyCombo = new JComboBox<>(new DefaultComboBoxModel<>(families));
            styleCombo = new JComboBox<>(new DefaultComboBoxModel<>(styles));
            // Sizes from 1 up, with no upper bound.
            sizeSpinner = new JSpinner(new SpinnerNumberModel(Integer.valueOf(12), Integer.valueOf(1), null, Integer.valueOf(1)));
            ((JSpinner.DefaultEditor) sizeSpinner.getEditor()).getTextField().setColumns(3);
            colorButton = new ColorChooserButton();
            colorButton.setText(" ");
            colorButton.setFocusPainted(false);
        }
    }
}
