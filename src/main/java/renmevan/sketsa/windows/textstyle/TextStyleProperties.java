package renmevan.sketsa.windows.textstyle;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.canvas.event.CanvasSelectionAdapter;
import renmevan.sketsa.canvas.event.CanvasSelectionEvent;
import renmevan.sketsa.canvas.event.CanvasSelectionListener;
import renmevan.sketsa.canvas.text.TextCaret;
import renmevan.sketsa.canvas.text.TextEditor;
import renmevan.sketsa.options.FontSetOptions;
import renmevan.sketsa.undo.DOMUndoManager;
import renmevan.sketsa.util.DOMUtilities;
import renmevan.sketsa.util.DataTypeUtilities;

import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.ViewCSS;
import org.w3c.dom.svg.SVGElement;
import org.w3c.dom.svg.SVGStylable;
import org.w3c.dom.svg.SVGTextContentElement;

/**
 * Properties panel for the text style of the selected text elements: font-family, font-size,
 * font-weight, font-style and text-anchor. It follows the selection of the canvas itself. While
 * a text is edited in place with characters selected, a change goes to those characters only.
 */
public class TextStyleProperties extends JPanel {
    /**
     * Loaded once for the class; it supplies the labels, the tooltip and the error title.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle("renmevan.sketsa.windows.textstyle.TextStyleProperties"); // NOI18N
    private static final String[] FONT_SIZES = {"8", "9", "10", "11", "12", "14", "16", "18", "20", "24", "28", "36", "48", "72"};
    /**
     * The numeric entries match a computed weight as it comes; 400 and 700 are shown by name
     * instead, see refresh().
     */
    private static final String[] FONT_WEIGHTS = {"normal", "bold", "bolder", "lighter", "100", "200", "300", "400", "500", "600", "700", "800", "900"};
    private static final String[] FONT_STYLES = {"normal", "italic", "oblique"};
    private static final String[] TEXT_ANCHORS = {"start", "middle", "end"};

    private VectorCanvas canvas;
    /** The live selection list of the canvas */
    private List<SVGElement> selectionList;
    private CanvasSelectionListener canvasSelectionListener;
    /** True while refresh() fills the controls, so their listeners write nothing */
    private boolean refreshing;
    /** True while this panel writes to the document, so refresh() leaves the controls alone */
    private boolean editing;

    /** Creates new TextStyleProperties */
    public TextStyleProperties() {
        initComponents();
        initCustomComponents();
    }

    /**
     * Sets the canvas whose selected texts are shown; null means no editor.
     * @param vcanvas the VectorCanvas or null
     */
    public void setVectorCanvas(VectorCanvas vcanvas) {
        // The old canvas is unhooked first, so its selection no longer reaches this panel.
        if (canvas != null) {
            canvas.getCanvasSelection().removeSelectionListener(canvasSelectionListener);
        }
        canvas = vcanvas;
        selectionList = null;
        if (canvas != null) {
            canvas.getCanvasSelection().addSelectionListener(canvasSelectionListener);
            // Read after the listener is added; later changes arrive through valueChanged.
            selectionList = canvas.getCanvasSelection().getSelectionList();
        }
        refresh();
    }

    /** The text elements (text, tspan, ...) of the selection */
    private List<SVGElement> getTextList() {
        List<SVGElement> list = new ArrayList<SVGElement>();
        // Never null: the list is empty when there is no canvas or selection.
        if (canvas == null || selectionList == null) return list;
        for (SVGElement element : selectionList) {
            if (element instanceof SVGTextContentElement) {
                list.add(element);
            }
        }
        return list;
    }

