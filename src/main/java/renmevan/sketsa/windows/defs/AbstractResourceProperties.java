package renmevan.sketsa.windows.defs;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.undo.DOMUndoManager;
import renmevan.sketsa.util.DOMUtilities;
import renmevan.sketsa.util.DataTypeUtilities;

import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGElement;

/**
 * The AbstractResourceProperties is the base class of the panels DefsPane shows to edit one
 * resource element (gradient, filter, marker or pattern). It lays out one labelled editor per
 * attribute of the element, a text field or a combo of the allowed values, and writes every
 * change as one undoable step.
 *
 */
public abstract class AbstractResourceProperties extends JPanel {

    /**
     * A reference to VectorCanvas
     */
    protected VectorCanvas canvas;

    /**
     * The resource element being edited, or null
     */
    protected SVGElement element;

    /**
     * The labelled attribute editors, kept at the top of the panel
     */
    protected JPanel attributePane;

    /** The attribute names, one per editor */
    private List<String> attributes = new ArrayList<String>();

    /** The JTextField or JComboBox of each attribute */
    private List<JComponent> editors = new ArrayList<JComponent>();

    /**
     * True while refresh() fills the editors from the element; the listeners then write nothing.
     */
    protected boolean refreshing;

    /**
     * Attribute editors go at the top (NORTH); a subclass puts its own parts in CENTER.
     */
    protected AbstractResourceProperties() {
        setLayout(new BorderLayout(0, 8));
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        attributePane = new JPanel(new GridBagLayout());
        add(attributePane, BorderLayout.NORTH);
    }

    /**
     * Adds a text field for each attribute name. A value is written on Enter or when the field
     * loses the focus; an empty value removes the attribute.
     */
    protected void addAttributeFields(String... names) {
        for (final String name : names) {
            final JTextField field = new JTextField(10);
            field.setName(name);
            field.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    fieldChanged(name, field);
                }
            });
            // Focus loss after Enter calls fieldChanged a second time, but the value then equals
            // the attribute and nothing is written.
            field.addFocusListener(new FocusAdapter() {
                public void focusLost(FocusEvent evt) {
                    // A temporary loss, e.g. to the error dialog, does not count.
                    if (!evt.isTemporary()) fieldChanged(name, field);
                }
            });
            addEditor(name, field);
        }
    }

    /**
     * Adds a combo of the allowed values of an attribute. The first value is the one the
     * element has when the attribute is absent.
     */
    protected void addAttributeCombo(final String name, String... values) {
        final JComboBox combo = new JComboBox(values);
        combo.setName(name);
        combo.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                // A change of selection fires DESELECTED for the old item and SELECTED for the new
                // one. Only SELECTED writes, so one choice makes one undo step.
                if (evt.getStateChange() != ItemEvent.SELECTED) return;
                // Item events fired by refresh() are ignored inside changeAttribute while
                // refreshing is true.
                changeAttribute(element, name, (String)combo.getSelectedItem());
            }
        });
        addEditor(name, combo);
    }

    private void addEditor(String name, JComponent editor) {
        // The row number is also the index in both lists, which are kept parallel so refresh() can
        // pair names and editors.
        int row = attributes.size();
        attributes.add(name);
        editors.add(editor);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = row;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        // Rows after the first get a 6 pixel gap above them.
        gridBagConstraints.insets = new Insets(row == 0 ? 0 : 6, 0, 0, 6);
        attributePane.add(new JLabel(name), gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = row;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(row == 0 ? 0 : 6, 0, 0, 0);
        attributePane.add(editor, gridBagConstraints);
    }

    /**
     * Sets Vector Canvas so that we know which document holds the resource.
     */
    public void setVectorCanvas(VectorCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Sets the resource element to be edited and shows its values.
     */
    public void setSVGElement(SVGElement element) {
        this.element = element;
        refresh();
    }

    /**
     * Fills the editors from the element's attributes. Subclasses refresh their other parts
     * after calling this.
     */
    protected void refresh() {
        refreshing = true;
        for (int i = 0; i < attributes.size(); i++) {
            // getAttribute returns "" for an absent attribute, giving an empty field or the
            // combo's first (default) item.
            String value = (element == null) ? "" : element.getAttribute(attributes.get(i));
            JComponent editor = editors.get(i);
            if (editor instanceof JTextField) {
                ((JTextField)editor).setText(value);
            } else if (value.length() == 0) {
                ((JComboBox)editor).setSelectedIndex(0);
            } else {
                ((JComboBox)editor).setSelectedItem(value);
            }
        }
        refreshing = false;
    }

    /**
     * Checks a non-empty value typed for the named attribute and throws if it is not valid.
     * Every attribute is a length unless a subclass says otherwise.
     */
    protected void validateValue(String name, String value) throws Exception {
        // This is only called with a trimmed, non-empty value.
        DataTypeUtilities.validateLength(value);
    }

    private void fieldChanged(String name, JTextField field) {
        if (refreshing) return;
        if (element == null) return;
        String value = field.getText().trim();
        // An unchanged value writes nothing, so no empty undo steps are made.
        if (value.equals(element.getAttribute(name))) return;
        try {
            if (value.length() > 0) validateValue(name, value);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Value Error", JOptionPane.ERROR_MESSAGE);
            // The field is reset to the stored value, and the rejected text is dropped.
            refresh();
            return;
        }
        changeAttribute(element, name, value);
    }

    /**
     * Sets an attribute of the element or one of its children as one undo step; an empty value
     * removes it. The editors and the canvas are brought up to date afterwards.
     * @param elt the element to change
     * @param name the attribute name
     * @param value the new value
     */
    protected void changeAttribute(Element elt, String name, String value) {
        if (refreshing) return;
        if (canvas == null) return;
        if (elt == null) return;
        // value must not be null. The trimmed text is compared with the current attribute, which
        // is "" when it is absent.
        value = value.trim();
        if (value.equals(elt.getAttribute(name))) return;

        DOMUndoManager undoManager = canvas.getUndoManager();
        // start/end wrap the change as one named undo step. finally closes the step even if the
        // DOM call throws.
        undoManager.start("Change " + name);
        try {
            if (value.length() == 0) {
                elt.removeAttribute(name);
            } else {
                elt.setAttribute(name, value);
            }
        } finally {
            undoManager.end();
        }
        // This runs after end(), so the refill is not recorded. The refreshing flag keeps its
        // listeners from writing.
        refresh();
        updateVectorCanvas();
    }

    /**
     * Makes the canvas show the resource as it is now: the attributes that refer to it with
     * url(#id) are set again, outside any undo step.
     */
    public void updateVectorCanvas() {
        if (canvas == null) return;
        // A resource without an id cannot be referenced by url(#id), so only the canvas is
        // refreshed.
        if (element != null && element.getId().length() > 0) {
            // For an id "g1" this matches text containing "#g1)", the end of "url(#g1)".
            DOMUtilities.updateReferences(canvas.getSVGDocument(), "#" + element.getId() + ")");
        }
        canvas.refresh();
    }
}
