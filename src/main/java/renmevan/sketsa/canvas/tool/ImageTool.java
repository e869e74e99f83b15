/*
 * Lets the user drag out a rectangle that becomes the bounds of an inserted image. mousePressed
 * and mouseDragged build rect the same way the ellipse tool builds its frame, including grid
 * snapping and the Shift square constraint, while paint draws it with the canvas selection's paint
 * and stroke. On release, insertImage maps the rectangle back through the inverse canvas transform
 * and opens InsertImagePane with the enclosing integer bounds, and startTool then resets the
 * rectangle. canvas must be set through setVectorCanvas before the tool starts.
 */
package renmevan.sketsa.canvas.tool;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.tool.InsertImagePane;

/**
 * The default image tool implementation of AbstractTool, used to draw image
 * to the canvas (paint it to the canvas clipping) before finally committing it
 */
public class ImageTool extends AbstractTool {
    
    private VectorCanvas canvas;
    /**
     * Band in canvas pixel coordinates, kept at non-negative size by updateRect.
     */
    private Rectangle2D rect = new Rectangle2D.Float();
    private Rectangle2D bounds = new Rectangle2D.Double();
    
    private int newX;
    private int newY;
    private int startX;
    private int startY;
    
    /**
     * Creates a new instance of ImageTool
     */
    public ImageTool() {
    }
    
    @Override
    public void paint(Graphics2D g2d) {
        // Nothing is drawn until setVectorCanvas has run.
        if (canvas == null) {
            return;
        }
        
        Paint oldPaint = g2d.getPaint();
        Stroke oldStroke = g2d.getStroke();
        
        g2d.setPaint(canvas.getCanvasSelection().getStrokePaint());
        g2d.setStroke(canvas.getCanvasSelection().getStroke());
        
        g2d.draw(rect);
        
        g2d.setPaint(oldPaint);
        g2d.setStroke(oldStroke);
    }
    
    @Override
    public void setVectorCanvas(VectorCanvas canvas) {
        this.canvas = canvas;
    }
    
    @Override
    public void startTool() {
        canvas.getCanvasSelection().setEnabledVisible(false, true, false);
        // A negative size gives an empty rectangle path, so paint draws no band left over from the
        // previous insert.
        rect.setRect(-1,-1,-1,-1);
        
        canvas.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
        fireMessageReceived(0, "Click and drag to draw Image bounds");
    }
    
    protected void updateRect() {
        double rX,rY,rW,rH;
        // Puts the smaller coordinate first; a start of 40 and a current value of 10 give x 10 and
        // width 30.
        if (newX >= startX) {
            rX = (double)startX;
            rW = (double)newX - startX;
        } else {
            rX = (double)newX;
            rW = (double)startX - newX;
        }
        if (newY >= startY) {
            rY = (double)startY;
            rH = (double)newY - startY;
        } else {
            rY = (double)newY;
            rH = (double)startY - newY;
        }
        
        rect.setRect(rX, rY, rW, rH);
    }
    
    @Override
    public void mouseDragged(MouseEvent evt) {
        if (!SwingUtilities.isLeftMouseButton(evt)) {
            return;
        }
        
        newX = evt.getX();
        newY = evt.getY();
        
        // constraint the rect is square if shift is hold down
        if ((evt.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) == InputEvent.SHIFT_DOWN_MASK) {
            int dx = newX - startX;
            int dy = newY - startY;
            
            int d = Math.max(Math.abs(dx), Math.abs(dy));
            
            if (dx < 0) {
                newX = startX + (d * -1);
            } else {
                newX = startX + d;
            }
            
            if (dy < 0) {
                newY = startY + (d * -1);
            } else {
                newY = startY + d;
            }
        }
        
        // Snapping to the nearest grid line comes after the square constraint.
        if (canvas.isSnapToGrid()) {
            int gridSize = canvas.getCanvasGrid().getGridSize();
            newX = gridSize * Math.round((((float)newX) / gridSize));
            newY = gridSize * Math.round((((float)newY) / gridSize));
        }
        
        // The old bounds are captured first, so the union repaint erases the previous band and
        // draws the new one.
        bounds.setRect(rect.getBounds());
        updateRect();
        
        bounds = bounds.createUnion(rect.getBounds());
        canvas.repaint((int)bounds.getX()-1, (int)bounds.getY()-1,
            (int)bounds.getWidth()+2, (int)bounds.getHeight()+2);
    }
    
    @Override
    public void mousePressed(MouseEvent evt) {
        if (!SwingUtilities.isLeftMouseButton(evt)) {
            return;
        }
        
        startX = evt.getX();
        startY = evt.getY();
        
        // The press point is snapped too; with a grid of 20, x 29 rounds from 1.45 to 1 and
        // becomes 20.
        if (canvas.isSnapToGrid()) {
            int gridSize = canvas.getCanvasGrid().getGridSize();
            startX = gridSize * Math.round((((float)startX) / gridSize));
            startY = gridSize * Math.round((((float)startY) / gridSize));
        }
        
        newX = startX;
        newY = startY;
        
        rect.setRect(startX, startY, 0, 0);
        
        canvas.repaint();
    }
    
    @Override
    public void mouseReleased(MouseEvent evt) {
        if (!SwingUtilities.isLeftMouseButton(evt)) {
            return;
        }
        
        // Uses the last dragged corner. A click without a drag gives zero-size bounds, and
        // insertImage is called in either case.
        updateRect();
        
        insertImage();
        
        // Resets the band and the cursor after the dialog call.
        startTool();
    }
    
    protected void insertImage() {
        // The dialog needs a JFrame owner; under any other window, or when there is no window,
        // nothing is inserted.
        Window win = SwingUtilities.getWindowAncestor(canvas);
        JFrame mainWin = null;
        if (win instanceof JFrame) {
            mainWin = (JFrame)win;
        } else {
            return;	// for now just leave it
        }
        
        // map the drawn rect back through the inverse canvas transform
        Shape shape;
        AffineTransform at = canvas.getTransform(true);
        try {
            at = at.createInverse();
        } catch (NoninvertibleTransformException ex) {
            // can't do much
        }
        // If the transform has no inverse, at is still the forward transform.
        shape = at.createTransformedShape(rect);
        // getBounds gives the smallest integer rectangle that encloses the mapped shape.
        Rectangle rBounds = shape.getBounds();
        
        InsertImagePane.showDialog(mainWin, canvas, rBounds);
    }
    
}
