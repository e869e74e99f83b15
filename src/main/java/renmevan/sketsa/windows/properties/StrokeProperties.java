/*
 * Shows and edits the stroke of the SVG elements selected on a vector canvas. refresh reads each
 * selected stylable element's computed stroke paint, width, line cap, line join, miter limit, dash
 * array, dash offset and opacity. Each widget gets the value the whole selection shares, or is
 * blanked when the elements disagree or a value cannot be read. Each listener wired in
 * initCustomComponents writes the new value to every stylable node in the selection between one
 * start and end of the canvas undo manager, then refreshes the canvas. Two shared flags keep the
 * directions apart: refreshing makes the handlers ignore events caused by refresh filling the
 * widgets, and editing makes refresh return while a handler is writing.
 */
package renmevan.sketsa.windows.properties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.canvas.tool.DropperTool;
import renmevan.sketsa.undo.DOMUndoManager;
import renmevan.sketsa.util.ColorConvertion;
import renmevan.sketsa.util.DOMUtilities;
import renmevan.sketsa.util.DataTypeUtilities;
import renmevan.swing.button.ColorChooserButton;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.ViewCSS;
import org.w3c.dom.svg.SVGElement;
import org.w3c.dom.svg.SVGPaint;
import org.w3c.dom.svg.SVGStylable;

public class StrokeProperties extends AbstractGraphicsProperties {
    /**
     * Labels and titled-border texts are looked up in this bundle by keys such as CTL_Paint.Text;
     * being static, it is loaded once when the class initialises and shared by every instance.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle("renmevan.sketsa.windows.properties.StrokeProperties");
    /**
     * Paint categories returned by determineStrokeType; refresh compares these categories across
     * the selection, and any paint type outside them maps to -1.
     */
    private final static int PAINT_TYPE_NONE = 0;
    private final static int PAINT_TYPE_COLOR = 1;
    private final static int PAINT_TYPE_URI = 2;
    /**
     * True while refresh is pushing document values into the widgets; every edit handler returns
     * early while it is set, because selecting combo items from code fires item events that would
     * otherwise be written back to the document.
     */
    private boolean refreshing;
    /**
     * True while a handler is writing to the document; refresh returns at once while it is set, so
     * the widgets are not rebuilt halfway through a multi-node edit. Each handler clears it before
     * calling refresh in its catch block, so that refresh does run there.
     */
    private boolean editing;
    /**
     * Eyedropper tool created in initCustomComponents; changes to its color property are applied
     * as the new stroke color through dropperPropertyChange.
     */
    private DropperTool dropperTool;

    /** Creates new form StrokeProperties */
    public StrokeProperties() {
        // initComponents must run first, because initCustomComponents attaches listeners to the
        // widgets it creates and would hit null fields in the other order.
        initComponents();
        initCustomComponents();
        refreshing = false;
        editing = false;
    }

    public void setVectorCanvas(VectorCanvas canvas) {
        super.setVectorCanvas(canvas);
        // The dropper tool is given the same canvas as the panel; dropperTool is not null here
        // because the constructor creates it.
        dropperTool.setVectorCanvas(canvas);
    }

