/*
 * Holds, for each editable shape element in the canvas selection, a list of draggable handle
 * points in canvas coordinates and an outline shape drawn through those points that is built only
 * on request. refresh rebuilds everything from the canvas selection: it registers each rect, line,
 * circle, ellipse, polygon, polyline or path element with add. generatePathSegmentList then maps
 * the element's geometry through the canvas transform combined with the node's global transform,
 * producing PathSegment groups of PointShape handles. updateOutline later turns a segment list
 * into a java.awt Shape through generateOutline. The model is a single shared instance; the
 * selected element, segment and point it tracks are reset whenever its collections are cleared,
 * and a listener on the current canvas reruns refresh on each resize.
 */
package renmevan.sketsa.canvas.tool.point;

import java.awt.Shape;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import renmevan.sketsa.canvas.CanvasModel;
import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.options.CanvasOptions;

import org.apache.batik.ext.awt.geom.ExtendedGeneralPath;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.gvt.ShapeNode;
import org.w3c.dom.svg.SVGCircleElement;
import org.w3c.dom.svg.SVGElement;
import org.w3c.dom.svg.SVGEllipseElement;
import org.w3c.dom.svg.SVGLength;
import org.w3c.dom.svg.SVGLineElement;
import org.w3c.dom.svg.SVGPathElement;
import org.w3c.dom.svg.SVGPathSeg;
import org.w3c.dom.svg.SVGPathSegArcAbs;
import org.w3c.dom.svg.SVGPathSegArcRel;
import org.w3c.dom.svg.SVGPathSegCurvetoCubicAbs;
import org.w3c.dom.svg.SVGPathSegCurvetoCubicRel;
import org.w3c.dom.svg.SVGPathSegCurvetoCubicSmoothAbs;
import org.w3c.dom.svg.SVGPathSegCurvetoCubicSmoothRel;
import org.w3c.dom.svg.SVGPathSegCurvetoQuadraticAbs;
import org.w3c.dom.svg.SVGPathSegCurvetoQuadraticRel;
import org.w3c.dom.svg.SVGPathSegCurvetoQuadraticSmoothAbs;
import org.w3c.dom.svg.SVGPathSegCurvetoQuadraticSmoothRel;
import org.w3c.dom.svg.SVGPathSegLinetoAbs;
import org.w3c.dom.svg.SVGPathSegLinetoHorizontalAbs;
import org.w3c.dom.svg.SVGPathSegLinetoHorizontalRel;
import org.w3c.dom.svg.SVGPathSegLinetoRel;
import org.w3c.dom.svg.SVGPathSegLinetoVerticalAbs;
import org.w3c.dom.svg.SVGPathSegList;
import org.w3c.dom.svg.SVGPathSegMovetoAbs;
import org.w3c.dom.svg.SVGPathSegMovetoRel;
import org.w3c.dom.svg.SVGPoint;
import org.w3c.dom.svg.SVGPointList;
import org.w3c.dom.svg.SVGPolygonElement;
import org.w3c.dom.svg.SVGPolylineElement;
import org.w3c.dom.svg.SVGRectElement;

/**
 * Elements are addressed by their position in elementList, while the two maps hold each element's
 * handles and cached outline.
 */
public class PointToolModel {
    
    /**
     * Created on the first getInstance call and never replaced afterwards.
     */
    private static PointToolModel instance = null;
    
    /**
     * Synchronized so that concurrent first calls create only one instance; the other methods of
     * this class are not synchronized.
     */
    public static synchronized PointToolModel getInstance() {
        if (instance == null) {
            instance = new PointToolModel();
        }
        return instance;
    }
    
    
    /**
     * Handle groups per element: one PathSegment for each SVG path command or, for the other shape
     * types, one single-point segment per handle.
     */
    private Map<SVGElement, List<PathSegment>> pathSegmentListMap = new HashMap<SVGElement, List<PathSegment>>();
    /**
     * Outline per element; an entry exists only after updateOutline and is dropped again whenever
     * updatePointList rebuilds that element's handles.
     */
    private Map<SVGElement, Shape> outlineMap = new HashMap<SVGElement, Shape>();
    /**
     * Defines the index order used by every index-based accessor; refresh fills it in the order of
     * the canvas selection.
     */
    private List<SVGElement> elementList = new ArrayList<SVGElement>();
    
    /**
     * Source of the selection, the graphics nodes and the view transform; null until
     * setVectorCanvas is called, and while null, refresh leaves the model empty.
     */
    private VectorCanvas canvas;
    
    /**
     * Currently picked handle; set from outside and reset to null by clear and by removal of the
     * selected element, together with the two fields below.
     */
    private PointShape selectedPoint;
    // selected path segment
    private PathSegment selectedPathSegment;
    // selected SVG element
    private SVGElement selectedElement;

    private PointToolModel() {     
    }
    
    /**
     * Moves the resize listener from the old canvas to the new one, so only the current canvas
     * triggers refresh, and rebuilds the model from the new canvas's selection; a null canvas
     * leaves the model empty and unattached.
     */
    public void setVectorCanvas(VectorCanvas canvas) {
        VectorCanvas oldCanvas = this.canvas;
        if (oldCanvas != null) {
            oldCanvas.removeComponentListener(canvasComponentListener);
        }
        
        this.canvas = canvas;
        
        // Runs before the listener is added, so the model is already filled when the first resize
        // event can arrive.
        refresh();
        
        if (canvas != null) {
            canvas.addComponentListener(canvasComponentListener);
        }
    }
    
    /**
     * Returns null until updateOutline has been called for this index since its handles were last
     * rebuilt; an index outside 0 to size()-1 throws from the list lookup.
     */
    public Shape getOutline(int index) {
        SVGElement element = get(index);
        return outlineMap.get(element);
    }
    
