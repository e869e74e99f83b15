/*
 * Lets the user select canvas elements by clicking or by dragging a rubber-band rectangle.
 * mousePressed anchors one corner, mouseDragged moves the other corner through updateRect and
 * repaints only the area that changed, and paint draws rect with the canvas selection's own paint
 * and stroke. mouseReleased hit-tests either the release point or the whole rectangle, merges the
 * hits into the current selection when Shift is held, and hands the result to the canvas
 * selection. setVectorCanvas has to run before startTool or any mouse handler, because they use
 * canvas without a null check.
 */
package renmevan.sketsa.canvas.tool;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.swing.SwingUtilities;

import renmevan.sketsa.canvas.CanvasUtilities;
import renmevan.sketsa.canvas.VectorCanvas;

import org.w3c.dom.svg.SVGElement;

/**
 * Default selection tool implementation of AbstractSelectionTool.
 *
 */
public class DefaultSelectionTool extends AbstractSelectionTool {
     
    /**
     * Set only by setVectorCanvas; paint draws nothing while it is null.
     */
    protected VectorCanvas canvas;
    
    /**
     * Rubber-band rectangle in canvas pixel coordinates. updateRect keeps its width and height
     * non-negative.
     */
    protected Rectangle2D rect = new Rectangle2D.Double();
    /**
     * Scratch rectangle for the dirty region of a drag; mouseDragged replaces it with a new union
     * object on each drag event.
     */
    protected Rectangle2D bounds = new Rectangle2D.Double();
    
    /**
     * Press position. newX and newY hold the latest pointer position, and updateRect spans the
     * two.
     */
    protected int startX;
    protected int startY;
    protected int newX;
    protected int newY;
    
    /**
     * Creates a new instance of DefaultSelectionTool
     */
    public DefaultSelectionTool() {
        Toolkit toolkit = Toolkit.getDefaultToolkit();		
        try {
            // Toolkit reports a 0x0 best size when custom cursors are not supported. That case is
            // turned into an exception so the catch falls back to the default cursor, as it also
            // does when the image cannot be loaded.
            Dimension dim = toolkit.getBestCursorSize(32, 32);
            if (dim.getWidth() == 0.0 || dim.getHeight() == 0.0) {
                throw new RuntimeException("doesn't support custom cursor");
            }
            Image cursorImage = toolkit.getImage(getClass().getResource("/renmevan/sketsa/canvas/tool/default-selection-cursor32.png"));
            // The hotspot at 11,7 makes that pixel of the 32-pixel image the click point, instead
            // of the image's top-left corner.
            cursor = toolkit.createCustomCursor(cursorImage, new Point(11,7), "DEFAULT_SELECTION_CURSOR");
        } catch (Exception ex) {
            cursor = Cursor.getDefaultCursor();
        }
    }
    
    @Override
    public void paint(Graphics2D g2d) {
        if (canvas == null) {
            return;
        }
        
        // Paint and stroke are restored afterwards, so whatever the canvas paints after the tool
        // is unaffected.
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
        // The selection tools pass true for all three flags; the drawing tools pass false, true,
        // false.
        canvas.getCanvasSelection().setEnabledVisible(true, true, true);
        
        // The cursor is set only when it differs from the current one.
        if(canvas.getCursor() != cursor) {
            canvas.setCursor(cursor);
        }
        // Clears any band left from earlier use.
        rect.setRect(0,0,0,0);
        fireMessageReceived(0, "Draw rectangular selection. Press escape to clear selection");
        canvas.repaint();
    }
    
    
    
    @Override
    public void mousePressed(MouseEvent evt) {
        if (!SwingUtilities.isLeftMouseButton(evt)) {
            return;
        }
        
        // Start and current positions both begin at the press point, so a release without a drag
        // gives an empty rect and therefore a point pick.
        startX = evt.getX();
        startY = evt.getY();
        newX = evt.getX();
        newY = evt.getY();
        
        rect.setRect(startX, startY, 0, 0);  
        
        canvas.repaint();
    }
            
            
    @Override
    public void mouseReleased(MouseEvent evt) {
        if (!SwingUtilities.isLeftMouseButton(evt)) {
            return;
        }
        
        // The release point closes the rectangle; for example, a press at 50,40 and a release at
        // 20,70 give rect 20,40,30,30.
        newX = evt.getX();
        newY = evt.getY();
        updateRect();
        
        Cursor prevCursor = canvas.getCursor();
        // A wait cursor shows while the hit test runs. The finally block restores the previous
        // cursor even if the lookup throws.
        canvas.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        
        // get all the shapes that fall under the rectangular selection
        // if rect is empty then the selection mode 
        // should a single click select (see getSVGElementAt)
        
        List<SVGElement> list = null;
        try {
            // isEmpty is true when either width or height is zero, so a purely horizontal drag
            // from 10,10 to 40,10 is treated as a click at 40,10.
            if (rect.isEmpty()) {
                list = CanvasUtilities.getSVGElementAt(canvas, evt.getPoint(), false);
                // Several stacked elements can lie under one point. Only the first one the lookup
                // returns is kept, so a click selects a single element.
                if (list.size() > 1) {
                    // discard the rest except first
                    SVGElement o = list.get(0);
                    list.clear();
                    list.add(o);
                }
            } else {
                list = CanvasUtilities.getSVGElementAt(canvas, rect, false);
            }
            
            // With Shift held, each new hit that indexOf does not find in the current selection is
            // appended to that list in place, and the merged list becomes the result; hits already
            // present are skipped. If either list is null, list is used unchanged.
            if ((evt.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) == InputEvent.SHIFT_DOWN_MASK) {
                List<SVGElement> oldList = canvas.getCanvasSelection().getSelectionList();
                if (oldList != null && list != null) {
                    for (int i=0; i<list.size(); i++) {
                        SVGElement obj = list.get(i);
                        int indexOf = oldList.indexOf(obj);
                        if (indexOf < 0) {
                            oldList.add(obj);
                        }
                    }
                    list = oldList;
                }
            }
        
            // remove the rect
            rect.setRect(-1,-1,0,0);
        } finally {
            canvas.setCursor(prevCursor);
        }
        
        // Without Shift, this replaces the whole selection with the new hits.
        canvas.getCanvasSelection().setSelectionList(list);
            
        canvas.repaint();
    }
            
            
    @Override
    public void mouseDragged(MouseEvent evt) {
        if (!SwingUtilities.isLeftMouseButton(evt)) {
            return;
        }
        
        newX = evt.getX();
        newY = evt.getY();
        
        // The old band bounds are captured before updateRect, so the union covers both the area to
        // erase and the area to draw.
        bounds.setRect(rect.getBounds());
        updateRect();
        
        bounds = bounds.createUnion(rect.getBounds());
        // The repaint area is the union grown by one pixel on each side, to cover the stroke and
        // integer truncation; a union of 10,10,30,25 repaints 9,9,32,27.
        canvas.repaint((int)bounds.getX()-1, (int)bounds.getY()-1,
            (int)bounds.getWidth()+2, (int)bounds.getHeight()+2);
    }
            
    private void updateRect() {
        double rX,rY,rW,rH;
        // Orders the corners on each axis so width and height stay non-negative whichever way the
        // user drags.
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
    
}
