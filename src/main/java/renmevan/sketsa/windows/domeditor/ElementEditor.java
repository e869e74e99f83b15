package renmevan.sketsa.windows.domeditor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.undo.DOMUndoManager;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * ElementEditor, lists the attributes of an element and adds, edits or removes them with an
 * {@link AttributeEditor}. Each change is one undo step and refreshes the canvas. The element
 * may also be one not yet added to the document; its changes then record nothing.
 *
 */
public class ElementEditor extends JPanel {

    private static ResourceBundle bundle = ResourceBundle.getBundle("renmevan.sketsa.windows.domeditor.ElementEditor");

    protected VectorCanvas canvas;
    protected Element element;

    private JTable attributeTable;
    private AttributeTableModel tableModel;

    /** Creates a new instance of ElementEditor */
    public ElementEditor() {
        initComponents();
    }

    private void initComponents() {
        setPreferredSize(new Dimension(400, 250));
        setLayout(new BorderLayout());

        JToolBar buttonBar = new JToolBar();
        buttonBar.setRollover(true);
        buttonBar.setFloatable(false);
        // The listener in createButton tells the buttons apart only by these action commands.
        buttonBar.add(createButton("add.png", "CTL_Add.Tooltip", "add"));  // NOI18N
        buttonBar.add(createButton("edit.png", "CTL_Edit.Tooltip", "edit"));  // NOI18N
        buttonBar.add(createButton("delete.png", "CTL_Remove.Tooltip", "remove"));  // NOI18N
        add(buttonBar, BorderLayout.NORTH);

        tableModel = new AttributeTableModel();
        attributeTable = new JTable(tableModel);
        attributeTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        attributeTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                // double click edits the attribute like the Edit button
                if (evt.getClickCount() == 2) {
                    editAttribute();
                }
            }
        });
        add(new JScrollPane(attributeTable), BorderLayout.CENTER);
    }

    private JButton createButton(String icon, String tooltipKey, String command) {
        JButton button = new JButton();
        button.setIcon(new ImageIcon(getClass().getResource("/renmevan/sketsa/windows/domeditor/" + icon)));  // NOI18N
        button.setToolTipText(bundle.getString(tooltipKey));
        button.setActionCommand(command);
        button.setFocusPainted(false);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                String command = evt.getActionCommand();
                if (command.equals("add")) {  // NOI18N
                    addAttribute();
                } else if (command.equals("edit")) {  // NOI18N
                    editAttribute();
                } else {
                    // Any command other than add or edit removes the attribute.
                    removeAttribute();
                }
            }
        });
        return button;
    }

    /**
     * @param canvas the VectorCanvas to refresh and whose undo manager records the changes
     */
    public void setVectorCanvas(VectorCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * @param element the element to edit, or null to detach the editor from it
     */
    public void setElement(Element element) {
        this.element = element;
        tableModel.fireTableDataChanged();
    }

    /**
     * @return the attribute of the selected row, or null
     */
    private Attr getSelectedAttribute() {
        int row = attributeTable.getSelectedRow();
        if (element == null || row < 0) {
            return null;
        }
        // The row equals the index in the element's attribute map, the same map the table model
        // reads rows from.
        return (Attr)element.getAttributes().item(row);
    }

    private void addAttribute() {
        if (element == null) {
            return;
        }

        AttributeEditor editor = new AttributeEditor();
        if (showAttributeEditor(editor, "MSG_AddAttribute.Title") != AttributeEditor.OK_OPTION) {  // NOI18N
            return;
        }
        String name = editor.getAttributeName();
        // An empty name cancels the add without a message.
        if (name.length() == 0) {
            return;
        }
        // without a chosen namespace, an xlink: or xmlns: prefix gives it
        updateAttribute(editor.getNamespaceURI(true), name, editor.getAttributeValue(), "Add Attribute");
    }

    private void editAttribute() {
        Attr attr = getSelectedAttribute();
        if (attr == null) {
            return;
        }

        // edit mode: only the value can change
        AttributeEditor editor = new AttributeEditor(true);
        String ns = attr.getNamespaceURI();
        // The namespace field is enabled only for an attribute that already has a namespace.
        editor.setNamespaceURIEnabled(ns != null);
        editor.setNamespaceURI(ns);
        editor.setAttributeName(attr.getName());
        editor.setAttributeValue(attr.getValue());
        if (showAttributeEditor(editor, "MSG_EditAttribute.Title") != AttributeEditor.OK_OPTION) {  // NOI18N
            return;
        }
        // The old namespace and qualified name are reused, so only the value of that attribute
        // changes.
        updateAttribute(ns, attr.getName(), editor.getAttributeValue(), "Edit Attribute");
    }

    private void removeAttribute() {
        Attr attr = getSelectedAttribute();
        if (attr == null) {
            return;
        }
        // A null value makes updateAttribute remove the attribute.
        updateAttribute(attr.getNamespaceURI(), attr.getName(), null, "Remove Attribute");
    }

    private int showAttributeEditor(AttributeEditor editor, String titleKey) {
        // Returns the index of the chosen option, or JOptionPane.CLOSED_OPTION when the dialog is
        // closed.
        return JOptionPane.showOptionDialog(
            this,
            editor,
            bundle.getString(titleKey),
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.PLAIN_MESSAGE,
            null,
            null,
            null);
    }

    /**
     * Set or remove an attribute in one undo step and refresh the canvas. An error, whether thrown
     * by the DOM or reported by the canvas while it renders the change, puts the old value back,
     * leaves no undo step and is shown to the user.
     * @param ns the namespace URI or null
     * @param name the qualified name
     * @param value the new value, null removes the attribute
     * @param undoName the name of the undo step
     */
    protected void updateAttribute(String ns, String name, String value, String undoName) {
        // The local name is the part after the first colon: "xlink:href" gives "href", and a name
        // without a colon stays whole.
        String localName = name.substring(name.indexOf(':') + 1);
        // Null means the attribute was absent, so a rollback removes it instead of setting it.
        String oldValue = null;
        if (element.hasAttributeNS(ns, localName)) {
            oldValue = element.getAttributeNS(ns, localName);
        }

        // Both canvas and element must be set before this is called.
        DOMUndoManager undoManager = canvas.getUndoManager();
        undoManager.start(undoName);
        try {
            if (value == null) {
                element.removeAttributeNS(ns, localName);
            } else {
                element.setAttributeNS(ns, name, value);
            }
            // Errors while rendering are stored in the user agent, not thrown, so they are checked
            // here and rethrown to share the rollback.
            Exception ex = canvas.getEditorUserAgent().getException();
            if (ex != null) {
                throw ex;
            }
        } catch (Exception ex) {
            // The old value is restored after cancel() and before end() in finally.
            undoManager.cancel(); // don't add to the undo manager

            if (oldValue == null) {
                element.removeAttributeNS(ns, localName);
            } else {
                element.setAttributeNS(ns, name, oldValue);
            }
            // Clears the stored error, so the next update does not fail on it again.
            canvas.getEditorUserAgent().exceptionHandled();

            JOptionPane.showMessageDialog(
                this,
                ex.getMessage(),
                bundle.getString("MSG_Exception.Title"),  // NOI18N
                JOptionPane.ERROR_MESSAGE);
        } finally {
            undoManager.end();
        }

        // Also runs after a failure, so the table shows the restored value.
        tableModel.fireTableDataChanged();
        canvas.refresh();
    }

    /**
     * The rows are the attributes of the element, read live from it.
     */
    private class AttributeTableModel extends AbstractTableModel {

        public int getRowCount() {
            if (element == null) {
                return 0;
            }
            return element.getAttributes().getLength();
        }

        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int column) {
            if (column == 0) {
                return bundle.getString("CTL_Name.Text");  // NOI18N
            }
            return bundle.getString("CTL_Value.Text");  // NOI18N
        }

        public Object getValueAt(int row, int column) {
            // Only called while getRowCount is above 0, which means element is not null.
            Attr attr = (Attr)element.getAttributes().item(row);
            if (column == 0) {
                return attr.getName();
            }
            return attr.getValue();
        }
    }
}