    /**
     * Returns null for an element whose graphics node was not a ShapeNode, since updatePointList
     * stores nothing for such an element.
     */
    public List<PathSegment> getPathSegmentList(int index) {
        SVGElement element = get(index);
        return pathSegmentListMap.get(element);
    }
    
    /**
     * The selection fields are reset along with the collections because the selected segment and
     * point belong to lists that no longer exist.
     */
    public void clear() {
        pathSegmentListMap.clear();
        outlineMap.clear();
        elementList.clear();
        selectedElement = null;
        selectedPathSegment = null;
        selectedPoint = null;
    }
    
    /**
     * Only rect, line, circle, ellipse, polygon, polyline and path elements get handles; other
     * selected elements are skipped, so indices in this model need not match indices in the canvas
     * selection.
     */
    public void refresh() {
        clear();
        if (canvas == null) {
            return;
        }
        List<SVGElement> selectionList = canvas.getCanvasSelection().getSelectionList();
        for (int i=0; i<selectionList.size(); i++) {
            
            SVGElement element = selectionList.get(i);            
            if (element instanceof SVGRectElement
                    || element instanceof SVGLineElement
                    || element instanceof SVGCircleElement
                    || element instanceof SVGEllipseElement
                    || element instanceof SVGPolygonElement
                    || element instanceof SVGPolylineElement
                    || element instanceof SVGPathElement ) {

                add(element);
                // The element was just added, so indexOf finds it; the handles are built at once,
                // but the outline is left for a later updateOutline call.
                updatePointList(indexOf(element));
            }
        }
    }
    
    /**
     * Drops the element from all three collections; the selection is cleared only when it pointed
     * at this element, so a selection on another element stays intact. Indices of later elements
     * shift down by one.
     */
    public void remove(SVGElement element) {
        pathSegmentListMap.remove(element);
        outlineMap.remove(element);
        elementList.remove(element);
        if (element.equals(selectedElement)) {
            selectedElement = null;
            selectedPathSegment = null;
            selectedPoint = null;
        }
    }
    
    /**
     * Rebuilds and caches the outline from the element's current handle list, so it must follow
     * updatePointList for the same index; call it again after handles move to keep the outline in
     * step with them.
     */
    public void updateOutline(int index) {
        SVGElement element = get(index);
        List<PathSegment> pathSegmentList = getPathSegmentList(index);
        Shape outline = generateOutline(element, pathSegmentList);
        outlineMap.put(element, outline);
    }
    
    /**
     * Reads handle positions from the element's current attribute values and maps them into canvas
     * view coordinates; requires a non-null canvas and an index of an element already added.
     */
    public void updatePointList(int index) {
        SVGElement element = get(index);
        CanvasModel model = canvas.getModel();
        AffineTransform canvasAt = canvas.getTransform();
        
        GraphicsNode gn = model.getGraphicsNode(element);
        // Elements without a ShapeNode keep whatever entry they had, which after refresh means
        // none.
        if (gn != null && gn instanceof ShapeNode) {
            ShapeNode shapeNode = (ShapeNode)gn;
            
            // The canvas transform is cloned so that concatenating does not alter the object the
            // canvas returned; the result maps user space first through the node's global
            // transform and then through the view transform.
            AffineTransform at = (AffineTransform)canvasAt.clone();
            at.concatenate(shapeNode.getGlobalTransform());
            
            pathSegmentListMap.put(element, generatePathSegmentList(element, at));
            // remove so it can be generated again
            outlineMap.remove(element);
        }
    }
    
    /**
     * A new element is appended at the end, so elements registered by refresh keep the selection
     * order.
     */
    public void add(SVGElement element) {
        int indexOf = elementList.indexOf(element);
        if (indexOf < 0) {
            indexOf = elementList.size();
        }
        elementList.add(indexOf, element);
    }
    
    public int indexOf(SVGElement element) {
        return elementList.indexOf(element);
    }
    
    public SVGElement get(int index) {
        return elementList.get(index);
    }
    
    public int size() {
        return elementList.size();
    }
    
    public void setSelectedPoint(PointShape point) {
        selectedPoint = point;
    }
    
    public PointShape getSelectedPoint() {
        return selectedPoint;
    }
    
    public void setSelectedPathSegment(PathSegment pathSegment) {
        selectedPathSegment = pathSegment;
    }
    
    public PathSegment getSelectedPathSegment() {
        return selectedPathSegment;
    }
    
    public void setSelectedElement(SVGElement element) {
        selectedElement = element;
    }
    
    public SVGElement getSelectedElement() {
        return selectedElement;
    }
    
