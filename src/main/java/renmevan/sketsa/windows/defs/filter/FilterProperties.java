/*
 * Edits a filter element through the base class's region editors (x, y, width, height and a
 * filterUnits combo) plus a list of its primitives beside a name/value table for the selected one.
 * refresh rebuilds the list from the filter's element children and their element children, then
 * hands the selected node to PrimitiveTableModel. Adding, removing and table edits each change the
 * DOM inside one start/end step of the canvas's undo manager, then call refresh and
 * updateVectorCanvas. setVectorCanvas must come before any edit, since all three do nothing while
 * the canvas is null.
 */
package renmevan.sketsa.windows.defs.filter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import renmevan.sketsa.undo.DOMUndoManager;
import renmevan.sketsa.windows.defs.AbstractResourceProperties;

import org.apache.batik.util.SVGConstants;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Properties of a filter element: the filter region (x, y, width, height, filterUnits) and
 * its primitives, which are added, removed and edited in a name/value table.
 *
 */
public class FilterProperties extends AbstractResourceProperties {
    /**
     * Loaded once for the titled border, tooltips and column names.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle("renmevan.sketsa.windows.defs.filter.FilterProperties");

    /**
     * The primitives offered by the add button: the tag name followed by name/value pairs of the
     * attributes a new one gets. An feMergeNode goes into the selected feMerge.
     */
    private static final String[][] PRIMITIVES = {
        {"feBlend", "in", "SourceGraphic", "in2", "SourceGraphic", "mode", "normal"},
        {"feColorMatrix", "in", "SourceGraphic", "type", "saturate", "values", "0.5"},
        {"feComposite", "in", "SourceGraphic", "in2", "SourceGraphic", "operator", "over"},
        {"feFlood", "flood-color", "#000000", "flood-opacity", "1"},
        {"feGaussianBlur", "in", "SourceGraphic", "stdDeviation", "2"},
        {"feMerge"},
        {"feMergeNode", "in", "SourceGraphic"},
        {"feMorphology", "in", "SourceGraphic", "operator", "erode", "radius", "1"},
        {"feOffset", "in", "SourceGraphic", "dx", "2", "dy", "2"},
        {"feTurbulence", "type", "turbulence", "baseFrequency", "0.05", "numOctaves", "1"},
    };

    /**
     * The list model holds the DOM Element nodes themselves, not their names; the cell renderer
     * turns each into text.
     */
    private DefaultListModel primitiveModel;
    private JList primitiveList;
    private PrimitiveTableModel attributeModel;
    private JPopupMenu popupMenu;

    public FilterProperties() {
        // The base class gives each editor the next grid row in call order, so these four come
        // first and filterUnits fifth.
        addAttributeFields("x", "y", "width", "height");
        // objectBoundingBox is listed first because the base refresh selects index 0 when
        // filterUnits is absent.
        addAttributeCombo("filterUnits", "objectBoundingBox", "userSpaceOnUse");
        initPrimitiveComponents();
    }

