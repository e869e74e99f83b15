/*
 * Shows a scaled-down rendering of a VectorCanvas's graphics tree in an embedded JGVTComponent,
 * with a translucent rectangle over it marking the part of the canvas visible in a scroll
 * viewport. setVectorCanvas attaches listeners to the canvas, its SVG document root and the scroll
 * pane's two scroll bars, and detaches them from the previous ones. Canvas resizes and DOM subtree
 * changes call refresh, which refits and centers the rendering, while scrolling only recomputes
 * the rectangle. Dragging the rectangle with the mouse moves the viewport to the matching
 * position. The shared inProgress flag, set on mouse press and cleared on release, suppresses
 * refresh and scroll-driven updates while a drag is moving the viewport itself.
 */
package renmevan.sketsa.windows.canvas;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.border.LineBorder;
import javax.swing.event.MouseInputAdapter;

import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.util.GeomUtilities;

import org.apache.batik.swing.gvt.JGVTComponent;
import org.apache.batik.swing.gvt.Overlay;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.svg.SVGDocument;

/**
 * DefaultNavigator provides the default viewport overlay
 * and helper to navigate through a VectorCanvas
 *
 */
public class DefaultNavigator extends Navigator {

    /**
     * The currently attached canvas and viewport; doc is the canvas's document taken at attach
     * time.
     */
    protected VectorCanvas canvas;
    protected JViewport viewport;
    protected SVGDocument doc;
    
    /**
     * Renders the canvas model's root graphics node under the transform set by refresh.
     */
    protected JGVTComponent navigator;
    /** represents the rectangle overlay that used to select the area of intereset */
    protected NavigatorOverlay overlay;
    /** to disable updating view process of the canvas if a task is in progress*/
    protected boolean inProgress; 
    
    /**
     * Each listener is created once and reused, so the same instance can later be removed from an
     * old canvas, document or scroll bar.
     */
    protected EventListener domListener;
    protected ComponentListener canvasComponentListener;
    protected AdjustmentListener adjustmentListener;

    /** Creates new form DefaultNavigator */
    public DefaultNavigator() {
        // The border and layout must be set before the navigator is added in the CENTER slot.
        initComponents();
        initCustomComponents();
    }

    private void initComponents() {//GEN-BEGIN:initComponents
        setBorder(new LineBorder(new Color(0, 0, 0), 1, true));
        setLayout(new BorderLayout());
    }//GEN-END:initComponents

