/*
 * Moves the canvas selection by mouse drag or by arrow keys, first as a preview outline and then
 * as edits to the SVG DOM. A mouse press, or the first arrow key press, takes a snapshot:
 * prepareMove stores the selected graphics elements and their outlines in screen coordinates and
 * hides the selection handles. Each drag or arrow key then sets the offset tx, ty in screen
 * pixels, and the outlines are redrawn shifted by it. On release, doMove turns the offset into
 * each element's user units and rewrites its position attributes as one undo step. It then turns
 * selection visibility back on and hands control back to the previous canvas tool. A short timer
 * holds back key releases, so that a key held down moves the selection as one continuous move.
 */
package renmevan.sketsa.canvas.tool;

import java.awt.BasicStroke;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import renmevan.sketsa.canvas.CanvasModel;
import renmevan.sketsa.canvas.CanvasUtilities;
import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.undo.DOMUndoManager;
import renmevan.sketsa.util.GeomUtilities;

import org.apache.batik.gvt.GraphicsNode;
import org.w3c.dom.Node;
import org.w3c.dom.svg.SVGCircleElement;
import org.w3c.dom.svg.SVGElement;
import org.w3c.dom.svg.SVGEllipseElement;
import org.w3c.dom.svg.SVGImageElement;
import org.w3c.dom.svg.SVGLength;
import org.w3c.dom.svg.SVGLengthList;
import org.w3c.dom.svg.SVGLineElement;
import org.w3c.dom.svg.SVGPathElement;
import org.w3c.dom.svg.SVGPathSeg;
import org.w3c.dom.svg.SVGPathSegArcAbs;
import org.w3c.dom.svg.SVGPathSegCurvetoCubicAbs;
import org.w3c.dom.svg.SVGPathSegCurvetoCubicSmoothAbs;
import org.w3c.dom.svg.SVGPathSegCurvetoQuadraticAbs;
import org.w3c.dom.svg.SVGPathSegCurvetoQuadraticSmoothAbs;
import org.w3c.dom.svg.SVGPathSegLinetoAbs;
import org.w3c.dom.svg.SVGPathSegLinetoHorizontalAbs;
import org.w3c.dom.svg.SVGPathSegLinetoVerticalAbs;
import org.w3c.dom.svg.SVGPathSegList;
import org.w3c.dom.svg.SVGPathSegMovetoAbs;
import org.w3c.dom.svg.SVGPathSegMovetoRel;
import org.w3c.dom.svg.SVGPoint;
import org.w3c.dom.svg.SVGPointList;
import org.w3c.dom.svg.SVGPolygonElement;
import org.w3c.dom.svg.SVGPolylineElement;
import org.w3c.dom.svg.SVGRectElement;
import org.w3c.dom.svg.SVGSVGElement;
import org.w3c.dom.svg.SVGTRefElement;
import org.w3c.dom.svg.SVGTSpanElement;
import org.w3c.dom.svg.SVGTextElement;
import org.w3c.dom.svg.SVGUseElement;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

/**
 * A default implementation of {@link MoveTool} for object moving
 */
