package renmevan.sketsa.canvas;

import java.awt.BasicStroke;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

import renmevan.sketsa.canvas.event.CanvasSelectionEvent;
import renmevan.sketsa.canvas.event.CanvasSelectionListener;
import renmevan.sketsa.canvas.tool.SelectionTool;
import renmevan.sketsa.canvas.tool.TextTool;
import renmevan.sketsa.canvas.tool.Tool;
import renmevan.sketsa.options.CanvasOptions;

import org.apache.batik.gvt.GraphicsNode;
import org.w3c.dom.svg.SVGElement;
import org.w3c.dom.svg.SVGTextElement;

/**
 * Represent the canvas vector selection (elements that were selected in the SVG Document)
 * 
 */
public class CanvasSelection {

    /**
     * A list of event listener
     */
    private EventListenerList listenerList;
    /**
     * SVG Elements list selection
     */
    private List<SVGElement> selectionList;
    /**
     * Map of the border (rectanglular outline) In case of multiple selection, it will the bounds of the selected elements
     * or just one bounds of a single selected element.
     * value = zero, indicates the border bounds<br>
     * value = 1 to 9 indicates the handles
     * 
     *     1----2----3
     *     |         | 
     *     |         |
     *     4----5----6
     *     |         | 
     *     |         |
     *     7----8----9
     *  
     */
    private Map<String, Rectangle2D> border;
    /**
     * Paint used to stroke the border
     */
    private Paint strokePaint;
    /**
     * Stroke used to stroke the border
     */
    private Stroke dashed;
    /**
     * The Width of the insets of the selection bounds
     */
    private int insetsWidth = 6;
    /**
     * Indicates whether the CanvasSelection this
     * is enable or not.
     */
    private boolean enabled;
    /**
     * Indicates whether the bounds (rectangular outline) is visible
     */
    private boolean boundsVisible;
    /**
     * Indicates whether the handles are visible
     */
    private boolean handlesVisible;
    /**
     * The VectorCanvas on which this selection is
     */
    private VectorCanvas canvas;
    /**
     * The Selection Tool associated with this selection
     */
    private SelectionTool selectionTool;
    /**
     * Tool chosen by the last mouse move
     */
    private Tool cursorTool;
    
    /**
     * Creates a new CanvasSelection
     */
    public CanvasSelection() {
        listenerList = new EventListenerList();
        selectionList = new ArrayList<SVGElement>();
        
        boundsVisible = true; // selection bounds visible by default
        handlesVisible = false;
        enabled = false;
        
        // Keys are the strings "0" to "9", always looked up through Integer.toString. The ten
        // rectangles are created once and only mutated afterwards, so a map obtained from
        // getBorder keeps seeing later updates.
        border = new HashMap<String, Rectangle2D>(); 
        for (int i = 0; i <= 9; i++) {
            Rectangle2D r = new Rectangle2D.Double();
            border.put(Integer.toString(i), r);
        }
        // Every rectangle starts as (-1,-1,-1,-1). A negative width makes contains() false, so
        // mouseMoved finds no border or handle until updateBorder runs.
        resetBorder();

        // default stroke & paint
        float[] dash1 = { 4f };
        // One-pixel line with a single dash value, so dashes and gaps are both 4 units long.
        dashed = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dash1, 0.0f);
        
