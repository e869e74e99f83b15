/*
 * Moves the current selection by dragging, and writes the offset into each element's SVG transform
 * list rather than into its geometry. mousePressed accepts a press inside the selection border,
 * captures every selected element's outline in canvas coordinates and sets translating.
 * mouseDragged rebuilds a shifted copy of those outlines, snapped to the grid when that is on, and
 * repaints the area they swept. paint draws either the shifted outlines or the still border with
 * four filled handles. mouseReleased converts the screen offset into each element's local space
 * inside one undo group and resets the drag state.
 */
package renmevan.sketsa.canvas.tool;

import java.awt.BasicStroke;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import renmevan.sketsa.canvas.CanvasModel;
import renmevan.sketsa.canvas.CanvasUtilities;
import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.undo.DOMUndoManager;
import renmevan.sketsa.util.GeomUtilities;

import org.apache.batik.gvt.GraphicsNode;
import org.w3c.dom.svg.SVGElement;
import org.w3c.dom.svg.SVGMatrix;
import org.w3c.dom.svg.SVGTransform;
import org.w3c.dom.svg.SVGTransformList;
import org.w3c.dom.svg.SVGTransformable;

/**
 * Translate selections using a transform matrix
 */
public class TranslateTool extends AbstractTool {

    private VectorCanvas canvas;
    
    /**
     * One pixel stroke for the outlines drawn while dragging; the idle border uses the selection's
     * own stroke instead.
     */
    private Stroke stroke = new BasicStroke(1);
    /**
     * Canvas point of the left-button press; every drag offset and the DOM update are measured
     * from it.
     */
    private int startX;
    private int startY;
    
    // temporary translation 
    private int tx;
    private int ty;
 
    // selection list
    private List<SVGElement> selectionList = new ArrayList<SVGElement>();
    
    /**
     * Selected outlines captured at press time in canvas coordinates, kept unchanged so that each
     * drag event shifts them from the origin instead of adding up offsets.
     */
    private List<Shape> outlineList = new ArrayList<Shape>();
    /**
     * Copy of outlineList shifted by (tx, ty), rebuilt on every drag event and painted while
     * translating.
     */
    private List<Shape> newOutlineList = new ArrayList<Shape>();
    
    /**
     * Bounds of the outlines painted by the previous drag event, united with the new bounds so
     * that the repaint also erases the old position.
     */
    private Rectangle2D bounds;

    /**
     * True only between a left press inside the selection border and the matching release; it
     * gates dragging, the painting mode and the DOM update.
     */
    private boolean translating = false;
        
    public void paint(Graphics2D g2d) {
        Paint oldPaint = g2d.getPaint();
        Stroke oldStroke = g2d.getStroke();
        g2d.setPaint(canvas.getCanvasSelection().getStrokePaint());

        if (translating) {
            g2d.setStroke(stroke);
            for (int i=0; i<newOutlineList.size(); i++) {
               Shape shape = newOutlineList.get(i);
               g2d.draw(shape);
            }
        } else {
            g2d.setStroke(canvas.getCanvasSelection().getStroke());
            Map<String, Rectangle2D> border = canvas.getCanvasSelection().getBorder();

            // The border map is keyed by decimal strings; entry 0 is the rectangle also used for
            // hit testing in mousePressed and mouseMoved.
            Rectangle2D r = border.get(Integer.toString(0));
            g2d.draw(r);

            Rectangle2D handle = border.get(Integer.toString(1));
            g2d.fill(handle);
            handle = border.get(Integer.toString(3));
            g2d.fill(handle);
            handle = border.get(Integer.toString(7));
            g2d.fill(handle);
            handle = border.get(Integer.toString(9));
            g2d.fill(handle);
        }
        
        g2d.setPaint(oldPaint);
        g2d.setStroke(oldStroke);
    }

    public void setVectorCanvas(VectorCanvas canvas) {
        this.canvas = canvas;
    }
    
