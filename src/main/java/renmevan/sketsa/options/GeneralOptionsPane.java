/*
 * Builds the Swing form for canvas, undo and default document-size settings, and moves values
 * between it and the CanvasOptions and GeneralOptions singletons. The constructor lays out every
 * control once. refreshOptions then copies the stored values into the widgets, and applyChanges
 * parses the widgets and writes them back. A caller therefore loads with the first before showing
 * the form and saves with the second. Text or combo values that fail to parse are skipped, so that
 * option keeps its previous value.
 */
package renmevan.sketsa.options;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import renmevan.swing.button.ColorChooserButton;

public class GeneralOptionsPane extends AbstractOptionsPane {
	/**
	 * Static, so the bundle is loaded once when the class initialises; getString throws
	 * MissingResourceException if any label key used below is absent.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle("renmevan.sketsa.options.GeneralOptionsPane");
	/**
	 * Holds both anti-alias radios so that selecting one clears the other, which lets applyChanges
	 * read the choice from the true radio alone.
	 */
	private ButtonGroup canvasAntiAliasGroup;
	private JRadioButton canvasAntiAliasFalseRadio;
	private JRadioButton canvasAntiAliasTrueRadio;
	/**
	 * Declared as JButton but always built as a ColorChooserButton in initComponents, which the
	 * casts in refreshOptions and applyChanges rely on.
	 */
	private JButton gridColorButton;
	/**
	 * Items are strings, so the int grid size is converted to text to select it and parsed back to
	 * store it.
	 */
	private JComboBox gridSizeCombo;
	/**
	 * Item position is the mapping: index 0 means GRID_STYLE_LINE and any other index means
	 * GRID_STYLE_DOT.
	 */
	private JComboBox gridStyleCombo;
	private JComboBox handleSizeCombo;

    private JTextField heightField;
    private JLabel jLabel1;
    private JLabel jLabel10;
	private JLabel jLabel11;
	private JLabel jLabel12;
    private JLabel jLabel2;
	
    private JLabel jLabel3;
	private JLabel jLabel4;
	private JLabel jLabel5;
	private JLabel jLabel6;
	private JLabel jLabel7;
	private JLabel jLabel8;
    private JLabel jLabel9;
    
    /**
     * Left empty; it only absorbs spare vertical space beneath the form.
     */
    private JPanel jPanel1;
    /**
     * Carries every label and control in a two-column grid.
     */
    private JPanel jPanel2;
    private JSeparator jSeparator1;
    private JSeparator jSeparator2;
	/**
	 * Built as a ColorChooserButton, like gridColorButton.
	 */
	private JButton selectionColorButton;
	/**
	 * Free text, parsed as an int only when applyChanges runs.
	 */
	private JTextField undoLimitField;
	private JTextField widthField;
		  	
