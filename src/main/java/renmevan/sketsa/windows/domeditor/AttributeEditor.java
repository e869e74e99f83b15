package renmevan.sketsa.windows.domeditor;

/**
 * AttributeEditor, an attribute editor for DOMEditor
 *
 */
public class AttributeEditor extends javax.swing.JPanel {
    /**
     * Values line up with JOptionPane.OK_OPTION and CANCEL_OPTION, so a caller can compare a
     * dialog result against these directly.
     */
    public static final int OK_OPTION  = javax.swing.JOptionPane.OK_OPTION;
    public static final int CANCEL_OPTION = javax.swing.JOptionPane.CANCEL_OPTION;

    /**
     * In edit mode only the value can change; name and namespace are locked because they identify
     * the attribute being edited.
     */
    protected boolean editMode = false;

    /** Creates a new instance of AttributeEditor */
    public AttributeEditor() {
        this(false); // default we disable edit mode
    }

    public AttributeEditor(boolean mode) {
        initComponents();
        // The model is filled with two URIs, which would otherwise leave the first one selected;
        // clearing it makes an untouched editor report no namespace.
        nsURICombo.setSelectedIndex(-1); // empty default selection
        // Must run after initComponents, since it enables or disables the components created
        // there.
        setEditMode(mode);
    }

    /** This method is called from within the constructor to
     *  initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        jLabel3 = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        nsURICombo = new javax.swing.JComboBox<>();
        nsURICheck = new javax.swing.JCheckBox();
        nameField = new javax.swing.JTextField();
        jScrollPane1 = new javax.swing.JScrollPane();
        valueArea = new javax.swing.JTextArea();

        setPreferredSize(new java.awt.Dimension(350, 200));
        setLayout(new java.awt.GridBagLayout());

        jLabel3.setText("Namespace");
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        add(jLabel3, gridBagConstraints);

        jLabel1.setText("Name");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(6, 0, 0, 0);
        add(jLabel1, gridBagConstraints);

        jLabel2.setText("Value");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(8, 0, 0, 0);
        add(jLabel2, gridBagConstraints);

        nsURICombo.setEditable(true);
        // Order matters: getNamespaceURI reads index 0 for the xlink prefix and index 1 for the
        // xmlns prefix.
        nsURICombo.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{"http://www.w3.org/1999/xlink", "http://www.w3.org/2000/xmlns/"}));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 12, 0, 0);
        add(nsURICombo, gridBagConstraints);

        nsURICheck.setSelected(true);
        nsURICheck.setText("use namespace");
        nsURICheck.addItemListener(new java.awt.event.ItemListener() {
            @Override
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                nsURICheckItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 12, 0, 0);
        add(nsURICheck, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(6, 12, 0, 0);
        add(nameField, gridBagConstraints);

        valueArea.setLineWrap(true);
        valueArea.setTabSize(4);
        valueArea.setWrapStyleWord(true);
        jScrollPane1.setViewportView(valueArea);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(6, 12, 0, 0);
        add(jScrollPane1, gridBagConstraints);

    }//GEN-END:initComponents

    private void nsURICheckItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_nsURICheckItemStateChanged
        // The combo follows the checkbox, and stays disabled in edit mode as setEditMode leaves it.
        nsURICombo.setEnabled(!editMode && nsURICheck.isSelected());
    }//GEN-LAST:event_nsURICheckItemStateChanged

    /**
     * Enable or disable edit mode
     * @param mode if true enables edit mode;false disables edit mode
     */
    public void setEditMode(boolean mode) {
        editMode = mode;
        nsURICheck.setEnabled(!mode);
        nameField.setEnabled(!mode);
        // Enabled only outside edit mode and only while namespace use is ticked.
        nsURICombo.setEnabled(!mode && nsURICheck.isSelected());

    }

    /**
     * @return  True if edit mode enabled; false otherwise
     */
    public boolean isEditMode() {
        return editMode;
    }

    /**
     * @param auto if true and no namespace is selected, derive it from the attribute name prefix
     * @return namespace  string representation, or null if no namespace
     */
    public String getNamespaceURI(boolean auto) {
        // Returns null when the checkbox is off or the combo is empty, unless the prefix fallback
        // below applies.
        String ns = null;
        if (nsURICheck.isSelected()) {
            Object item = nsURICombo.getSelectedItem();
            if (item != null) {
                ns = item.toString();
            }
        }
        // Only the two known prefixes are mapped; any other prefix, or a bare name, leaves ns
        // null. The lookup is case sensitive, so "XLink:href" is not matched.
        if (auto && ns == null) { // derive from the xlink: or xmlns: prefix
            String name = getAttributeName();
            if (name.startsWith("xlink:")) {
                ns = nsURICombo.getItemAt(0).toString();
            } else if (name.startsWith("xmlns:")) {
                ns = nsURICombo.getItemAt(1).toString();
            }
        }

        return ns;
    }

    /**
     * @param ns namespace
     */
    public void setNamespaceURI(String ns) {
        // With an editable combo, a URI not in the list is still shown as the selection; null
        // clears it.
        nsURICombo.setSelectedItem(ns);
    }

    /**
     * @return true if namespace uri enabled; false otherwise
     */
    public boolean isNamespaceURIEnabled() {
        return nsURICheck.isSelected();
    }

    /**
     * Enabled or disabled namespace uri
     * @param enabled if true enabled; false otherwise
     */
    public void setNamespaceURIEnabled(boolean enabled) {
        nsURICheck.setSelected(enabled);
    }

    /**
     * @return  attribute name
     */
    public String getAttributeName() {
        // Surrounding whitespace is dropped, so "  xlink:href " is returned as "xlink:href".
        return nameField.getText().trim();
    }

    /**
     * @param text set the attribute name
     */
    public void setAttributeName(String text) {
        nameField.setText(text);
    }

    /**
     * @return  attribute value
     */
    public String getAttributeValue() {
        // Leading and trailing whitespace, including newlines, is removed from the value.
        return valueArea.getText().trim();
    }

    /**
     * @param text set the attribute value
     */
    public void setAttributeValue(String text) {
        valueArea.setText(text);
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextField nameField;
    private javax.swing.JCheckBox nsURICheck;
    private javax.swing.JComboBox<String> nsURICombo;
    private javax.swing.JTextArea valueArea;
    // End of variables declaration//GEN-END:variables

}
