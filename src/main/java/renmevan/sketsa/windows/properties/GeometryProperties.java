/*
 * Shows and edits the geometry-related properties of the canvas selection: the element id, the CSS
 * display and visibility values, and an element-specific pane chosen by tag name. setSelectionList
 * moves a DOMAttrModified listener onto the single selected element, picks the sub-pane from a map
 * keyed by node name, and installs it as the only child of elementPane, which refresh later reads
 * back. refresh copies computed-style values from the DOM into the widgets while the refreshing
 * flag is set. The edit handlers write widget values back inside an undo transaction while the
 * editing flag is set. Together the two flags stop each direction from re-triggering the other.
 */
package renmevan.sketsa.windows.properties;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.undo.DOMUndoManager;
import renmevan.sketsa.util.DOMUtilities;
import renmevan.sketsa.windows.properties.geometry.CircleGeometryProperties;
import renmevan.sketsa.windows.properties.geometry.DefaultElementGeometryProperties;
import renmevan.sketsa.windows.properties.geometry.ElementGeometryProperties;
import renmevan.sketsa.windows.properties.geometry.EllipseGeometryProperties;
import renmevan.sketsa.windows.properties.geometry.ImageGeometryProperties;
import renmevan.sketsa.windows.properties.geometry.LineGeometryProperties;
import renmevan.sketsa.windows.properties.geometry.PathGeometryProperties;
import renmevan.sketsa.windows.properties.geometry.PolygonGeometryProperties;
import renmevan.sketsa.windows.properties.geometry.PolylineGeometryProperties;
import renmevan.sketsa.windows.properties.geometry.RectangleGeometryProperties;
import renmevan.sketsa.windows.properties.geometry.SVGGeometryProperties;
import renmevan.sketsa.windows.properties.geometry.TextGeometryProperties;
import renmevan.sketsa.windows.properties.geometry.UseGeometryProperties;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.ViewCSS;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.svg.SVGElement;
import org.w3c.dom.svg.SVGStylable;

public class GeometryProperties extends AbstractGraphicsProperties {

    // resource bundle
    private static ResourceBundle bundle = ResourceBundle.getBundle("renmevan.sketsa.windows.properties.GeometryProperties");

    /**
     * Map key for the fallback sub-pane; it is not an SVG tag name, so it cannot collide with the
     * tag-name keys.
     */
    private static final String UNKNOWN_ELEMENT = "unknown_element_geometry";
    /**
     * Set only when the selection is exactly one SVGElement, otherwise null; it is also the
     * element the DOM listener is attached to.
     */
    protected SVGElement element;
    /**
     * Kept as one instance for the panel's lifetime because removeEventListener only detaches a
     * listener if it is given the same object that was added.
     */
    protected EventListener domListener;
    /**
     * Tag name to sub-pane, filled once in initCustomComponents; every panel shares the canvas set
     * in setVectorCanvas.
     */
    protected Map<String, ElementGeometryProperties> elementPropertyMap;
    /**
     * True while refresh pushes DOM values into the combos, so their item listeners do not write
     * those values back as edits.
     */
    protected boolean refreshing;
    /**
     * True while a handler is changing the DOM, so the DOMAttrModified events it causes do not run
     * refresh and overwrite the widget being edited.
     */
    protected boolean editing;

