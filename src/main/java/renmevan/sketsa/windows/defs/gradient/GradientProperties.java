/*
 * Edits the shared part of an SVG gradient element: its own attributes through the inherited field
 * and combo helpers, and the stop children through a list with offset and colour editors. The list
 * holds the stop Element nodes themselves, rebuilt by refresh from the direct children of the
 * edited element. Selecting a stop fills the editors through refreshStop. Adding, removing and
 * recolouring a stop each run inside one start/end pair of the canvas undo manager, then refresh
 * the list and update the canvas.
 */
package renmevan.sketsa.windows.defs.gradient;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import renmevan.sketsa.undo.DOMUndoManager;
import renmevan.sketsa.util.ColorConvertion;
import renmevan.sketsa.util.DOMUtilities;
import renmevan.sketsa.util.DataTypeUtilities;
import renmevan.sketsa.windows.defs.AbstractResourceProperties;
import renmevan.swing.button.ColorChooserButton;

import org.apache.batik.util.SVGConstants;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.RGBColor;
import org.w3c.dom.css.ViewCSS;
import org.w3c.dom.svg.SVGColor;
import org.w3c.dom.svg.SVGStopElement;
import org.w3c.dom.svg.SVGStylable;

/**
 * Base of the gradient panels: the gradient's own attributes, gradientUnits and spreadMethod,
 * and the list of its stops with add, remove, offset and stop-color.
 *
 */
public abstract class GradientProperties extends AbstractResourceProperties {
    private static ResourceBundle bundle = ResourceBundle.getBundle("renmevan.sketsa.windows.defs.gradient.GradientProperties");

    /**
     * Holds the live stop Element nodes in document order, so the renderer and the editors read
     * and write the DOM directly rather than copies.
     */
    private DefaultListModel stopModel;
    private JList stopList;
    private JTextField offsetField;
    private ColorChooserButton stopColorButton;

    /** Creates the panel with a text field for each of the given gradient attributes */
    protected GradientProperties(String... attributes) {
        addAttributeFields(attributes);
        addAttributeCombo(SVGConstants.SVG_GRADIENT_UNITS_ATTRIBUTE,
                          SVGConstants.SVG_OBJECT_BOUNDING_BOX_VALUE, SVGConstants.SVG_USER_SPACE_ON_USE_VALUE);
        addAttributeCombo(SVGConstants.SVG_SPREAD_METHOD_ATTRIBUTE,
                          SVGConstants.SVG_PAD_VALUE, SVGConstants.SVG_REFLECT_VALUE, SVGConstants.SVG_REPEAT_VALUE);
        initStopComponents();
    }