    /**
     * Returns null when nothing is selected or the selected element has no cached outline yet.
     */
    public Shape getSelectedOutline() {
        return outlineMap.get(getSelectedElement());
    }
    
    
    /**
     * Produces handles for one element in the coordinates given by at. Rects yield eight
     * single-point segments, circles and ellipses four, lines two, polylines and polygons one per
     * vertex, and paths one segment per path command holding its end point followed by any control
     * points. Non-path handles are tagged PATHSEG_UNKNOWN because they do not stand for a path
     * command. Attributes are read from base values, not animated values.
     */
    private List<PathSegment> generatePathSegmentList(SVGElement element, AffineTransform at) {
        final List<PathSegment> pathSegmentList = new ArrayList<PathSegment>();
        
        final CanvasOptions prefs = CanvasOptions.getInstance();
        // Every handle is created with the handle size configured in the canvas options.
        final int size = prefs.getHandleSize();
        // src and dst points buffer
        double[] srcPts = new double[16];
        // Sixteen doubles hold eight x,y pairs, the most any single branch transforms in one call
        // (the rect's eight handles).
        double[] dstPts = new double[16];
       
        if (element instanceof SVGRectElement) {
            SVGRectElement elt = (SVGRectElement)element;
            SVGLength eX;
            SVGLength eY;   
            SVGLength eW;
            SVGLength eH;
            SVGLength eRx;
            SVGLength eRy;

            eX = elt.getX().getBaseVal();
            eY = elt.getY().getBaseVal();
            eW = elt.getWidth().getBaseVal();
            eH = elt.getHeight().getBaseVal();
            eRx = elt.getRx().getBaseVal();
            eRy = elt.getRy().getBaseVal();

            // Two handles per side, each inset from the corners by the corner radii, running
            // clockwise from the top-left: top left to right, right top to bottom, bottom right to
            // left, left bottom to top. For x=10, y=20, width=100, height=50, rx=ry=5 the source
            // points are (15,20), (105,20), (110,25), (110,65), (105,70), (15,70), (10,65),
            // (10,25); with zero radii each pair meets at a corner.
            srcPts[0] = eX.getValue()+ eRx.getValue();
            srcPts[1] = eY.getValue();
            srcPts[2] = eX.getValue() + eW.getValue() - eRx.getValue();
            srcPts[3] = eY.getValue();
            
            srcPts[4] = eX.getValue() + eW.getValue();
            srcPts[5] = eY.getValue() + eRy.getValue();
            srcPts[6] = eX.getValue()+ eW.getValue();
            srcPts[7] = eY.getValue()+ eH.getValue() - eRy.getValue();


            srcPts[8] = eX.getValue() + eW.getValue() - eRx.getValue();
            srcPts[9] = eY.getValue() + eH.getValue();
            srcPts[10] = eX.getValue()+ eRx.getValue();
            srcPts[11] = eY.getValue()+ eH.getValue();
            
            srcPts[12] = eX.getValue();
            srcPts[13] = eY.getValue() + eH.getValue() - eRy.getValue();
            srcPts[14] = eX.getValue();
            srcPts[15] = eY.getValue() + eRy.getValue();
            
            // All eight pairs are mapped in one call, so dstPts is completely filled and the loop
            // below can walk its full length.
            at.transform(srcPts, 0, dstPts, 0, 8);
            
            for (int i=0; i<dstPts.length; i+=2) {
                
                PathSegment pathSegment = new PathSegment();
                pathSegment.setType(SVGPathSeg.PATHSEG_UNKNOWN);
                pathSegmentList.add(pathSegment);
                
                PointShape point = new PointShape(dstPts[i], dstPts[i+1], size);                
                pathSegment.addPoint(point);
            }
            
        } else if (element instanceof SVGEllipseElement) {
            SVGEllipseElement elt = (SVGEllipseElement)element;
            SVGLength eCx;
            SVGLength eCy;   
            SVGLength eRx;
            SVGLength eRy;
            
            eCx = elt.getCx().getBaseVal();
            eCy = elt.getCy().getBaseVal();
            eRx = elt.getRx().getBaseVal();
            eRy = elt.getRy().getBaseVal();

            // Four handles on the ellipse's extreme points in the order top, right, bottom, left;
            // for cx=50, cy=40, rx=20, ry=10 these are (50,30), (70,40), (50,50), (30,40).
            // generateOutline relies on this order.
            srcPts[0] = eCx.getValue();
            srcPts[1] = eCy.getValue() - eRy.getValue();
            
            srcPts[2] = eCx.getValue() + eRx.getValue();
            srcPts[3] = eCy.getValue();
            
            srcPts[4] = eCx.getValue();
            srcPts[5] = eCy.getValue() + eRy.getValue();
            
            srcPts[6] = eCx.getValue() - eRx.getValue();
            srcPts[7] = eCy.getValue();

            at.transform(srcPts, 0, dstPts, 0, 4);

            for (int i=0; i<8; i+=2) {
                
                PathSegment pathSegment = new PathSegment();
                pathSegment.setType(SVGPathSeg.PATHSEG_UNKNOWN);
                pathSegmentList.add(pathSegment);
                
                PointShape point = new PointShape(dstPts[i], dstPts[i+1], size);                
                pathSegment.addPoint(point);
            }        
        } else if (element instanceof SVGCircleElement) {
            SVGCircleElement elt = (SVGCircleElement)element;
            SVGLength eCx;
            SVGLength eCy;   
            SVGLength eRx;
            SVGLength eRy;
            
            eCx = elt.getCx().getBaseVal();
            eCy = elt.getCy().getBaseVal();
            // A circle reuses the ellipse layout, with the single radius r used for both axes.
            eRx = elt.getR().getBaseVal();
            eRy = elt.getR().getBaseVal();

            srcPts[0] = eCx.getValue();
            srcPts[1] = eCy.getValue() - eRy.getValue();
            
            srcPts[2] = eCx.getValue() + eRx.getValue();
            srcPts[3] = eCy.getValue();
            
            srcPts[4] = eCx.getValue();
            srcPts[5] = eCy.getValue() + eRy.getValue();
            
            srcPts[6] = eCx.getValue() - eRx.getValue();
            srcPts[7] = eCy.getValue();

            at.transform(srcPts, 0, dstPts, 0, 4);

            for (int i=0; i<8; i+=2) {
                
                PathSegment pathSegment = new PathSegment();
                pathSegment.setType(SVGPathSeg.PATHSEG_UNKNOWN);
                pathSegmentList.add(pathSegment);
                
                PointShape point = new PointShape(dstPts[i], dstPts[i+1], size);                
                pathSegment.addPoint(point);
            }        
        } else if (element instanceof SVGLineElement) {
            SVGLineElement elt = (SVGLineElement)element;
            SVGLength eX1;
            SVGLength eY1;   
            SVGLength eX2;
            SVGLength eY2;
            
            eX1 = elt.getX1().getBaseVal();
            eY1 = elt.getY1().getBaseVal();
            eX2 = elt.getX2().getBaseVal();
            eY2 = elt.getY2().getBaseVal();

            srcPts[0] = eX1.getValue();
            srcPts[1] = eY1.getValue();
            
            srcPts[2] = eX2.getValue();
            srcPts[3] = eY2.getValue();
            
            at.transform(srcPts, 0, dstPts, 0, 2);
            
            // Each end point becomes its own single-point segment, start first, so generateOutline
            // reads them as indices 0 and 1.
            PathSegment pathSegment = new PathSegment();
            pathSegment.setType(SVGPathSeg.PATHSEG_UNKNOWN);
            pathSegmentList.add(pathSegment);
            
            PointShape point = new PointShape(dstPts[0], dstPts[1], size);                
            pathSegment.addPoint(point);
            
            pathSegment = new PathSegment();
            pathSegment.setType(SVGPathSeg.PATHSEG_UNKNOWN);
            pathSegmentList.add(pathSegment);
            
            point = new PointShape(dstPts[2], dstPts[3], size);                
            pathSegment.addPoint(point);
        } else if (element instanceof SVGPolylineElement) {
            SVGPolylineElement elt = (SVGPolylineElement)element;
            SVGPointList pList = elt.getPoints();
            
            // Each vertex is transformed on its own, producing one segment per vertex in document
            // order; an empty point list yields an empty handle list.
            for (int j = 0; j < pList.getNumberOfItems(); j++) {
                SVGPoint p = pList.getItem(j);

                srcPts[0] = p.getX();
                srcPts[1] = p.getY();
                
                at.transform(srcPts, 0, dstPts, 0, 1);
                
                PathSegment pathSegment = new PathSegment();
                pathSegment.setType(SVGPathSeg.PATHSEG_UNKNOWN);
                pathSegmentList.add(pathSegment);
                
                PointShape point = new PointShape(dstPts[0], dstPts[1], size);
                pathSegment.addPoint(point);
            }
        } else if (element instanceof SVGPolygonElement) {
            // Handled exactly like a polyline here; the closing edge is added only when the
            // outline is built.
            SVGPolygonElement elt = (SVGPolygonElement)element;
            SVGPointList pList = elt.getPoints();
            
            for (int j = 0; j < pList.getNumberOfItems(); j++) {
                SVGPoint p = pList.getItem(j);

                srcPts[0] = p.getX();
                srcPts[1] = p.getY();
                
                at.transform(srcPts, 0, dstPts, 0, 1);
                
                PathSegment pathSegment = new PathSegment();
                pathSegment.setType(SVGPathSeg.PATHSEG_UNKNOWN);
                pathSegmentList.add(pathSegment);
                
                PointShape point = new PointShape(dstPts[0], dstPts[1], size);
                pathSegment.addPoint(point);
            }
        } else if (element instanceof SVGPathElement) {
            SVGPathElement elt = (SVGPathElement)element;
            SVGPathSegList segList = elt.getPathSegList();
            // Tracks the current point in untransformed user coordinates, because relative
            // commands are offsets from it and must be resolved before the transform is applied.
            // For M 10 20 followed by l 5 0, the line's end point resolves to (15,20).
            double[] lastPts = new double[2];
            lastPts[0]= 0.0;
            lastPts[1]= 0.0;  
            // the start of the current subpath, where a close path brings the current point back
            double[] startPts = new double[2];

            // Zeroed so that a horizontal or vertical lineto before any other command has a
            // defined value for the coordinate it does not set.
            srcPts[0]= 0.0;
            srcPts[1]= 0.0;   
            
            for (int j=0; j<segList.getNumberOfItems(); j++) {
                SVGPathSeg pathSeg = segList.getItem(j);
                short type = pathSeg.getPathSegType();
                
                // Every command, close path included, gets a segment carrying its SVG type code,
                // so the list stays parallel to the path's command list and generateOutline can
                // dispatch on the type.
                PathSegment pathSegment = new PathSegment();
                pathSegment.setType(type);
                pathSegmentList.add(pathSegment);
                
                // A moveto also starts a new subpath, so its point is remembered for a later close
                // path.
                if (type == SVGPathSeg.PATHSEG_MOVETO_ABS) {
                    SVGPathSegMovetoAbs moveTo = (SVGPathSegMovetoAbs)pathSeg;
                    srcPts[0] = moveTo.getX();
                    srcPts[1] = moveTo.getY();
                    
                    lastPts[0] = srcPts[0];
                    lastPts[1] = srcPts[1];
                    startPts[0] = srcPts[0];
                    startPts[1] = srcPts[1];
                    at.transform(srcPts, 0, dstPts, 0, 1);

                    PointShape point = new PointShape(dstPts[0], dstPts[1], size);
                    pathSegment.addPoint(point);
                } else if (type == SVGPathSeg.PATHSEG_MOVETO_REL) {
                    SVGPathSegMovetoRel moveTo = (SVGPathSegMovetoRel)pathSeg;
                    // The relative offset is resolved against the current point, and the result
                    // becomes both the new current point and the new subpath start.
                    srcPts[0] = lastPts[0] + moveTo.getX();
                    srcPts[1] = lastPts[1] + moveTo.getY();
                    
                    lastPts[0] = srcPts[0];
                    lastPts[1] = srcPts[1];
                    startPts[0] = srcPts[0];
                    startPts[1] = srcPts[1];
                    at.transform(srcPts, 0, dstPts, 0, 1);

                    PointShape point = new PointShape(dstPts[0], dstPts[1], size);
                    pathSegment.addPoint(point);
                } else if (type == SVGPathSeg.PATHSEG_ARC_ABS) {
                    SVGPathSegArcAbs arc = (SVGPathSegArcAbs)pathSeg;
                    srcPts[0] = arc.getX();
                    srcPts[1] = arc.getY();
                    
                    lastPts[0] = srcPts[0];
                    lastPts[1] = srcPts[1];
                    at.transform(srcPts, 0, dstPts, 0, 1);
                    
                    PointShape point = new PointShape(dstPts[0], dstPts[1], size);
                    pathSegment.addPoint(point);   
                } else if (type == SVGPathSeg.PATHSEG_ARC_REL) {
                    SVGPathSegArcRel arc = (SVGPathSegArcRel)pathSeg;
                    // The relative end point is resolved against the current point before it
                    // replaces the current point.
                    srcPts[0] = lastPts[0] + arc.getX();
                    srcPts[1] = lastPts[1] + arc.getY();
                    
                    lastPts[0] = srcPts[0];
                    lastPts[1] = srcPts[1];
                    at.transform(srcPts, 0, dstPts, 0, 1);
                    
                    PointShape point = new PointShape(dstPts[0], dstPts[1], size);
                    pathSegment.addPoint(point);
                } else if (type == SVGPathSeg.PATHSEG_CURVETO_CUBIC_ABS) {
                    // Cubic handles are stored as end point, first control point, second control
                    // point; generateOutline and the smooth-curve reflection both depend on this
                    // order.
                    SVGPathSegCurvetoCubicAbs cubic = (SVGPathSegCurvetoCubicAbs)pathSeg;
                    srcPts[0] = cubic.getX();
                    srcPts[1] = cubic.getY();

                    srcPts[2] = cubic.getX1();
                    srcPts[3] = cubic.getY1();
                    
                    srcPts[4] = cubic.getX2();
                    srcPts[5] = cubic.getY2();
                    
                    lastPts[0] = srcPts[0];
                    lastPts[1] = srcPts[1];
                    
                    // Three pairs are mapped at once, so pairs 0, 1 and 2 of dstPts hold the end
                    // point and the first and second control points.
                    at.transform(srcPts, 0, dstPts, 0, 3);
                    
                    PointShape point = new PointShape(dstPts[0], dstPts[1], size);
                    pathSegment.addPoint(point);
                    
                    point = new PointShape(dstPts[2], dstPts[3], size);
                    pathSegment.addPoint(point);
                    
                    point = new PointShape(dstPts[4], dstPts[5], size);
                    pathSegment.addPoint(point);
                } else if (type == SVGPathSeg.PATHSEG_CURVETO_CUBIC_REL) {
                    SVGPathSegCurvetoCubicRel cubic = (SVGPathSegCurvetoCubicRel)pathSeg;
                    // All three relative coordinates are offsets from the same current point,
                    // which is only advanced after all of them are computed.
                    srcPts[0] = lastPts[0] + cubic.getX();
                    srcPts[1] = lastPts[1] + cubic.getY();
                    
                    srcPts[2] = lastPts[0] + cubic.getX1();
                    srcPts[3] = lastPts[1] + cubic.getY1();
                    
                    srcPts[4] = lastPts[0] + cubic.getX2();
                    srcPts[5] = lastPts[1] + cubic.getY2();

                    lastPts[0] = srcPts[0];
                    lastPts[1] = srcPts[1];
                    at.transform(srcPts, 0, dstPts, 0, 3);
                    
                    PointShape point = new PointShape(dstPts[0], dstPts[1], size);
                    pathSegment.addPoint(point);
                    
                    point = new PointShape(dstPts[2], dstPts[3], size);
                    pathSegment.addPoint(point);
                    
                    point = new PointShape(dstPts[4], dstPts[5], size);
                    pathSegment.addPoint(point);
                } else if (type == SVGPathSeg.PATHSEG_CURVETO_CUBIC_SMOOTH_ABS) {
                    // A smooth cubic stores its end point and second control point; its first
                    // control point is not stored here but derived in generateOutline from the
                    // previous segment.
                    SVGPathSegCurvetoCubicSmoothAbs cubic = (SVGPathSegCurvetoCubicSmoothAbs)pathSeg;
                    srcPts[0] = cubic.getX();
                    srcPts[1] = cubic.getY();
                    
                    srcPts[2] = cubic.getX2();
                    srcPts[3] = cubic.getY2();                    
                    
                    lastPts[0] = srcPts[0];
                    lastPts[1] = srcPts[1];
                    at.transform(srcPts, 0, dstPts, 0, 2);
                    
                    PointShape point = new PointShape(dstPts[0], dstPts[1], size);
                    pathSegment.addPoint(point);

                    point = new PointShape(dstPts[2], dstPts[3], size);
                    pathSegment.addPoint(point);
                } else if (type == SVGPathSeg.PATHSEG_CURVETO_CUBIC_SMOOTH_REL) {
                    SVGPathSegCurvetoCubicSmoothRel cubic = (SVGPathSegCurvetoCubicSmoothRel)pathSeg;
                    // Both the end point and the second control point are offsets from the current
                    // point as it was before this command.
                    srcPts[0] = lastPts[0] + cubic.getX();
                    srcPts[1] = lastPts[1] + cubic.getY();
                    
                    srcPts[2] = lastPts[0] + cubic.getX2();
                    srcPts[3] = lastPts[1] + cubic.getY2();                    
                    
                    lastPts[0] = srcPts[0];
                    lastPts[1] = srcPts[1];
                    at.transform(srcPts, 0, dstPts, 0, 2);
                    
                    PointShape point = new PointShape(dstPts[0], dstPts[1], size);
                    pathSegment.addPoint(point);

                    point = new PointShape(dstPts[2], dstPts[3], size);
                    pathSegment.addPoint(point);
                } else if (type == SVGPathSeg.PATHSEG_CURVETO_QUADRATIC_ABS) {
                    // Quadratic handles are stored as end point, then control point.
                    SVGPathSegCurvetoQuadraticAbs quad = (SVGPathSegCurvetoQuadraticAbs)pathSeg;
                    srcPts[0] = quad.getX();
                    srcPts[1] = quad.getY();
                    
                    srcPts[2] = quad.getX1();
                    srcPts[3] = quad.getY1();
                    
                    lastPts[0] = srcPts[0];
                    lastPts[1] = srcPts[1];
                    at.transform(srcPts, 0, dstPts, 0, 2);
                    
                    PointShape point = new PointShape(dstPts[0], dstPts[1], size);
                    pathSegment.addPoint(point);
                    
                    point = new PointShape(dstPts[2], dstPts[3], size);
                    pathSegment.addPoint(point);
                } else if (type == SVGPathSeg.PATHSEG_CURVETO_QUADRATIC_REL) {
                    SVGPathSegCurvetoQuadraticRel quad = (SVGPathSegCurvetoQuadraticRel)pathSeg;
                    srcPts[0] = lastPts[0] + quad.getX();
                    srcPts[1] = lastPts[1] + quad.getY();
                    
                    srcPts[2] = lastPts[0] + quad.getX1();
                    srcPts[3] = lastPts[1] + quad.getY1();
                    
                    lastPts[0] = srcPts[0];
                    lastPts[1] = srcPts[1];
                    at.transform(srcPts, 0, dstPts, 0, 2);
                    
                    PointShape point = new PointShape(dstPts[0], dstPts[1], size);
                    pathSegment.addPoint(point);
                    
                    point = new PointShape(dstPts[2], dstPts[3], size);
                    pathSegment.addPoint(point);
                } else if (type == SVGPathSeg.PATHSEG_CURVETO_QUADRATIC_SMOOTH_ABS) {
                    // A smooth quadratic stores only its end point as a handle; its control point
                    // is derived in generateOutline.
                    SVGPathSegCurvetoQuadraticSmoothAbs quad = (SVGPathSegCurvetoQuadraticSmoothAbs)pathSeg;
                    srcPts[0] = quad.getX();
                    srcPts[1] = quad.getY();
                    
                    lastPts[0] = srcPts[0];
                    lastPts[1] = srcPts[1];
                    at.transform(srcPts, 0, dstPts, 0, 2);
                    
                    PointShape point = new PointShape(dstPts[0], dstPts[1], size);
                    pathSegment.addPoint(point);
                } else if (type == SVGPathSeg.PATHSEG_CURVETO_QUADRATIC_SMOOTH_REL) {
                    SVGPathSegCurvetoQuadraticSmoothRel quad = (SVGPathSegCurvetoQuadraticSmoothRel)pathSeg;
                    srcPts[0] = lastPts[0] + quad.getX();
                    srcPts[1] = lastPts[1] + quad.getY();
                    
                    lastPts[0] = srcPts[0];
                    lastPts[1] = srcPts[1];
                    
                    at.transform(srcPts, 0, dstPts, 0, 2);
                    PointShape point = new PointShape(dstPts[0], dstPts[1], size);
                    pathSegment.addPoint(point);                
                } else if (type == SVGPathSeg.PATHSEG_LINETO_ABS) {
                    SVGPathSegLinetoAbs line = (SVGPathSegLinetoAbs)pathSeg;
                    srcPts[0] = line.getX();
                    srcPts[1] = line.getY();

                    lastPts[0] = srcPts[0];
                    lastPts[1] = srcPts[1];
                    
                    at.transform(srcPts, 0, dstPts, 0, 1);
                    PointShape point = new PointShape(dstPts[0], dstPts[1], size);
                    pathSegment.addPoint(point);
                } else if (type == SVGPathSeg.PATHSEG_LINETO_HORIZONTAL_ABS) {
                    // Only x changes; the handle's y is whatever y value an earlier segment left
                    // in srcPts[1].
                    SVGPathSegLinetoHorizontalAbs line = (SVGPathSegLinetoHorizontalAbs)pathSeg;
                    srcPts[0] = line.getX();

                    lastPts[0] = srcPts[0];
                    
                    at.transform(srcPts, 0, dstPts, 0, 1);
                    PointShape point = new PointShape(dstPts[0], dstPts[1], size);
                    pathSegment.addPoint(point);
                } else if (type == SVGPathSeg.PATHSEG_LINETO_HORIZONTAL_REL) {
                    SVGPathSegLinetoHorizontalRel line = (SVGPathSegLinetoHorizontalRel)pathSeg;
                    // The relative offset is added to the tracked current x; lastPts[1] stays
                    // unchanged because a horizontal line keeps y.
                    srcPts[0] = lastPts[0] + line.getX();
                    
                    lastPts[0] = srcPts[0];
                    at.transform(srcPts, 0, dstPts, 0, 1);
                    PointShape point = new PointShape(dstPts[0], dstPts[1], size);
                    pathSegment.addPoint(point);                
                } else if (type == SVGPathSeg.PATHSEG_LINETO_REL) {
                    SVGPathSegLinetoRel line = (SVGPathSegLinetoRel)pathSeg;
                    srcPts[0] = lastPts[0] + line.getX();
                    srcPts[1] = lastPts[1] + line.getY();
                    
                    lastPts[0] = srcPts[0];
                    lastPts[1] = srcPts[1];
                    at.transform(srcPts, 0, dstPts, 0, 1);
                    PointShape point = new PointShape(dstPts[0], dstPts[1], size);
                    pathSegment.addPoint(point);                    
                } else if (type == SVGPathSeg.PATHSEG_LINETO_VERTICAL_ABS) {
                    SVGPathSegLinetoVerticalAbs line = (SVGPathSegLinetoVerticalAbs)pathSeg;
                    // NOTE: no srcPts[0] we insert the last point
                    srcPts[1] = line.getY();
                    
                    // Only the y of the current point moves for a vertical line.
                    lastPts[1] = srcPts[1];
                    at.transform(srcPts, 0, dstPts, 0, 1);
                    PointShape point = new PointShape(dstPts[0], dstPts[1], size);
                    pathSegment.addPoint(point);                               
                } else if (type == SVGPathSeg.PATHSEG_LINETO_VERTICAL_REL) {
                    SVGPathSegLinetoVerticalAbs line = (SVGPathSegLinetoVerticalAbs)pathSeg;
                    // NOTE: no srcPts[0] we insert the last point
                    srcPts[1] = lastPts[1] + line.getY();
                    
                    // The resolved y becomes the new current y for later relative commands.
                    lastPts[1] = srcPts[1];
                    
                    at.transform(srcPts, 0, dstPts, 0, 1);
                    PointShape point = new PointShape(dstPts[0], dstPts[1], size);
                    pathSegment.addPoint(point);
                } else if (type == SVGPathSeg.PATHSEG_CLOSEPATH) {
                    // A close path adds no handle; it only returns the current point to the
                    // subpath start, so the next relative command is measured from there.
                    lastPts[0] = startPts[0];
                    lastPts[1] = startPts[1];
                }     
            }
        }
        
        // Segments appear in the order the element's geometry was read.
        return pathSegmentList;
    }    
    
    
    /**
     * Builds a java.awt outline from handle positions alone, without rereading the element. Each
     * branch reads segments at the fixed positions that generatePathSegmentList produces for that
     * element type, so the two methods must keep the same layout.
     */
    private Shape generateOutline(SVGElement element, List<PathSegment> pathSegmentList) {
        
        // An empty list, such as one from a polyline without points or a path without commands,
        // gives no outline.
        if (pathSegmentList.size() <= 0) {
            return null;
        }
        
        Shape outline = null;
        if (element instanceof SVGRectElement) {
            // Index 7 is the left side's upper handle and index 0 the top side's left handle,
            // giving the left x and top y; index 2 gives the right x and index 5 the bottom y.
            // With the example above, x=10, y=20, w=110-10=100 and h=70-20=50, and the corner
            // handle insets give rx=15-10=5 and ry=25-20=5, which are passed as arc width and
            // height. These reads treat the transformed handles as axis-aligned.
            double x = pathSegmentList.get(7).getPoint(0).getX();
            double y = pathSegmentList.get(0).getPoint(0).getY();
            double w = pathSegmentList.get(2).getPoint(0).getX() - pathSegmentList.get(7).getPoint(0).getX();
            double h = pathSegmentList.get(5).getPoint(0).getY() - pathSegmentList.get(0).getPoint(0).getY();
            double rx = pathSegmentList.get(0).getPoint(0).getX() - x;
            double ry = pathSegmentList.get(7).getPoint(0).getY() - y;
            RoundRectangle2D r = new RoundRectangle2D.Double(x, y, w, h, rx, ry);
            outline = r;
            
        } else if (element instanceof SVGLineElement) {
            double x1 = pathSegmentList.get(0).getPoint(0).getX();
            double y1 = pathSegmentList.get(0).getPoint(0).getY();
            double x2 = pathSegmentList.get(1).getPoint(0).getX();
            double y2 = pathSegmentList.get(1).getPoint(0).getY();

            Line2D l = new Line2D.Double(x1, y1, x2, y2); 
            outline = l;
        } else if (element instanceof SVGEllipseElement 
                || element instanceof SVGCircleElement) {

            // The top handle gives the centre x and the right handle the centre y; the right
            // handle's x and the bottom handle's y form a frame corner that setFrameFromCenter
            // mirrors around the centre. For handles (50,30), (70,40), (50,50), (30,40) the frame
            // spans 30 to 70 horizontally and 30 to 50 vertically.
            double cx = pathSegmentList.get(0).getPoint(0).getX();
            double cy = pathSegmentList.get(1).getPoint(0).getY();
            double rx = pathSegmentList.get(1).getPoint(0).getX();
            double ry = pathSegmentList.get(2).getPoint(0).getY();

            Ellipse2D e = new Ellipse2D.Double();
            e.setFrameFromCenter(cx, cy, rx, ry);

            outline = e;        
        } else if (element instanceof SVGPolylineElement
                || element instanceof SVGPolygonElement) {
            // Vertex handles are joined in list order with straight lines, with coordinates
            // narrowed to float for GeneralPath.
            GeneralPath path = new GeneralPath();
            Point2D point = pathSegmentList.get(0).getPoint(0);
            path.moveTo((float)point.getX(), (float)point.getY());
            
            for (int i=1; i<pathSegmentList.size(); i++) {
                point = pathSegmentList.get(i).getPoint(0);
                path.lineTo((float)point.getX(), (float)point.getY());
            }
            
            // Only a polygon gets the closing edge back to the first vertex.
            if (element instanceof SVGPolygonElement) {
                path.closePath();
            }
            outline = path;
        } else if (element instanceof SVGPathElement) {
            double cpx1;
            double cpy1;
            double cpx2;
            double cpy2;

            
            // The outline is assigned before the loop and filled in place; segments are replayed
            // in order, and each reads its end point at index 0.
            ExtendedGeneralPath path = new ExtendedGeneralPath();
            outline = path;
            for (int j=0; j<pathSegmentList.size(); j++) {
                PathSegment pathSeg = pathSegmentList.get(j);
                short type = pathSeg.getType();
                if (type == SVGPathSeg.PATHSEG_MOVETO_ABS ||
                    type == SVGPathSeg.PATHSEG_MOVETO_REL) {
                    Point2D point = pathSeg.getPoint(0);
                    double x = point.getX();
                    double y = point.getY();             
                    
                    path.moveTo((float)x, (float)y);
                } else if (type == SVGPathSeg.PATHSEG_CLOSEPATH) {
                    // Close path segments hold no points, so nothing is read for them.
                    path.closePath();
                } else if (type == SVGPathSeg.PATHSEG_LINETO_ABS ||
                        type == SVGPathSeg.PATHSEG_LINETO_HORIZONTAL_ABS ||
                        type == SVGPathSeg.PATHSEG_LINETO_HORIZONTAL_REL ||
                        type == SVGPathSeg.PATHSEG_LINETO_REL ||                            
                        type == SVGPathSeg.PATHSEG_LINETO_VERTICAL_ABS ||
                        type == SVGPathSeg.PATHSEG_LINETO_VERTICAL_REL) {
                            
                    // All lineto variants were already resolved to absolute handles, so they share
                    // one case; horizontal and vertical ones still carry both coordinates.
                    Point2D point = pathSeg.getPoint(0);
                    double x = point.getX();
                    double y = point.getY();
                    
                    path.lineTo((float)x, (float)y);
                } else if (type == SVGPathSeg.PATHSEG_CURVETO_CUBIC_ABS ||
                        type == SVGPathSeg.PATHSEG_CURVETO_CUBIC_REL) {
                            
                    // Points 1 and 2 are the first and second control points, which curveTo takes
                    // before the end point.
                    Point2D point = pathSeg.getPoint(0);
                    double x = point.getX();
                    double y = point.getY();
                    
                    point = pathSeg.getPoint(1);
                    cpx1 = point.getX();
                    cpy1 = point.getY();
                    
                    point = pathSeg.getPoint(2);
                    cpx2 = point.getX();
                    cpy2 = point.getY();
                    
                    path.curveTo((float)cpx1, (float)cpy1, (float)cpx2, (float)cpy2, (float)x, (float)y);
                            
                } else if (type == SVGPathSeg.PATHSEG_CURVETO_CUBIC_SMOOTH_ABS ||
                        type == SVGPathSeg.PATHSEG_CURVETO_CUBIC_SMOOTH_REL) {
                            
                    Point2D point = pathSeg.getPoint(0);
                    double x = point.getX();
                    double y = point.getY();
                    
                    point = pathSeg.getPoint(1);
                    cpx2 = point.getX();
                    cpy2 = point.getY();
                    
                    // get the first control point from previous path segment
                    cpx1 = x;
                    cpy1 = y;
                    // When the previous segment is an ordinary cubic, its second control point is
                    // reflected about its end point: startX below is that end point and endX that
                    // control point. For a previous end at (10,10) with second control point
                    // (6,8), the new first control point is (14,12). Without such a predecessor,
                    // the control point stays at this segment's own end point.
                    if (j-1 >= 0) {
                        PathSegment prevPathSeg = pathSegmentList.get(j-1);
                        short prevType = prevPathSeg.getType();
                        if (prevType == SVGPathSeg.PATHSEG_CURVETO_CUBIC_ABS ||
                            prevType == SVGPathSeg.PATHSEG_CURVETO_CUBIC_REL) {
                            
                            point = prevPathSeg.getPoint(0); 
                            double startX = point.getX();
                            double startY = point.getY();
                            
                            // The last stored point of an ordinary cubic is index 2, its second
                            // control point.
                            point = prevPathSeg.getPoint(prevPathSeg.getPointCount() -1); 
                            double endX = point.getX();
                            double endY = point.getY();
                            
                            cpx1 = startX + (startX - endX);
                            cpy1 = startY + (startY - endY);     
                        }
                    }
                    
                    path.curveTo((float)cpx1, (float)cpy1, (float)cpx2, (float)cpy2, (float)x, (float)y);
                            
                } else if (type == SVGPathSeg.PATHSEG_CURVETO_QUADRATIC_ABS ||
                        type == SVGPathSeg.PATHSEG_CURVETO_QUADRATIC_REL) {
                    
                    // Point 1 is the single control point.
                    Point2D point = pathSeg.getPoint(0);
                    double x = point.getX();
                    double y = point.getY();
                    
                    point = pathSeg.getPoint(1);
                    cpx1 = point.getX();
                    cpy1 = point.getY();
                    
                    path.quadTo((float)cpx1, (float)cpy1, (float)x, (float)y);
                    
                } else if (type == SVGPathSeg.PATHSEG_CURVETO_QUADRATIC_SMOOTH_ABS ||
                        type == SVGPathSeg.PATHSEG_CURVETO_QUADRATIC_SMOOTH_REL) {
                            
                    Point2D point = pathSeg.getPoint(0);
                    double x = point.getX();
                    double y = point.getY();
                    
                    // get the first control point from previous path segment
                    cpx1 = x;
                    cpy1 = y;
                    // Same reflection as for smooth cubics, using the previous ordinary
                    // quadratic's end point at index 0 and its control point at index 1, the last
                    // of its two points.
                    if (j-1 >= 0) {
                        PathSegment prevPathSeg = pathSegmentList.get(j-1);
                        short prevType = prevPathSeg.getType();
                        if (prevType == SVGPathSeg.PATHSEG_CURVETO_QUADRATIC_ABS ||
                            prevType == SVGPathSeg.PATHSEG_CURVETO_QUADRATIC_REL) {
                            
                            point = prevPathSeg.getPoint(0); 
                            double startX = point.getX();
                            double startY = point.getY();
                            
                            point = prevPathSeg.getPoint(prevPathSeg.getPointCount() -1); 
                            double endX = point.getX();
                            double endY = point.getY();
                            
                            cpx1 = startX + (startX - endX);
                            cpy1 = startY + (startY - endY);     
                        }
                        
                    }
                    
                    path.quadTo((float)cpx1, (float)cpy1, (float)x, (float)y);
                            
                } else if (type == SVGPathSeg.PATHSEG_ARC_ABS ||
                           type == SVGPathSeg.PATHSEG_ARC_REL) {
                    
                    Point2D point = pathSeg.getPoint(0);
                    double x = point.getX();
                    double y = point.getY();
                    
                    // arcs are outlined as a straight line to the end point
                    path.lineTo((float)x, (float)y);

                }                    
            }
        }
        
        return outline; 
    }   
    
    /**
     * Refreshes the whole model on every resize of the canvas it is attached to, which recomputes
     * all handle positions from the current canvas transform and discards the selection and cached
     * outlines.
     */
    private ComponentAdapter canvasComponentListener = new ComponentAdapter() {
        @Override
        public void componentResized(ComponentEvent evt) {
            refresh();
        }
    };
}
