/*
 * Draws an ellipse by dragging and commits it as an SVG ellipse element. mousePressed fixes one
 * corner, grid-snapped when snapping is on. mouseDragged moves the opposite corner, with Shift
 * forcing a circle and snapping applied afterwards, and repaints only the changed area, while
 * paint previews the shape with the current fill, stroke paint and stroke. mouseReleased turns the
 * preview into an element through createSVGElement, appends it to the canvas model as one undoable
 * step, selects it and resets the tool through startTool. The setters only change what later
 * previews and elements use.
 */
package renmevan.sketsa.canvas.tool;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import renmevan.sketsa.canvas.CanvasModel;
import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.undo.DOMUndoManager;
import renmevan.sketsa.util.ColorConvertion;
import renmevan.sketsa.util.DOMUtilities;

import org.w3c.dom.svg.SVGDocument;
import org.w3c.dom.svg.SVGElement;
import org.w3c.dom.svg.SVGStylable;

/**
 * the default ellipse tool implementation of AbstractTool
 * used to draw ellipse to the canvas (paint it to the canvas clipping)
 * before finally committing it
 *
 */
public class EllipseTool extends AbstractTool {
    
    /**
     * Must be set by setVectorCanvas before startTool or any mouse event, since none of them check
     * it for null.
     */
    private VectorCanvas canvas;
    /**
     * The preview is kept in canvas pixel coordinates; createSVGElement maps it back through the
     * inverse canvas transform.
     */
    private Ellipse2D ellipse = new Ellipse2D.Double();
    private Rectangle2D bounds = new Rectangle2D.Double();
    
    private Paint strokePaint;
    private Paint fillPaint;
    /**
     * Used only by paint; createSVGElement writes the stroke and fill colours but no stroke width.
     */
    private Stroke stroke;
    private float strokeWidth = 1.0f;
    private int newX;
    private int newY;
    private int startX;
    private int startY;
    
    
    /**
     * Creates a new instance of EllipseTool
     */
    public EllipseTool() {
        // The defaults are a one-pixel black outline and no fill.
        stroke = new BasicStroke(strokeWidth);
        strokePaint = Color.BLACK;
        fillPaint = null;   // default to none (transparent)
    }
    
    @Override
    public void paint(Graphics2D g2d) {
        Paint oldPaint = g2d.getPaint();
        Stroke oldStroke = g2d.getStroke();
        
        // The fill is painted first so that the outline lies over it.
        if (fillPaint != null) {
            g2d.setPaint(fillPaint);
            g2d.fill(ellipse);
        }
        
        g2d.setPaint(strokePaint);
        g2d.setStroke(stroke);
        
        g2d.draw(ellipse);
        
        g2d.setPaint(oldPaint);
        g2d.setStroke(oldStroke);
    }
    
    @Override
    public void setVectorCanvas(VectorCanvas canvas) {
        this.canvas = canvas;
    }
    
    public void setStrokePaint(Paint strokePaint) {
        this.strokePaint = strokePaint;
    }
    
    public void setFillPaint(Paint fillPaint) {
        this.fillPaint = fillPaint;
    }
    
    public void setStroke(Stroke stroke) {
        this.stroke = stroke;
    }
    
    @Override
    public void startTool() {
        // These flags differ from the selection tools, which pass true for all three.
        canvas.getCanvasSelection().setEnabledVisible(false, true, false);
        // A negative-size frame makes the path empty, so paint draws nothing until the next press.
        ellipse.setFrame(-1,-1,-1,-1);
        
        canvas.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
        fireMessageReceived(0, "Click and drag to draw Ellipse");
    }
    
    protected void updateEllipse() {
        double rX,rY,rW,rH;
        // Orders the corners the same way the selection tools do; a start of 100,100 and a current
        // point of 60,130 give the frame 60,100,40,30.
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
        
        ellipse.setFrame(rX, rY, rW, rH);
    }
    