    /** Force the panel to refresh */
    public void refresh() {
        // Returns during an edit so that a handler's own document changes do not reset the widgets
        // midway, and without a canvas because refreshURIData reads the canvas document.
        if (editing) return;
        if (canvas == null) return;
        
        // Set before any widget is touched, including the URI combo rebuild below, and cleared
        // only at the very end, so the item events fired while filling the combos are not turned
        // into writes.
        refreshing = true;
        // For each property, the first value read becomes the reference, and its multi flag turns
        // true as soon as a later element differs or reading throws; once a flag is set that
        // property is no longer read. Example: widths 2, 2 and 3 leave width as 2 with multiWidth
        // true, so the field ends up empty.
        SVGPaint paintType = null;
        Color paintColor = null;
        String paintURI = null;
        String width = null;
        String lineCap = null;
        String lineJoin = null;
        String miterLimit = null;
        String dashArray = null;
        String dashOffset = null;
        String opacity = null;
        
        boolean multiPaintType = false; 
        boolean multiPaintColor = false; 
        boolean multiPaintURI = false; 
        boolean multiWidth = false; 
        boolean multiLineCap = false; 
        boolean multiLineJoin = false; 
        boolean multiMiterLimit = false; 
        boolean multiDashArray = false;
        boolean multiDashOffset = false;
        boolean multiOpacity = false;
        
        // The URI list is rebuilt from the current document before the comparison, so that a
        // gradient or pattern id shared by the selection can be selected in it afterwards.
        refreshURIData();
        // Only entries that are both SVGElement and SVGStylable are compared; others are skipped.
        // An empty selection leaves every value null, which blanks every widget below.
        for (int i = 0; i < selectionList.size(); i++) {
            if (selectionList.get(i) instanceof SVGElement) {
                SVGElement element = (SVGElement) selectionList.get(i);
                if (!(element instanceof SVGStylable)) continue;
                
                SVGStylable svgStylable = (SVGStylable) element;
                // The computed style comes from the document element cast to ViewCSS, so the
                // values read include inherited and initial values, not only those written on the
                // element itself.
                ViewCSS viewCSS  = (ViewCSS)element.getOwnerDocument().getDocumentElement();
                CSSStyleDeclaration computedStyle = viewCSS.getComputedStyle(element, null);
                String propertyString;

                if (!multiPaintType) {
                    try {
                        // The computed stroke is cast to SVGPaint; the first element's paint is
                        // kept as the reference, and each element's category is compared with the
                        // reference's.
                        SVGPaint svgPaint = (SVGPaint) computedStyle.getPropertyCSSValue("stroke");
                        if (paintType == null) paintType = svgPaint;

                        int type1 = determineStrokeType(paintType);
                        int type2 = determineStrokeType(svgPaint);

                        // Differing categories, such as a color on one element and none on
                        // another, also mark color and URI as mixed, since neither can describe
                        // the whole selection.
                        if (type1 != type2) {
                            multiPaintType = true;
                            multiPaintColor = true;
                            multiPaintURI = true;
                        } else {
                            switch (type1) {
                                case PAINT_TYPE_NONE:
                                    break;
                                case PAINT_TYPE_COLOR:
                                    Color color = null;
                                    // Plain RGB paints are converted from the value object and
                                    // currentColor from its CSS text; an RGB paint with an ICC
                                    // color matches neither branch and leaves color null.
                                    if (svgPaint.getPaintType() == SVGPaint.SVG_PAINTTYPE_RGBCOLOR) {
                                        color = ColorConvertion.getColor(svgPaint);
                                    } else if (svgPaint.getPaintType() == SVGPaint.SVG_PAINTTYPE_CURRENTCOLOR) {
                                        color = ColorConvertion.getColor(svgPaint.getCssText());
                                    }
                                    
                                    if (paintColor == null) paintColor = color;
                                    // a color that cannot be read is shown as mixed
                                    if (paintColor == null || !paintColor.equals(color)) multiPaintColor = true;
                                    break;
                                case PAINT_TYPE_URI:
                                    // For a URI paint the computed text has the form url(#grad1):
                                    // lastIndexOf finds the '#' at 4, and substring(5, 10) drops
                                    // it and the closing parenthesis, giving grad1, the same id
                                    // form that the URI combo holds.
                                    propertyString = computedStyle.getPropertyValue("stroke");
                                    int indexOf = propertyString.lastIndexOf("#");
                                    propertyString = propertyString.substring(indexOf + 1, propertyString.length() - 1);
                                    // The first id becomes the reference; a different id on a
                                    // later element marks only the URI as mixed, so the paint type
                                    // can still be shown.
                                    if (paintURI == null) paintURI = propertyString;

                                    if (!paintURI.equals(propertyString)) multiPaintURI = true;
                                    break;
                            }
                        }
                    } catch (DOMException ex) {
                        // A DOMException while reading the stroke marks paint type, color and URI
                        // as mixed together, so none of the three is shown.
                        multiPaintType = true;
                        multiPaintColor = true;
                        multiPaintURI = true;
                    }
                }

                if (!multiWidth) {
                    try {
                        // Values are compared as computed strings with equals, so two elements
                        // count as the same only when their computed text matches exactly.
                        propertyString = computedStyle.getPropertyValue("stroke-width");
                        if (width == null) width = propertyString;
                        if (!width.equals(propertyString)) {
                            multiWidth = true;
                        }
                    } catch (DOMException dex) {
                        multiWidth = true;
                    }
                }

                // Line cap, line join, miter limit, dash array, dash offset and opacity below
                // follow the same read-once-then-compare pattern as width.
                if (!multiLineCap) {
                    try {
                        propertyString = computedStyle.getPropertyValue("stroke-linecap");
                        if (lineCap == null) lineCap = propertyString;
                        if (!lineCap.equals(propertyString)) {
                            multiLineCap = true;
                        }
                    } catch (DOMException dex) {
                        multiLineCap = true;
                    }
                }

                if (!multiLineJoin) {
                    try {
                        propertyString = computedStyle.getPropertyValue("stroke-linejoin");
                        if (lineJoin == null) lineJoin = propertyString;
                        if (!lineJoin.equals(propertyString)) {
                            multiLineJoin = true;
                        }
                    } catch (DOMException dex) {
                        multiLineJoin = true;
                    }
                }

                // Miter limit check
                if (!multiMiterLimit) {
                    try {
                        propertyString = computedStyle.getPropertyValue("stroke-miterlimit");
                        if (miterLimit == null) miterLimit = propertyString;
                        if (!miterLimit.equals(propertyString)) {
                            multiMiterLimit = true;
                        }
                    } catch (DOMException dex) {
                        multiMiterLimit = true;
                    }
                }

                // Dash array check
                if (!multiDashArray) {
                    try {
                        propertyString = computedStyle.getPropertyValue("stroke-dasharray");
                        if (dashArray == null) dashArray = propertyString;
                        if (!dashArray.equals(propertyString)) {
                            multiDashArray = true;
                        }
                    } catch (DOMException dex) {
                        multiDashArray = true;
                    }
                }
                
                // Dash offset check
                if (!multiDashOffset) {
                    try {
                        propertyString = computedStyle.getPropertyValue("stroke-dashoffset");
                        if (dashOffset == null) dashOffset = propertyString;
                        if (!dashOffset.equals(propertyString)) {
                            multiDashOffset = true;
                        }
                    } catch (DOMException dex) {
                        multiDashOffset = true;
                    }
                }
                
                // Opacity check
                if (!multiOpacity) {
                    try {
                        propertyString = computedStyle.getPropertyValue("stroke-opacity");
                        if (opacity == null) opacity = propertyString;
                        if (!opacity.equals(propertyString)) {
                            multiOpacity = true;
                        }
                    } catch (DOMException dex) {
                        multiOpacity = true;
                    }
                }
            }
        }

        // None is shown only when the whole selection shares stroke none. Otherwise the blank
        // radio, which is in the same button group but never added to a panel, is selected, and
        // that deselects the visible None radio.
        if (!multiPaintType && paintType != null) {
            if (paintType.getPaintType() == SVGPaint.SVG_PAINTTYPE_NONE) {
                paintTypeNoneRadio.setSelected(true);
            } else {
                paintTypeBlankRadio.setSelected(true);
            }
        } else {
            paintTypeBlankRadio.setSelected(true);
        }
        
        // The color button shows a color only when every compared element has the same readable
        // color; otherwise it is given null.
        if (!multiPaintType && !multiPaintColor && paintColor != null) {
            ((ColorChooserButton) paintColorButton).setColor(paintColor);
        } else {
            ((ColorChooserButton) paintColorButton).setColor(null);
        }
        
        // setSelectedItem picks the matching id from the list just rebuilt by refreshURIData;
        // index -1 clears the combo when the paints differ or are not URIs.
        if (!multiPaintType && !multiPaintURI && paintURI != null) {
            paintURICombo.setSelectedItem(paintURI);
        } else {
            paintURICombo.setSelectedIndex(-1);
        }
        
        // Text properties show the computed string of the first element; mixed or unreadable
        // values leave the field empty.
        if (!multiWidth && width != null) {
            widthField.setText(width);
        } else {
            widthField.setText("");
        }

        // The indexes follow the item order set in initComponents: 0 is butt, 1 round, 2 square.
        if (!multiLineCap && lineCap != null) {
            if (lineCap.equalsIgnoreCase("butt")) {
                lineCapCombo.setSelectedIndex(0);
            } else if (lineCap.equalsIgnoreCase("round")) {
                lineCapCombo.setSelectedIndex(1);
            } else if (lineCap.equalsIgnoreCase("square")) {
                lineCapCombo.setSelectedIndex(2);
            }
        } else {
            lineCapCombo.setSelectedIndex(-1);
        }

        // The indexes follow the items miter, round and bevel set in initComponents.
        if (!multiLineJoin && lineJoin != null) {
            if (lineJoin.equalsIgnoreCase("miter")) {
                lineJoinCombo.setSelectedIndex(0);
            } else if (lineJoin.equalsIgnoreCase("round")) {
                lineJoinCombo.setSelectedIndex(1);
            } else if (lineJoin.equalsIgnoreCase("bevel")) {
                lineJoinCombo.setSelectedIndex(2);
            }
        } else {
            lineJoinCombo.setSelectedIndex(-1);
        }
        
        if (!multiMiterLimit && miterLimit != null) {
            miterLimitField.setText(miterLimit);
        } else {
            miterLimitField.setText("");
        }
        
        // A none dash array selects item 0, which is none. Any other value selects the list entry
        // equal to it ignoring case; when none matches, the text itself is set, which the editable
        // combo can show. Example: a value equal to 5,5 selects index 5.
        if (!multiDashArray && dashArray != null) {
            if (!dashArray.equalsIgnoreCase("none")) {
                int index = -1;
                for (int i = 0; i < dashArrayCombo.getItemCount(); i++) {
                    if (dashArrayCombo.getItemAt(i).toString().equalsIgnoreCase(dashArray)) {
                        index = i;
                        break;
                    }
                }

                if (index == -1) {
                    dashArrayCombo.setSelectedItem(dashArray);
                } else {
                    dashArrayCombo.setSelectedIndex(index);
                }

            } else {
                dashArrayCombo.setSelectedIndex(0);
            }
        } else {
            dashArrayCombo.setSelectedIndex(-1);
        }
        
        if (!multiDashOffset && dashOffset != null) {
            dashOffsetField.setText(dashOffset);
        }else {
            dashOffsetField.setText("");
        }

        if (!multiOpacity && opacity != null) {
            opacityField.setText(opacity);
        } else {
            opacityField.setText("");
        }
        
        // Cleared last, after every widget has been set, so that user changes from now on reach
        // the handlers.
        refreshing = false;
    }

    
    /**
     * Empties and refills the URI combo with the ids of the linearGradient, radialGradient and
     * pattern elements in the SVG namespace of the canvas document, grouped in that order by tag.
     * Its caller, refresh, has refreshing set, which matters because removing and adding items
     * changes the combo selection and fires item events.
     */
    private void refreshURIData() {
        DefaultComboBoxModel model = (DefaultComboBoxModel) paintURICombo.getModel();  
        model.removeAllElements();

        Document doc = canvas.getSVGDocument();
        // linearGradient
        NodeList nodeList = doc.getElementsByTagNameNS("http://www.w3.org/2000/svg", "linearGradient");
        addToModel(nodeList);

        // radialGradient
        nodeList = doc.getElementsByTagNameNS("http://www.w3.org/2000/svg", "radialGradient");
        addToModel(nodeList);

        // pattern
        nodeList = doc.getElementsByTagNameNS("http://www.w3.org/2000/svg", "pattern");
        addToModel(nodeList);
    }