    private void initPrimitiveComponents() {
        JPanel primitivePane = new JPanel(new BorderLayout());
        primitivePane.setBorder(BorderFactory.createTitledBorder(bundle.getString("CTL_Primitives.Text")));
        add(primitivePane, BorderLayout.CENTER);

        popupMenu = new JPopupMenu();
        // Each menu item captures its own row of PRIMITIVES and passes it whole to addPrimitive.
        for (final String[] primitive : PRIMITIVES) {
            JMenuItem item = new JMenuItem(primitive[0]);
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    addPrimitive(primitive);
                }
            });
            popupMenu.add(item);
        }

        JToolBar buttonBar = new JToolBar();
        buttonBar.setFloatable(false);
        final JButton addButton = new JButton(new ImageIcon(getClass().getResource("/renmevan/sketsa/actions/new.png")));
        addButton.setToolTipText(bundle.getString("CTL_AddPrimitive.Tooltip"));
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Opens the menu just below the button: x is 0 and y is the button's height.
                popupMenu.show(addButton, 0, addButton.getHeight());
            }
        });
        buttonBar.add(addButton);
        JButton removeButton = new JButton(new ImageIcon(getClass().getResource("/renmevan/sketsa/windows/domeditor/delete.png")));
        removeButton.setToolTipText(bundle.getString("CTL_RemovePrimitive.Tooltip"));
        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removePrimitive();
            }
        });
        buttonBar.add(removeButton);
        primitivePane.add(buttonBar, BorderLayout.NORTH);

        primitiveModel = new DefaultListModel();
        primitiveList = new JList(primitiveModel);
        // Single selection, because the table shows the attributes of one primitive at a time.
        primitiveList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        primitiveList.setVisibleRowCount(6);
        // merge nodes are indented under their feMerge; a result name follows the tag name
        primitiveList.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index,
                                                          boolean isSelected, boolean cellHasFocus) {
                Element primitive = (Element)value;
                String text = primitive.getNodeName();
                // The model is filled only while element is set, so element is non-null here; any
                // second-level element (for example a merge node) has another parent and gets four
                // spaces of indent.
                if (!element.equals(primitive.getParentNode())) text = "    " + text;
                String result = primitive.getAttribute("result");
                // For example, an feGaussianBlur with result="blur" shows as "feGaussianBlur
                // (blur)".
                if (result.length() > 0) text += " (" + result + ")";
                return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
            }
        });
        primitiveList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                // A cleared selection passes null, which empties the table.
                attributeModel.setPrimitive((Element)primitiveList.getSelectedValue());
            }
        });

        attributeModel = new PrimitiveTableModel();
        JTable attributeTable = new JTable(attributeModel);
        attributeTable.setPreferredScrollableViewportSize(new Dimension(220, 120));
        // a value typed in the table is written when the focus leaves it
        attributeTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

        // One row of two equal cells: the primitive list on the left, the attribute table on the
        // right.
        JPanel listPane = new JPanel(new GridLayout(1, 2, 6, 0));
        listPane.add(new JScrollPane(primitiveList));
        listPane.add(new JScrollPane(attributeTable));
        primitivePane.add(listPane, BorderLayout.CENTER);
    }

    /** Refreshes the region and the primitive list, keeping the selected primitive */
    @Override
    protected void refresh() {
        // Fills the region editors first, under the refreshing guard.
        super.refresh();
        // Kept before clearing because the same Element objects are added back; a node no longer
        // in the filter finds no match and the list ends with nothing selected.
        Object selected = primitiveList.getSelectedValue();
        primitiveModel.clear();
        if (element != null) {
            // Only two levels are walked; text and comment nodes are skipped at both.
            for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (!(node instanceof Element)) continue;
                primitiveModel.addElement(node);
                for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child instanceof Element) primitiveModel.addElement(child);
                }
            }
        }
        primitiveList.setSelectedValue(selected, true);
        // Set explicitly, since reselecting the same node may not fire a selection event.
        attributeModel.setPrimitive((Element)primitiveList.getSelectedValue());
    }

    /**
     * Appends a new primitive with its default attributes to the filter, or an feMergeNode to
     * the selected feMerge (or to the feMerge of the selected merge node).
     */
    private void addPrimitive(String[] primitive) {
        // Without a canvas there is no undo manager to record the step.
        if (canvas == null) return;
        if (element == null) return;
        Node parent = element;
        // An feMergeNode needs an feMerge: a selected merge node sends it to its own parent, a
        // selected feMerge takes it directly, and any other selection or none adds nothing.
        if (primitive[0].equals("feMergeNode")) {
            Element selected = (Element)primitiveList.getSelectedValue();
            if (selected == null) return;
            if (selected.getNodeName().equals("feMergeNode")) {
                parent = selected.getParentNode();
            } else if (selected.getNodeName().equals("feMerge")) {
                parent = selected;
            } else {
                return;
            }
        }

        // The attributes are set while the node is still detached, before the undo step starts;
        // the step itself covers only appendChild.
        Element elt = element.getOwnerDocument().createElementNS(SVGConstants.SVG_NAMESPACE_URI, primitive[0]);
        // Pairs are read from index 1: the feOffset row gives in=SourceGraphic, dx=2, dy=2.
        for (int i = 1; i < primitive.length; i += 2) {
            elt.setAttribute(primitive[i], primitive[i + 1]);
        }

        DOMUndoManager undoManager = canvas.getUndoManager();
        // The finally closes the step even if appendChild throws.
        undoManager.start("Add Filter Primitive");
        try {
            parent.appendChild(elt);
        } finally {
            undoManager.end();
        }
        refresh();
        // After refresh the new node is in the list, so selecting it shows its attributes in the
        // table.
        primitiveList.setSelectedValue(elt, true);
        updateVectorCanvas();
    }

    private void removePrimitive() {
        Element primitive = (Element)primitiveList.getSelectedValue();
        if (primitive == null) return;
        if (canvas == null) return;

        DOMUndoManager undoManager = canvas.getUndoManager();
        undoManager.start("Remove Filter Primitive");
        try {
            // Removing from the node's own parent works for top-level primitives and merge nodes
            // alike; removing an feMerge takes its merge nodes with it.
            primitive.getParentNode().removeChild(primitive);
        } finally {
            undoManager.end();
        }
        // The removed node is gone from the rebuilt list, so nothing stays selected and the table
        // empties.
        refresh();
        updateVectorCanvas();
    }

    /**
     * The attributes of the selected primitive: the ones it has, then those a new one of its
     * kind gets and result, so these can be given a value. Only values are editable; an empty
     * value removes the attribute.
     */
    private class PrimitiveTableModel extends AbstractTableModel {
        private String[] columnNames = { bundle.getString("CTL_Name.Text"), bundle.getString("CTL_Value.Text") };
        private Element primitive;
        private List<String> names = new ArrayList<String>();

        /**
         * Rows are the attributes the node has, in the map's order, then the defaults of its kind
         * that are missing, then result unless it is an feMergeNode; a new feGaussianBlur gives
         * in, stdDeviation, result. A tag not in PRIMITIVES gets only its existing attributes,
         * with no result row.
         */
        public void setPrimitive(Element primitive) {
            this.primitive = primitive;
            names.clear();
            if (primitive != null) {
                NamedNodeMap attrs = primitive.getAttributes();
                for (int i = 0; i < attrs.getLength(); i++) {
                    names.add(attrs.item(i).getNodeName());
                }
                for (String[] def : PRIMITIVES) {
                    if (!def[0].equals(primitive.getNodeName())) continue;
                    for (int i = 1; i < def.length; i += 2) {
                        if (!names.contains(def[i])) names.add(def[i]);
                    }
                    if (!def[0].equals("feMergeNode") && !names.contains("result")) names.add("result");
                }
            }
            // Fired after names is rebuilt so the table reads the new row count.
            fireTableDataChanged();
        }

        public String getColumnName(int col) {
            return columnNames[col];
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        public int getRowCount() {
            return names.size();
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            String name = names.get(rowIndex);
            // A row for an absent attribute shows getAttribute's empty string.
            return (columnIndex == 0) ? name : primitive.getAttribute(name);
        }

        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return columnIndex == 1;
        }

        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            // changeAttribute trims the value, ignores an unchanged one, removes the attribute on
            // empty, and ends in refresh, which reloads this model through setPrimitive.
            changeAttribute(primitive, names.get(rowIndex), (String)value);
        }
    }
}
