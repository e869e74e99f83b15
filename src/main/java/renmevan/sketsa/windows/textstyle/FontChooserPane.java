/*
 * Shows a Swing panel for editing an ordered list of font sets, where each set is an ordered list
 * of font names. The bottom list holds one comma-joined string per set, the left list shows the
 * fonts of the selected set, and the right list offers system font families plus five generic
 * names. Selecting a set parses its string into the left list, and each add or remove there
 * rewrites that string in place, so the bottom list's model is the only store of edits.
 * generateFontSetList parses the strings back into lists, and showDialog wraps the pane in a modal
 * confirm dialog that can save the result to FontSetOptions.
 */
package renmevan.sketsa.windows.textstyle;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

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
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import renmevan.sketsa.options.FontSetOptions;

/**
 * A font chooser panel
 */
public class FontChooserPane extends JPanel {
    /**
     * Static and shared by all instances, because the static showDialog also needs it for the
     * dialog title; if the bundle cannot be found, getBundle throws and the class fails to
     * initialize.
     */
    static private ResourceBundle bundle = ResourceBundle.getBundle("renmevan.sketsa.windows.textstyle.FontChooserPane"); // NOI18N
    /**
     * Read only once, by loadFontSetList during construction; later edits live in the fontSetList
     * model and are never written back to this field. Null means the pane starts with no sets.
     */
    private List<List<String>> fontSetListData; // input fontSetList

    /**
     * Creates new form FontChooserPane w/out initial data
     */
    public FontChooserPane() {
        // Passing null makes loadFontSetList skip loading, so the pane opens with an empty set
        // list.
        this(null); // fontSetListData
    }