    /** Creates new form GeneralOptionsPane */
    public GeneralOptionsPane() {
		super();
		// Must run before initCustomComponents, which dereferences the color buttons created here.
		initComponents();
		initCustomComponents();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
			// Every component is created before any is configured or added.
			canvasAntiAliasGroup = new ButtonGroup();
			jPanel2 = new JPanel();
			jLabel1 = new JLabel();
			selectionColorButton = new ColorChooserButton();
			jLabel3 = new JLabel();
			gridColorButton = new ColorChooserButton();
			jLabel6 = new JLabel();
			gridStyleCombo = new JComboBox<>();
			jLabel7 = new JLabel();
			gridSizeCombo = new JComboBox<>();
			jLabel5 = new JLabel();
			undoLimitField = new JTextField();
			jLabel8 = new JLabel();
			canvasAntiAliasTrueRadio = new JRadioButton();
			canvasAntiAliasFalseRadio = new JRadioButton();
			jLabel2 = new JLabel();
			widthField = new JTextField();
			jLabel4 = new JLabel();
			heightField = new JTextField();
			jLabel9 = new JLabel();
			jLabel10 = new JLabel();
			jLabel11 = new JLabel();
			jSeparator1 = new JSeparator();
			jSeparator2 = new JSeparator();
			jLabel12 = new JLabel();
			handleSizeCombo = new JComboBox<>();
			jPanel1 = new JPanel();

			setPreferredSize(new java.awt.Dimension(500, 400));
			setLayout(new GridBagLayout());

			jPanel2.setLayout(new GridBagLayout());

			jLabel1.setText(bundle.getString("CTL_SelectionColor.Text"));
			// Each cell gets a fresh GridBagConstraints. Labels sit in column 0 with 12-pixel side
			// insets, and controls sit in column 1 filling horizontally.
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 1;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.insets = new Insets(6, 12, 0, 12);
			jPanel2.add(jLabel1, gridBagConstraints);

			selectionColorButton.setText(" ");
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 1;
			gridBagConstraints.gridy = 1;
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.insets = new Insets(6, 0, 0, 0);
			jPanel2.add(selectionColorButton, gridBagConstraints);

			jLabel3.setText(bundle.getString("CTL_GridColor.Text"));
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 2;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.insets = new Insets(6, 12, 0, 12);
			jPanel2.add(jLabel3, gridBagConstraints);

			gridColorButton.setText(" ");
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 1;
			gridBagConstraints.gridy = 2;
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.insets = new Insets(6, 0, 0, 0);
			jPanel2.add(gridColorButton, gridBagConstraints);

			jLabel6.setText(bundle.getString("CTL_GridStyle.Text"));
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 3;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.insets = new Insets(6, 12, 0, 12);
			jPanel2.add(jLabel6, gridBagConstraints);

			// Order matters: refreshOptions and applyChanges translate the grid style to and from
			// these indexes, not the text.
			gridStyleCombo.setModel(new DefaultComboBoxModel<>(new String[]{"Line", "Dot"}));
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 1;
			gridBagConstraints.gridy = 3;
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.insets = new Insets(6, 0, 0, 0);
			jPanel2.add(gridStyleCombo, gridBagConstraints);

			jLabel7.setText(bundle.getString("CTL_GridSize.Text"));
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 4;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.insets = new Insets(6, 12, 0, 12);
			jPanel2.add(jLabel7, gridBagConstraints);

			// Only these ten values can be chosen. A stored grid size outside this list cannot be
			// shown, because refreshOptions selects by matching text.
			gridSizeCombo.setModel(new DefaultComboBoxModel<>(new String[]{"10", "20", "30", "40", "50", "60", "70", "80", "90", "100"}));
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 1;
			gridBagConstraints.gridy = 4;
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.insets = new Insets(6, 0, 0, 0);
			jPanel2.add(gridSizeCombo, gridBagConstraints);

			// Vertical order comes from gridy, not from add order. Rows run 0 canvas heading, 1–5
			// colors, style and sizes, 6–7 anti-alias, 8 separator, 9 undo heading, 10 undo limit,
			// 11 separator, 12 dimension heading, 13 width, 14 height.
			jLabel5.setText(bundle.getString("CTL_UndoLimit.Text"));
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 10;
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.insets = new Insets(6, 12, 0, 12);
			jPanel2.add(jLabel5, gridBagConstraints);

			undoLimitField.setColumns(12);
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 1;
			gridBagConstraints.gridy = 10;
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.insets = new Insets(6, 0, 0, 0);
			jPanel2.add(undoLimitField, gridBagConstraints);

			jLabel8.setText(bundle.getString("CTL_CanvasAntiAlias.Text"));
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 6;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.insets = new Insets(6, 12, 0, 12);
			jPanel2.add(jLabel8, gridBagConstraints);

			canvasAntiAliasGroup.add(canvasAntiAliasTrueRadio);
			// Shows anti-aliasing on until refreshOptions loads the stored value.
			canvasAntiAliasTrueRadio.setSelected(true);
			canvasAntiAliasTrueRadio.setText(bundle.getString("CTL_CanvasAntiAliasTrue.Text"));
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 1;
			gridBagConstraints.gridy = 6;
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.insets = new Insets(6, 0, 0, 0);
			jPanel2.add(canvasAntiAliasTrueRadio, gridBagConstraints);

			canvasAntiAliasGroup.add(canvasAntiAliasFalseRadio);
			canvasAntiAliasFalseRadio.setText(bundle.getString("CTL_CanvasAntiAliasFalse.Text"));
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 1;
			gridBagConstraints.gridy = 7;
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			// No top inset, so the false radio sits directly under the true radio in the same
			// column.
			jPanel2.add(canvasAntiAliasFalseRadio, gridBagConstraints);

			// The height label goes in row 14 and the width label in row 13, so width appears
			// above height even though height is added first.
			jLabel2.setText(bundle.getString("CTL_DefaultSVGHeight.Text"));
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 14;
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.insets = new Insets(6, 12, 0, 12);
			jPanel2.add(jLabel2, gridBagConstraints);

			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 1;
			gridBagConstraints.gridy = 13;
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.insets = new Insets(6, 0, 0, 0);
			jPanel2.add(widthField, gridBagConstraints);

			jLabel4.setText(bundle.getString("CTL_DefaultSVGWidth.Text"));
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 13;
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.insets = new Insets(6, 12, 0, 12);
			jPanel2.add(jLabel4, gridBagConstraints);

			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 1;
			gridBagConstraints.gridy = 14;
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.insets = new Insets(6, 0, 0, 0);
			jPanel2.add(heightField, gridBagConstraints);

			jLabel9.setText(bundle.getString("CTL_Undo.Text"));
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 9;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			// Section headings have zero side insets and a 12-pixel top gap, so they stand out to
			// the left of the indented labels.
			gridBagConstraints.insets = new Insets(12, 0, 0, 0);
			jPanel2.add(jLabel9, gridBagConstraints);

			jLabel10.setText(bundle.getString("CTL_Canvas.Text"));
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 0;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			jPanel2.add(jLabel10, gridBagConstraints);

			jLabel11.setText(bundle.getString("CTL_DefaultSVGDimension.Text"));
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 12;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.insets = new Insets(12, 0, 0, 0);
			jPanel2.add(jLabel11, gridBagConstraints);

			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 8;
			// Spans three columns, and its weightx 1.0 is the only horizontal weight in jPanel2.
			// Spare width therefore goes to the spanned columns instead of leaving the grid
			// centred.
			gridBagConstraints.gridwidth = 3;
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.weightx = 1.0;
			gridBagConstraints.insets = new Insets(16, 0, 0, 0);
			jPanel2.add(jSeparator1, gridBagConstraints);

			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 11;
			gridBagConstraints.gridwidth = 3;
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.insets = new Insets(16, 0, 0, 0);
			jPanel2.add(jSeparator2, gridBagConstraints);

			jLabel12.setText(bundle.getString("CTL_HandleSize.Text"));
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 5;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.insets = new Insets(6, 12, 0, 12);
			jPanel2.add(jLabel12, gridBagConstraints);

			handleSizeCombo.setModel(new DefaultComboBoxModel<>(new String[]{"6", "8", "10", "12", "14", "16"}));
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 1;
			gridBagConstraints.gridy = 5;
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.insets = new Insets(6, 0, 0, 0);
			jPanel2.add(handleSizeCombo, gridBagConstraints);

			// No weighty, so the form keeps its preferred height at the top of the pane.
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 0;
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.weightx = 1.0;
			add(jPanel2, gridBagConstraints);

			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 1;
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
			gridBagConstraints.weightx = 1.0;
			gridBagConstraints.weighty = 1.0;
			// weighty 1.0 gives all extra height to the empty jPanel1, pushing jPanel2 to the top.
			add(jPanel1, gridBagConstraints);
	}