public class DefaultMoveTool 
    extends AbstractTool  
    implements MoveTool {
    
    /**
     * Set through setVectorCanvas; almost every method dereferences it, so it must be set before
     * any event or paint reaches this tool.
     */
    private VectorCanvas canvas;
    private Stroke stroke;
    
    /**
     * Mouse position at the press; drag offsets are measured from this point.
     */
    private int startX;
    private int startY;
    
    /**
     * Current offset of the move in screen pixels. Mouse and key handlers reset it to zero when a
     * new move starts, and updateOutline and updateDOM both read it.
     */
    private int tx, ty;
    
    // selection list for selected SVGElement on pressed
    private List<SVGElement> selectionList;
    
    // outline list for selected SVGElement on pressed
    private List<Shape> outlineList;
    
    // outlineList after affine transform is applied to it
    private List<Shape> newOutlineList;   
    
    /**
     * Screen area covered by the outline at its last repaint, so the next repaint can also clear
     * the old position.
     */
    private Rectangle2D bounds;
    /**
     * True while an arrow-key move is running and its snapshot has been taken; it makes later
     * presses add to the offset instead of starting over.
     */
    private boolean keyRepeat = false;
    /**
     * True only once a key release has outlasted the timer delay, which marks it as a real
     * release.
     */
    private boolean keyRelease = false;
    
    /**
     * Fires once, 5 ms after a key release, unless keyPressed stops it first because another press
     * arrived in the meantime.
     */
    private Timer keyTimer;
    /**
     * The release event kept so the timer can replay it in keyReleased.
     */
    private KeyEvent keyReleaseEvent;

    public DefaultMoveTool() {
        stroke = new BasicStroke(1.0f);
        selectionList = new ArrayList<SVGElement>();
        outlineList = new ArrayList<Shape>();
        newOutlineList = new ArrayList<Shape>();
        
        keyTimer = new Timer(5, new ActionListener() { // 5 ms delay
            public void actionPerformed(ActionEvent evt) {
                keyRelease = true;
                keyTimer.stop();
                // Replays the stored release with keyRelease now true, so keyReleased gets past
                // its guard and ends the move.
                keyReleased(keyReleaseEvent);
            }
         });          
    }

    /**
     * @param g2d the graphics to paint on
     */
    public void paint(Graphics2D g2d) {
        // The graphics state is saved and restored so the selection paint and the 1 px stroke do
        // not leak into whatever paints after this tool.
        Paint oldPaint = g2d.getPaint();
        Stroke oldStroke = g2d.getStroke();
        g2d.setPaint(canvas.getCanvasSelection().getStrokePaint());
        g2d.setStroke(stroke);

        // The list holds shapes only after updateOutline has run, so nothing is drawn between a
        // press and the first drag or key step.
        for (int i = 0; i < newOutlineList.size(); i++) {
            Shape shape = newOutlineList.get(i);
            g2d.draw(shape);
        }
        g2d.setPaint(oldPaint);
        g2d.setStroke(oldStroke);
    }  
    
    /** 
     * {@inheritDoc}
     */ 
    public void setVectorCanvas(VectorCanvas canvas) {
        this.canvas = canvas;
    }
    
    /**
     * {@inheritDoc}
     */ 
    public void endTool() {
        // Drops the snapshot and clears keyRepeat, so the next arrow key starts a fresh move
        // instead of adding to a stale offset.
        selectionList.clear();
        outlineList.clear();
        newOutlineList.clear();
        keyRepeat = false;
    }
    
    /**
     * {@inheritDoc}
     */ 
    public void startTool() {
        keyRepeat = false;
        fireMessageReceived(0, "Drag to move selection");
    } 
    
    /**
     * Moves every snapshot element by the offset tx, ty, after converting it from screen pixels to
     * that element's own user units.
     */
    protected void updateDOM() {
        if (selectionList.isEmpty()) {
            return;
        }
        
        // A single point buffer is reused for each element; the same source offset goes through a
        // different inverse transform each time.
        double[] srcPts = new double[2];
        double[] dstPts = new double[2];
        
        srcPts[0] = tx;
        srcPts[1] = ty;
        
        AffineTransform canvasAt = canvas.getTransform();
        float dx = 0, dy = 0;
        
        CanvasModel model = canvas.getModel();
        

        // Elements whose graphics node is missing are skipped here, just as prepareMove left them
        // out of the outlines.
        for (int i=0; i<selectionList.size(); i++) {

            GraphicsNode gn = model.getGraphicsNode(selectionList.get(i));
            if (gn == null) {
                continue;
            }
            
            SVGElement element = model.getSVGElement(gn);
            AffineTransform at = null;
            
            // The svg element itself is treated as untransformed;
            // its x and y attributes are moved directly below.
            if (element instanceof SVGSVGElement) {
                at = new AffineTransform();
            } else {
                // A clone, so that the concatenate below does not change the transform object the
                // node handed back.
                at = (AffineTransform) gn.getGlobalTransform().clone();
            }
                        
            // The node's translation is added to the offset before the inverse is applied, so that
            // its own translation cancels out. Example: global transform translate(30,0) and
            // canvas scale 2 map x to 2x+30, and the inverse maps p to (p-30)/2. For tx=10, the
            // point 40 maps to 5, so dx=5 user units.
            double transX = at.getTranslateX();
            double transY = at.getTranslateY();
            
            dstPts[0] = srcPts[0] + transX;
            dstPts[1] = srcPts[1] + transY;
            
            // The combined matrix applies the canvas transform first and the node transform
            // second, so its inverse takes screen pixels back to the element's user units.
            at.concatenate(canvasAt);
            
            try {
                at = at.createInverse();
            } catch (NoninvertibleTransformException ex) {
                
            }
            at.transform(dstPts, 0, dstPts, 0, 1);
            
            dx = (float) dstPts[0];
            dy = (float) dstPts[1];

            // Each branch shifts the attributes that place that element type: x and y, cx and cy,
            // both line endpoints, every point, or the absolute path coordinates.
            if (element instanceof SVGTextElement) {
                updateTextElement((SVGTextElement) element, dx, dy);
            } else if (element instanceof SVGSVGElement) {
                SVGSVGElement svgElement = (SVGSVGElement) element;
                SVGLength lengthX = svgElement.getX().getBaseVal();
                SVGLength lengthY = svgElement.getY().getBaseVal();

                lengthX.setValue(lengthX.getValue() + dx);
                lengthY.setValue(lengthY.getValue() + dy);   
                System.out.println(dx + "," + dy);
            } else if (element instanceof SVGImageElement) {
                SVGImageElement svgElement = (SVGImageElement) element;
                SVGLength lengthX = svgElement.getX().getBaseVal();
                SVGLength lengthY = svgElement.getY().getBaseVal();
                lengthX.setValue(lengthX.getValue() + dx);
                lengthY.setValue(lengthY.getValue() + dy);        
                
            } else if (element instanceof SVGUseElement) {
                SVGUseElement svgElement = (SVGUseElement) element;
                SVGLength lengthX = svgElement.getX().getBaseVal();
                SVGLength lengthY = svgElement.getY().getBaseVal();
                lengthX.setValue(lengthX.getValue() + dx);
                lengthY.setValue(lengthY.getValue() + dy);
            } else if (element instanceof SVGRectElement) {
                SVGRectElement svgElement = (SVGRectElement) element;
                SVGLength lengthX = svgElement.getX().getBaseVal();
                SVGLength lengthY = svgElement.getY().getBaseVal();
                lengthX.setValue(lengthX.getValue() + dx);
                lengthY.setValue(lengthY.getValue() + dy);
                
            } else if (element instanceof SVGEllipseElement) {
                SVGEllipseElement svgElement = (SVGEllipseElement) element;
                SVGLength lengthX = svgElement.getCx().getBaseVal();
                SVGLength lengthY = svgElement.getCy().getBaseVal();
                lengthX.setValue(lengthX.getValue() + dx);
                lengthY.setValue(lengthY.getValue() + dy);
            } else if (element instanceof SVGCircleElement) {
                SVGCircleElement svgElement = (SVGCircleElement) element;
                SVGLength lengthX = svgElement.getCx().getBaseVal();
                SVGLength lengthY = svgElement.getCy().getBaseVal();
                lengthX.setValue(lengthX.getValue() + dx);
                lengthY.setValue(lengthY.getValue() + dy);
            } else if (element instanceof SVGLineElement) {
                SVGLineElement svgElement = (SVGLineElement) element;
                SVGLength lengthX1 = svgElement.getX1().getBaseVal();
                SVGLength lengthY1 = svgElement.getY1().getBaseVal();
                SVGLength lengthX2 = svgElement.getX2().getBaseVal();
                SVGLength lengthY2 = svgElement.getY2().getBaseVal();
                
                lengthX1.setValue(lengthX1.getValue() + dx);
                lengthY1.setValue(lengthY1.getValue() + dy);
                lengthX2.setValue(lengthX2.getValue() + dx);
                lengthY2.setValue(lengthY2.getValue() + dy);
            } else if (element instanceof SVGPolylineElement) {
                SVGPolylineElement svgElement = (SVGPolylineElement) element;
                SVGPointList pointList = svgElement.getPoints();
                for (int j=0; j< pointList.getNumberOfItems(); j++) {
                    SVGPoint p = pointList.getItem(j);
                    p.setX(p.getX() + dx);
                    p.setY(p.getY() + dy);
                }
            } else if (element instanceof SVGPolygonElement) {
                SVGPolygonElement svgElement = (SVGPolygonElement) element;
                SVGPointList pointList = svgElement.getPoints();
                for (int j=0; j< pointList.getNumberOfItems(); j++) {
                    SVGPoint p = pointList.getItem(j);
                    p.setX(p.getX() + dx);
                    p.setY(p.getY() + dy);
                }
            } else if (element instanceof SVGPathElement) {
                SVGPathElement svgElement = (SVGPathElement) element;
                SVGPathSegList segList = svgElement.getPathSegList();
                // Only absolute segments get the offset; relative segments are measured from the
                // point before them, so they move along once those points have moved.
                for (int j=0; j< segList.getNumberOfItems(); j++) {
                    SVGPathSeg pathSeg = segList.getItem(j);
                    short type = pathSeg.getPathSegType();
                    // Arcs move only their end point; their radii and flags are not positions.
                    // Horizontal and vertical line segments each have just one coordinate to
                    // shift.
                    if (type == SVGPathSeg.PATHSEG_MOVETO_ABS) {
                        SVGPathSegMovetoAbs moveTo = (SVGPathSegMovetoAbs)pathSeg;
                        moveTo.setX(moveTo.getX() + dx);
                        moveTo.setY(moveTo.getY() + dy);
                    } else if (type == SVGPathSeg.PATHSEG_MOVETO_REL && j == 0) {
                        // only a path-initial relative moveto is absolute
                        SVGPathSegMovetoRel moveTo = (SVGPathSegMovetoRel)pathSeg;
                        moveTo.setX(moveTo.getX() + dx);
                        moveTo.setY(moveTo.getY() + dy);                        
                    } else if (type == SVGPathSeg.PATHSEG_ARC_ABS) {
                        SVGPathSegArcAbs arc = (SVGPathSegArcAbs)pathSeg;
                        arc.setX(arc.getX() + dx);
                        arc.setY(arc.getY() + dy);
                    } else if (type == SVGPathSeg.PATHSEG_CURVETO_CUBIC_ABS) {
                        SVGPathSegCurvetoCubicAbs cubic = (SVGPathSegCurvetoCubicAbs)pathSeg;
                        cubic.setX(cubic.getX() + dx);
                        cubic.setY(cubic.getY() + dy);
                        cubic.setX1(cubic.getX1() + dx);
                        cubic.setY1(cubic.getY1() + dy);
                        cubic.setX2(cubic.getX2() + dx);
                        cubic.setY2(cubic.getY2() + dy);
                    } else if (type == SVGPathSeg.PATHSEG_CURVETO_CUBIC_SMOOTH_ABS) {
                        SVGPathSegCurvetoCubicSmoothAbs cubic = (SVGPathSegCurvetoCubicSmoothAbs)pathSeg;
                        cubic.setX(cubic.getX() + dx);
                        cubic.setY(cubic.getY() + dy);
                        cubic.setX2(cubic.getX2() + dx);
                        cubic.setY2(cubic.getY2() + dy);
                    } else if (type == SVGPathSeg.PATHSEG_CURVETO_QUADRATIC_ABS) {
                        SVGPathSegCurvetoQuadraticAbs quad = (SVGPathSegCurvetoQuadraticAbs)pathSeg;
                        quad.setX(quad.getX() + dx);
                        quad.setY(quad.getY() + dy);
                        quad.setX1(quad.getX1() + dx);
                        quad.setY1(quad.getY1() + dy);       
                    } else if (type == SVGPathSeg.PATHSEG_CURVETO_QUADRATIC_SMOOTH_ABS) {
                        SVGPathSegCurvetoQuadraticSmoothAbs quad = (SVGPathSegCurvetoQuadraticSmoothAbs)pathSeg;
                        quad.setX(quad.getX() + dx);
                        quad.setY(quad.getY() + dy);   
                    } else if (type == SVGPathSeg.PATHSEG_LINETO_ABS) {
                        SVGPathSegLinetoAbs line = (SVGPathSegLinetoAbs)pathSeg;
                        line.setX(line.getX() + dx);
                        line.setY(line.getY() + dy);                        
                    } else if (type == SVGPathSeg.PATHSEG_LINETO_HORIZONTAL_ABS) {
                        SVGPathSegLinetoHorizontalAbs line = (SVGPathSegLinetoHorizontalAbs)pathSeg;
                        line.setX(line.getX() + dx);          
                    } else if (type == SVGPathSeg.PATHSEG_LINETO_VERTICAL_ABS) {
                        SVGPathSegLinetoVerticalAbs line = (SVGPathSegLinetoVerticalAbs)pathSeg;
                        line.setY(line.getY() + dy);  
                    }
                }
            }
        }
    }  
    
    /**
     * Rebuilds the preview from the untouched snapshot each time, so repeated drags set the offset
     * instead of adding to it. The snapshot is already in screen coordinates, so a plain pixel
     * translation is enough.
     */
    protected void updateOutline() {
        AffineTransform at = AffineTransform.getTranslateInstance(tx, ty);
        
        newOutlineList.clear();
        for (int i=0; i<outlineList.size(); i++) {
            Shape shape = outlineList.get(i);
            
            shape = at.createTransformedShape(shape);
            newOutlineList.add(shape);
        } 
    }    
    
    /**
     * Shifts a text element and every tspan and tref nested in it. FILTER_REJECT makes the walker
     * skip any other element along with all of its children.
     */
    private void updateTextElement(SVGTextElement elt, float dx, float dy) {
        NodeFilter nodeFilter = new NodeFilter() {
            public short acceptNode(Node n) {
                if (n instanceof SVGTextElement) {
                    return NodeFilter.FILTER_ACCEPT;
                } else if (n instanceof SVGTSpanElement) {
                    return NodeFilter.FILTER_ACCEPT;
                } else if (n instanceof SVGTRefElement) {
                    return NodeFilter.FILTER_ACCEPT;
                }
                return NodeFilter.FILTER_REJECT;
            }
         };
        // Requires the owner document to implement DocumentTraversal; if it does not, the cast
        // throws ClassCastException.
        DocumentTraversal traversal = (DocumentTraversal)elt.getOwnerDocument();
        TreeWalker tw =
         traversal.createTreeWalker
            (elt, NodeFilter.SHOW_ELEMENT, nodeFilter, false);
        processUpdateTextElement(tw, dx, dy);
    }
  
  
    /**
     * Walks the tree children first, then shifts the current node. Each recursive call moves the
     * walker, and setCurrentNode puts it back, so nextSibling continues from the right child.
     */
    private void processUpdateTextElement(TreeWalker tw, float dx, float dy) {
            Node node = tw.getCurrentNode();
            for (Node child = tw.firstChild();
                 child != null;
                 child = tw.nextSibling()) {

                processUpdateTextElement(tw, dx, dy);
            }
            tw.setCurrentNode(node);     
            
            if (node instanceof SVGTextElement) {
                SVGTextElement elt = (SVGTextElement) node;
                SVGLengthList lengthList = elt.getX().getBaseVal();
                SVGLength length;
                
                // Every entry of the x and y lists is shifted, so text placed glyph by glyph keeps
                // its spacing. An empty list leaves that element where it is.
                for (int i=0; i< lengthList.getNumberOfItems();i++) {
                    length = lengthList.getItem(i);
                    length.setValue(length.getValue() + dx);
                }
                
                lengthList = elt.getY().getBaseVal();
                
                for (int i=0; i< lengthList.getNumberOfItems();i++) {
                    length = lengthList.getItem(i);
                    length.setValue(length.getValue() + dy);
                }   
            } else if (node instanceof SVGTSpanElement) {
                SVGTSpanElement elt = (SVGTSpanElement) node;
                SVGLengthList lengthList = elt.getX().getBaseVal();
                SVGLength length;
                
                for (int i=0; i< lengthList.getNumberOfItems();i++) {
                    length = lengthList.getItem(i);
                    length.setValue(length.getValue() + dx);
                }
                
                lengthList = elt.getY().getBaseVal();
                
                for (int i=0; i< lengthList.getNumberOfItems();i++) {
                    length = lengthList.getItem(i);
                    length.setValue(length.getValue() + dy);
                }                  
            } else if (node instanceof SVGTRefElement) {
                SVGTRefElement elt = (SVGTRefElement) node;
                SVGLengthList lengthList = elt.getX().getBaseVal();
                SVGLength length;
                
                for (int i=0; i< lengthList.getNumberOfItems();i++) {
                    length = lengthList.getItem(i);
                    length.setValue(length.getValue() + dx);
                }
                
                lengthList = elt.getY().getBaseVal();
                
                for (int i=0; i< lengthList.getNumberOfItems();i++) {
                    length = lengthList.getItem(i);
                    length.setValue(length.getValue() + dy);
                }                    
            }
    }    
    
    /**
     * Takes the snapshot for a move: the graphics elements of the current selection and their
     * outlines in screen coordinates, with the canvas transform applied on top of each node's
     * global transform.
     */
    private void prepareMove() {

        outlineList.clear();
        newOutlineList.clear();
        
        AffineTransform canvasAt = (AffineTransform) canvas.getTransform().clone();

        CanvasModel model = canvas.getModel();
        selectionList = CanvasUtilities.getGraphicsElement(canvas.getCanvasSelection().getSelectionList());
        
        for (int i=0; i<selectionList.size(); i++) {
            SVGElement  elt = selectionList.get(i);
            GraphicsNode gn = model.getGraphicsNode(elt);
            if (gn != null) {
                Shape shape = gn.getOutline();
                
                // Cloned for each element, because concatenate changes the matrix it is called on.
                AffineTransform at = (AffineTransform) canvasAt.clone();
                at.concatenate(gn.getGlobalTransform());
                
                shape = at.createTransformedShape(shape);
                outlineList.add(shape);
            }
        }
        
        // The starting repaint area for doOutlineMove.
        bounds = GeomUtilities.getBounds2D(outlineList);
        
        // turn off selection visibility
        canvas.getCanvasSelection().setEnabledVisible(false, false, false);
        
        // Repaints the canvas so the hidden selection handles disappear before the move starts.
        canvas.repaint(); 
    }
    
    /**
     * Repaints only the union of the old and new outline areas, which clears the old preview and
     * draws the new one. The extra pixel on each side covers the 1 px stroke at the edges.
     */
    private void doOutlineMove() {
        updateOutline();

        Rectangle2D newBounds = GeomUtilities.getBounds2D(newOutlineList);
        Rectangle2D.union(bounds, newBounds, bounds);
        
        Rectangle r = bounds.getBounds();
        canvas.repaint(r.x -1, r.y -1, r.width +2, r.height +2);
        // The new area becomes the old area for the next step.
        bounds = newBounds;
    }
    
    private void doMove() {

        outlineList.clear();
        newOutlineList.clear();

        // Every DOM edit sits between start and end of the undo manager, so the whole move undoes
        // as one step. The finally block always closes the undo edit, clears the snapshot and
        // restores the cursor, even if the update throws. A click without a drag moves nothing.
        if (!selectionList.isEmpty() && (tx != 0 || ty != 0)) {
            Cursor prevCursor = canvas.getCursor();
            canvas.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));             
            DOMUndoManager undoManager = canvas.getUndoManager();
        
            undoManager.start("Move");
            try {
                updateDOM();
                canvas.refresh();
            } finally {
                undoManager.end();
                selectionList.clear();  
                canvas.setCursor(prevCursor);
            }
        }      
        
        // turn selection visibility back on
        canvas.getCanvasSelection().setEnabledVisible(true, true, true);
        
        // The move tool is only borrowed from another tool; when a move ends, the canvas switches
        // back to whichever tool it replaced.
        canvas.setTool(canvas.getPreviousTool());
    }    

    /**
     * Only the left button starts a move; the offset is reset and a new snapshot is taken at the
     * press point.
     */
    public void mousePressed(MouseEvent evt) {
        if (!SwingUtilities.isLeftMouseButton(evt)){
            return;
        }
        
        startX = evt.getX();
        startY = evt.getY();
        
        tx = 0;
        ty = 0;
        
        prepareMove();
    }
    
    /**
     * An empty snapshot means there is nothing to move, so a drag without a usable press does
     * nothing.
     */
    public void mouseDragged(MouseEvent evt) {
        if (!SwingUtilities.isLeftMouseButton(evt)){
            return;
        }        
        if (selectionList.isEmpty()) {
            return;
        }      
        tx = evt.getX() - startX;
        ty = evt.getY() - startY;
        
        // Snapping rounds the offset to whole grid steps and subtracts the selection's distance
        // from the grid, so the selection's corner lands on a grid line. Example: grid 10,
        // selection x 23, so distanceX=3; a drag of tx=17 rounds to 20 and becomes 17, which puts
        // x at 40.
        if (canvas.isSnapToGrid()) {
            int gridSize = canvas.getCanvasGrid().getGridSize();
    
            Rectangle2D selectionBounds = canvas.getCanvasSelection().getSelectionBounds2D();
            int distanceX = (int) Math.round(selectionBounds.getX() % gridSize);
            int distanceY = (int) Math.round(selectionBounds.getY() % gridSize);

            tx = Math.round((float) tx / gridSize) * gridSize - distanceX;
            ty = Math.round((float) ty / gridSize) * gridSize - distanceY;
        }
        doOutlineMove(); 
    }
    
    /**
     * Commits the move on left-button release; an empty selection or a zero offset changes
     * nothing, but the tool still returns to the previous one.
     */
    public void mouseReleased(MouseEvent evt) {
        if (!SwingUtilities.isLeftMouseButton(evt)){
            return;
        }        
        doMove();  
    }
    
    /**
     * A new press cancels any pending release, so a release followed at once by another press, as
     * key auto-repeat can deliver, does not end the move. Only the first press takes a snapshot.
     */
    public void keyPressed(KeyEvent evt) {
        keyRelease = false;
        keyTimer.stop();
        if (!keyRepeat) {
            keyRepeat = true;
            tx = 0;
            ty = 0;
            prepareMove();
        }
        if (selectionList.isEmpty()) {
            return;
        } 
        

        int keyCode = evt.getKeyCode();
        // Shift makes each arrow step 10 pixels instead of 1, and the steps add up over repeated
        // presses.
        int inc = 1;
        if (evt.isShiftDown()) {
            inc = 10;
        } 

        switch (keyCode) {
            case KeyEvent.VK_LEFT:
                tx -= inc;
            
                break;
            case KeyEvent.VK_RIGHT:
                tx += inc;
            
                break;
            case KeyEvent.VK_UP:
                ty -= inc;
            
                break;
            case KeyEvent.VK_DOWN:
                ty += inc;
            
                break; 

            // Any key other than an arrow ends key mode without moving, and the next arrow key
            // takes a new snapshot.
            default:
                keyRepeat = false;
                return;
        }
        doOutlineMove();
    }
    
    /**
     * A release is not acted on at first. It is stored and the timer is restarted; only when the
     * timer replays it with keyRelease set does an arrow key commit the move through doMove.
     */
    public void keyReleased(KeyEvent evt) {
        if (!keyRelease) {
            keyReleaseEvent = evt;
            keyTimer.restart();
        }
        
        if (!keyRelease) {

            return;
        }
        
        int keyCode = evt.getKeyCode();
        
        switch (keyCode) {
            case KeyEvent.VK_LEFT:

            case KeyEvent.VK_RIGHT:
 
            case KeyEvent.VK_UP:
        
            case KeyEvent.VK_DOWN:
                
                doMove();        
                
                break;
            // Releasing a key other than an arrow only clears key mode; nothing is written to the
            // DOM.
            default:
                keyRepeat = false;
                return;
        }
    }
}