    /**
     * Appends each node's id to the URI combo model in document order, with no check for duplicate
     * ids.
     */
    private void addToModel(NodeList nodeList) {
        DefaultComboBoxModel model = (DefaultComboBoxModel) paintURICombo.getModel();  

        String id;
        for (int i = 0; i < nodeList.getLength(); i++) {
            SVGElement elt = (SVGElement) nodeList.item(i);
            id = elt.getId();
            model.addElement(id);
        }
    }
    
    /** return one of the paint-type PAINT_TYPE_XXX and -1 if unknown */
    private int determineStrokeType(SVGPaint svgPaint) {
        // Sorts SVG paint types into three categories: plain, ICC and currentColor colors count as
        // color, none as none, and every URI form, including those with a fallback, as URI. Any
        // other type, such as SVG_PAINTTYPE_UNKNOWN, stays -1, which refresh then treats as a
        // category of its own.
        int paintType = -1;
        switch (svgPaint.getPaintType()) {
            case SVGPaint.SVG_PAINTTYPE_RGBCOLOR:
            case SVGPaint.SVG_PAINTTYPE_RGBCOLOR_ICCCOLOR:
            case SVGPaint.SVG_PAINTTYPE_CURRENTCOLOR:
                paintType = PAINT_TYPE_COLOR;
                break;
            case SVGPaint.SVG_PAINTTYPE_NONE:
                paintType = PAINT_TYPE_NONE;
                break;
            case SVGPaint.SVG_PAINTTYPE_URI_NONE:
            case SVGPaint.SVG_PAINTTYPE_URI_CURRENTCOLOR:
            case SVGPaint.SVG_PAINTTYPE_URI_RGBCOLOR:
            case SVGPaint.SVG_PAINTTYPE_URI_RGBCOLOR_ICCCOLOR:
            case SVGPaint.SVG_PAINTTYPE_URI:
                paintType = PAINT_TYPE_URI;
                break;
        }

        return paintType;
    }    

