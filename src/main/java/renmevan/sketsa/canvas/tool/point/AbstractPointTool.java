/*
 * Shared painting and model wiring for the point editing tools. Point data lives in the
 * PointToolModel from getInstance, and setVectorCanvas hands the canvas to that model as well.
 * paint draws the selected element's outline and a filled marker for each segment end point across
 * all elements in the model. For the selected segment only, it also draws the control points
 * joined to the end points they steer. endTool clears the model.
 */
package renmevan.sketsa.canvas.tool.point;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.util.List;

import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.canvas.tool.AbstractTool;

import org.w3c.dom.svg.SVGElement;
import org.w3c.dom.svg.SVGPathSeg;

/**
 * A selectable point tool
 */
public abstract class AbstractPointTool extends AbstractTool implements PointTool {
    
    protected VectorCanvas canvas;
    /**
     * Obtained once in the constructor; subclasses read and change the selection and the point
     * lists through it.
     */
    protected PointToolModel model;
    protected Stroke stroke = new BasicStroke(1);
    
    public AbstractPointTool() {
        model = PointToolModel.getInstance();
    }
    
    public void paint(Graphics2D g2d) {
        Paint oldPaint = g2d.getPaint();
        Stroke oldStroke = g2d.getStroke();
        
        g2d.setStroke(stroke);
        g2d.setPaint(canvas.getCanvasSelection().getStrokePaint());
        
        // The outline is looked up by the element's index in the model and drawn only when one
        // exists.
        SVGElement selectedElement = model.getSelectedElement();
        if (selectedElement != null) {
            int indexOf = model.indexOf(selectedElement);
            Shape outline = model.getOutline(indexOf);
            if (outline != null) {
                g2d.draw(outline);
            }
        }
        
        for (int i=0; i<model.size(); i++) {
            List<PathSegment> pathSegmentList = model.getPathSegmentList(i);
            if (pathSegmentList != null) {

                // point is the current segment's end point and prevPoint the one before it,
                // carried across segments so that a curve's first control handle can join the
                // previous end.
                PointShape point = null;
                PointShape prevPoint = null;
                PointShape ctrlPoint = null;
                
                for (int j=0; j<pathSegmentList.size(); j++) {
                    PathSegment pathSegment = pathSegmentList.get(j);
                    // Close path segments have no point to draw and leave the current end point
                    // unchanged.
                    if (pathSegment.getType() == SVGPathSeg.PATHSEG_CLOSEPATH) {
                        prevPoint = point;
                        continue;
                    }
                    
                    prevPoint = point;
                    
                    // end point of the segment
                    point = (PointShape)pathSegment.getPoint(0);
                    
                    g2d.fill(point);
                    if (pathSegment == model.getSelectedPathSegment()) {
                        // draw the controls point if any
                        if (pathSegment.getPointCount() == 3) {
                            // for cubic bezier curve
                            ctrlPoint = (PointShape)pathSegment.getPoint(1);
                            // Point 1 is joined to the previous segment's end point and point 2,
                            // below, to this segment's end; prevPoint is null for the first
                            // segment, so no line is drawn there.
                            g2d.draw(ctrlPoint);
                            if (prevPoint != null) {
                                g2d.drawLine((int)ctrlPoint.x, (int)ctrlPoint.y,
                                            (int)prevPoint.x, (int)prevPoint.y);
                            }
                            
                            ctrlPoint = (PointShape)pathSegment.getPoint(2);
                            g2d.draw(ctrlPoint);
                            if (point != null) {
                                g2d.drawLine((int)ctrlPoint.x, (int)ctrlPoint.y,
                                             (int)point.x, (int)point.y);
                            }
                        } else {
                            // each control point is linked to the end point
                            for (int k=1; k<pathSegment.getPointCount(); k++) {
                                // Runs zero times for a segment that holds only its end point.
                                ctrlPoint = (PointShape)pathSegment.getPoint(k);
                                g2d.draw(ctrlPoint);
                                if (point != null) {
                                    g2d.drawLine((int)ctrlPoint.x, (int)ctrlPoint.y,
                                                 (int)point.x, (int)point.y);
                                }
                            }                         
                        }                            
                    }
                }
            }
        }
                
        // Paint and stroke are restored so that later painters on the same Graphics2D are
        // unaffected.
        g2d.setPaint(oldPaint);
        g2d.setStroke(oldStroke);        
    }
    
    public void setVectorCanvas(VectorCanvas canvas) {
        this.canvas = canvas;
        model.setVectorCanvas(canvas);
    }
    
    public PointToolModel getModel() {
        return model;
    }
    
    public void endTool() {
        model.clear();
    }
}