    public void startTool() {
    
        if (canvas.getCursor().getType() != Cursor.DEFAULT_CURSOR)
            canvas.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        canvas.getCanvasSelection().setEnabledVisible(false, false, false);
        translating = false;
        
        canvas.repaint();
        
        fireMessageReceived(0, "Drag to move selection using Transform Matrix");
    }
    
    public void endTool() {
        selectionList.clear();
        outlineList.clear();
        newOutlineList.clear();
    }
    
    private void updateDOM() {
        if (selectionList.isEmpty()) return;
        
        // source points
        double[] srcPts = new double[4];
        double[] dstPts = new double[4];
        // Two canvas-space points, the press point and the press point plus the drag offset; only
        // their difference matters once both are mapped.
        srcPts[0] = startX; srcPts[1] = startY;
        srcPts[2] = tx + startX; srcPts[3] = ty + startY;
        
        AffineTransform canvasAt = (AffineTransform)canvas.getTransform().clone();
        double[] values = new double[6];
        
        CanvasModel model = canvas.getModel();
        for (int i=0; i<selectionList.size(); i++) {
            SVGElement element = selectionList.get(i);
            if (!(element instanceof SVGTransformable)) continue;

            GraphicsNode gn = model.getGraphicsNode(element);
            if (gn == null) continue;
            
            // gn -> canvas
            AffineTransform at = (AffineTransform)gn.getGlobalTransform().clone();
            at.concatenate(canvasAt);

            // reverse: inverse transform from canvas space to SVGElement space
            try {
                at = at.createInverse();
            } catch (NoninvertibleTransformException e) {
            }
            
            // Mapping both points through the inverse and subtracting cancels the translation part
            // of the transform and leaves the offset in the element's own coordinates; for
            // example, under a pure 2x zoom a 10 pixel drag becomes a translation of 5 user units.
            at.transform(srcPts, 0, dstPts, 0, 2);
            
            AffineTransform newAt = AffineTransform.getTranslateInstance(
                    dstPts[2] - dstPts[0], dstPts[3] - dstPts[1]);
           
            // translate to matrix
            newAt.getMatrix(values);
            // AffineTransform.getMatrix fills m00, m10, m01, m11, m02, m12, which is the same
            // order as the SVG matrix entries a to f.
            SVGMatrix matrix = model.getSVGSVGElement().createSVGMatrix();
            matrix.setA((float)values[0]);
            matrix.setB((float)values[1]);
            matrix.setC((float)values[2]);
            matrix.setD((float)values[3]);
            matrix.setE((float)values[4]);
            matrix.setF((float)values[5]);

            SVGTransform transform = model.getSVGSVGElement().createSVGTransformFromMatrix(matrix);
            SVGTransformList transformList = ((SVGTransformable)element).getTransform().getBaseVal();
            // Appended last, the translation acts in the element's local space, the same space
            // dstPts was computed in; consolidate then merges the whole base list into a single
            // matrix transform.
            transformList.appendItem(transform);
            transformList.consolidate();

        }        
    }
    
    /**
     * Rebuilds the painted outlines from the press-time originals each time, so repeated drag
     * events never compound.
     */
    private void updateOutline() {
        AffineTransform at = AffineTransform.getTranslateInstance(tx, ty);
        
        newOutlineList.clear();
        
        for (int i=0; i<outlineList.size(); i++) {
            Shape shape = outlineList.get(i);
            shape = at.createTransformedShape(shape);
            newOutlineList.add(shape);            
        }
    }
    