    /** Change Stroke color */
    private void changeStrokeColor(Color color) {
        // Shared by the color button and the dropper, whose callers have already checked
        // refreshing, the canvas and an empty selection.
        String attr = "stroke";
        editing = true;
        DOMUndoManager undoManager = canvas.getUndoManager();
        undoManager.start("Change Stroke color");
        
        try {
            String str;
            // The color is written as a hex string to the stroke property of every stylable node
            // in the selection.
            str = ColorConvertion.toHexString(color);

            Node node;
            for (int i = 0; i < selectionList.size(); i++) {
                node = (Node) selectionList.get(i);
                if (node instanceof SVGStylable) {
                    DOMUtilities.updateProperty((SVGStylable) node, null, attr, str);
                }
            }
            
            // The widgets are then set to match a plain color stroke: blank radio, cleared URI
            // combo and the new color on the button.
            paintTypeBlankRadio.setSelected(true);
            paintURICombo.setSelectedIndex(-1);
            ((ColorChooserButton) paintColorButton).setColor(color);

        } catch (Exception ex) {
            // On failure editing is cleared first, so that the refresh call really runs and puts
            // the widgets back to the document's values; the return still passes through finally,
            // which ends the undo step and refreshes the canvas.
            editing = false;
            refresh();
            return;
            
        } finally {
            // Runs on success and on failure alike, so every started undo step is ended and
            // editing is reset.
            undoManager.end();
            editing = false;
            if (canvas != null) canvas.refresh();
        }
    }    

    /** Change Stroke paint none */
    private void paintTypeNoneRadioActionPerformed(ActionEvent evt) {
        // Returns without starting an undo step when there is no canvas or nothing is selected.
        if (refreshing) return;
        if (canvas == null) return;
        if (selectionList.isEmpty()) return;
        
        // editing is set before the undo step starts, so any refresh call made while the nodes are
        // written returns early until finally clears the flag.
        editing = true;
        DOMUndoManager undoManager = canvas.getUndoManager();
        undoManager.start("Change Stroke none");
        String attr = "stroke";
        try {
            Node node;
            for (int i = 0; i < selectionList.size(); i++) {
                node = (Node) selectionList.get(i);
                if (node instanceof SVGStylable) {
                    DOMUtilities.updateProperty((SVGStylable)node, null, attr, "none");
                }
            }

            ((ColorChooserButton) paintColorButton).setColor(null);
            // With stroke none, neither a color nor a URI describes the selection, so both widgets
            // are cleared.
            paintURICombo.setSelectedIndex(-1);
            
        } catch (Exception ex) {
            editing = false;
            refresh();
            return;
            
        } finally {
            undoManager.end();
            editing = false;
            if (canvas != null) canvas.refresh();
        }        
    }    

    /** Change Stroke Color */
    private void paintColorButtonActionPerformed(ActionEvent evt) {
        // The button's color after its action is applied to the selection; a null color changes
        // nothing.
        if (refreshing) return;
        if (canvas == null) return;
        if (selectionList.isEmpty()) return;
        Color newColor = ((ColorChooserButton) paintColorButton).getColor();
        if (newColor == null) return;

        changeStrokeColor(newColor);
    }

    /** Change Stroke paint URI */
    private void paintURIComboItemStateChanged(ItemEvent evt) {
        // A selection change in a JComboBox fires a DESELECTED event for the old item and a
        // SELECTED event for the new one; only the latter is acted on, so each change is written
        // once.
        if (evt.getStateChange() == ItemEvent.DESELECTED) return;
        if (refreshing) return;
        if (canvas == null) return;
        if (selectionList.isEmpty()) return;
        
        JComboBox combo = (JComboBox) evt.getSource();
        // The selected id is written as url(#id); a null selection writes stroke none instead.
        // Example: id grad1 is written as url(#grad1).
        String newUri = (String) combo.getSelectedItem();
        
        String attr = "stroke";
        editing = true;
        DOMUndoManager undoManager = canvas.getUndoManager();
        undoManager.start("Change Stroke URI");
        
        try {
            Node node;
            for (int i = 0; i < selectionList.size(); i++) {
                node = (Node) selectionList.get(i);
                if (node instanceof SVGStylable) {
                    if (newUri == null) { // none
                        DOMUtilities.updateProperty((SVGStylable) node, null, attr, "none");
                    } else {
                        DOMUtilities.updateProperty((SVGStylable) node, null, attr, "url(#"+newUri+")");
                    }
                }
            }
            // After a URI paint is applied, neither the None radio nor the color button describes
            // the stroke, so both are cleared.
            paintTypeBlankRadio.setSelected(true);
            ((ColorChooserButton) paintColorButton).setColor(null);
            
        } catch (Exception ex) {
            editing = false;
            refresh();
            return;
            
        } finally {
            undoManager.end();
            editing = false;
            if (canvas != null) canvas.refresh();
        }        
    }

