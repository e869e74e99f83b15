/*
 * Selects elements with the same rubber-band gesture as DefaultSelectionTool, but with its own
 * cursor image and its own copies of every handler. The difference lies in mouseReleased: both hit
 * tests pass true instead of false to CanvasUtilities.getSVGElementAt, and the collected list,
 * Shift-merged or not, goes through CanvasUtilities.getGraphicsElement before it becomes the
 * canvas selection. Its private updateRect works on the inherited startX, startY, newX, newY and
 * rect fields, so press, drag and release share state exactly as they do in the parent.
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
 * Direct selection tool implementation of AbstractSelectionTool. It extends
 * the DefaultSelectionTool.
 *
 */
public class DirectSelectionTool extends DefaultSelectionTool {
    
    /**
     * Creates a new instance of DirectSelectionTool
     */
    public DirectSelectionTool() {
        // Gives this instance fresh rect and bounds objects in place of the ones the parent
        // constructor created.
        rect = new Rectangle2D.Double();
        bounds = new Rectangle2D.Double();
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        
        try {
            // The parent constructor has already chosen a cursor, and this block replaces it. It
            // falls back to the default cursor on a 0x0 best size or on any failure while loading
            // the image.
            Dimension dim = toolkit.getBestCursorSize(32, 32);
            
            if (dim.getWidth() == 0.0 || dim.getHeight() == 0.0) {
                throw new RuntimeException("doesn't support custom cursor");
            }
            
            Image cursorImage = toolkit.getImage(getClass().getResource("/renmevan/sketsa/canvas/tool/tool-direct-selection-cursor32.png"));
            // Uses the same 11,7 hotspot as the parent's cursor.
            cursor = toolkit.createCustomCursor(cursorImage, new Point(11,7), "DIRECT_SELECTION_CURSOR");
        } catch (Exception ex) {
            cursor = Cursor.getDefaultCursor();
        }
    }
    
    @Override
    public void paint(Graphics2D g2d) {
        if (canvas == null) {
            return;
        }
        
        // Paint and stroke are saved and restored around the drawing, so later canvas painting
        // keeps its own settings.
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
        // Enables all three selection flags, as the parent does.
        canvas.getCanvasSelection().setEnabledVisible(true, true, true);
        
        if(canvas.getCursor() != cursor) {
            canvas.setCursor(cursor);
        }
        // Clears any band left over from a previous use.
        rect.setRect(0,0,0,0);
        fireMessageReceived(0, "Draw rectangular selection. Press escape to clear selection");
        
        canvas.repaint();
    }
    
    
    
    @Override
    public void mousePressed(MouseEvent evt) {
        if (!SwingUtilities.isLeftMouseButton(evt)) {
            return;
        }
        
        // A press starts a zero-size band at the pointer, so a release without a drag becomes a
        // point pick.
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
        
        newX = evt.getX();
        newY = evt.getY();
        updateRect();
        
        Cursor prevCursor = canvas.getCursor();
        // A wait cursor shows during the hit test. The finally block restores the prior cursor
        // even if an exception is thrown.
        canvas.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        
        // get all the shapes that fall under the rectangular selection
        // if rect is empty then the selection mode
        // should a single click select (see getSVGElementAt)
        List<SVGElement> list = null;
        try {
            // Zero width or zero height counts as empty, so a drag along a single axis picks by
            // point.
            if (rect.isEmpty()) {
                // Passing true is the only change from the parent's lookup call.
                list = CanvasUtilities.getSVGElementAt(canvas, evt.getPoint(), true);
                // Only the first of several elements under the point is kept.
                if (list.size() > 1) {
                    // discard the rest except first
                    SVGElement o = list.get(0);
                    list.clear();
                    list.add(o);
                }
            } else {
                list = CanvasUtilities.getSVGElementAt(canvas, rect, true);
            }
            
            // With Shift held, new hits absent from the current selection are appended to that
            // list in place, and the merged list is used. If either list is null, the new list
            // stands.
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
        
        // convert the list to its graphics elements
        list = CanvasUtilities.getGraphicsElement(list);
        
        // The stored list is the result of getGraphicsElement. A Shift merge is therefore
        // converted as a whole, including the entries that came from the current selection.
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
        
        // The old band bounds are taken before updateRect, so the repaint union covers both the
        // erase area and the redraw area.
        bounds.setRect(rect.getBounds());
        updateRect();
        
        bounds = bounds.createUnion(rect.getBounds());
        // One extra pixel on each side covers the stroke width and truncation; a union of 0,0,5,5
        // repaints -1,-1,7,7.
        canvas.repaint((int)bounds.getX()-1, (int)bounds.getY()-1,
            (int)bounds.getWidth()+2, (int)bounds.getHeight()+2);
    }
    
    private void updateRect() {
        double rX,rY,rW,rH;
        // Puts the smaller coordinate first on each axis; a start of 80 and a current value of 30
        // give x 30 and width 50.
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
