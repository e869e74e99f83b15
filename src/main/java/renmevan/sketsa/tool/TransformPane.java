/*
 * A Swing panel of seven numeric fields that applies one affine transform to the canvas selection.
 * The caller sets a canvas with setVectorCanvas before calling updateVectorCanvas.
 * updateVectorCanvas parses every field first, then maps the centre of the selection bounds into
 * document coordinates. It builds one SVGMatrix from the values and that centre, and puts it in
 * front of each transformable element's transform list. All of this happens in a single undo step,
 * followed by a canvas refresh.
 */
package renmevan.sketsa.tool;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.ParseException;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import renmevan.sketsa.canvas.CanvasUtilities;
import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.undo.DOMUndoManager;
import renmevan.sketsa.util.DataTypeUtilities;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.w3c.dom.svg.SVGElement;
import org.w3c.dom.svg.SVGMatrix;
import org.w3c.dom.svg.SVGSVGElement;
import org.w3c.dom.svg.SVGTransformList;
import org.w3c.dom.svg.SVGTransformable;

/**
 * Pane to transform the selection by numbers: translate, scale (percent), rotate and skew
 * (degrees). Scale, rotate and skew are about the centre of the selection.
 */
public class TransformPane extends JPanel {
    private static ResourceBundle bundle = ResourceBundle.getBundle("renmevan.sketsa.tool.TransformPane");

    /**
     * Written only by setVectorCanvas and read by updateVectorCanvas, which dereferences it and so
     * needs it non-null.
     */
    private VectorCanvas canvas;

    /**
     * The starting values together give the identity: no translation, 100 percent scale, and no
     * rotation or skew.
     */
    JTextField translateXField = new JTextField("0", 8);
    JTextField translateYField = new JTextField("0", 8);
    JTextField scaleXField = new JTextField("100", 8);
    JTextField scaleYField = new JTextField("100", 8);
    JTextField rotateField = new JTextField("0", 8);
    JTextField skewXField = new JTextField("0", 8);
    JTextField skewYField = new JTextField("0", 8);

    /** Creates new TransformPane */
    public TransformPane() {
        super(new GridBagLayout());
        addRow(0, "CTL_TranslateX.Text", translateXField);
        addRow(1, "CTL_TranslateY.Text", translateYField);
        addRow(2, "CTL_ScaleX.Text", scaleXField);
        addRow(3, "CTL_ScaleY.Text", scaleYField);
        addRow(4, "CTL_Rotate.Text", rotateField);
        addRow(5, "CTL_SkewX.Text", skewXField);
        addRow(6, "CTL_SkewY.Text", skewYField);
    }

    private void addRow(int row, String labelKey, JTextField field) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = row;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(6, 12, 0, 12);
        add(new JLabel(bundle.getString(labelKey)), gbc);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        add(field, gbc);
    }

    public String getTitle() {
        return bundle.getString("CTL_Title");
    }

    /** Sets the canvas whose selection is transformed; null releases it. */
    public void setVectorCanvas(VectorCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Applies the transform to the graphics elements of the selection in one undo step. A value
     * that is not a number is reported and nothing changes.
     */
    public void updateVectorCanvas() {
        // All seven values are parsed before anything is touched, so one bad field leaves the
        // document unchanged.
        float tx, ty, sx, sy, angle, skewX, skewY;
        try {
            tx = DataTypeUtilities.validateNumber(translateXField.getText()).floatValue();
            ty = DataTypeUtilities.validateNumber(translateYField.getText()).floatValue();
            // Percent to factor: 150 becomes 1.5 and 100 becomes 1.
            sx = DataTypeUtilities.validateNumber(scaleXField.getText()).floatValue() / 100;
            sy = DataTypeUtilities.validateNumber(scaleYField.getText()).floatValue() / 100;
            angle = DataTypeUtilities.validateNumber(rotateField.getText()).floatValue();
            skewX = DataTypeUtilities.validateNumber(skewXField.getText()).floatValue();
            skewY = DataTypeUtilities.validateNumber(skewYField.getText()).floatValue();
        } catch (ParseException ex) {
            NotifyDescriptor nd = new NotifyDescriptor.Message(ex.getMessage(), NotifyDescriptor.ERROR_MESSAGE);
            DialogDisplayer.getDefault().notify(nd);
            return;
        }

        // Only graphics elements are transformed, but the centre comes from the bounds of the
        // whole selection.
        List<SVGElement> selectionList = CanvasUtilities.getGraphicsElement(canvas.getCanvasSelection().getSelectionList());
        Rectangle2D rect = canvas.getCanvasSelection().getSelectionBounds2D();
        // With no selection bounds the method returns quietly, before any undo step is started.
        if (rect == null) {
            return;
        }
        // the centre of the selection in document coordinates, as the Flip actions do
        Point2D p = new Point2D.Double(rect.getCenterX(), rect.getCenterY());
        // Inverting the canvas transform takes the bounds centre from canvas space back into
        // document space.
        AffineTransform at = canvas.getTransform(true);
        try {
            at = at.createInverse();
        } catch (NoninvertibleTransformException ex) { /* should not happen */ }
        at.transform(p, p);
        float cx = (float)p.getX();
        float cy = (float)p.getY();

        // translate(t + c) rotate skewX skewY scale translate(-c)
        SVGSVGElement svgElement = canvas.getModel().getSVGSVGElement();
        // The calls post-multiply, so a point is first shifted by -c, then scaled, skewed and
        // rotated, then moved by c plus t. For example, with c = (50, 50), sx = 2 and tx = 0, the
        // point (60, 50) becomes (10, 0), then (20, 0), then (70, 50).
        SVGMatrix matrix = svgElement.createSVGMatrix().translate(tx + cx, ty + cy).rotate(angle)
            .skewX(skewX).skewY(skewY).scaleNonUniform(sx, sy).translate(-cx, -cy);

        DOMUndoManager undoManager = canvas.getUndoManager();
        undoManager.start("Transform");
        try {
            for (SVGElement element : selectionList) {
                if (element instanceof SVGTransformable) {
                    // the new transform goes in front, outside the element's own transform
                    SVGTransformList transformList = ((SVGTransformable)element).getTransform().getBaseVal();
                    // Consolidating first reduces the element's existing transforms to one matrix.
                    // Inserting at index 0 then makes the new matrix act after that matrix, in the
                    // parent's space.
                    transformList.consolidate();
                    transformList.insertItemBefore(svgElement.createSVGTransformFromMatrix(matrix), 0);
                    // Merges the new and old matrices, so the element ends with a single
                    // transform.
                    transformList.consolidate();
                }
            }
        } catch (Exception ex) {
            // Cancel drops the DOM changes made since start. The finally block still ends the undo
            // step and refreshes the canvas despite the return.
            undoManager.cancel();
            NotifyDescriptor nd = new NotifyDescriptor.Message(ex.getMessage(), NotifyDescriptor.ERROR_MESSAGE);
            DialogDisplayer.getDefault().notify(nd);
            return;
        } finally {
            undoManager.end();
            canvas.refresh();
        }
    }
}