    /** Change the current tool to dropper */
    private void dropperButtonActionPerformed(ActionEvent evt) {
        // Only makes the dropper the active canvas tool; the picked color arrives later through
        // dropperPropertyChange, not here.
        if (canvas == null) return;
        
        canvas.setTool(dropperTool);
        canvas.repaint();
    }    

    /** Listen to changes to dropper tool color property */
    private void dropperPropertyChange(PropertyChangeEvent evt) {
        // Only the color property is acted on; other property changes from the tool are ignored.
        // The same guards as for the color button apply before the color goes through
        // changeStrokeColor.
        if (!evt.getPropertyName().equals("color")) return;
        if (refreshing) return;
        if (canvas == null) return;
        if (selectionList.isEmpty()) return;
        Color newColor = dropperTool.getColor();
        if (newColor == null) return;

        changeStrokeColor(newColor);
    }    
        
    /** Change Stroke width */
    private void widthFieldActionPerformed(ActionEvent evt) {
        // Runs when the width field fires its action, which for a JTextField happens on Enter.
        if (refreshing) return;
        if (canvas == null) return;
        if (selectionList.isEmpty()) return;
        
        String attr = "stroke-width";
        editing = true;
        DOMUndoManager undoManager = canvas.getUndoManager();
        undoManager.start("Change Stroke width");
    
        try {
            boolean isDefault = false;
            // The trimmed text is checked by validateLength; its exceptions, like the negative
            // check below, end in the catch block, which shows the message in an error dialog.
            String str = widthField.getText().trim();
            Number number = DataTypeUtilities.validateLength(str);
            
            if (number.floatValue() < 0) {
                throw new RuntimeException("A negative width value is an error.");
            }
            
            // 1 is the SVG initial stroke width, so text that validates to 1 is passed as null
            // instead of as text; any other valid value is written as the trimmed text the user
            // typed. Example: 2.5 is written as 2.5, while 1 gives null.
            if (number.floatValue() == 1.0f) {
                isDefault = true;
            }
            
            Node node;
            for (int i = 0; i < selectionList.size(); i++) {
                node = (Node) selectionList.get(i);
                if (node instanceof SVGStylable) {
                    if (isDefault) {
                        DOMUtilities.updateProperty((SVGStylable) node, null, attr, null);
                    } else {
                        DOMUtilities.updateProperty((SVGStylable) node, null, attr, str);
                    }
                }
            }
            
        } catch (Exception ex) {
            editing = false;
            // Unlike the combo and paint handlers, the text handlers report the exception message
            // in a dialog before restoring the widgets, so a rejected entry is shown to the user
            // and then replaced by the document's value.
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Value Error", JOptionPane.ERROR_MESSAGE);
            refresh();
            return;
            
        } finally {
            undoManager.end();
            editing = false;
            if (canvas != null) canvas.refresh();
        }
    }

    /** Change Stroke linecap */
    private void lineCapComboItemStateChanged(ItemEvent evt) {
        // As for the URI combo, only SELECTED events are handled.
        if (evt.getStateChange() == ItemEvent.DESELECTED) return; 
        if (refreshing) return;
        if (canvas == null) return;
        if (selectionList.isEmpty()) return;
        
        JComboBox combo = (JComboBox) evt.getSource();
        // The index is -1 when nothing is selected; it matches no case below, so no node changes,
        // though the undo step is still started and ended.
        int index = combo.getSelectedIndex();
        String attr = "stroke-linecap";
        editing = true;
        DOMUndoManager undoManager = canvas.getUndoManager();
        undoManager.start("Change Stroke linecap");
        
        try {
            Node node;
            for (int i = 0; i < selectionList.size(); i++) {
                node = (Node) selectionList.get(i);
                if (node instanceof SVGStylable) {

                    // Index 0 is butt, the SVG initial line cap, so it is passed as null; 1 and 2
                    // write round and square.
                    switch (index) {
                        case 0:
                            DOMUtilities.updateProperty((SVGStylable) node, null, attr, null);
                            break;
                        case 1:
                            DOMUtilities.updateProperty((SVGStylable) node, null, attr, "round");
                            break;
                        case 2:
                            DOMUtilities.updateProperty((SVGStylable) node, null, attr, "square");
                            break;
                    }
                }
            }
            
        } catch (Exception ex) {
            editing = false;
            refresh();
            return;
            
        } finally {
            undoManager.end();
            editing = false;
            if (canvas != null) canvas.refresh();
        }        
    }

    /** Change Stroke linejoin */
    private void lineJoinComboItemStateChanged(ItemEvent evt) {
        // Only SELECTED events are handled, as in the line cap combo.
        if (evt.getStateChange() == ItemEvent.DESELECTED) return; 
        if (refreshing) return;
        if (canvas == null) return;
        if (selectionList.isEmpty()) return;
        
        JComboBox combo = (JComboBox) evt.getSource();
        int index = combo.getSelectedIndex();
        String attr = "stroke-linejoin";
        editing = true;
        DOMUndoManager undoManager = canvas.getUndoManager();
        undoManager.start("Change Stroke linejoin");
        
        try {
            Node node;
            for (int i = 0; i < selectionList.size(); i++) {
                node = (Node) selectionList.get(i);
                if (node instanceof SVGStylable) {

                    // Index 0 is miter, the SVG initial line join, so it is passed as null; 1 and
                    // 2 write round and bevel.
                    switch (index) {
                        case 0:
                            DOMUtilities.updateProperty((SVGStylable) node, null, attr, null);
                            break;
                        case 1:
                            DOMUtilities.updateProperty((SVGStylable) node, null, attr, "round");
                            break;
                        case 2:
                            DOMUtilities.updateProperty((SVGStylable) node, null, attr, "bevel");
                            break;
                    }
                }
            }
            
        } catch (Exception ex) {
            editing = false;
            refresh();
            return;
            
        } finally {
            undoManager.end();
            editing = false;
            if (canvas != null) canvas.refresh();
        }        
    }