    /** Creates new form GeometryProperties */
    public GeometryProperties() {
        // initComponents must run first because initCustomComponents fills and wires the combos
        // and field it creates.
        initComponents();
        initCustomComponents();

        domListener = new EventListener() {
            public void handleEvent(Event e) {
                domNodeHandleEvent(e);
            }
        };

        refreshing = false;
        editing = false;
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {
        jScrollPane1 = new JScrollPane();
        mainPane = new JPanel();
        nameLabel = new JLabel();
        commonPane = new JPanel();
        JLabel jLabel8 = new JLabel();
        idField = new JTextField();
        jLabel1 = new JLabel();
        visibilityCombo = new JComboBox<>();
        jLabel2 = new JLabel();
        displayCombo = new JComboBox<>();
        jSeparator1 = new JSeparator();
        elementPane = new JPanel();

        // Layout of mainPane, top to bottom: the name label in row 0, the id/display/visibility
        // grid in row 1, a separator in row 2, and the element-specific pane in row 3.
        setLayout(new BorderLayout());

        mainPane.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        mainPane.setLayout(new GridBagLayout());

        nameLabel.setText("Object");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.weightx = 1.0;
        mainPane.add(nameLabel, gridBagConstraints);

        commonPane.setLayout(new GridBagLayout());

        jLabel8.setText(bundle.getString("CTL_ID.Text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(0, 0, 0, 6);
        commonPane.add(jLabel8, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.weightx = 1.0;
        commonPane.add(idField, gridBagConstraints);

        jLabel1.setText(bundle.getString("CTL_Visibility.Text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(6, 0, 0, 6);
        commonPane.add(jLabel1, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(6, 0, 0, 0);
        commonPane.add(visibilityCombo, gridBagConstraints);

        jLabel2.setText(bundle.getString("CTL_Display.Text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(6, 0, 0, 6);
        commonPane.add(jLabel2, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(6, 0, 0, 0);
        commonPane.add(displayCombo, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(6, 0, 0, 0);
        mainPane.add(commonPane, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(6, 0, 0, 0);
        mainPane.add(jSeparator1, gridBagConstraints);

        elementPane.setLayout(new BorderLayout());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        // Only the element pane has a vertical weight, so it takes any extra height and the rows
        // above keep their preferred size.
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(6, 0, 0, 0);
        mainPane.add(elementPane, gridBagConstraints);

        // Wrapping the content in a scroll pane lets tall element panes stay usable in a short
        // window.
        jScrollPane1.setViewportView(mainPane);

        add(jScrollPane1, BorderLayout.CENTER);

    }

    /**
     * Builds one sub-pane per supported tag and fills the combo choices. Any tag not listed here,
     * such as "g", falls back to the default pane in setSelectionList.
     */
    private void initCustomComponents() {
        ElementGeometryProperties property;
        elementPropertyMap = new HashMap<String, ElementGeometryProperties>();

        property = new RectangleGeometryProperties();
        elementPropertyMap.put("rect", property);
        property = new CircleGeometryProperties();
        elementPropertyMap.put("circle", property);
        property = new EllipseGeometryProperties();
        elementPropertyMap.put("ellipse", property);
        property = new LineGeometryProperties();
        elementPropertyMap.put("line", property);
        property = new PolylineGeometryProperties();
        elementPropertyMap.put("polyline", property);
        property = new PolygonGeometryProperties();
        elementPropertyMap.put("polygon", property);
        property = new PathGeometryProperties();
        elementPropertyMap.put("path", property);
        property = new ImageGeometryProperties();
        elementPropertyMap.put("image", property);
        property = new UseGeometryProperties();
        elementPropertyMap.put("use", property);
        property = new SVGGeometryProperties();
        elementPropertyMap.put("svg", property);
        property = new TextGeometryProperties();
        elementPropertyMap.put("text", property);

        // default empty property
        property = new DefaultElementGeometryProperties();
        elementPropertyMap.put(UNKNOWN_ELEMENT, property);

        // visibility
        visibilityCombo.addItem("visible");
        visibilityCombo.addItem("hidden");
        visibilityCombo.addItem("collapse");
        visibilityCombo.addItem("inherit");

        // display
        displayCombo.addItem("inline");
        displayCombo.addItem("block");
        displayCombo.addItem("run-in");
        displayCombo.addItem("compact");
        displayCombo.addItem("marker");
        displayCombo.addItem("table");
        displayCombo.addItem("inline-table");
        displayCombo.addItem("table-row-group");
        displayCombo.addItem("table-header-group");
        displayCombo.addItem("table-footer-group");
        displayCombo.addItem("table-row");
        displayCombo.addItem("table-column-group");
        displayCombo.addItem("table-column");
        displayCombo.addItem("table-cell");
        displayCombo.addItem("table-caption");
        displayCombo.addItem("none");
        displayCombo.addItem("inherit");

        // add listeners
        idField.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                idFieldActionPerformed(evt);
            }
        });

        visibilityCombo.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent evt) {
                visibilityComboItemStateChanged(evt);
            }
        });

        displayCombo.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent evt) {
                displayComboItemStateChanged(evt);
            }
        });
    }

    /**
     * Passes the canvas to every sub-pane and clears their element. After a canvas change, no
     * sub-pane keeps pointing at an element from the previous document.
     */
    public void setVectorCanvas(VectorCanvas canvas) {
        super.setVectorCanvas(canvas);
        Iterator it = elementPropertyMap.values().iterator();
        while (it.hasNext()) {
            ElementGeometryProperties elementProperty = (ElementGeometryProperties) it.next();
            elementProperty.setVectorCanvas(canvas);
            elementProperty.setSVGElement(null);
        }
    }

    /**
     * Must run before refresh can work, because refresh reads elementPane's first child and this
     * is where that child is installed. The listener is taken off the previous element first, so a
     * deselected element no longer triggers refreshes.
     */
    public void setSelectionList(List selectionList) {
        Element old = element;
        if (old != null) {
            ((EventTarget) old).removeEventListener("DOMAttrModified", domListener, false);
        }

        // Only a one-element selection gets a listener and a specific sub-pane. Empty and
        // multi-element selections leave element null.
        if (selectionList.size() == 1) {
            Node node = (Node) selectionList.get(0);
            if (node instanceof SVGElement) {
                element = (SVGElement) node;
                if (element != null) {
                    ((EventTarget) element).addEventListener("DOMAttrModified", domListener, false);
                }
            } else {
                element = null;
            }
        } else {
            element = null;
        }

        ElementGeometryProperties elementProperty = null;

        if (element != null) {
            idField.setEnabled(true);
            nameLabel.setText("<" + element.getNodeName() + ">");
            // The document root gets neither a specific sub-pane nor an enabled display combo. The
            // lookup below is skipped for it, so it falls through to the default pane even though
            // "svg" has an entry in the map.
            Element root = canvas.getSVGDocument().getRootElement();
            if (element.equals(root)) {
                displayCombo.setEnabled(false);
            } else {
                // The lookup uses the node name, so "rect" yields the rectangle pane. A tag
                // missing from the map gives null here and is handled after this block.
                elementProperty = elementPropertyMap.get(element.getNodeName());
                if (elementProperty != null) {
                    elementProperty.setSVGElement(element);
                }

                displayCombo.setEnabled(true);
            }
        } else {
            // With zero or several nodes the id field is cleared and disabled, and the label shows
            // the count, for example "3 " plus the bundle message.
            idField.setEnabled(false);
            idField.setText("");
            int size = selectionList.size();
            nameLabel.setText(size + " " + bundle.getString("MSG_ObjectsSelected.Text"));
            displayCombo.setEnabled(true);
        }

        // Guarantees elementPane always ends up with exactly one sub-pane, which refresh relies on
        // when it calls getComponent(0).
        if (elementProperty == null) {
            elementProperty = elementPropertyMap.get(UNKNOWN_ELEMENT);
        }

        // removeAll detaches the pane shown before, because a Swing component can only have one
        // parent and the same sub-pane instances are reused.
        elementPane.removeAll();
        elementPane.add(BorderLayout.CENTER, elementProperty);

        super.setSelectionList(selectionList);
    }

    /**
     * Returns early during the panel's own edits, before a canvas exists, or before any selection
     * has been set. Otherwise it reloads the id, the shared display and visibility values, and the
     * element-specific pane.
     */
    public void refresh() {
        if (editing) {
            return;
        }

        if (canvas == null) {
            return;
        }

        if (selectionList == null) {
            return;
        }

        refreshing = true;

        // With no single element the id field keeps the empty text set in setSelectionList.
        if (element != null) {
            idField.setText(element.getId());
        }

        // support visibility and display property
        String display = null;
        String visibility = null;

        // A flag turns true once two selected elements disagree or a value cannot be read; after
        // that the property is no longer queried for the rest of the loop.
        boolean multiDisplay = false;
        boolean multiVisibility = false;

        for (int i = 0; i < selectionList.size(); i++) {
            Node node = (Node) selectionList.get(i);
            if (node instanceof SVGElement) {
                SVGElement elt = (SVGElement) node;
                if (elt instanceof SVGStylable) {
                    // Computed style is read through the document element cast to ViewCSS. Nodes
                    // that are not SVGStylable are skipped and do not affect the shared value.
                    ViewCSS viewCSS = (ViewCSS) elt.getOwnerDocument().getDocumentElement();
                    CSSStyleDeclaration computedStyle = viewCSS.getComputedStyle(elt, null);
                    if (!multiDisplay) {
                        try {
                            String displayValue = computedStyle.getPropertyValue("display");
                            // The first readable value becomes the reference. For example, with
                            // two rectangles computed as "inline" and "none", the second differs,
                            // multiDisplay becomes true, and the combo is cleared below.
                            if (display == null) {
                                display = displayValue;
                            }

                            if (display.equals(displayValue)) {
                                multiDisplay = false;
                            } else {
                                multiDisplay = true;
                            }
                        } catch (DOMException dex) {
                            // An unreadable value is treated like a mismatch, so the combo shows
                            // no selection instead of a guess.
                            multiDisplay = true;
                        }
                    }

                    if (!multiVisibility) {
                        try {
                            String visibilityValue = computedStyle.getPropertyValue("visibility");
                            if (visibility == null) {
                                visibility = visibilityValue;
                            }

                            if (visibility.equals(visibilityValue)) {
                                multiVisibility = false;
                            } else {
                                multiVisibility = true;
                            }
                        } catch (DOMException dex) {
                            multiVisibility = true;
                        }
                    }
                }
            }
        }

        // Index -1 leaves the combo blank. This covers both mixed values and a selection with no
        // stylable element, where display stays null.
        if (multiDisplay == false && display != null) {
            displayCombo.setSelectedItem(display);
        } else {
            displayCombo.setSelectedIndex(-1);
        }

        if (multiVisibility == false && visibility != null) {
            visibilityCombo.setSelectedItem(visibility);
        } else {
            visibilityCombo.setSelectedIndex(-1);
        }

        // finally refresh the element properties
        ElementGeometryProperties elementProperty = (ElementGeometryProperties) elementPane.getComponent(0);
        elementProperty.refreshProperties();

        // The flag is cleared only when the method reaches this line; an exception thrown above
        // would leave it set.
        refreshing = false;
    }

    /**
     * Any attribute change on the watched element reloads the whole panel. The refresh is a no-op
     * while this panel's own handlers are editing.
     */
    private void domNodeHandleEvent(Event evt) {
        if (evt.getType().equalsIgnoreCase("DOMAttrModified")) {
            refresh();
        }
    }

    /**
     * Runs when Enter is pressed in the id field. Trimmed empty text removes the id attribute, and
     * any other text becomes the new id.
     */
    private void idFieldActionPerformed(ActionEvent evt) {
        String id = idField.getText().trim();

        // Setting editing before the DOM change keeps the DOMAttrModified listener from refreshing
        // the field while its value is being applied.
        editing = true;
        DOMUndoManager undoManager = canvas.getUndoManager();
        undoManager.start("Change Element Id");
        try {
            if (id.length() > 0) {
                element.setId(id);
            } else {
                element.removeAttributeNS(null, "id");
            }
        } catch (Exception ex) {
            editing = false;
            refresh();
            return;
        } finally {
            // start and end are always paired, so each id edit produces one undo step whether or
            // not it succeeds.
            undoManager.end();
            editing = false;
        }

    }

    /**
     * Applies the chosen visibility keyword to every stylable node in the selection as one
     * undoable step.
     */
    private void visibilityComboItemStateChanged(ItemEvent evt) {
        // Changing the selection fires a DESELECTED event for the old item before the SELECTED
        // one. Only the latter is acted on, so the edit happens once.
        if (evt.getStateChange() == ItemEvent.DESELECTED) {
            return;
        }
        // Ignores selections made programmatically by refresh.
        if (refreshing) {
            return;
        }
        if (canvas == null) {
            return;
        }
        if (selectionList.isEmpty()) {
            return;
        }

        String value, attr;
        JComboBox combo = (JComboBox) evt.getSource();
        value = (String) combo.getSelectedItem();
        attr = "visibility";
        editing = true;
        DOMUndoManager undoManager = canvas.getUndoManager();
        undoManager.start("Change Visibility Property");
        try {
            for (int i = 0; i < selectionList.size(); i++) {
                Node node = (Node) selectionList.get(i);
                if (node instanceof SVGStylable) {
                    // "inherit" is passed as a null value rather than as the keyword string.
                    if (value.equals("inherit")) {
                        DOMUtilities.updateProperty((SVGStylable) node, null, attr, null);
                    } else {
                        DOMUtilities.updateProperty((SVGStylable) node, null, attr, value);
                    }
                }
            }
        } catch (Exception ex) {
            // After a failure, refresh reloads the combos so they match the DOM again. The undo
            // transaction is still closed in finally.
            editing = false;
            refresh();
        } finally {
            undoManager.end();
            editing = false;
        }

        // The canvas repaint is queued with invokeLater, so it runs after this item event has
        // finished, not in the middle of it.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                canvas.refresh();
            }
        });
    }