    protected void initCustomComponents() {
        navigator = new JGVTComponent();
        navigator.setPreferredSize(new Dimension(200,200)); // force
        add(navigator, BorderLayout.CENTER);
        
        overlay = new NavigatorOverlay();
        // The overlay is painted by the JGVTComponent on top of the rendering.
        navigator.getOverlays().add(overlay);
        
        inProgress = false;
        
        // One instance handles both press/release and drag events so they share the press point
        // and offsets.
        NavigatorMouseListener mouseListener = new NavigatorMouseListener();
        navigator.addMouseListener(mouseListener);
        navigator.addMouseMotionListener(mouseListener);
        
        // component listeners
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent evt) {
                DefaultNavigator.this.refresh();
            }
        });
        
        // Added to each newly attached canvas and removed from the previous one in
        // setVectorCanvas.
        this.canvasComponentListener = new ComponentAdapter() {
            public void componentResized(ComponentEvent evt) {
                DefaultNavigator.this.refresh();
            }
        };
        
        adjustmentListener = new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent evt) {
                // A drag calls setViewPosition, which fires these scroll events; recomputing the
                // overlay then would apply the drag offset, measured from the press point, to an
                // already moved shape.
                if (DefaultNavigator.this.inProgress) {
                    return;
                }
                DefaultNavigator.this.overlay.updateAOI();
                DefaultNavigator.this.repaint();
            }
        };
        
        // Any change under the document element refits the whole thumbnail.
        domListener = new EventListener() {
            public void handleEvent(Event evt) {
                DefaultNavigator.this.refresh();
            }
        };
    }

    /**
     * For canvas, document and viewport alike, a listener is added only when the new value differs
     * (by equals) from the old one and removed from the old one only in that case, so passing the
     * same objects again never registers twice. Passing null detaches everything.
     */
    public void setVectorCanvas(VectorCanvas canvas, JViewport viewport) {
        final VectorCanvas oldCanvas = this.canvas;
        final SVGDocument oldDoc = this.doc;
        final JViewport oldViewport = this.viewport;
        
        this.canvas = canvas;
        this.viewport = viewport;
        // Cleared first so a null canvas leaves no document attached.
        this.doc = null;
        
        // component listener
        boolean removeOld = true;
        if (this.canvas != null) {
            if (! this.canvas.equals(oldCanvas)) {
                this.canvas.addComponentListener(canvasComponentListener);
            } else {
                removeOld = false;
            }
            this.doc = this.canvas.getSVGDocument();
        }
        
        if (removeOld && oldCanvas != null) {
            oldCanvas.removeComponentListener(canvasComponentListener);
        }
        
        // svg document listener
        removeOld = true;
        if (doc != null) {
            if (! this.doc.equals(oldDoc)) {
                EventTarget et = (EventTarget)this.doc.getDocumentElement();
                // Non-capturing listener; the removal below must use the same type, listener and
                // capture flag to match it.
                et.addEventListener("DOMSubtreeModified", domListener, false);
            } else {
                removeOld = false;
            }
        } else {
            // Without a document the rendering is cleared.
            navigator.setGraphicsNode(null); // to set empty canvas, so we don't get an npe
        }
        
        if (removeOld && oldDoc != null) {
            // avoid memory leak
            EventTarget et = (EventTarget)oldDoc.getDocumentElement();
            et.removeEventListener("DOMSubtreeModified", domListener, false);
        }
        
        // scroll bar
        removeOld = true;
        if (this.viewport != null) {
            if (!this.viewport.equals(oldViewport)) {
                // The viewport's parent is cast to JScrollPane, so any other parent throws
                // ClassCastException.
                JScrollPane scrollPane = (JScrollPane)viewport.getParent();
                scrollPane.getVerticalScrollBar().addAdjustmentListener(adjustmentListener);
                scrollPane.getHorizontalScrollBar().addAdjustmentListener(adjustmentListener);
            } else {
                removeOld = false;
            }
        }
        
        if (removeOld && oldViewport != null) {
            JScrollPane scrollPane = (JScrollPane)oldViewport.getParent();
            scrollPane.getVerticalScrollBar().removeAdjustmentListener(adjustmentListener);
            scrollPane.getHorizontalScrollBar().removeAdjustmentListener(adjustmentListener);
        }
    }

    /**
     * Worked example: an 800x600 drawing in a 200x200 navigator gives scale 0.25, a 200x150
     * rendered size, tx 0 and ty 25, so it sits centered vertically.
     */
    public void refresh() {
        if (inProgress) {
            return;
        }
        
        if (canvas == null) {
            // With no canvas the navigator is blanked and repainted at once; failures from flush
            // are ignored.
            navigator.setGraphicsNode(null); // so we don't get an npe
            navigator.resetRenderingTransform();
            try {
                navigator.flush();
            } catch (Exception ex) {
            }
            navigator.immediateRepaint();
            repaint();
            return;
        }
        
        navigator.setGraphicsNode(this.canvas.getModel().getRoot());
        
        // SVG width and height are truncated to whole pixels.
        Dimension dimSrc = new Dimension((int)canvas.getModel().getSVGWidth(), (int)canvas.getModel().getSVGHeight());
        Dimension dimDest = navigator.getSize();
        double scale = GeomUtilities.scaleToFit(dimSrc, dimDest);
        
        AffineTransform at = AffineTransform.getScaleInstance(scale, scale);
        // translates to center
        java.awt.geom.Rectangle2D rect = new java.awt.geom.Rectangle2D.Double(0, 0, dimSrc.getWidth(), dimSrc.getHeight());
        rect = at.createTransformedShape(rect).getBounds2D();
        double tx = (dimDest.getWidth() - rect.getWidth())/2.0f;
        double ty = (dimDest.getHeight() - rect.getHeight())/2.0f;
        
        // Pre-concatenating applies the centering shift after scaling, in navigator pixels;
        // concatenate would scale the shift too.
        at.preConcatenate(AffineTransform.getTranslateInstance(tx, ty));
        navigator.setRenderingTransform(at);
        
        // Must follow setRenderingTransform because updateAOI reads that transform.
        overlay.updateAOI();
        repaint();
    }

    /**
     * NavigatorOverlay is the overlay to be added into
     * the navigator
     *
     */
    protected class NavigatorOverlay implements Overlay {

        /**
         * shape is the view rectangle in navigator pixels, paintingTransform the drag offset
         * applied when painting, dragable true only when the whole rectangle fits in maxRect, the
         * navigator's bounds.
         */
        protected Shape shape;
        protected AffineTransform paintingTransform;
        protected boolean dragable;
        protected Rectangle maxRect;

        public NavigatorOverlay() {
            dragable = false;
        }

        /**
         * Draws the outline with the canvas selection's stroke paint, then fills it with the same
         * color at alpha 75 of 255 only when that paint is a Color.
         */
        public void paint(java.awt.Graphics g) {
            if (shape == null) {
                return;
            }

            if (canvas == null) {
                return;
            }

            // use the canvas selection paint to draw
            // the view area highlight
            Graphics2D g2d = (Graphics2D) g;
            
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.transform(paintingTransform);
            Paint strokePaint = canvas.getCanvasSelection().getStrokePaint();
            g2d.setPaint(strokePaint);
            g2d.draw(shape);
            
            Paint fillPaint;
            if (strokePaint instanceof Color) {
                Color color = (Color)strokePaint;
                fillPaint = new Color(color.getRed(),color.getGreen(),color.getBlue(), 75); // about 30% opacity
                g2d.setPaint(fillPaint);
                g2d.fill(shape);
            }
            
        }

        /**
         * Hit-tests against the shape as displaced by the current drag offset.
         */
        public boolean contains(int x, int y) {
            if (shape == null) {
                return false;
            }
            Shape tShape = paintingTransform.createTransformedShape(shape);
            return tShape.contains(x,y);
        }

        public Rectangle2D getBounds() {
            return shape.getBounds2D();
        }

        /**
         * tx and ty are the total offset from the press point, so the transform is replaced rather
         * than accumulated. Each overshoot is clamped: with a shape at x 10 and width 50 in a
         * 200-wide navigator, tx -30 becomes -10 and tx 150 becomes 140, leaving the shape flush
         * with the edge.
         */
        public AffineTransform moveBy(double tx, double ty) {
            
            paintingTransform = AffineTransform.getTranslateInstance(tx, ty);
            
            Rectangle2D sBounds = shape.getBounds2D();
            Rectangle2D tBounds = paintingTransform.createTransformedShape(shape).getBounds2D();
            
            // keep the moved shape inside the navigator area
            boolean over = false;
            if (tBounds.getX() < 0) {
                tx = 0 - sBounds.getX();
                over = true;
            }
            if (tBounds.getY() < 0) {
                ty = 0 - sBounds.getY();
                over = true;
            }
            
            if (tBounds.getMaxX() > maxRect.getMaxX()) {
                tx = maxRect.getMaxX() - sBounds.getMaxX();
                over = true;
            }
            if (tBounds.getMaxY() > maxRect.getMaxY()) {
                ty = maxRect.getMaxY() - sBounds.getMaxY();
                over = true;
            }
            if (over) {
                paintingTransform = AffineTransform.getTranslateInstance(tx, ty);
            }
            
            return paintingTransform;
        }

        /**
         * Resets the drag offset to identity and rebuilds the shape from the actual viewport
         * position.
         */
        public void updateAOI() {
            paintingTransform = new AffineTransform();
            
            Dimension dim = navigator.getSize();
            maxRect = new Rectangle(0,0,dim.width, dim.height);
            
            // maps the canvas view rect into navigator coordinates:
            // navigator rendering transform combined with the inverse canvas transform
            AffineTransform at = navigator.getRenderingTransform();
            try {
                at.concatenate(canvas.getTransform(true).createInverse());
            } catch (Exception ex) {
            }
            
            try {
                shape = viewport.getViewRect();
                // apply viewport transform
                shape = at.createTransformedShape(shape);
                // When the mapped view rectangle does not fit inside the navigator, or any step
                // fails, the overlay covers the whole navigator and cannot be dragged.
                if (maxRect.contains(shape.getBounds())) {
                    dragable = true;
                } else {
                    dragable = false;
                    shape = maxRect;
                }
            } catch (Exception ex) {
                dragable = false;
                shape = maxRect;
            }
        }
        
        public boolean isDragable() {
            return dragable;
        }
    }

    protected class NavigatorMouseListener extends MouseInputAdapter {

        /**
         * x, y is the press point, tx, ty the offset from it, in whether the press hit the
         * overlay, and invAt maps navigator pixels back to canvas view coordinates.
         */
        protected int x;
        protected int y;
        protected int tx;
        protected int ty;
        protected boolean in;
        /** the inverse of the original at */
        protected AffineTransform invAt;

        public NavigatorMouseListener() {
            invAt = null;
        }

        public void mousePressed(MouseEvent evt) {
            if (!overlay.isDragable()) {
                return;
            }
            
            x = evt.getX();
            y = evt.getY();
            in = overlay.contains(x, y);
            
            // reset previous transform
            invAt = null;
            // get current transform
            AffineTransform at = navigator.getRenderingTransform();
            // Same combined transform as updateAOI, inverted; invAt stays null if either inversion
            // fails.
            try {
                at.concatenate(canvas.getTransform(true).createInverse());
                invAt = at.createInverse();
            } catch (Exception ex) {
                invAt = null;
            }
            
            // Set even when the press misses the overlay; release clears it in both cases.
            inProgress = true;
        }

        public void mouseDragged(MouseEvent evt) {
            if (!overlay.isDragable()) {
                return;
            }
            
            if (!in) {
                return;
            }

            // Offset from the press point, not from the previous event, matching moveBy's
            // replacing transform.
            tx = evt.getX() - x;
            ty = evt.getY() - y;

            updateView(true); // continuous update
        }

        public void mouseReleased(MouseEvent evt) {
            if (!overlay.isDragable()) {
                return;
            }
            if (!in) {
                inProgress = false;
                return;
            }

            in = false;
            // Rebuilds the overlay from the new viewport position and drops the drag offset.
            overlay.updateAOI();
            invAt = null;
            inProgress = false;
        }

        /**
         * Moves and repaints the overlay; the viewport is scrolled only when resynch is true and
         * invAt exists.
         */
        private void updateView(boolean resynch) {
            AffineTransform paintingTransform = overlay.moveBy(tx, ty);
            navigator.repaint();
            
            if (!resynch) {
                return;
            } else {
                if (invAt == null) {
                    return;
                }
            }
            
            // The unmoved shape's top-left corner is shifted by the clamped offset, mapped back,
            // and truncated to int for setViewPosition.
            Rectangle2D bounds = overlay.getBounds();
            Point2D pt = new Point2D.Double(bounds.getX(), bounds.getY());
            pt = paintingTransform.transform(pt, pt);
            // map the moved overlay position back to canvas view coordinates
            pt = invAt.transform(pt, pt);
            
            viewport.setViewPosition(new java.awt.Point((int) pt.getX(), (int) pt.getY()));
        }
    }
}