    /** Change Stroke miterlimit */
    private void miterLimitFieldActionPerformed(ActionEvent evt) {
        if (refreshing) return;
        if (canvas == null) return;
        if (selectionList.isEmpty()) return;
        
        String attr = "stroke-miterlimit";
        editing = true;
        DOMUndoManager undoManager = canvas.getUndoManager();
        undoManager.start("Change Stroke miterlimit");
    
        try {
            boolean isDefault = false;
            String str = miterLimitField.getText().trim();
            // The miter limit is a plain number checked by validateNumber, not a length, and
            // values below 1 are rejected with the message below; for example 0.5 fails.
            Number number = DataTypeUtilities.validateNumber(str);
            
            if (number.floatValue() < 1.0f) {
                throw new RuntimeException("A miter limit value must be a number greater than or equal to 1");
            }
            
            // 4 is the SVG initial miter limit, so text that validates to 4 is passed as null; for
            // example 10 is written as 10.
            if (number.floatValue() == 4.0f) {
                isDefault = true;
            }
            
            Node node;
            for (int i = 0; i < selectionList.size(); i++) {
                node = (Node) selectionList.get(i);
                if (node instanceof SVGStylable) {
                    if (isDefault) {
                        DOMUtilities.updateProperty((SVGStylable) node, null, attr, null);
                    } else {
                        DOMUtilities.updateProperty((SVGStylable) node, null, attr, str);
                    }
                }
            }
            
        } catch (Exception ex) {
            editing = false;
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Value Error", JOptionPane.ERROR_MESSAGE);
            refresh();
            return;
            
        } finally {
            undoManager.end();
            editing = false;
            if (canvas != null) canvas.refresh();
        }
    }

    /** Change Stroke dasharray */
    private void dashArrayComboItemStateChanged(ItemEvent evt) {
        // Only SELECTED events are handled; typing into the editable combo takes effect once the
        // combo selects the typed text.
        if (evt.getStateChange() == ItemEvent.DESELECTED) return; 
        if (refreshing) return;
        if (canvas == null) return;
        if (selectionList.isEmpty()) return;
        JComboBox combo = (JComboBox) evt.getSource();
        
        String attr = "stroke-dasharray";
        editing = true;
        DOMUndoManager undoManager = canvas.getUndoManager();
        undoManager.start("Change Stroke dasharray");
        
        try {
            // The item may be typed text as well as a list entry. Blank text is rejected, none in
            // any letter case is passed as null, and anything else, such as 3,1, is written as the
            // trimmed text.
            String str = ((String) combo.getSelectedItem()).trim();
            if (str.length() <= 0) throw new RuntimeException("Value error");
            Node node;
            for (int i = 0; i < selectionList.size(); i++) {
                node = (Node) selectionList.get(i);
                if (node instanceof SVGStylable) {
                    if (str.equalsIgnoreCase("none")) {
                        DOMUtilities.updateProperty((SVGStylable) node, null, attr, null);
                    } else {
                        DOMUtilities.updateProperty((SVGStylable) node, null, attr, str);
                    }
                }
            }
            
        } catch (Exception ex) {
            editing = false;
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Value Error", JOptionPane.ERROR_MESSAGE);
            refresh();
            return;
            
        } finally {
            undoManager.end();
            editing = false;
            if (canvas != null) canvas.refresh();
        }        
    }

    /** Change Stroke dashoffset */
    private void dashOffsetFieldActionPerformed(ActionEvent evt) {
        if (refreshing) return;
        if (canvas == null) return;
        if (selectionList.isEmpty()) return;
        
        String attr = "stroke-dashoffset";
        editing = true;
        DOMUndoManager undoManager = canvas.getUndoManager();
        undoManager.start("Change Stroke dashoffset");
    
        try {
            boolean isDefault = false;
            String str = dashOffsetField.getText().trim();
            // The offset is a length with no sign check, so negative offsets are accepted; text
            // that validates to 0, the SVG initial offset, is passed as null.
            Number number = DataTypeUtilities.validateLength(str);
            
            if (number.floatValue() == 0.0f) {
                isDefault = true;
            }
            
            Node node;
            for (int i = 0; i < selectionList.size(); i++) {
                node = (Node) selectionList.get(i);
                if (node instanceof SVGStylable) {
                    if (isDefault) {
                        DOMUtilities.updateProperty((SVGStylable) node, null, attr, null);
                    } else {
                        DOMUtilities.updateProperty((SVGStylable) node, null, attr, str);
                    }
                }
            }
            
        } catch (Exception ex) {
            editing = false;
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Value Error", JOptionPane.ERROR_MESSAGE);
            refresh();
            return;
            
        } finally {
            undoManager.end();
            editing = false;
            if (canvas != null) canvas.refresh();
        }
    }