    /** Shows the computed text style of the selected texts; a property they disagree on is left blank */
    private void refresh() {
        if (editing) return;
        // Set while the combos are filled, since each selection change fires an item event that
        // would otherwise write back.
        refreshing = true;

        List<SVGElement> textList = getTextList();
        String[] properties = {"font-family", "font-size", "font-weight", "font-style", "text-anchor"};
        String[] values = new String[properties.length];
        boolean[] multi = new boolean[properties.length];
        for (SVGElement element : textList) {
            ViewCSS viewCSS = (ViewCSS) element.getOwnerDocument().getDocumentElement();
            CSSStyleDeclaration computedStyle = viewCSS.getComputedStyle(element, null);
            for (int i = 0; i < properties.length; i++) {
                String value = computedStyle.getPropertyValue(properties[i]);
                // The first text sets the value, and any later text that differs marks it as
                // mixed. For example, sizes 12 and 14 leave font-size blank.
                if (values[i] == null) values[i] = value;
                if (!values[i].equals(value)) multi[i] = true;
            }
        }
        for (int i = 0; i < properties.length; i++) {
            // With no text selected every value stays null, so every combo is cleared.
            if (multi[i]) values[i] = null;
        }

        // The computed family list comes as "Arial","Times New Roman",serif; it is shown the way
        // the font sets are written: Arial, Times New Roman, serif
        if (values[0] != null) {
            values[0] = values[0].replace("\"", "").replace("'", "").replace(",", ", ");
        }
        // the computed weight is a number, the two named weights are shown by name
        if ("400".equals(values[2])) values[2] = "normal";
        if ("700".equals(values[2])) values[2] = "bold";

        // Family and size are editable, so setSelectedItem shows a value even when it is not in
        // the list.
        fontFamilyCombo.setSelectedItem(values[0]);
        fontSizeCombo.setSelectedItem(values[1]);
        // The fixed lists are matched ignoring case; a value not listed clears the selection.
        selectItem(fontWeightCombo, values[2]);
        selectItem(fontStyleCombo, values[3]);
        selectItem(textAnchorCombo, values[4]);

        // The controls are enabled only when at least one text is selected.
        boolean enabled = !textList.isEmpty();
        fontFamilyCombo.setEnabled(enabled);
        fontSizeCombo.setEnabled(enabled);
        fontWeightCombo.setEnabled(enabled);
        fontStyleCombo.setEnabled(enabled);
        textAnchorCombo.setEnabled(enabled);

        refreshing = false;
    }

    /** Selects the item equal to value (ignoring case), or nothing */
    private void selectItem(JComboBox combo, String value) {
        int index = -1;
        // A null value skips the loop and clears the selection.
        for (int i = 0; value != null && i < combo.getItemCount(); i++) {
            if (combo.getItemAt(i).toString().equalsIgnoreCase(value)) {
                index = i;
                break;
            }
        }
        combo.setSelectedIndex(index);
    }

    /** Fills the font family list with the font sets of FontSetOptions */
    private void loadFontSets() {
        // Emptying and refilling the model fires item events, which must not write to the
        // document.
        refreshing = true;
        DefaultComboBoxModel model = (DefaultComboBoxModel) fontFamilyCombo.getModel();
        model.removeAllElements();
        for (List<String> fontSet : FontSetOptions.getInstance().getFontSetList()) {
            // Joined as "Arial, Helvetica, sans-serif", the same form refresh() gives a computed
            // family, so the current family can match a list item.
            model.addElement(String.join(", ", fontSet));
        }
        refreshing = false;
        // Refilling drops the selection; this puts the current family back.
        refresh();
    }

    /**
     * Writes the property to the selected characters of the text being edited, or else to each
     * selected text element in one undo step.
     */
    private void changeProperty(String name, String value) {
        // Ignores the events fired while the controls are being filled.
        if (refreshing) return;
        if (canvas == null) return;
        List<SVGElement> textList = getTextList();
        if (textList.isEmpty()) return;
        // An empty entry changes nothing; the property is never removed here.
        if (value.length() == 0) return;

        if (name.equals("font-size")) {
            try {
                // Only font-size is checked; the other values are written as selected or typed.
                DataTypeUtilities.validateLength(value);
            } catch (ParseException ex) {
                JOptionPane.showMessageDialog(this, ex.getMessage(), bundle.getString("MSG_ValueError.Title"), JOptionPane.ERROR_MESSAGE);
                refresh();
                return;
            }
        }

        editing = true;
        try {
            TextEditor textEditor = canvas.getTextEditor();
            TextCaret caret = textEditor.getCaret();
            // Dot and mark differ only when characters are selected; a bare caret styles the whole
            // elements.
            if (textEditor.isEditable() && caret.getDot() != caret.getMark()) {
                // the document splits the runs into tspans and makes its own undo step
                Map<String, String> attrMap = new HashMap<String, String>();
                attrMap.put(name, value);
                int start = Math.min(caret.getDot(), caret.getMark());
                // For example, dot 7 and mark 3 give start 3 and length 4, whichever end the
                // selection was made from.
                int length = Math.abs(caret.getDot() - caret.getMark());
                textEditor.getDocument().setCharacterAttributes(start, length, attrMap);
            } else {
                DOMUndoManager undoManager = canvas.getUndoManager();
                undoManager.start("Change " + name);
                // The inner finally closes the undo step even when an update throws.
                try {
                    for (SVGElement element : textList) {
                        DOMUtilities.updateProperty((SVGStylable) element, null, name, value);
                    }
                } finally {
                    undoManager.end();
                }
            }
        } catch (Exception ex) {
            // the controls go back to the document's values
            editing = false;
            // editing is cleared first, since refresh() returns at once while it is set.
            refresh();
        } finally {
            editing = false;
            // The canvas repaints after a write and after a failed one alike.
            canvas.refresh();
        }
    }