    public void mouseDragged(MouseEvent evt) {
        if (!SwingUtilities.isLeftMouseButton(evt)) return;
        if (selectionList.isEmpty()) return;
        if (!translating) return;
        
        tx = evt.getX() - startX;
        ty = evt.getY() - startY;
        
        if (canvas.isSnapToGrid()) {
            int gridSize = canvas.getCanvasGrid().getGridSize();
            Rectangle2D tBounds = canvas.getCanvasSelection().getSelectionBounds2D();
            
            // Remainder of the selection origin modulo the grid size; subtracting it makes the
            // moved origin land on a grid line. With grid 10, selection x 23 and a drag of 17:
            // round(1.7) * 10 - 3 = 17, which moves the edge to 40.
            int distanceX = (int)Math.round(tBounds.getX() % gridSize);
            int distanceY = (int)Math.round(tBounds.getY() % gridSize);
            
            tx = (Math.round((float)tx/gridSize) * gridSize) - distanceX;
            ty = (Math.round((float)ty/gridSize) * gridSize) - distanceY;            
        }
        
        updateOutline();
        
        Rectangle2D newBounds = GeomUtilities.getBounds2D(newOutlineList);
        // The union of the last painted bounds and the new ones covers both the outline to erase
        // and the one to draw.
        Rectangle2D.union(bounds, newBounds, bounds);
         
        Rectangle r = bounds.getBounds();
        // repaint with a one pixel margin around the outline bounds
        canvas.repaint(r.x -1, r.y-1, r.width+2, r.height+2);
        bounds = newBounds;
    }
    
    public void mousePressed(MouseEvent evt) {
        if (!SwingUtilities.isLeftMouseButton(evt)) return;

        startX = evt.getX(); 
        startY = evt.getY();
        
        // reset temporary translation
        tx = 0;
        ty = 0;
        // Cleared before the hit test, so a press outside the border leaves the tool idle and the
        // following drags and release do nothing.
        translating = false;
        
        // check if pressed inside selection bounds
        Map<String, Rectangle2D> border = canvas.getCanvasSelection().getBorder();
        Rectangle2D r = border.get(Integer.toString(0));
        if (!r.contains(startX, startY)) return;
        
        // clear list
        outlineList.clear();
        newOutlineList.clear();
        
        AffineTransform canvasAt = (AffineTransform)canvas.getTransform().clone();
        
        CanvasModel model = canvas.getModel();
        // Replaces the previous selection list with a new one built from the canvas selection.
        selectionList = CanvasUtilities.getGraphicsElement(
                canvas.getCanvasSelection().getSelectionList());
        for (int i=0; i<selectionList.size(); i++) {        
            SVGElement elt = selectionList.get(i);
            GraphicsNode gn = model.getGraphicsNode(elt);

            if (gn != null) {
               // outline in canvas coordinates
               Shape shape = gn.getOutline();
               AffineTransform at = (AffineTransform)canvasAt.clone();
               // Canvas transform times global transform: the outline is mapped into user space
               // first and then into canvas pixels.
               at.concatenate(gn.getGlobalTransform());
                
               shape = at.createTransformedShape(shape);
               outlineList.add(shape);
            }
        }
        
        bounds = GeomUtilities.getBounds2D(outlineList);
        translating = true;
        
        canvas.repaint();
    }
 
    public void mouseReleased(MouseEvent evt) {
        if (!SwingUtilities.isLeftMouseButton(evt)) return;
        
        outlineList.clear();
        newOutlineList.clear();
        
        if (translating) {
            Cursor prevCursor = canvas.getCursor(); 
            canvas.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)); 
            DOMUndoManager undoManager = canvas.getUndoManager();
            // The DOM edits for all elements and the refresh form one undo step; the finally block
            // closes it and restores the tool state even if an update throws.
            undoManager.start("Transform translate selections");
            try {
                // A press and release without any movement still reaches updateDOM, with a zero
                // offset.
                updateDOM();
                canvas.refresh();
            } finally {
                undoManager.end();
                // update selection
                canvas.getCanvasSelection().updateBorder();
                
                translating = false;
                selectionList.clear();
                canvas.setCursor(prevCursor); 
                canvas.repaint();
            }
        }
    }
    
    public void mouseMoved(MouseEvent evt) {
        int x = evt.getX(); int y = evt.getY();
        
        Map<String, Rectangle2D> border = canvas.getCanvasSelection().getBorder();
        Rectangle2D r = border.get(Integer.toString(0));
        
        // Shows the move cursor only over the selection border rectangle, the same area where a
        // press starts a translation.
        if (r.contains(x, y)) {
            canvas.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
        } else {
            canvas.setCursor(Cursor.getDefaultCursor());
        }
    }
}