    /** Change Stroke opacity */
    private void opacityFieldActionPerformed(ActionEvent evt) {
        if (refreshing) return;
        if (canvas == null) return;
        if (selectionList.isEmpty()) return;
        
        String attr = "stroke-opacity";
        editing = true;
        DOMUndoManager undoManager = canvas.getUndoManager();
        undoManager.start("Change Stroke opacity");
    
        try {
            boolean isDefault = false;
            String str = opacityField.getText().trim();
            Number number = DataTypeUtilities.validateNumber(str);
            
            // Opacity must lie within 0 and 1 inclusive; 1, full opacity and the SVG initial
            // value, is passed as null. Example: 0.5 is written as 0.5, while 1.2 raises the
            // message below.
            if ((number.floatValue() < 0f) || (number.floatValue() > 1f)) {
                throw new RuntimeException("Valid opacity value 0.0(fully transparent) - 1.0(fully opaque)");
            }

            if (number.floatValue() == 1.0f) {
                isDefault = true;
            }
            
            Node node;
            for (int i = 0; i < selectionList.size(); i++) {
                node = (Node) selectionList.get(i);
                if (node instanceof SVGStylable) {
                    if (isDefault) {
                        DOMUtilities.updateProperty((SVGStylable) node, null, attr, null);
                    } else {
                        DOMUtilities.updateProperty((SVGStylable) node, null, attr, str);
                    }
                }
            }
            
        } catch (Exception ex) {
            editing = false;
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Value Error", JOptionPane.ERROR_MESSAGE);
            refresh();
            return;
            
        } finally {
            undoManager.end();
            editing = false;
            if (canvas != null) canvas.refresh();
        }
    }

