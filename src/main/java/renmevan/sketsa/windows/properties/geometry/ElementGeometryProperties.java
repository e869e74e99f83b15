package renmevan.sketsa.windows.properties.geometry;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.undo.DOMUndoManager;
import renmevan.sketsa.util.DataTypeUtilities;

import org.w3c.dom.svg.SVGElement;

/**
 * The ElementGeometryProperties is the abstract base class of the panels that
 * edit the geometry attributes of one kind of SVG element. It shows one labelled
 * text field per attribute name; subclasses only name their attributes and
 * override validateValue for the ones that are not plain lengths.
 *
 */
public abstract class ElementGeometryProperties extends JPanel {

    /** Namespace of the href attribute */
    protected static final String XLINK_NAMESPACE_URI = "http://www.w3.org/1999/xlink";

    /**
     * A reference to VectorCanvas
     */
    protected VectorCanvas canvas;

    /**
     * The element whose geometry is shown, or null
     */
    protected SVGElement element;

    /**
     * The attribute names edited by this panel, one text field each
     */
    protected String[] attributes;
    /**
     * Parallel to attributes: fields[i] edits attributes[i], and both arrays have the same length.
     */
    protected JTextField[] fields;

    /**
     * True while this panel writes to the DOM; refreshProperties() is skipped while it is set.
     */
    protected boolean editing;

    /** Creates the labelled text fields for the given attribute names */
    protected ElementGeometryProperties(String... attributes) {
        // The array is kept as passed, not copied. With no names the panel has no fields and never
        // writes.
        this.attributes = attributes;
        fields = new JTextField[attributes.length];

        // The fields are kept at the top of the panel.
        JPanel fieldPane = new JPanel(new GridBagLayout());
        setLayout(new BorderLayout());
        add(fieldPane, BorderLayout.NORTH);

        for (int i = 0; i < attributes.length; i++) {
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = i;
            gridBagConstraints.anchor = GridBagConstraints.LINE_START;
            // The first row sits flush at the top, and each later row gets 6 pixels above it. The
            // label keeps 6 pixels to its right.
            gridBagConstraints.insets = new Insets(i == 0 ? 0 : 6, 0, 0, 6);
            fieldPane.add(new JLabel(attributes[i]), gridBagConstraints);

            // A column count keeps a long value (path data, points) from widening the window
            fields[i] = new JTextField(10);
            fields[i].setName(attributes[i]);
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = i;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            // The field takes all the spare width; the label column keeps its preferred size.
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.insets = new Insets(i == 0 ? 0 : 6, 0, 0, 0);
            fieldPane.add(fields[i], gridBagConstraints);

            // Each listener needs its own index, since i has moved on by the time Enter is
            // pressed.
            final int index = i;
            fields[i].addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    fieldActionPerformed(index);
                }
            });
        }
    }

    /**
     * Sets Vector Canvas so that we know which vector image handled by
     * this property.
     */
    public void setVectorCanvas(VectorCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Sets the element to be edited, null detaches the panel from its element.
     */
    public void setSVGElement(SVGElement element) {
        this.element = element;
        refreshProperties();
    }

    /**
     * Fills the fields from the element's attributes; without an element they are blank.
     */
    public void refreshProperties() {
        // Our own writes fire DOMAttrModified, which brings GeometryProperties back here.
        if (editing) {
            return;
        }

        for (int i = 0; i < attributes.length; i++) {
            // Checked per field, so a panel without an element shows every field blank.
            if (element == null) {
                fields[i].setText("");
            } else {
                // An absent attribute reads as the empty string, so the field is blank rather than
                // stale.
                fields[i].setText(element.getAttributeNS(getNamespaceURI(attributes[i]), attributes[i]));
            }
        }
    }

    /**
     * Checks a non-empty value of the named attribute and throws if it is not valid. Every
     * attribute is a length unless a subclass says otherwise.
     */
    protected void validateValue(String name, String value) throws Exception {
        DataTypeUtilities.validateLength(value);
    }

    /** Only href lives in a namespace (XLink); the geometry attributes have none */
    private String getNamespaceURI(String name) {
        return name.equals("href") ? XLINK_NAMESPACE_URI : null;
    }

    /**
     * Writes one field's value to the element when Enter is pressed in that field. Does nothing
     * without a canvas or an element.
     */
    private void fieldActionPerformed(int index) {
        if (canvas == null) {
            return;
        }
        if (element == null) {
            return;
        }

        String name = attributes[index];
        // Trimmed, so a field of only spaces counts as empty and removes the attribute.
        String value = fields[index].getText().trim();
        String namespaceURI = getNamespaceURI(name);

        // Held for the whole write so the DOMAttrModified fired by it does not reload the fields
        // while the undo step is still open.
        editing = true;
        DOMUndoManager undoManager = canvas.getUndoManager();
        // One undo step per Enter. It is opened before validation, so end() in the finally block
        // closes it also when validation throws.
        undoManager.start("Change Element Geometry");
        try {
            // An empty entry removes the attribute, as the id field of GeometryProperties does.
            if (value.length() > 0) {
                // Throws before any write, so an invalid value leaves the element untouched.
                validateValue(name, value);
                // Only href gets the prefix: it is written as xlink:href in the XLink namespace.
                String qualifiedName = (namespaceURI == null) ? name : "xlink:" + name;
                element.setAttributeNS(namespaceURI, qualifiedName, value);
            } else {
                // Removal goes by namespace and local name, so no prefix is needed.
                element.removeAttributeNS(namespaceURI, name);
            }
        } catch (Exception ex) {
            // Cleared first, since refreshProperties() does nothing while it is set; the field
            // then goes back to the value actually stored.
            editing = false;
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Value Error", JOptionPane.ERROR_MESSAGE);
            refreshProperties();
            // The finally block still runs after this return, closing the undo step and clearing
            // editing.
            return;
        } finally {
            undoManager.end();
            editing = false;
        }

        // Repaint is queued to run after the current event finishes.
        final VectorCanvas vcanvas = canvas;
        // Reached only after a successful write; the error path returned above without a repaint.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                vcanvas.refresh();
            }
        });
    }
}