    /**
     * Same flow as the visibility handler, applied to the CSS display property: it skips
     * DESELECTED events and refresh-driven changes, writes to every stylable node, and groups the
     * writes into one undo step.
     */
    private void displayComboItemStateChanged(ItemEvent evt) {
        if (evt.getStateChange() == ItemEvent.DESELECTED) {
            return;
        }
        if (refreshing) {
            return;
        }
        if (canvas == null) {
            return;
        }
        if (selectionList.isEmpty()) {
            return;
        }

        String value, attr;
        JComboBox combo = (JComboBox) evt.getSource();
        value = (String) combo.getSelectedItem();
        attr = "display";
        editing = true;
        DOMUndoManager undoManager = canvas.getUndoManager();
        undoManager.start("Change Display Property");
        try {
            for (int i = 0; i < selectionList.size(); i++) {
                Node node = (Node) selectionList.get(i);
                if (node instanceof SVGStylable) {
                    // As with visibility, "inherit" passes a null value instead of the keyword.
                    if (value.equals("inherit")) {
                        DOMUtilities.updateProperty((SVGStylable) node, null, attr, null);
                    } else {
                        DOMUtilities.updateProperty((SVGStylable) node, null, attr, value);
                    }
                }
            }
        } catch (Exception ex) {
            editing = false;
            refresh();
        } finally {
            undoManager.end();
            editing = false;
        }

        // Deferred in the same way, so the canvas redraws after the combo event has been fully
        // handled.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                canvas.refresh();
            }
        });
    }

    /**
     * Widgets created in initComponents. After setSelectionList, elementPane holds exactly one
     * sub-pane, which refresh reads back.
     */
    private JPanel commonPane;
    private JComboBox displayCombo;
    private JPanel elementPane;
    private JTextField idField;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JScrollPane jScrollPane1;
    private JSeparator jSeparator1;
    private JPanel mainPane;
    private JLabel nameLabel;
    private JComboBox visibilityCombo;
}
