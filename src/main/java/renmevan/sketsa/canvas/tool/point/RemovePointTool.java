/*
 * Deletes the editable point the user clicks on. mousePressed hit-tests the end points of the
 * non-close segments in the point model and records the first hit as the selected element, segment
 * and point. It then edits the DOM inside one undo group and refreshes the union of the element's
 * bounds before and after the edit. Rectangles, ellipses, circles and lines are left unchanged;
 * polylines and polygons lose the matching list point, and paths lose the matching segment, with a
 * removed moveto passing its role to the next point. An element left with fewer than two points or
 * segments is removed from its parent and from the model.
 */
package renmevan.sketsa.canvas.tool.point;

import java.awt.Cursor;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import renmevan.sketsa.undo.DOMUndoManager;
import renmevan.sketsa.util.GeomUtilities;

import org.apache.batik.gvt.GraphicsNode;
import org.w3c.dom.Node;
import org.w3c.dom.svg.SVGCircleElement;
import org.w3c.dom.svg.SVGElement;
import org.w3c.dom.svg.SVGEllipseElement;
import org.w3c.dom.svg.SVGLineElement;
import org.w3c.dom.svg.SVGPathElement;
import org.w3c.dom.svg.SVGPathSeg;
import org.w3c.dom.svg.SVGPathSegList;
import org.w3c.dom.svg.SVGPointList;
import org.w3c.dom.svg.SVGPolygonElement;
import org.w3c.dom.svg.SVGPolylineElement;
import org.w3c.dom.svg.SVGRectElement;

/**
 * A remove point tool
 */
public class RemovePointTool extends AbstractPointTool { 
   
    /** Creates a new instance of RemovePointTool */
    public RemovePointTool() {
    }
    
    /**
     * Overrides the base endTool without calling it, so the point model is not cleared here; it
     * only restores the canvas selection when a canvas is set.
     */
    public void endTool() {
        if (canvas != null) {
            canvas.getCanvasSelection().setEnabledVisible(true, true, true);
        }
    }
    
    public void startTool() {
        canvas.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
        canvas.getCanvasSelection().setEnabledVisible(false, false, false);
        
        canvas.repaint();
        
        fireMessageReceived(0, "Click on point to remove point");
    }
    
    public void mousePressed(MouseEvent evt) {
        if (!SwingUtilities.isLeftMouseButton(evt)) return;
        
        int startX = evt.getX(); 
        int startY = evt.getY();
        
        // resets
        model.setSelectedPoint(null);
        model.setSelectedPathSegment(null);
        model.setSelectedElement(null);
                
        boolean found = false;
        int size = model.size();
        // Scans elements in model order and segments in list order; the first end point whose
        // shape contains the click wins, and both loops stop there.
        for (int i=0; i<size; i++) {
            List<PathSegment> pathSegmentList = model.getPathSegmentList(i);
            for (int j=0; j<pathSegmentList.size(); j++) {
                PathSegment pathSegment = pathSegmentList.get(j);
                // Close-path segments are skipped, so they can never be selected or removed by a
                // click.
                if (pathSegment.getType() == SVGPathSeg.PATHSEG_CLOSEPATH) continue;
                
                PointShape point = (PointShape)pathSegment.getPoint(0);
                
                if (point.contains(startX, startY)) {
                    model.setSelectedElement(model.get(i));
                    model.setSelectedPathSegment(pathSegment);
                    model.setSelectedPoint(point);
                    found = true;
                    break;
                }
            }
            if (found) break;
        }
        
        if (!found) {
            return;
        }
                
        SVGElement selectedElement = model.getSelectedElement();
        PointShape selectedPoint = model.getSelectedPoint();
        if (selectedPoint != null && selectedElement != null) {
            // Collects the element's on-screen bounds before and after the edit, so that the
            // refresh covers both the removed geometry and the reshaped geometry.
            List<Shape> list = new ArrayList<Shape>(2);
            
            GraphicsNode gn = canvas.getModel().getGraphicsNode(model.getSelectedElement());
            if (gn != null) {
                // layer coordinate system -> reference pixel coordinate system
                AffineTransform at = gn.getGlobalTransform();
                
                Shape shape = gn.getBounds();
                shape = at.createTransformedShape(shape);
                list.add(shape);
            }        
            
            DOMUndoManager undoManager = canvas.getUndoManager();
            undoManager.start("Remove Point");
            try {
                updateDOM();
            }
            finally {
                undoManager.end();
            }
            
            // Looked up again through the local selectedElement because updateDOM clears the
            // model's selection; when no graphics node comes back, only the old bounds are
            // refreshed.
            gn = canvas.getModel().getGraphicsNode(selectedElement);
            if (gn != null) {
                AffineTransform at = gn.getGlobalTransform();
                
                Shape shape = gn.getBounds();
                shape = at.createTransformedShape(shape);
                list.add(shape);
            }            
            
            Rectangle2D bounds = GeomUtilities.getBounds2D(list);
            canvas.refresh(bounds);
        }
    }
         