    @Override
    public void mousePressed(MouseEvent evt) {
        if (!SwingUtilities.isLeftMouseButton(evt)) {
            return;
        }
        
        startX = evt.getX();
        startY = evt.getY();
        
        // Snapping rounds to the nearest grid line: with a grid of 10, x 47 becomes 10 *
        // round(4.7) = 50, and 44 becomes 40.
        if (canvas.isSnapToGrid()) {
            int gridSize = canvas.getCanvasGrid().getGridSize();
            startX = gridSize * Math.round((((float)startX) / gridSize));
            startY = gridSize * Math.round((((float)startY) / gridSize));
        }
        
        // The current corner starts at the press point, so a release without a drag leaves an
        // empty frame.
        newX = startX;
        newY = startY;
        
        ellipse.setFrame(startX, startY, 0, 0); // x,y,w,h
        
        
        canvas.repaint();
    }
    
    
    @Override
    public void mouseReleased(MouseEvent evt) {
        if (!SwingUtilities.isLeftMouseButton(evt)) {
            return;
        }
        
        // Uses newX and newY from the last drag, not the release position, so the committed shape
        // matches the last preview, including the Shift constraint and snapping.
        updateEllipse();
        // A click without a drag, or a drag along one axis, gives zero width or height, and then
        // no element is created.
        if (ellipse.isEmpty()) {
            return;
        }
        
        SVGElement element = createSVGElement();
        CanvasModel model = canvas.getModel();
        
        DOMUndoManager undoManager = canvas.getUndoManager();
        // start and end bracket the append so it is recorded as a single undo step named Draw
        // Ellipse.
        undoManager.start("Draw Ellipse");
        model.appendChild(element);
        undoManager.end();
        // The new element becomes the only selected element.
        List<SVGElement> selectionList = new ArrayList<SVGElement>(1);
        selectionList.add(element);
        canvas.getCanvasSelection().setSelectionList(selectionList);
        
        // Resets the preview frame, the cursor and the status message, ready for the next ellipse.
        startTool();
        
        canvas.refresh();
    }
    
    
    @Override
    public void mouseDragged(MouseEvent evt) {
        if (!SwingUtilities.isLeftMouseButton(evt)) {
            return;
        }
        
        newX = evt.getX();
        newY = evt.getY();
        
        // constraint the ellipse is circle if shift is hold down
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
        
        // Snapping is applied after the Shift constraint, to the constrained corner.
        if (canvas.isSnapToGrid()) {
            int gridSize = canvas.getCanvasGrid().getGridSize();
            newX = gridSize * Math.round((((float)newX) / gridSize));
            newY = gridSize * Math.round((((float)newY) / gridSize));
        }
        
        // The old bounds are taken before updating, so the repaint of the union clears the
        // previous preview and shows the new one, with one extra pixel on each side.
        bounds.setRect(ellipse.getBounds());
        updateEllipse();
        
        bounds = bounds.createUnion(ellipse.getBounds());
        canvas.repaint((int)bounds.getX()-1, (int)bounds.getY()-1,
            (int)bounds.getWidth()+2, (int)bounds.getHeight()+2);
    }
    
    protected SVGElement createSVGElement() {
        CanvasModel model = canvas.getModel();
        SVGDocument svgDocument = model.getSVGDocument();
        String svgNS = "http://www.w3.org/2000/svg";
        
        SVGElement element = (SVGElement)svgDocument.createElementNS(svgNS, "ellipse");
        // The preview is mapped through the inverse of the canvas transform before its bounds
        // become attributes. If no inverse exists, at stays the uninverted transform.
        AffineTransform at = canvas.getTransform(true);
        try {
            at = at.createInverse();
        } catch (NoninvertibleTransformException ex) {
            // can't do much
        }
        
        // The centre and radii come from the bounds of the mapped shape. Under a plain scale of 2,
        // the frame 100,100,40,20 gives cx 60, cy 55, rx 10 and ry 5.
        Rectangle2D r = at.createTransformedShape(ellipse).getBounds2D();
        
        element.setAttributeNS(null, "cx", Float.toString((float)r.getCenterX()));
        element.setAttributeNS(null, "cy", Float.toString((float)r.getCenterY()));
        element.setAttributeNS(null, "rx", Float.toString((float)r.getWidth()/2));
        element.setAttributeNS(null, "ry", Float.toString((float)r.getHeight()/2));
        
        SVGStylable stylable = (SVGStylable)element;
        // Only Color paints are written, as hex strings from ColorConvertion. A null paint writes
        // none, and any other Paint type leaves the property unset.
        if (strokePaint != null) {
            if (strokePaint instanceof Color) {
                String str = ColorConvertion.toHexString((Color)strokePaint);
                DOMUtilities.updateProperty(stylable, null, "stroke", str);
            }
        } else {
            DOMUtilities.updateProperty(stylable, null, "stroke", "none");
        }
        
        // The same rule applies to fill, so the constructor's null default writes fill none.
        if (fillPaint != null) {
            if (fillPaint instanceof Color) {
                String str = ColorConvertion.toHexString((Color)fillPaint);
                DOMUtilities.updateProperty(stylable, null, "fill", str);
            }
        } else {
            DOMUtilities.updateProperty(stylable, null, "fill", "none");
        }
        
        return element;
    }
}