	private void initCustomComponents() {
		// Turns off the focus outline on the color buttons.
		selectionColorButton.setFocusPainted(false);
		gridColorButton.setFocusPainted(false);
	}

	@Override
	public void refreshOptions() {
		// Reads the shared canvas settings and mirrors each one into its widget.
		CanvasOptions canvasOpts = CanvasOptions.getInstance();
		((ColorChooserButton)selectionColorButton).setColor(canvasOpts.getSelectionColor());
		((ColorChooserButton)gridColorButton).setColor(canvasOpts.getGridColor());
		// For example, a grid size of 20 selects "20". A size of 25 matches no item, and the
		// non-editable combo keeps its current selection.
		gridSizeCombo.setSelectedItem(Integer.toString(canvasOpts.getGridSize()));
		handleSizeCombo.setSelectedItem(Integer.toString(canvasOpts.getHandleSize()));
		// Any style other than GRID_STYLE_LINE is shown as "Dot".
		if (canvasOpts.getGridStyle() == CanvasOptions.GRID_STYLE_LINE) {
			// Only GRID_STYLE_LINE selects index 0; any other stored style is shown as the second
			// item.
			gridStyleCombo.setSelectedIndex(0);
		} else {
			gridStyleCombo.setSelectedIndex(1);
		}
		// Selecting either radio deselects the other through canvasAntiAliasGroup, so only one
		// call is needed per branch.
		if (canvasOpts.isCanvasAntiAliased()) canvasAntiAliasTrueRadio.setSelected(true);
		else canvasAntiAliasFalseRadio.setSelected(true);

		// Undo and document-size values come from a second singleton and are shown as editable
		// text.
		GeneralOptions generalOptions = GeneralOptions.getInstance();
		undoLimitField.setText(Integer.toString(generalOptions.getUndoLimit()));
		// Float.toString writes a stored 800 as "800.0", which Float.parseFloat in applyChanges
		// reads back unchanged.
		widthField.setText(Float.toString(generalOptions.getDefaultSVGWidth()));
		heightField.setText(Float.toString(generalOptions.getDefaultSVGHeight()));
	}