    /**
     * Creates new form FontChooserPane
     * @param fontSetListData the initial data
     */
    public FontChooserPane(List<List<String>> fontSetListData) {
        // Must be assigned before initCustomComponents runs, because that method calls
        // loadFontSetList, which reads this field.
        this.fontSetListData = fontSetListData;
        // Order matters: initComponents creates every widget, and initCustomComponents then
        // installs models and listeners on them, so running them the other way round would
        // dereference null fields.
        initComponents();
        initCustomComponents();
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        jPanel1 = new JPanel();
        JLabel jLabel2 = new JLabel();
        jScrollPane2 = new JScrollPane();
        choosenFontList = new JList<String>();
        jToolBar1 = new JToolBar();
        addChoosenFontButton = new JButton();
        removeChoosenFontButton = new JButton();
        jPanel2 = new JPanel();
        availableFontField = new JTextField();
        jScrollPane3 = new JScrollPane();
        availableFontList = new JList<String>();
        JLabel jLabel3 = new JLabel();
        jPanel6 = new JPanel();
        jPanel3 = new JPanel();
        JLabel jLabel1 = new JLabel();
        jToolBar2 = new JToolBar();
        addFontSetButton = new JButton();
        moveUpFontSetButton = new JButton();
        moveDownFontSetButton = new JButton();
        removeFontSetButton = new JButton();
        jScrollPane1 = new JScrollPane();
        fontSetList = new JList<String>();
        
        GridBagConstraints gridBagConstraints;
        
        // Gives the panel the size it asks for when JOptionPane lays out the dialog around it.
        setPreferredSize(new Dimension(560, 460));
        // Top row: chosen fonts in column 0, the two transfer buttons in column 1 and available
        // fonts in column 2. The font set panel spans all three columns of the second row.
        setLayout(new GridBagLayout());
        
        jPanel1.setLayout(new GridBagLayout());
        
        jLabel2.setText(bundle.getString("CTL_ChoosenFonts.Text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        jPanel1.add(jLabel2, gridBagConstraints);
        
        choosenFontList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jScrollPane2.setViewportView(choosenFontList);
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(8, 0, 0, 0);
        // The list takes all spare space inside jPanel1, and its gridheight of 2 lets it fill both
        // rows below the label.
        jPanel1.add(jScrollPane2, gridBagConstraints);
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        // With weightx 0.5 here and 0.4 on the available-font panel, the chosen column receives a
        // slightly larger share of any extra width.
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.weighty = 0.5;
        add(jPanel1, gridBagConstraints);
        
        jToolBar1.setFloatable(false);
        jToolBar1.setOrientation(SwingConstants.VERTICAL);
        jToolBar1.setRollover(true);
        
        // The chosen list sits to the left of the available list, so the left arrow moves a font
        // into it. A missing icon resource would make construction fail.
        addChoosenFontButton.setIcon(new ImageIcon(getClass().getResource("/renmevan/sketsa/windows/textstyle/left.png"))); // NOI18N
        addChoosenFontButton.setToolTipText(bundle.getString("CTL_AddChoosenFontList.Tooltip")); // NOI18N
        addChoosenFontButton.setFocusPainted(false);
        addChoosenFontButton.setMargin(new Insets(1, 1, 1, 1));
        jToolBar1.add(addChoosenFontButton);
        
        // The right arrow takes the selected font out of the chosen list.
        removeChoosenFontButton.setIcon(new ImageIcon(getClass().getResource("/renmevan/sketsa/windows/textstyle/right.png"))); // NOI18N
        removeChoosenFontButton.setToolTipText(bundle.getString("CTL_RemoveChoosenFontList.Tooltip")); // NOI18N
        removeChoosenFontButton.setFocusPainted(false);
        removeChoosenFontButton.setMargin(new Insets(1, 1, 1, 1));
        jToolBar1.add(removeChoosenFontButton);
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(8, 8, 0, 8);
        add(jToolBar1, gridBagConstraints);
        
        jPanel2.setLayout(new GridBagLayout());
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(8, 0, 0, 0);
        // Selecting an available font copies its name here, and the add button takes its text from
        // this field rather than from the list. A user can therefore edit the name before adding
        // it.
        jPanel2.add(availableFontField, gridBagConstraints);
        
        availableFontList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jScrollPane3.setViewportView(availableFontList);
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(8, 0, 0, 0);
        jPanel2.add(jScrollPane3, gridBagConstraints);
        
        jLabel3.setText(bundle.getString("CTL_AvailableFonts.Text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        jPanel2.add(jLabel3, gridBagConstraints);
        
        // Column 2 has no weighty, but it shares row 0 with jPanel1, whose weighty of 0.5 already
        // gives that row its vertical stretch.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 0.4;
        add(jPanel2, gridBagConstraints);
        
        jPanel6.setLayout(new GridBagLayout());
        
        jPanel3.setLayout(new GridBagLayout());
        
        jLabel1.setHorizontalAlignment(SwingConstants.LEFT);
        jLabel1.setText(bundle.getString("CTL_FontSetList.Text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
        gridBagConstraints.weightx = 1.0;
        jPanel3.add(jLabel1, gridBagConstraints);
        
        jToolBar2.setFloatable(false);
        jToolBar2.setRollover(true);
        
        addFontSetButton.setIcon(new ImageIcon(getClass().getResource("/renmevan/sketsa/actions/new.png"))); // NOI18N
        addFontSetButton.setToolTipText(bundle.getString("CTL_AddFontSet.Tooltip")); // NOI18N
        addFontSetButton.setFocusPainted(false);
        addFontSetButton.setMargin(new Insets(1, 1, 1, 1));
        jToolBar2.add(addFontSetButton);
        
        moveUpFontSetButton.setIcon(new ImageIcon(getClass().getResource("/renmevan/sketsa/windows/domeditor/up.png"))); // NOI18N
        moveUpFontSetButton.setToolTipText(bundle.getString("CTL_MoveUpFontSet.Tooltip")); // NOI18N
        moveUpFontSetButton.setFocusPainted(false);
        moveUpFontSetButton.setMargin(new Insets(1, 1, 1, 1));
        jToolBar2.add(moveUpFontSetButton);
        
        moveDownFontSetButton.setIcon(new ImageIcon(getClass().getResource("/renmevan/sketsa/windows/domeditor/down.png"))); // NOI18N
        moveDownFontSetButton.setToolTipText(bundle.getString("CTL_MoveDownFontSet.Tooltip")); // NOI18N
        moveDownFontSetButton.setFocusPainted(false);
        moveDownFontSetButton.setMargin(new Insets(1, 1, 1, 1));
        jToolBar2.add(moveDownFontSetButton);
        
        removeFontSetButton.setIcon(new ImageIcon(getClass().getResource("/renmevan/sketsa/windows/domeditor/delete.png"))); // NOI18N
        removeFontSetButton.setToolTipText(bundle.getString("CTL_RemoveFontSet.Tooltip")); // NOI18N
        removeFontSetButton.setFocusPainted(false);
        removeFontSetButton.setMargin(new Insets(1, 1, 1, 1));
        jToolBar2.add(removeFontSetButton);
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        jPanel3.add(jToolBar2, gridBagConstraints);
        
        // With gridx and gridy left at their RELATIVE defaults, this first child of jPanel6 lands
        // in cell (0,0), above the scroll pane placed at row 1.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        jPanel6.add(jPanel3, gridBagConstraints);
        
        fontSetList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jScrollPane1.setViewportView(fontSetList);
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(8, 0, 0, 0);
        jPanel6.add(jScrollPane1, gridBagConstraints);
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        // Spanning three columns stretches the font set area under the chosen list, the toolbar
        // and the available list.
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.5;
        gridBagConstraints.insets = new Insets(8, 0, 0, 0);
        add(jPanel6, gridBagConstraints);
        
    }//GEN-END:initComponents

    /**
     * Installs the three list models, wires each widget to its handler, fills the lists and sets
     * the initial button and selection state.
     */
    private void initCustomComponents() {
        // setup list model
        DefaultListModel availableFontListModel = new DefaultListModel();
        // Every handler casts getModel() back to DefaultListModel, so these lists must keep this
        // model type or those casts fail.
        DefaultListModel choosenFontListModel = new DefaultListModel();
        DefaultListModel fontSetListModel = new DefaultListModel();
        
        availableFontList.setModel(availableFontListModel);
        choosenFontList.setModel(choosenFontListModel);
        fontSetList.setModel(fontSetListModel);
        
        // Each listener only forwards to a private handler, which keeps all behaviour in the named
        // methods below.
        availableFontList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent evt) {
                availableFontListValueChanged(evt);
            }
        });

        choosenFontList.addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent evt) {
                choosenFontListValueChanged(evt);
            }
        });
        
        fontSetList.addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent evt) {
                fontSetListValueChanged(evt);
            }
        });
        
        addChoosenFontButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                addChoosenFontButtonActionPerformed(evt);
            }
        });
        
        removeChoosenFontButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                removeChoosenFontButtonActionPerformed(evt);
            }
        });
        
        addFontSetButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                addFontSetButtonActionPerformed(evt);
            }
        });
        
        removeFontSetButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                removeFontSetButtonActionPerformed(evt);
            }
        });
        
        moveUpFontSetButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                moveUpFontSetButtonActionPerformed(evt);
            }
        });
        
        moveDownFontSetButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                moveDownFontSetButtonActionPerformed(evt);
            }
        });
        
        // Filling happens after the listeners are attached, so the selection made at the end of
        // this method fires fontSetListValueChanged and loads that set's fonts.
        refreshAvailableFontList();
        loadFontSetList();
        
        // Both transfer buttons start disabled; the selection handlers enable them once a usable
        // item is selected.
        addChoosenFontButton.setEnabled(false);
        removeChoosenFontButton.setEnabled(false);
        // With no sets loaded, nothing is selected and the set buttons keep their default enabled
        // state; their handlers return early when no set is selected.
        if (fontSetListModel.size() > 0) {
            fontSetList.setSelectedIndex(0);
        }
    }
    
    /**
     * Rebuilds the set list from fontSetListData, turning each inner list into one display string
     * through listToString.
     */
    private void loadFontSetList() {
        DefaultListModel fontSetListModel = (DefaultListModel)fontSetList.getModel();
        fontSetListModel.clear();
        
        if (fontSetListData != null) {
            
            // For example, [[Arial, serif], []] produces the entries "Arial, serif" and a single
            // space, the form listToString uses for an empty set.
            for (int i=0;i < fontSetListData.size();i++) {
                List<String> subList = fontSetListData.get(i);
                String str = listToString(subList);
                fontSetListModel.addElement(str);
            }
        }
    }
    /**
     * Refresh the availableFontList content
     */
    public void refreshAvailableFontList() {
        DefaultListModel availableFontListModel = (DefaultListModel)availableFontList.getModel();
        availableFontListModel.clear();
        
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        String fontList[] = env.getAvailableFontFamilyNames();

        for (int i = 0; i < fontList.length; i++) {
            // Inserting at index i while the model holds exactly i items appends, so system
            // families keep the order the environment returns them in.
            availableFontListModel.add(i, fontList[i]);
        }
        
        // The generic family names always follow the system families and are added without
        // checking whether the system list already contains them.
        availableFontListModel.addElement("serif");
        availableFontListModel.addElement("sans-serif");
        availableFontListModel.addElement("monospace");
        availableFontListModel.addElement("cursive");
        availableFontListModel.addElement("fantasy");
    }
    
    /**
     * Updates the fontSetList index entry based on the 
     * fonts in the choosenFontList
     */
    private void updateFontSetFromChoosenFontList() {
        
        // With no set selected there is no entry to rewrite, so the chosen fonts are not stored
        // anywhere.
        int index = fontSetList.getSelectedIndex();
        if (index < 0) return;
        
        ListModel choosenFontListModel = choosenFontList.getModel();
        List<String> list = new ArrayList<String>();
        
        // Copies the chosen list in display order, because that order becomes the order of the
        // fonts in the set.
        for (int i=0;i < choosenFontListModel.getSize();i++) {
            String fontName = (String)choosenFontListModel.getElementAt(i);
            list.add(fontName);
        }
        
        String str = listToString(list);
        DefaultListModel fontSetListModel = (DefaultListModel)fontSetList.getModel();
        // Overwrites the selected entry in place, so the selection, and with it the chosen list,
        // stays on the same set. Chosen [Arial, serif] becomes "Arial, serif", and an empty chosen
        // list becomes " ".
        fontSetListModel.set(index, str);
    }
    
    /**
     * Splits a set string on commas, trims each token and drops empty ones, so " " gives an empty
     * list and "Arial, , serif" gives [Arial, serif]. A font name that contains a comma cannot
     * survive this round trip, because it comes back as two names.
     */
    private List<String> stringToList(final String fontListString) {
        List<String> list = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(fontListString, ",");

        while (st.hasMoreTokens()) {
            String str = st.nextToken().trim();
            if (str.length() > 0) {
                list.add(str);
            }
        }
        return list;
    }
    /**
     * Converts a list to string representation
     * @param list the list
     * @return the string
     */
    private String listToString(final List<String> list) {
        // Each element gets a leading ", ", and the first two characters are then cut away: [A, B]
        // builds ", A, B" and returns "A, B".
        StringBuilder sb = new StringBuilder();
        
        for (int i=0;i < list.size();i++) {
            Object obj = list.get(i);
            sb.append(", ").append(obj);
        }
        
        if (sb.length() > 0) {
            sb.delete(0, 2);
        } else {
            // An empty list yields a single space instead of "", and stringToList turns that space
            // back into an empty list.
            sb.append(" ");
        }
        return sb.toString();
    }
    
    /**
     * Retrieves the current control fontSetList content
     * @return the fontSetList content
     */
    public List<List<String>> generateFontSetList() {
        // Builds a new list on every call from the current display strings; sets that parse to no
        // fonts are left out, so the result can be shorter than the visible list.
        List<List<String>> list = new ArrayList<List<String>>();
        
        ListModel listModel = fontSetList.getModel();
        for (int i=0;i < listModel.getSize();i++) {
            String fonts = (String)fontSetList.getModel().getElementAt(i);
            List<String> subList = stringToList(fonts);
            if (subList.size() > 0) {
                list.add(subList);
            }
        }
        return list;
    }
    
    /**
     * Shows the dialog and updates the FontSetOptions
     * if the user pressed OK.
     *
     * @param parentComponent A parent GUI component
     * @param fontSetList The fontSetList to init the pane, null if none is used
     * @param updateList Controls whether the FontSetOptions should be updated
     * @return OK_OPTION, CANCEL_OPTION or CLOSED_OPTION
     */
    static public int showDialog(Component parentComponent, List<List<String>> fontSetList, boolean updateList) {
        // A fresh pane is built on every call, so edits from an earlier dialog are not kept.
        // showConfirmDialog blocks until the user closes the dialog.
        FontChooserPane fontChooserPane = new FontChooserPane(fontSetList);
        int choice = JOptionPane.showConfirmDialog(parentComponent,
                                          fontChooserPane,
                                          bundle.getString("CTL_Title.Text"),
                                          JOptionPane.OK_CANCEL_OPTION,
                                          JOptionPane.PLAIN_MESSAGE);
        // The options are replaced only when the user presses OK and updateList is true; otherwise
        // the pane's edits are discarded and only the choice is returned.
        if (choice == JOptionPane.OK_OPTION && updateList) {
            FontSetOptions opts = FontSetOptions.getInstance();
            List<List<String>> list = fontChooserPane.generateFontSetList();
            opts.setFontSetList(list);
        }
        
        return choice;
    }
    
    private void availableFontListValueChanged(ListSelectionEvent evt) {
        // Intermediate events during a drag are ignored, so the handler runs once the selection
        // settles.
        if (evt.getValueIsAdjusting()) return;

        // Get the selected row
        int index = availableFontList.getSelectedIndex();

        // With no selection the add button is disabled, and the text field keeps whatever it last
        // held.
        if (index < 0) {
            addChoosenFontButton.setEnabled(false);
            return;
        }
        addChoosenFontButton.setEnabled(true);
        
        ListModel model = availableFontList.getModel();
        String str = (String)model.getElementAt(index);
        // The field receives the name before the duplicate check, so it shows the selected font
        // even when that font cannot be added.
        availableFontField.setText(str);
        
        // check if it already in choosenFontList
        ListModel choosenFontListModel = choosenFontList.getModel();
        for (int i=0;i < choosenFontListModel.getSize();i++) {
            String choosenFont = (String)choosenFontListModel.getElementAt(i);
            // The comparison ignores case, so selecting "arial" while "Arial" is already in the
            // set keeps the add button disabled.
            if (str.equalsIgnoreCase(choosenFont)) {
                addChoosenFontButton.setEnabled(false);
                break;
            }
        }
    }

    private void choosenFontListValueChanged(ListSelectionEvent evt) {
        // Only toggles the remove button; the chosen list's contents are handled by the set and
        // transfer handlers.
        if (evt.getValueIsAdjusting()) return;

        // Get the selected row
        int index = choosenFontList.getSelectedIndex();

        if (index < 0) {
            removeChoosenFontButton.setEnabled(false);
        } else {
            removeChoosenFontButton.setEnabled(true);
        }
    }
    
    /**
     * Keeps the chosen list in sync with the selected set by reparsing that set's string on every
     * settled selection change.
     */
    private void fontSetListValueChanged(ListSelectionEvent evt) {
        if (evt.getValueIsAdjusting()) return;
        
        DefaultListModel choosenFontListModel = (DefaultListModel)choosenFontList.getModel();
        
        int index = fontSetList.getSelectedIndex();
        // When no set is selected, the chosen list is emptied and all three set buttons are
        // disabled, leaving nothing for the handlers to act on.
        if (index < 0) {
            choosenFontListModel.clear();
            removeFontSetButton.setEnabled(false);
            moveUpFontSetButton.setEnabled(false);
            moveDownFontSetButton.setEnabled(false);
            return;
        }
        // The move buttons are enabled even on the first or last set; their handlers check the
        // bounds and do nothing there.
        removeFontSetButton.setEnabled(true);
        moveUpFontSetButton.setEnabled(true);
        moveDownFontSetButton.setEnabled(true);
        choosenFontListModel.clear();
        String fontString = (String)fontSetList.getModel().getElementAt(index);
        List<String> list = stringToList(fontString);
        for (int i=0;i < list.size();i++) {
            choosenFontListModel.addElement(list.get(i));
        }
    }
    
    private void addChoosenFontButtonActionPerformed(ActionEvent evt) {
        // Adds the field's trimmed text, not the list selection. Blank text is ignored.
        String str = availableFontField.getText().trim();
        if (str.length() <= 0) return;
        // with no font set selected the font goes into a new set, so it is kept
        if (fontSetList.getSelectedIndex() < 0) addFontSetButtonActionPerformed(evt);
        
        ((DefaultListModel)choosenFontList.getModel()).addElement(str);
        // Writes the enlarged chosen list back into the selected set's string, because the set
        // list model is the only place edits are stored.
        updateFontSetFromChoosenFontList();
        // Disabled again right away so the same name cannot be added twice; a new selection in the
        // available list re-enables it.
        addChoosenFontButton.setEnabled(false);
    }
    
    /**
     * Removes the selected chosen font and then selects a neighbour so that repeated removals stay
     * possible.
     */
    private void removeChoosenFontButtonActionPerformed(ActionEvent evt) {
        int i = choosenFontList.getSelectedIndex();
        if (i < 0) return;
        DefaultListModel listModel = (DefaultListModel)choosenFontList.getModel();
        listModel.remove(i);
        int size = listModel.size();
        // If the last item was removed, i now equals size and the previous item is selected:
        // removing index 2 of 3 leaves size 2 and selects index 1. Otherwise the item that moved
        // into index i is selected, and an emptied list keeps no selection.
        if (i == size && size > 0) {
            choosenFontList.setSelectedIndex(i - 1);
        } else if (i < size && size > 0) {
            choosenFontList.setSelectedIndex(i);
        }
        // The set's string is rewritten after the removal, so the change is stored in the set
        // list.
        updateFontSetFromChoosenFontList();
    }
    
    /**
     * Appends a placeholder set whose string is " ", which parses to no fonts. Selecting it loads
     * an empty chosen list, and if it stays empty generateFontSetList leaves it out.
     */
    private void addFontSetButtonActionPerformed(ActionEvent evt) {
        DefaultListModel listModel = (DefaultListModel)fontSetList.getModel();
        listModel.addElement(" ");
        fontSetList.setSelectedIndex(listModel.getSize() - 1);
    }
    
    /**
     * Deletes the selected set and reselects using the same neighbour rule as
     * removeChoosenFontButtonActionPerformed.
     */
    private void removeFontSetButtonActionPerformed(ActionEvent evt) {
        int i = fontSetList.getSelectedIndex();
        if (i < 0) return;
        DefaultListModel listModel = (DefaultListModel)fontSetList.getModel();
        listModel.remove(i);
        int size = listModel.size();
        if (i == size && size > 0) {
            fontSetList.setSelectedIndex(i - 1);
        } else if (i < size && size > 0) {
            fontSetList.setSelectedIndex(i);
        }
    }
    
    /**
     * An index of 0 or less covers both an unselected list and the first set, which cannot move
     * up.
     */
    private void moveUpFontSetButtonActionPerformed(ActionEvent evt) {
        int i = fontSetList.getSelectedIndex();
        if (i <= 0) return;
        DefaultListModel listModel = (DefaultListModel)fontSetList.getModel();
        // The entry is taken out and put back one slot higher, so moving index 2 places it at
        // index 1 and shifts the former index 1 down to 2.
        Object obj = listModel.remove(i);
        listModel.add(i-1, obj);
        // Reselecting keeps the moved set selected, which fires fontSetListValueChanged and
        // reloads the same fonts into the chosen list.
        fontSetList.setSelectedIndex(i - 1);
    }
    
    private void moveDownFontSetButtonActionPerformed(ActionEvent evt) {
        int i = fontSetList.getSelectedIndex();
        DefaultListModel listModel = (DefaultListModel)fontSetList.getModel();
        // Returns when nothing is selected or the last set is selected: with three sets, index 2
        // fails the check 2 >= 2.
        if (i < 0 || i >= listModel.size() - 1) return;
        Object obj = listModel.remove(i);
        listModel.add(i+1, obj);
        fontSetList.setSelectedIndex(i + 1);
    }
    
    // Variables declaration//GEN-BEGIN:variables
    private JButton addChoosenFontButton;
    private JButton addFontSetButton;
    private JTextField availableFontField;
    /**
     * Declared without a type argument; every element is a String, and handlers cast the values
     * they read back to String.
     */
    private JList availableFontList;
    private JList choosenFontList;
    /**
     * Its model holds one comma-joined string per set and serves as the pane's only store of the
     * edited font sets.
     */
    private JList fontSetList;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel6;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JToolBar jToolBar1;
    private JToolBar jToolBar2;
    private JButton moveDownFontSetButton;
    private JButton moveUpFontSetButton;
    private JButton removeChoosenFontButton;
    private JButton removeFontSetButton;
    // End of variables declaration//GEN-END:variables

}