    /** Build the GUI */
    private void initComponents() {//GEN-BEGIN:initComponents
        // Builds two titled groups on mainPane: a Paint group with rows for None, Color with the
        // dropper button beside it, and URI, and a Properties group with one labelled row per
        // stroke property; mainPane is then placed in a scroll pane at the centre of this panel.
        java.awt.GridBagConstraints gridBagConstraints;

        ButtonGroup paintTypeButtonGroup = new ButtonGroup();
        // The blank radio joins the paint-type button group but is never added to a container, so
        // it stays invisible; refresh and the handlers select it to deselect the None radio.
        paintTypeBlankRadio = new JRadioButton();
        jScrollPane1 = new JScrollPane();
        mainPane = new JPanel();
        JPanel jPanel1 = new JPanel();
        paintTypeNoneRadio = new JRadioButton();
        paintColorButton = new ColorChooserButton();
        paintURICombo = new JComboBox();
        JLabel jLabel1 = new JLabel();
        JLabel jLabel9 = new JLabel();
        JLabel jLabel10 = new JLabel();
        dropperButton = new JButton();
        JPanel jPanel2 = new JPanel();
        JLabel jLabel4 = new JLabel();
        widthField = new JTextField();
        JLabel jLabel2 = new JLabel();
        lineCapCombo = new JComboBox();
        JLabel jLabel5 = new JLabel();
        lineJoinCombo = new JComboBox();
        JLabel jLabel6 = new JLabel();
        miterLimitField = new JTextField();
        JLabel jLabel7 = new JLabel();
        dashArrayCombo = new JComboBox();
        JLabel jLabel8 = new JLabel();
        dashOffsetField = new JTextField();
        JLabel jLabel3 = new JLabel();
        opacityField = new JTextField();
        JPanel jPanel3 = new JPanel();

        paintTypeButtonGroup.add(paintTypeBlankRadio);
        paintTypeBlankRadio.setText("jRadioButton1");

        setLayout(new BorderLayout());

        mainPane.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        mainPane.setLayout(new GridBagLayout());

        jPanel1.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(bundle.getString("CTL_Paint.Text")), BorderFactory.createEmptyBorder(6, 12, 12, 12)));
        jPanel1.setLayout(new GridBagLayout());

        paintTypeButtonGroup.add(paintTypeNoneRadio);
        // The None radio spans columns 1 and 2, matching the width taken by the color button and
        // dropper button together on row 1.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        jPanel1.add(paintTypeNoneRadio, gridBagConstraints);

        paintColorButton.setText(" ");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(6, 0, 0, 6);
        jPanel1.add(paintColorButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(6, 0, 0, 0);
        jPanel1.add(paintURICombo, gridBagConstraints);

        jLabel1.setText(bundle.getString("CTL_None.Text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 0, 0, 6);
        jPanel1.add(jLabel1, gridBagConstraints);

        jLabel9.setText(bundle.getString("CTL_Color.Text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(6, 0, 0, 6);
        jPanel1.add(jLabel9, gridBagConstraints);

        jLabel10.setText(bundle.getString("CTL_URI.Text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(6, 0, 0, 6);
        jPanel1.add(jLabel10, gridBagConstraints);

        // The dropper icon is loaded as a class-path resource from the canvas tool package.
        dropperButton.setIcon(new ImageIcon(getClass().getResource("/renmevan/sketsa/canvas/tool/dropper.png")));
        dropperButton.setMargin(new Insets(2, 2, 2, 2));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(6, 0, 0, 0);
        jPanel1.add(dropperButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        mainPane.add(jPanel1, gridBagConstraints);

        jPanel2.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(bundle.getString("CTL_Properties.Text")), BorderFactory.createEmptyBorder(6, 12, 12, 12)));
        jPanel2.setLayout(new GridBagLayout());

        jLabel4.setText(bundle.getString("CTL_Width.Text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 0, 0, 5);
        jPanel2.add(jLabel4, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        jPanel2.add(widthField, gridBagConstraints);

        jLabel2.setText(bundle.getString("CTL_LineCap.Text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(6, 0, 0, 6);
        jPanel2.add(jLabel2, gridBagConstraints);

        // The item order defines the indexes used by refresh and lineCapComboItemStateChanged, 0
        // butt, 1 round, 2 square, so reordering them changes what both read and write.
        lineCapCombo.setModel(new DefaultComboBoxModel(new String[] {"butt", "round", "square"}));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(6, 0, 0, 0);
        jPanel2.add(lineCapCombo, gridBagConstraints);

        jLabel5.setText(bundle.getString("CTL_LineJoin.Text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(6, 0, 0, 6);
        jPanel2.add(jLabel5, gridBagConstraints);

        // The item order defines the indexes used by refresh and lineJoinComboItemStateChanged: 0
        // miter, 1 round, 2 bevel.
        lineJoinCombo.setModel(new DefaultComboBoxModel(new String[] {"miter", "round", "bevel"}));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(6, 0, 0, 0);
        jPanel2.add(lineJoinCombo, gridBagConstraints);

        jLabel6.setText(bundle.getString("CTL_MiterLimit.Text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(6, 0, 0, 6);
        jPanel2.add(jLabel6, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(6, 0, 0, 0);
        jPanel2.add(miterLimitField, gridBagConstraints);

        jLabel7.setText(bundle.getString("CTL_DashArray.Text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(6, 0, 0, 6);
        jPanel2.add(jLabel7, gridBagConstraints);

        // Editable so that any dash pattern can be typed; item 0 has to stay none because refresh
        // selects index 0 for a none dash array.
        dashArrayCombo.setEditable(true);
        dashArrayCombo.setModel(new DefaultComboBoxModel(new String[] {"none", "2,2", "2,5", "2,10", "5,2", "5,5"}));
        dashArrayCombo.setPreferredSize(new Dimension(81, 27));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(6, 0, 0, 0);
        jPanel2.add(dashArrayCombo, gridBagConstraints);

        jLabel8.setText(bundle.getString("CTL_DashOffset.Text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(6, 0, 0, 6);
        jPanel2.add(jLabel8, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(6, 0, 0, 0);
        jPanel2.add(dashOffsetField, gridBagConstraints);

        jLabel3.setText(bundle.getString("CTL_Opacity.Text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(6, 0, 0, 6);
        jPanel2.add(jLabel3, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(6, 0, 0, 0);
        jPanel2.add(opacityField, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 0, 0, 0);
        mainPane.add(jPanel2, gridBagConstraints);

        // An empty 1x1 panel in row 2 takes all spare weight in both directions, so the two groups
        // stay at the top of the scroll view instead of spreading out.
        jPanel3.setMinimumSize(new Dimension(1, 1));
        jPanel3.setPreferredSize(new Dimension(1, 1));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        mainPane.add(jPanel3, gridBagConstraints);

        // mainPane is the scroll pane's view, so the form scrolls when the panel is smaller than
        // the form.
        jScrollPane1.setViewportView(mainPane);
        
        add(jScrollPane1, BorderLayout.CENTER);
    }//GEN-END:initComponents

    /** Initialize custom component */
    private void initCustomComponents() {
        // wire the action listeners
        paintTypeNoneRadio.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                paintTypeNoneRadioActionPerformed(evt);
            }
        });
        
        // Text fields use action listeners and combos use item listeners, which is why the combo
        // handlers filter out DESELECTED events; radios and buttons fire actions on clicks, not on
        // the setSelected calls refresh makes.
        paintColorButton.setFocusPainted(false);
        paintColorButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                paintColorButtonActionPerformed(evt);
            }
        });
        
        dropperButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dropperButtonActionPerformed(evt);
            }
        });
        
        paintURICombo.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                paintURIComboItemStateChanged(evt);
            }
        });
        
        // A width edit takes effect only when Enter fires this action; moving focus away from the
        // field writes nothing.
        widthField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                widthFieldActionPerformed(evt);
            }
        });
        
        lineCapCombo.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                lineCapComboItemStateChanged(evt);
            }
        });
        
        lineJoinCombo.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                lineJoinComboItemStateChanged(evt);
            }
        });
        
        miterLimitField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                miterLimitFieldActionPerformed(evt);
            }
        });
        
        dashArrayCombo.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                dashArrayComboItemStateChanged(evt);
            }
        });
        
        dashOffsetField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dashOffsetFieldActionPerformed(evt);
            }
        });
        
        opacityField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                opacityFieldActionPerformed(evt);
            }
        });
        
        // prototype value sets the preferred width of the combo boxes
        String prototypeDisplayValue = "none"; 
        // Without a prototype, a JComboBox sizes itself from its items, so the URI combo's width
        // would change with the ids it holds.
        paintURICombo.setPrototypeDisplayValue(prototypeDisplayValue);
        lineCapCombo.setPrototypeDisplayValue(prototypeDisplayValue);
        lineJoinCombo.setPrototypeDisplayValue(prototypeDisplayValue);
        dashArrayCombo.setPrototypeDisplayValue(prototypeDisplayValue);
        
        // create dropper tool
        dropperTool = new DropperTool();
        // The listener receives every property change of the tool; dropperPropertyChange keeps
        // only those named color.
        dropperTool.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                dropperPropertyChange(evt);
            }
        });
    }
    
    //Variables declaration - do not modify//GEN-BEGIN:variables
    private JComboBox dashArrayCombo;
    private JTextField dashOffsetField;
    private JButton dropperButton;
    private JScrollPane jScrollPane1;
    private JComboBox lineCapCombo;
    private JComboBox lineJoinCombo;
    private JPanel mainPane;
    private JTextField miterLimitField;
    private JTextField opacityField;
    /**
     * Declared as JButton but created as ColorChooserButton in initComponents, which is why each
     * use casts it.
     */
    private JButton paintColorButton;
    private JRadioButton paintTypeBlankRadio;
    private JRadioButton paintTypeNoneRadio;
    /**
     * Holds ids of gradients and patterns, refilled by refreshURIData at each refresh.
     */
    private JComboBox paintURICombo;
    private JTextField widthField;
    // End of variables declaration//GEN-END:variables
    
}
