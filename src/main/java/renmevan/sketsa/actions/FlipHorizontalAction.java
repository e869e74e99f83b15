/*
 * Mirrors the selected graphics elements left to right about the centre of the selection bounds,
 * as one undoable step posted to the event dispatch thread. An empty selection shows an error, and
 * null bounds end the task silently. The centre is mapped into document coordinates, and a
 * translate, flip, translate chain is prepended to each transformable element's transform list.
 * That list is then folded into one matrix. A failure cancels the undo record and shows the
 * exception message, while the undo record is closed and the canvas refreshed in every case.
 */
package renmevan.sketsa.actions;

import java.awt.EventQueue;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import renmevan.sketsa.canvas.CanvasModel;
import renmevan.sketsa.canvas.CanvasUtilities;
import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.undo.DOMUndoManager;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;
import org.w3c.dom.svg.SVGElement;
import org.w3c.dom.svg.SVGMatrix;
import org.w3c.dom.svg.SVGTransform;
import org.w3c.dom.svg.SVGTransformList;
import org.w3c.dom.svg.SVGTransformable;

/**
 * Flip Horizontal Action
 */
public class FlipHorizontalAction extends AbstractEditorAction {
    @Override
    public void performAction() {
        if (editorCookie == null) {
            return;
        }
        EventQueue.invokeLater(new Runnable() {
            @Override
              public void run() {
                DOMUndoManager undoManager = null;
                VectorCanvas canvas = editorCookie.getVectorCanvas();

                // Only graphics elements from the selection are kept; if none remain, the user is
                // told the selection is empty.
                List<SVGElement> selectionList = CanvasUtilities.getGraphicsElement(canvas.getCanvasSelection().getSelectionList());
                if (selectionList.isEmpty()) {
                    String msg = NbBundle.getMessage(FlipHorizontalAction.class, "MSG_SelectionEmpty.Text");
                    NotifyDescriptor nd = new NotifyDescriptor.Message(msg, NotifyDescriptor.ERROR_MESSAGE);
                    DialogDisplayer.getDefault().notify(nd);
                    return;
                }

                Rectangle2D rect = canvas.getCanvasSelection().getSelectionBounds2D();
                
                if (rect == null) {
                    return;
                }
                // The bounds centre is in the canvas's transformed space; applying the inverse of
                // the canvas transform maps it into the coordinates the SVG matrices below work
                // in.
                Point2D p = new Point2D.Double(rect.getCenterX(), rect.getCenterY());
                AffineTransform at = canvas.getTransform(true);
                try {
                    at = at.createInverse();
                } catch(NoninvertibleTransformException ex) { /* should not happen */ }
                at.transform(p,p);

                // Flip around the selection center:
                // matrix1 translates to the center point,
                // matrix2 flips X,
                // matrix3 translates back by the negated center point

                CanvasModel model = canvas.getModel();
                // Example with centre (50,20): matrix1 is translate(50,20), matrix2 is scale(-1,1)
                // and matrix3 is translate(-50,-20). A point at x=60 goes to 10, then -10, then
                // 40, so it lands as far left of the centre as it was right, and the centre stays
                // fixed.
                SVGMatrix matrix1 = model.getSVGSVGElement().createSVGMatrix().translate((float)p.getX(), (float)p.getY());
                SVGMatrix matrix2 = model.getSVGSVGElement().createSVGMatrix();
                SVGMatrix matrix3 = model.getSVGSVGElement().createSVGMatrix().translate((float)-p.getX(), (float)-p.getY());
                
                matrix2 = matrix2.flipX();

                undoManager = canvas.getUndoManager();
                undoManager.start("Transform Flip Horizontal");
                try {
                    for (int i=0; i<selectionList.size(); i++) {
                        SVGElement element = selectionList.get(i);
                        // Elements that cannot carry a transform are skipped without notice.
                        if (element instanceof SVGTransformable) {

                            // Fresh transforms are built for each element because, under the SVG
                            // DOM, inserting an item already held by another list removes it from
                            // that list.
                            SVGTransform transform1 = model.getSVGSVGElement().createSVGTransformFromMatrix(matrix1);
                            SVGTransform transform2 = model.getSVGSVGElement().createSVGTransformFromMatrix(matrix2);
                            SVGTransform transform3 = model.getSVGSVGElement().createSVGTransformFromMatrix(matrix3);

                            SVGTransformList transformList = ((SVGTransformable)element).getTransform().getBaseVal();
                            // Consolidating first reduces the existing list to one matrix. The
                            // three new items then sit ahead of it at indices 0 to 2, so they
                            // apply after the element's own transform. The second consolidate
                            // folds all four into a single matrix.
                            transformList.consolidate();
                            transformList.insertItemBefore(transform1, 0);
                            transformList.insertItemBefore(transform2, 1);
                            transformList.insertItemBefore(transform3, 2);
                            transformList.consolidate();
                        }
                    }
                } catch (Exception ex) {
                    // Cancel discards what the undo manager recorded since start, so elements
                    // already flipped in this loop are not kept as a separate step.
                    undoManager.cancel();
                    NotifyDescriptor nd = new NotifyDescriptor.Message(ex.getMessage(), NotifyDescriptor.ERROR_MESSAGE);
                    DialogDisplayer.getDefault().notify(nd);
                    return;
                } finally {
                    // Runs even after the catch returns, so every start is matched by end and the
                    // canvas is refreshed.
                    undoManager.end();
                    // refresh the selection
                    canvas.refresh();
                }
            }
        });
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(FlipHorizontalAction.class, "CTL_FlipHorizontalAction");
    }
}