    private void updateDOM() {
        
        // The shapes named in the first four branches have no removable points, so those branches
        // return early and leave the model's selection set.
        SVGElement element = model.getSelectedElement();
        if (element instanceof SVGRectElement) {
            // we can't remove a point from it
            return;
        } else if (element instanceof SVGEllipseElement) {
            // we can't remove a point from it
            return;
        } else if (element instanceof SVGCircleElement) {
            // we can't remove a point from it
            return;
        } else if (element instanceof SVGLineElement) {
            // we can't remove a point from it
            return;
        }
        else if (element instanceof SVGPolylineElement) {
            updateSVGPolylineElement((SVGPolylineElement)element);
        } else if (element instanceof SVGPolygonElement) {
            updateSVGPolygonElement((SVGPolygonElement)element);
        } else if (element instanceof SVGPathElement) {
            updateSVGPathElement((SVGPathElement)element);
        } 
        
        // The element's point list in the model is rebuilt from the edited DOM, so the next click
        // tests against the new points.
        SVGElement selectedElement = model.getSelectedElement();        
        if (selectedElement != null) {
            int indexOf = model.indexOf(selectedElement);
            model.updatePointList(indexOf);
        }
       
        // Cleared after each edit so that the next press starts with no selection.
        model.setSelectedPoint(null);
        model.setSelectedPathSegment(null);
        model.setSelectedElement(null);
    }

    /**
     * Relies on the model's segment list for the element matching the DOM point list one to one
     * and in order, so the selected segment's index is also the point's index.
     */
    private void updateSVGPolylineElement(SVGPolylineElement polylineElement) {
        PathSegment pathSegment = model.getSelectedPathSegment();
        int indexOf = model.getPathSegmentList(model.indexOf(polylineElement)).indexOf(pathSegment);
            
        SVGPointList svgPointList = polylineElement.getPoints();
        svgPointList.removeItem(indexOf);
        
        // Example: a two-point polyline that loses one point keeps a single point and is removed
        // from the document and the model.
        if (svgPointList.getNumberOfItems() < 2) {
            // it is no longer a polyline
            Node parent = polylineElement.getParentNode();
            // remove this from its parent
            parent.removeChild(polylineElement);
            model.remove(polylineElement);
        }
    
    }
    
    /**
     * Same index mapping and removal rule as for polylines.
     */
    private void updateSVGPolygonElement(SVGPolygonElement polygonElement) {
        PathSegment pathSegment = model.getSelectedPathSegment();
        int indexOf = model.getPathSegmentList(model.indexOf(polygonElement)).indexOf(pathSegment);
            
        SVGPointList svgPointList = polygonElement.getPoints();
        svgPointList.removeItem(indexOf);
        
        if (svgPointList.getNumberOfItems() < 2) {
            // there is no longer polygonal
            Node parent = polygonElement.getParentNode();
            // remove this from its parent
            parent.removeChild(polygonElement);
            model.remove(polygonElement);
        }      
    }    
    
    private void updateSVGPathElement(SVGPathElement pathElement) {
        PathSegment pathSegment = model.getSelectedPathSegment();
        // Same index rule as for polylines, applied to the path's segment list.
        int indexOf = model.getPathSegmentList(model.indexOf(pathElement)).indexOf(pathSegment);
            
        SVGPathSegList segList = pathElement.getPathSegList();
        SVGPathSeg svgPathSeg = segList.getItem(indexOf);
        short type = svgPathSeg.getPathSegType();
        
        if (type == SVGPathSeg.PATHSEG_MOVETO_ABS || type == SVGPathSeg.PATHSEG_MOVETO_REL) {
            // for Moveto, the next point becomes the new Moveto
        
            PointShape nextPoint = null;
            // The next segment's end point is still in canvas coordinates; if the moveto is the
            // last segment, or the next segment holds no point, the exception is caught here and
            // only the moveto is removed.
            try {
                int i = model.getPathSegmentList(model.indexOf(pathElement)).indexOf(pathSegment);
                PathSegment nextPathSegment = model.getPathSegmentList(model.indexOf(pathElement)).get(i + 1);
                nextPoint = (PointShape)nextPathSegment.getPoint(0);
            } catch (Exception ex) {
                // no more points
                nextPoint = null;
            }

            if (nextPoint != null) {
                double[] srcPts = new double[2];
                double[] dstPts = new double[2];
                srcPts[0] = nextPoint.getX(); srcPts[1] = nextPoint.getY();
                
                // Canvas transform times the node's global transform maps user space to canvas;
                // its inverse brings the canvas point back into the path's user space for the new
                // segment.
                AffineTransform at = canvas.getTransform();
                GraphicsNode gn = canvas.getModel().getGraphicsNode(model.getSelectedElement());
                if (gn != null) {
                    AffineTransform globalAt = gn.getGlobalTransform();
                    at.concatenate(globalAt);
                       
                    try {
                        at = at.createInverse();
                    } catch (NoninvertibleTransformException ex) {
                    }
                }
        
                at.transform(srcPts, 0, dstPts, 0, 1);

                SVGPathSeg newSVGPathSeg = pathElement.createSVGPathSegMovetoAbs((float)dstPts[0], (float)dstPts[1]);
                // The next segment is replaced by an absolute moveto at that point before the old
                // moveto is removed, so the subpath starts where the next point was. Example: M 0
                // 0 L 10 0 L 10 10 with the moveto removed becomes M 10 0 L 10 10.
                segList.replaceItem(newSVGPathSeg, indexOf+1);
                
            }
            segList.removeItem(indexOf);

        } else {
            segList.removeItem(indexOf);
        }        
     
        SVGPathSegList pathSegList = pathElement.getPathSegList();
        // A path reduced to fewer than two segments is removed; for example, M 0 0 L 5 5 with the
        // line removed leaves only the moveto.
        if (pathSegList.getNumberOfItems() < 2) {
            Node parent = pathElement.getParentNode();
            // remove this from its parent
            parent.removeChild(pathElement);
            model.remove(pathElement);
        }              
    
    }
    
}