        CanvasOptions prefs = CanvasOptions.getInstance(); // shared
        strokePaint = prefs.getSelectionColor();
    }
    
    /**
     * Draws the selection to the graphics context
     * @param g2d The Graphics2D
     */
    public void paint(Graphics2D g2d) {
        // Nothing to draw, so the graphics state is left untouched.
        if (!boundsVisible && !handlesVisible) {
            return;
        }

        Paint oldPaint = g2d.getPaint();
        Stroke oldStroke = g2d.getStroke();

        // In case the preferences was changed
        CanvasOptions prefs = CanvasOptions.getInstance(); // shared
        // Re-read on every paint so a change to the selection color shows without rebuilding this
        // object.
        strokePaint = prefs.getSelectionColor();
        g2d.setPaint(strokePaint);
        g2d.setStroke(dashed);

        if (boundsVisible) {
            // paint the selection border
            Rectangle2D r = border.get(Integer.toString(0));
            // Only the outline (key "0") is stroked with the dashed stroke. Handles are filled, so
            // the stroke does not affect them.
            g2d.draw(r);
        }

        if (handlesVisible) {
            // paint the handles
            for (int i = 1; i <= 9; i++) {
                Rectangle2D handle = border.get(Integer.toString(i));
                g2d.fill(handle);
            }
        }

        // restore
        g2d.setPaint(oldPaint);
        // Restore paint and stroke so later painting on the same Graphics2D is unaffected.
        g2d.setStroke(oldStroke);
    }

    /**
     * Sets the component associated with this CanvasSelection
     * @param canvas The VectorCanvas
     */
    public void setVectorCanvas(VectorCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Gets the VectorCanvas associated with this CanvasSelection
     * @return The VectorCanvas
     */
    public VectorCanvas getVectorCanvas() {
        return this.canvas;
    }

    /**
     * Sets the SelectionTool
     * @param tool
     */
    public void setSelectionTool(SelectionTool tool) {
        this.selectionTool = tool;
    }

    /**
     * Gets the SelectionTool
     * @return The SelectionTool
     */
    public SelectionTool getSelectionTool() {
        return this.selectionTool;
    }

    /**
     * Gets the stroke paint
     * @return The paint used to stroke the border
     */
    public Paint getStrokePaint() {
        return this.strokePaint;
    }

    /**
     * Gets the stroke
     * @return The stroke used to stroke the border
     */
    public Stroke getStroke() {
        return this.dashed;
    }

    /**
     * Adds an SelectionListener
     * @param listener the SelectionListener to be added
     */
    public void addSelectionListener(CanvasSelectionListener listener) {
        listenerList.add(CanvasSelectionListener.class, listener);
    }

    /**
     * Remove a previously added SelectionListener
     * @param listener the SelectionListener to be removed
     */
    public void removeSelectionListener(CanvasSelectionListener listener) {
        listenerList.remove(CanvasSelectionListener.class, listener);
    }

    /**
     * Notify all listeners that have registered interest for
     * notification on this event type. 
     */
    private void fireValueChanged() {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // The event carries the live selection list, not a snapshot.
        CanvasSelectionEvent event = new CanvasSelectionEvent(this, selectionList);
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length-2; i >= 0; i-=2) {
            if (listeners[i] == CanvasSelectionListener.class) {
                ((CanvasSelectionListener)listeners[i+1]).valueChanged(event);
            }
        }
    }
    
    /**
     * Notify all listeners that have registered interest for
     * notification on this event type. 
     */
    private void fireBorderChanged() {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        CanvasSelectionEvent event = new CanvasSelectionEvent(this, selectionList);
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length-2; i >= 0; i-=2) {
            if (listeners[i] == CanvasSelectionListener.class) {
                ((CanvasSelectionListener)listeners[i+1]).borderChanged(event);
            }
        }
    }
    
    /**
     * Clears the selection
     */
    public void clearSelection() {
        // Requires setVectorCanvas to have been called first; canvas is used here without a null
        // check.
        Cursor prevCursor = canvas.getCursor();
        canvas.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        
        try {
            if (selectionList != null) {
                selectionList.clear();
            }
            
            // The border is reset before the events fire, so listeners of both events see the
            // cleared state.
            resetBorder();
            fireValueChanged();
            fireBorderChanged();
        } finally {
            canvas.setCursor(prevCursor);
        }
    }
    
    /**
     * Reset the border map
     */
    protected void resetBorder() {
        for (int i = 0; i <= 9; i++) {
            Rectangle2D r = border.get(Integer.toString(i));
            // Same empty state as the constructor: negative size, nothing hit-testable.
            r.setRect(-1, -1, -1, -1);
        }
    }
    
    /**
     * Sets the selection bound visibility
     * @param boundsVisible the bound visible or not
     */
    public void setBoundsVisible(boolean boundsVisible) {
        this.boundsVisible = boundsVisible;
    }
    
    /**
     * Whether the selection bound visible or not
     * @return visible or not
     */
    public boolean isBoundsVisible() {
        return this.boundsVisible;
    }
    
    /**
     * Sets the selection handle visibility
     * @param handlesVisible the handle visible or not
     */
    public void setHandlesVisible(boolean handlesVisible) {
        this.handlesVisible = handlesVisible;
    }
    
    /**
     * Whether the selection Handle is visible or not
     * @return visible or not
     */
    public boolean isHandlessVisible() {
        return this.handlesVisible;
    }

    /**
     * Sets the selection is enabled or not
     * @param enabled
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    /**
     * Whether the selection enabled or not
     * @return enabled or not
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Set enabled and visibility
     * @param enabled 
     * @param visible
     * @deprecated
     */
    @Deprecated
    public void setEnabledVisible(boolean enabled, boolean visible) {
        setEnabledVisible(enabled, visible, visible);
    }

    /**
     * Set enabled and visibility
     * @param enabled 
     * @param boundsVisible 
     * @param handleVisible 
     */
    public void setEnabledVisible(boolean enabled, boolean boundsVisible, boolean handleVisible) {
        setEnabled(enabled);
        setBoundsVisible(boundsVisible);
        setHandlesVisible(handleVisible);
    }
    
    /**
     * Set visibility
     * @param boundsVisible 
     * @param handleVisible 
     */
    public void setVisible(boolean boundsVisible, boolean handleVisible) {
        setBoundsVisible(boundsVisible);
        setHandlesVisible(handleVisible);
    }
    
    /**
     * Gets the SVGElements selection list
     * @return A List of the SVGElement
     */
    public List<SVGElement> getSelectionList() {
        return selectionList;
    }

    /**
     * Sets the selection list
     * @param selectionList The List of SVGElement, null clears the selection
     */
    public void setSelectionList(List<SVGElement> selectionList) {
        if (selectionList == null) {
            clearSelection();
            return;
        }
        
        // Needs a canvas, as in clearSelection. The cursor is restored in finally even if a
        // listener throws.
        Cursor prevCursor = canvas.getCursor();
        canvas.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        
        try {
            // The given list is kept by reference, so later changes by the caller change the
            // selection without firing events.
            this.selectionList = selectionList;

            // valueChanged fires before the border is recomputed. borderChanged then comes from
            // updateBorder.
            fireValueChanged(); // natural order
            updateBorder();
        } finally {
            canvas.setCursor(prevCursor);
        }
    }

    /**
     * Gets the CanvasSelection current border
     * @return The map of the border
     */
    public Map<String, Rectangle2D> getBorder() {
        return border;
    }

    /**
     * Gets the VectorCanvasSelection bounds bounds2D for the selection list
     * @return The Rectangle2D or null if selection list is empty.
     */
    public Rectangle2D getSelectionBounds2D() {
        // Both a null list and an empty list give null, which updateBorder treats as "reset
        // border".
        if (selectionList == null) {
            return null;
        }
        if (selectionList.size() <= 0) {
            return null;
        }
        
        Rectangle2D bounds = null;
        
        // Cloned so the canvas transform itself is never modified.
        AffineTransform at = (AffineTransform) canvas.getTransform().clone();
        CanvasModel model = canvas.getModel();
        
        for (int i = 0; i < selectionList.size(); i++) {
            SVGElement elt = selectionList.get(i);
            GraphicsNode gn = model.getGraphicsNode(elt);
            if (gn != null) {
                // get outline
                Shape shape = gn.getOutline(); // element's shape only
                if (shape != null) {
                    // include global transform
                    AffineTransform tmpAt = (AffineTransform) at.clone();
                    tmpAt.concatenate(gn.getGlobalTransform());
                    shape = tmpAt.createTransformedShape(shape);
                    // The first outline seeds the bounds. Elements with no graphics node or no
                    // outline are skipped, so the result may still be null.
                    if (bounds == null) {
                        bounds = shape.getBounds2D();
                    }
                    Rectangle2D.union(shape.getBounds2D(), bounds, bounds);
                }
            }
        }
        
        // ensure the bounds has reasonable width and height, useful for path
        if (bounds != null) {
            // Widens thin selections so they stay hittable. For example, x=10, w=1 becomes x=9,
            // w=3. Height is handled the same way in y.
            if (bounds.getWidth() < 3) {
                bounds.setRect(bounds.getX() - 1, bounds.getY(), 3, bounds.getHeight());
            }
            if (bounds.getHeight() < 3) {
                bounds.setRect(bounds.getX(), bounds.getY() - 1, bounds.getWidth(), 3);
            }
        }
        
        return bounds; // element's bounds only
    }

    /**
     * @deprecated use getSelectionBounds2D
     * Gets the VectorCanvasSelection bounds bounds2D for the selection list
     * @param includeInsets Whether to add insets to the bounds of not 
     * @return The Rectangle2D or null if selection list is empty.
     */
    @Deprecated
    public Rectangle2D getSelectionBounds2D(boolean includeInsets) {
        // Works on the result of getSelectionBounds2D, so the minimum 3x3 size applies before the
        // insets.
        Rectangle2D bounds = getSelectionBounds2D();
        
        if (bounds != null) {
            // Copy, so the insets never alter the returned base bounds.
            Rectangle2D r = bounds.getBounds2D();
            
            // insetsWidth 6 grows each side by 6. For example, (10,10,20,20) becomes (4,4,32,32).
            if (includeInsets) {
                r.setRect(r.getX() - insetsWidth, r.getY() - insetsWidth,
                          r.getWidth() + insetsWidth*2, r.getHeight() + insetsWidth*2);            
            }
            
            bounds = r;
        }

        return bounds;        
    }
    
    /**
     * Updates the CanvasSelection border and handles for the selection list
     */
    public void updateBorder() {
        // bounds
        Rectangle2D r = getSelectionBounds2D(); // no insets
        
        // No bounds means an empty selection or no outlines. Handles are reset and listeners are
        // still told.
        if (r == null) {
            resetBorder();
            fireBorderChanged();
            return;
        }

        // border
        Rectangle2D bounds = border.get(Integer.toString(0));
        // Key "0" gets the bounds exactly, with no insets.
        bounds.setRect(r);
        
        // handles
        double x = r.getX();
        double y = r.getY();
        double w = r.getWidth();
        double h = r.getHeight();

        CanvasOptions prefs = CanvasOptions.getInstance(); // shared
        // Half the handle size, truncated by integer division. Each handle is a square of side
        // 2*size centred on its point: size 8 gives an 8x8 handle, size 7 gives 6x6.
        int size = prefs.getHandleSize() / 2; // perceptible for mouse pointer
        
        Rectangle2D handle = null;
        // topleft handle
        double cx = x;
        double cy = y;
        handle = border.get(Integer.toString(1));
        // The corner at (cx-size, cy-size) with centre (cx,cy) produces a square extending size on
        // every side.
        handle.setFrameFromCenter(cx, cy, cx - size, cy - size);

        // top mid handle
        cx = x + w/2;
        cy = y;
        handle = border.get(Integer.toString(2));
        handle.setFrameFromCenter(cx, cy, cx - size, cy - size);

        // topright handle
        cx = x + w;
        cy = y;
        handle = border.get(Integer.toString(3));
        handle.setFrameFromCenter(cx, cy, cx - size, cy - size);

        // left mid handle
        cx = x;
        cy = y + h/2;
        handle = border.get(Integer.toString(4));
        handle.setFrameFromCenter(cx, cy, cx - size, cy - size);

        // mid handle
        cx = x + w/2;
        cy = y + h/2;
        handle = border.get(Integer.toString(5));
        handle.setFrameFromCenter(cx, cy, cx - size, cy - size);

        // right mid handle
        cx = x + w;
        cy = y + h/2;
        handle = border.get(Integer.toString(6));
        handle.setFrameFromCenter(cx, cy, cx - size, cy - size);

        // bottomleft handle
        cx = x;
        cy = y + h;
        handle = border.get(Integer.toString(7));
        handle.setFrameFromCenter(cx, cy, cx - size, cy - size);

        // bottom mid handle
        cx = x + w/2;
        cy = y + h;
        handle = border.get(Integer.toString(8));
        handle.setFrameFromCenter(cx, cy, cx - size, cy - size);
        
        // bottom right handle
        cx = x + w;
        cy = y + h;
        handle = border.get(Integer.toString(9));
        handle.setFrameFromCenter(cx, cy, cx - size, cy - size);

        fireBorderChanged();
    }
    
    protected void updateCanvasTool(Tool tool) {
        // The tool is set only when it differs, so repeated calls with the same tool do nothing.
        Tool oldTool = canvas.getTool(); // old cursorTool
        
        if (oldTool != tool) {
            canvas.setTool(tool);
        }
    }

    // -- key event handling
    public void keyPressed(KeyEvent evt) {
        int keyCode = evt.getKeyCode();
        
        if (keyCode == KeyEvent.VK_ESCAPE) {
            // An empty list, not null: updateBorder then sees null bounds and resets the handles.
            setSelectionList(new ArrayList<SVGElement>(0));
            if (canvas != null) {
                canvas.repaint();        
            }
        } else {
            // arrow keys
            if (keyCode == KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_RIGHT || keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_DOWN) {
                // Assumes setSelectionTool was called; the key only selects the move tool and
                // moves nothing here.
                Tool tool = selectionTool.getMoveTool();
                updateCanvasTool(tool);
            }
        }
    }
    public void keyReleased(KeyEvent evt) {}
    public void keyTyped(KeyEvent evt) {}

    // -- mouse event handling

    /**
     * Switches to the text tool when a text element is double clicked
     */
    public void mouseClicked(MouseEvent evt) {
        int clickCount = evt.getClickCount();
        // Only double clicks are handled; single and triple clicks are ignored.
        if (clickCount != 2) {
            return;
        }
        
        SVGTextElement element = CanvasUtilities.getSVGTextElementAt(canvas, evt.getPoint());
        if (element != null) {
            // A new TextTool is created on every double click on text.
            TextTool textTool = new TextTool();
            canvas.setTool(textTool);
        }
    }
    public void mouseDragged(MouseEvent evt) {}
    public void mouseEntered(MouseEvent evt) {}
    public void mouseExited(MouseEvent evt) {}
    /**
     * Detects where the mouse moved on the handles
     * this is used to set the appropriate tool and cursor
     * @param evt 
     */
    public void mouseMoved(MouseEvent evt) {
        if (selectionTool == null) {
            return;
        }
        
        int x = evt.getX();
        int y = evt.getY();
        int type = -1;
        
        // The outline (0) does not stop the scan, so a handle lying inside the outline takes
        // precedence. Among handles, the lowest index that contains the point wins.
        for (int i = 0; i <= 9; i++) {
            Rectangle2D handle = border.get(Integer.toString(i));
            if (handle.contains(x, y)) {
                type = i;
                if (i > 0) {
                    break;
                }
            }
        }
        
        // Set cursor and tool
        cursorTool = null;
        Cursor cursor = null;
        // Both the outline and the centre handle (5) mean move; every other handle means resize.
        if (type == 0) {
            cursorTool = selectionTool.getMoveTool();
            cursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
        } else if (type == 1) { // top-left handle
            cursorTool = selectionTool.getResizeTool();
            cursor = Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
        } else if (type == 2) { // top-mid handle
            cursorTool = selectionTool.getResizeTool();
            cursor = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
        } else if (type == 3) { // top-right handle
            cursorTool = selectionTool.getResizeTool();
            cursor = Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
        } else if (type == 4) { // left-mid handle
            cursorTool = selectionTool.getResizeTool();
            cursor = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
        } else if (type == 5) { // mid handle
            cursorTool = selectionTool.getMoveTool();
            cursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
        } else if (type == 6) { // right-mid handle
            cursorTool = selectionTool.getResizeTool();
            cursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
        } else if (type == 7) { // bottom-left handle
            cursorTool = selectionTool.getResizeTool();
            cursor = Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
        } else if (type == 8) { // bottom-mid handle
            cursorTool = selectionTool.getResizeTool();
            cursor = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
        } else if (type == 9) { // bottom-right handle
            cursorTool = selectionTool.getResizeTool();
            cursor = Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
        } else {
            // Outside the selection the selection tool's own cursor and tool apply; a null cursor
            // leaves the current one.
            cursor = selectionTool.getCursor();
            cursorTool = selectionTool;
        }

        if (cursor != null) {
            canvas.setCursor(cursor);
        }
    }

    public void mousePressed(MouseEvent evt) {
        // Applies the tool chosen by the last mouseMoved. Before any move cursorTool is null, and
        // the tool is then set to null whenever the canvas tool is non-null. A right press opens
        // the popup and leaves the tool as it is.
        if (!SwingUtilities.isRightMouseButton(evt)) {
            updateCanvasTool(cursorTool);
        }
    }
    public void mouseReleased(MouseEvent evt) {}
}
