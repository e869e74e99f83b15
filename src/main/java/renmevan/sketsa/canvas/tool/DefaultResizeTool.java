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
 * A default implementation of {@link ResizeTool}. Dragging a handle of the
 * selection scales it against the opposite handle; the edge handles scale one
 * axis only. The scale is appended to the transform of each element.
 */
public class DefaultResizeTool 
    extends AbstractTool 
    implements ResizeTool {
    
    private VectorCanvas canvas;
    private Stroke stroke = new BasicStroke(1.0f);
    
    /** the dragged handle (1 to 9 as in CanvasSelection), -1 if none */
    private int handle = -1;
    
    /** the selection bounds on press */
    private Rectangle2D startBounds = new Rectangle2D.Double();
    
    /** the scale in canvas pixels, against the opposite handle */
    private AffineTransform scaleAt = new AffineTransform();
    
    // selection list for selected SVGElement on pressed
    private List<SVGElement> selectionList = new ArrayList<SVGElement>();
    
    // outline list for selected SVGElement on pressed
    private List<Shape> outlineList = new ArrayList<Shape>();
    
    // outlineList after the scale is applied to it
    private List<Shape> newOutlineList = new ArrayList<Shape>();
    
    /** area of the outline drawn last */
    private Rectangle2D bounds;
    
    public DefaultResizeTool() {
    }
    
    @Override
    public void paint(Graphics2D g2d) {
        Paint oldPaint = g2d.getPaint();
        Stroke oldStroke = g2d.getStroke();
        // The preview uses the selection's stroke paint. It draws the scaled snapshot outlines,
        // not the elements themselves.
        g2d.setPaint(canvas.getCanvasSelection().getStrokePaint());
        g2d.setStroke(stroke);
        
        for (int i = 0; i < newOutlineList.size(); i++) {
            g2d.draw(newOutlineList.get(i));
        }
        g2d.setPaint(oldPaint);
        g2d.setStroke(oldStroke);
    }
    
    @Override
    public void setVectorCanvas(VectorCanvas canvas) {
        this.canvas = canvas;
    }
    
    @Override
    public void startTool() {
        fireMessageReceived(0, "Drag to resize selection");
    }
    
    @Override
    public void endTool() {
        selectionList.clear();
        outlineList.clear();
        newOutlineList.clear();
        handle = -1;
    }
    
    /**
     * Takes the pressed handle and a snapshot of the selection outlines in
     * canvas pixels, and hides the selection.
     */
    @Override
    public void mousePressed(MouseEvent evt) {
        if (!SwingUtilities.isLeftMouseButton(evt)) {
            return;
        }
        Map<String, Rectangle2D> border = canvas.getCanvasSelection().getBorder();
        // Reset first, so that a press off every handle leaves handle at -1, and mouseDragged then
        // does nothing.
        handle = -1;
        for (int i = 1; i <= 9; i++) {
            // Handle 5 is the centre (column 1, row 1). It would scale neither axis, so it is
            // never taken.
            if (i != 5 && border.get(Integer.toString(i)).contains(evt.getX(), evt.getY())) {
                handle = i;
                break;
            }
        }
        // Key "0" of the border map is used as the whole selection bounds. The map is keyed by
        // strings, not numbers.
        startBounds.setRect(border.get(Integer.toString(0)));
        scaleAt.setToIdentity();
        
        outlineList.clear();
        newOutlineList.clear();
        AffineTransform canvasAt = canvas.getTransform();
        CanvasModel model = canvas.getModel();
        // Tspans and the like are replaced by their selectable ancestors, so each resized object
        // is transformed once.
        selectionList = CanvasUtilities.getGraphicsElement(canvas.getCanvasSelection().getSelectionList());
        for (int i = 0; i < selectionList.size(); i++) {
            GraphicsNode gn = model.getGraphicsNode(selectionList.get(i));
            if (gn != null && gn.getOutline() != null) {
                // The canvas transform is cloned so that concatenate does not change the transform
                // the canvas returned.
                AffineTransform at = (AffineTransform) canvasAt.clone();
                at.concatenate(gn.getGlobalTransform());
                // The outlines are a snapshot in canvas pixels taken on press. Each drag scales
                // this snapshot, so errors don't build up from move to move.
                outlineList.add(at.createTransformedShape(gn.getOutline()));
            }
        }
        bounds = GeomUtilities.getBounds2D(outlineList);
        
        // turn off selection visibility
        canvas.getCanvasSelection().setEnabledVisible(false, false, false);
        canvas.repaint();
    }
    
    /**
     * Scales against the opposite handle so the dragged handle follows the
     * pointer, snapped to the grid when snapping is on.
     */
    @Override
    public void mouseDragged(MouseEvent evt) {
        if (!SwingUtilities.isLeftMouseButton(evt)) {
            return;
        }
        if (handle < 0 || selectionList.isEmpty()) {
            return;
        }
        double x = evt.getX();
        double y = evt.getY();
        if (canvas.isSnapToGrid()) {
            int gridSize = canvas.getCanvasGrid().getGridSize();
            // Snaps to the nearest grid line. For example, grid 10 and x = 47 give round(4.7) = 5,
            // so x = 50.
            x = gridSize * Math.round(x / gridSize);
            y = gridSize * Math.round(y / gridSize);
        }
        
        // column 0/1/2 and row 0/1/2 of the handle, the middle ones keep that axis
        int col = (handle - 1) % 3;
        int row = (handle - 1) / 3;
        double sx = 1, sy = 1;
        double ax = startBounds.getCenterX();
        double ay = startBounds.getCenterY();
        // A zero width would divide by zero, so that axis keeps scale 1.
        if (col != 1 && startBounds.getWidth() > 0) {
            ax = (col == 0) ? startBounds.getMaxX() : startBounds.getMinX();
            double hx = (col == 0) ? startBounds.getMinX() : startBounds.getMaxX();
            // Ratio of pointer distance to handle distance from the anchor. For example, bounds x
            // 100 to 200 and pointer x 250 on a right handle give (250-100)/(200-100) = 1.5.
            // Dragging past the anchor gives a negative scale, which flips.
            sx = (x - ax) / (hx - ax);
        }
        if (row != 1 && startBounds.getHeight() > 0) {
            ay = (row == 0) ? startBounds.getMaxY() : startBounds.getMinY();
            double hy = (row == 0) ? startBounds.getMinY() : startBounds.getMaxY();
            sy = (y - ay) / (hy - ay);
        }
        // an empty scale would make the elements vanish
        if (sx == 0 || sy == 0) {
            return;
        }
        // Scales about the anchor: translate to it, scale, then translate back. The anchor point
        // therefore stays fixed.
        scaleAt.setToTranslation(ax, ay);
        scaleAt.scale(sx, sy);
        scaleAt.translate(-ax, -ay);
        
        newOutlineList.clear();
        for (int i = 0; i < outlineList.size(); i++) {
            newOutlineList.add(scaleAt.createTransformedShape(outlineList.get(i)));
        }
        Rectangle2D newBounds = GeomUtilities.getBounds2D(newOutlineList);
        // The old and new outline areas are joined so the previous preview is erased. The extra
        // pixel on each side covers the 1-pixel stroke.
        Rectangle2D.union(bounds, newBounds, bounds);
        Rectangle r = bounds.getBounds();
        canvas.repaint(r.x -1, r.y -1, r.width +2, r.height +2);
        // The next drag only needs to erase what this one drew.
        bounds = newBounds;
    }
    
    /**
     * Applies the scale to the elements as one undo step, then sets the
     * previous tool again.
     */
    @Override
    public void mouseReleased(MouseEvent evt) {
        if (!SwingUtilities.isLeftMouseButton(evt)) {
            return;
        }
        outlineList.clear();
        newOutlineList.clear();
        
        // A click with no drag leaves the identity scale, so no DOM change and no empty undo step
        // is made.
        if (!selectionList.isEmpty() && !scaleAt.isIdentity()) {
            Cursor prevCursor = canvas.getCursor();
            canvas.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            DOMUndoManager undoManager = canvas.getUndoManager();
            undoManager.start("Resize");
            // end() and the cursor reset are in finally, so the undo group closes and the cursor
            // returns even if the update throws.
            try {
                updateDOM();
                canvas.refresh();
            } finally {
                undoManager.end();
                canvas.setCursor(prevCursor);
            }
        }
        selectionList.clear();
        
        // turn selection visibility back on
        canvas.getCanvasSelection().setEnabledVisible(true, true, true);
        // Resizing is a temporary tool; when the drag ends, the tool that was active before is
        // restored.
        canvas.setTool(canvas.getPreviousTool());
    }
    
    /**
     * Appends the scale, mapped into the space of each element, to its transform:
     * inverse(canvas * global) * scale * (canvas * global).
     */
    private void updateDOM() {
        AffineTransform canvasAt = canvas.getTransform();
        CanvasModel model = canvas.getModel();
        double[] values = new double[6];
        for (int i = 0; i < selectionList.size(); i++) {
            SVGElement element = selectionList.get(i);
            // Only elements with a transform attribute can take the scale; others are left as they
            // are.
            if (!(element instanceof SVGTransformable)) {
                continue;
            }
            GraphicsNode gn = model.getGraphicsNode(element);
            if (gn == null) {
                continue;
            }
            AffineTransform toCanvas = (AffineTransform) canvasAt.clone();
            toCanvas.concatenate(gn.getGlobalTransform());
            AffineTransform at;
            try {
                // An element whose transform is collapsed to zero has no inverse and is skipped.
                at = toCanvas.createInverse();
            } catch (NoninvertibleTransformException ex) {
                continue;
            }
            // Builds inverse(toCanvas) * scale * toCanvas. Appending it post-multiplies the
            // element's own transform, so in canvas pixels the element is scaled about the anchor
            // exactly like the preview.
            at.concatenate(scaleAt);
            at.concatenate(toCanvas);
            
            at.getMatrix(values);
            SVGMatrix matrix = model.getSVGSVGElement().createSVGMatrix();
            // SVGMatrix holds floats, so the double values lose precision here.
            matrix.setA((float)values[0]);
            matrix.setB((float)values[1]);
            matrix.setC((float)values[2]);
            matrix.setD((float)values[3]);
            matrix.setE((float)values[4]);
            matrix.setF((float)values[5]);
            
            SVGTransform transform = model.getSVGSVGElement().createSVGTransformFromMatrix(matrix);
            SVGTransformList transformList = ((SVGTransformable)element).getTransform().getBaseVal();
            transformList.appendItem(transform);
            // Merges the list into a single matrix, so repeated resizes don't keep growing the
            // transform attribute.
            transformList.consolidate();
        }
    }
}