    private void initStopComponents() {
        JPanel stopPane = new JPanel(new BorderLayout());
        stopPane.setBorder(BorderFactory.createTitledBorder(bundle.getString("CTL_Stops.Text")));
        add(stopPane, BorderLayout.CENTER);

        JToolBar buttonBar = new JToolBar();
        buttonBar.setFloatable(false);
        JButton addButton = new JButton(new ImageIcon(getClass().getResource("/renmevan/sketsa/actions/new.png")));
        addButton.setToolTipText(bundle.getString("CTL_AddStop.Tooltip"));
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addStop();
            }
        });
        buttonBar.add(addButton);
        JButton removeButton = new JButton(new ImageIcon(getClass().getResource("/renmevan/sketsa/windows/domeditor/delete.png")));
        removeButton.setToolTipText(bundle.getString("CTL_RemoveStop.Tooltip"));
        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeStop();
            }
        });
        buttonBar.add(removeButton);
        stopPane.add(buttonBar, BorderLayout.NORTH);

        stopModel = new DefaultListModel();
        stopList = new JList(stopModel);
        // Single selection because the offset field and colour button edit one stop at a time.
        stopList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        stopList.setVisibleRowCount(5);
        // each stop shows as "offset  #rrggbb"
        stopList.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index,
                                                          boolean isSelected, boolean cellHasFocus) {
                // The value is the stop Element from stopModel, and its text is built before the
                // default renderer is handed a plain String.
                Element stop = (Element)value;
                String text = stop.getAttribute(SVGConstants.SVG_OFFSET_ATTRIBUTE) + "  "
                              + ColorConvertion.toHexString(getStopColor(stop));
                return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
            }
        });
        stopList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                refreshStop();
            }
        });
        stopPane.add(new JScrollPane(stopList), BorderLayout.CENTER);

        JPanel stopFieldPane = new JPanel(new GridBagLayout());
        stopFieldPane.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));
        offsetField = new JTextField(6);
        offsetField.setName(SVGConstants.SVG_OFFSET_ATTRIBUTE);
        offsetField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                offsetFieldChanged();
            }
        });
        offsetField.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent evt) {
                // Temporary losses, such as switching windows, are skipped; pressing Enter or
                // moving focus permanently both apply the offset.
                if (!evt.isTemporary()) offsetFieldChanged();
            }
        });
        stopColorButton = new ColorChooserButton();
        stopColorButton.setText(" ");
        // a narrow margin leaves room for the colour swatch
        stopColorButton.setMargin(new Insets(2, 2, 2, 2));
        stopColorButton.setFocusPainted(false);
        stopColorButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                changeStopColor(stopColorButton.getColor());
            }
        });

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 0, 0, 6);
        // The row is label, offset field, label, colour button; both editors get weightx 1.0, so
        // they split any extra width equally, with a 12-pixel gap between the pairs.
        stopFieldPane.add(new JLabel(SVGConstants.SVG_OFFSET_ATTRIBUTE), gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 0, 12);
        stopFieldPane.add(offsetField, gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 0, 0, 6);
        stopFieldPane.add(new JLabel(SVGConstants.CSS_STOP_COLOR_PROPERTY), gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        stopFieldPane.add(stopColorButton, gridBagConstraints);
        stopPane.add(stopFieldPane, BorderLayout.SOUTH);
    }

    /** Refreshes the attributes and the stop list, keeping the selected stop */
    @Override
    protected void refresh() {
        super.refresh();
        // The selected node is kept before clear(), because clearing the model drops the
        // selection.
        Object selected = stopList.getSelectedValue();
        stopModel.clear();
        if (element != null) {
            // Only direct children that are stop elements are listed; text nodes and any other
            // children are skipped.
            for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof SVGStopElement) stopModel.addElement(node);
            }
        }
        // Reselects the same node if it is still a child; a removed stop is not found, so nothing
        // is selected. The following refreshStop keeps the editors in step even when no selection
        // event fires.
        stopList.setSelectedValue(selected, true);
        refreshStop();
    }

    /** Shows the offset and colour of the selected stop */
    private void refreshStop() {
        Element stop = (Element)stopList.getSelectedValue();
        // With no selection both editors are disabled and blanked, so their listeners find nothing
        // to change.
        offsetField.setEnabled(stop != null);
        stopColorButton.setEnabled(stop != null);
        offsetField.setText(stop == null ? "" : stop.getAttribute(SVGConstants.SVG_OFFSET_ATTRIBUTE));
        stopColorButton.setColor(stop == null ? null : getStopColor(stop));
    }

    /** The computed stop-color, whether it is given as property or attribute */
    private Color getStopColor(Element stop) {
        // The computed style is read, so a colour set as a stop-color attribute (as addStop does),
        // as a style property (as changeStopColor does), or not at all gives the same result.
        ViewCSS viewCSS = (ViewCSS)stop.getOwnerDocument().getDocumentElement();
        SVGColor svgColor = (SVGColor)viewCSS.getComputedStyle(stop, null).getPropertyCSSValue(SVGConstants.CSS_STOP_COLOR_PROPERTY);
        RGBColor rgb = svgColor.getRGBColor();
        // The float components are rounded to ints for java.awt.Color; for example red 127.6
        // becomes 128.
        return new Color(Math.round(rgb.getRed().getFloatValue(CSSPrimitiveValue.CSS_NUMBER)),
                         Math.round(rgb.getGreen().getFloatValue(CSSPrimitiveValue.CSS_NUMBER)),
                         Math.round(rgb.getBlue().getFloatValue(CSSPrimitiveValue.CSS_NUMBER)));
    }

    private void offsetFieldChanged() {
        Element stop = (Element)stopList.getSelectedValue();
        if (stop == null) return;
        String value = offsetField.getText().trim();
        try {
            // An empty offset skips validation and is passed on as an empty string.
            if (value.length() > 0) DataTypeUtilities.validateLength(value);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Value Error", JOptionPane.ERROR_MESSAGE);
            // After an invalid entry the field is reset from the stop's stored offset, so the bad
            // text does not stay visible.
            refreshStop();
            return;
        }
        changeAttribute(stop, SVGConstants.SVG_OFFSET_ATTRIBUTE, value);
    }

    private void changeStopColor(Color color) {
        Element stop = (Element)stopList.getSelectedValue();
        if (stop == null) return;
        // The undo manager comes from the canvas, so nothing can be recorded or changed without
        // one.
        if (canvas == null) return;

        DOMUndoManager undoManager = canvas.getUndoManager();
        // The property write sits between start and end, so it forms a single undo step, and end
        // still runs if the write throws.
        undoManager.start("Change Stop color");
        try {
            DOMUtilities.updateProperty((SVGStylable)stop, null, SVGConstants.CSS_STOP_COLOR_PROPERTY,
                                        ColorConvertion.toHexString(color));
        } finally {
            undoManager.end();
        }
        // refresh redraws the list row, whose text shows the new hex colour, before the canvas is
        // updated.
        refresh();
        updateVectorCanvas();
    }

    /**
     * Appends a stop: the first one black at offset 0, any further one white at offset 1.
     */
    private void addStop() {
        if (canvas == null) return;
        if (element == null) return;
        // The check is made before the new node is appended, so it tells whether this is the first
        // stop. For example, an empty list gives offset 0 and black, while a list with two stops
        // gives a third stop at offset 1 and white.
        boolean first = stopModel.isEmpty();
        Element stop = element.getOwnerDocument().createElementNS(SVGConstants.SVG_NAMESPACE_URI,
                                                                  SVGConstants.SVG_STOP_TAG);
        stop.setAttribute(SVGConstants.SVG_OFFSET_ATTRIBUTE, first ? "0" : "1");
        stop.setAttribute(SVGConstants.CSS_STOP_COLOR_PROPERTY, first ? "#000000" : "#ffffff");

        DOMUndoManager undoManager = canvas.getUndoManager();
        undoManager.start("Add Gradient Stop");
        try {
            // appendChild puts the stop last, so after refresh it is also the last list row.
            element.appendChild(stop);
        } finally {
            undoManager.end();
        }
        // The new node is listed only after refresh rebuilds the model, so it can be selected only
        // after this call.
        refresh();
        stopList.setSelectedValue(stop, true);
        updateVectorCanvas();
    }

    private void removeStop() {
        Element stop = (Element)stopList.getSelectedValue();
        if (stop == null) return;
        if (canvas == null) return;

        DOMUndoManager undoManager = canvas.getUndoManager();
        undoManager.start("Remove Gradient Stop");
        try {
            // The stop was taken from the list, which refresh fills only from this element's
            // children. So it is a child of element here.
            element.removeChild(stop);
        } finally {
            undoManager.end();
        }
        // After the rebuild the removed node is not found, so the selection is empty and both
        // editors are disabled.
        refresh();
        updateVectorCanvas();
    }
}