	@Override
	public void applyChanges() {
		// Writes each widget back in turn. Every parse sits in its own try block, so one bad value
		// does not stop the later ones from being saved.
		CanvasOptions canvasOpts = CanvasOptions.getInstance();
		canvasOpts.setSelectionColor(((ColorChooserButton)selectionColorButton).getColor());
		canvasOpts.setGridColor(((ColorChooserButton)gridColorButton).getColor());
		try {
			// With no selection, getSelectedItem gives null and parseInt(null) throws
			// NumberFormatException. The catch leaves the grid size unchanged.
			int i = Integer.parseInt((String) gridSizeCombo.getSelectedItem());
			canvasOpts.setGridSize(i);
		} catch (Exception ex) {}
		// An index of -1, meaning no selection, also takes the dot branch.
		if (gridStyleCombo.getSelectedIndex() == 0) {
			canvasOpts.setGridStyle(CanvasOptions.GRID_STYLE_LINE);
		} else {
			canvasOpts.setGridStyle(CanvasOptions.GRID_STYLE_DOT);
		}
		try {
			int i = Integer.parseInt((String) handleSizeCombo.getSelectedItem());
			canvasOpts.setHandleSize(i);
		} catch (Exception ex) {}
		// The true radio's state alone decides the option, because the button group keeps exactly
		// one radio selected.
		canvasOpts.setCanvasAntiAliased(canvasAntiAliasTrueRadio.isSelected());
		
		// save general options
		GeneralOptions generalOpts = GeneralOptions.getInstance();
		try {
			// Only NumberFormatException is caught here. Input such as "abc" or "" leaves the
			// limit unchanged, while "-5" parses and is passed on as it is.
			int limit = Integer.parseInt(undoLimitField.getText());
			generalOpts.setUndoLimit(limit);
		} catch (NumberFormatException ex) {}

		try {
			// Float.parseFloat trims surrounding spaces, so " 600 " stores 600.0. Unparsable text
			// leaves the width unchanged.
			float f = Float.parseFloat(widthField.getText());
			generalOpts.setDefaultSVGWidth(f);
		} catch (Exception e) {}

		try {
			// Same handling as the width: any exception from parsing or storing is swallowed and
			// the height keeps its old value.
			float f = Float.parseFloat(heightField.getText());
			generalOpts.setDefaultSVGHeight(f);
		} catch (Exception e) {}
	}
}