    /** Opens the font set editor; the family list then offers the edited sets */
    private void fontSetButtonActionPerformed(ActionEvent evt) {
        int choice = FontChooserPane.showDialog(this, FontSetOptions.getInstance().getFontSetList(), true);
        // Any other choice leaves the family list as it was.
        if (choice == JOptionPane.OK_OPTION) {
            loadFontSets();
        }
    }

    /** Wires a combo to the property it edits */
    private void addPropertyListener(final JComboBox combo, final String name) {
        combo.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                // only the SELECTED half of a change is acted on
                if (evt.getStateChange() == ItemEvent.DESELECTED) return;
                changeProperty(name, combo.getSelectedItem().toString().trim());
            }
        });
    }

    private void initCustomComponents() {
        // Created before any canvas can be set, since setVectorCanvas() adds and removes this same
        // instance.
        canvasSelectionListener = new CanvasSelectionAdapter() {
            @Override
            public void valueChanged(CanvasSelectionEvent evt) {
                selectionList = evt.getSelectionList();
                refresh();
            }
        };

        // Wired after initComponents() filled the fixed combos, so building them fires no writes.
        addPropertyListener(fontFamilyCombo, "font-family");
        addPropertyListener(fontSizeCombo, "font-size");
        addPropertyListener(fontWeightCombo, "font-weight");
        addPropertyListener(fontStyleCombo, "font-style");
        addPropertyListener(textAnchorCombo, "text-anchor");

        fontSetButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                fontSetButtonActionPerformed(evt);
            }
        });

        // Runs last. The family combo is empty until here, and with no canvas yet refresh()
        // disables every control.
        loadFontSets();
    }

    private void initComponents() {
        JPanel mainPane = new JPanel();
        fontFamilyCombo = new JComboBox();
        fontSetButton = new JButton();
        // The fixed lists fill these combos before any listener is added.
        fontSizeCombo = new JComboBox(FONT_SIZES);
        fontWeightCombo = new JComboBox(FONT_WEIGHTS);
        fontStyleCombo = new JComboBox(FONT_STYLES);
        textAnchorCombo = new JComboBox(TEXT_ANCHORS);

        setLayout(new BorderLayout());
        mainPane.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        mainPane.setLayout(new GridBagLayout());

        fontFamilyCombo.setEditable(true);
        // sized by a sample, or a long font set would widen the whole window
        fontFamilyCombo.setPrototypeDisplayValue("Arial, Helvetica, sans-serif");
        // Editable, so a size not in the list can be typed; it is checked as a length before it is
        // written.
        fontSizeCombo.setEditable(true);
        fontSetButton.setText("...");
        fontSetButton.setToolTipText(bundle.getString("CTL_FontSets.Tooltip"));
        fontSetButton.setMargin(new Insets(1, 4, 1, 4));
        fontSetButton.setFocusPainted(false);

        addRow(mainPane, 0, "CTL_FontFamily.Text", fontFamilyCombo);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        // Column 2 of row 0, beside the family combo.
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(6, 6, 0, 0);
        mainPane.add(fontSetButton, gridBagConstraints);
        addRow(mainPane, 1, "CTL_FontSize.Text", fontSizeCombo);
        addRow(mainPane, 2, "CTL_FontWeight.Text", fontWeightCombo);
        addRow(mainPane, 3, "CTL_FontStyle.Text", fontStyleCombo);
        addRow(mainPane, 4, "CTL_TextAnchor.Text", textAnchorCombo);

        add(mainPane, BorderLayout.NORTH);
    }

    /** Adds a label and its control as one row */
    private void addRow(JPanel pane, int row, String labelKey, JComboBox combo) {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = row;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        // Every row has 6 pixels above it, and the label keeps 6 pixels from its control.
        gridBagConstraints.insets = new Insets(6, 0, 0, 6);
        pane.add(new JLabel(bundle.getString(labelKey)), gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = row;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        // The control takes the spare width.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(6, 0, 0, 0);
        pane.add(combo, gridBagConstraints);
    }

    private JComboBox fontFamilyCombo;
    private JButton fontSetButton;
    private JComboBox fontSizeCombo;
    private JComboBox fontWeightCombo;
    private JComboBox fontStyleCombo;
    private JComboBox textAnchorCombo;
}
