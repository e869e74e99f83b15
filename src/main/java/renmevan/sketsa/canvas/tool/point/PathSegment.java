/*
 * Holds one path segment's SVG type code and its points in insertion order; the point tools read
 * index 0 as the end point and later indices as control points.
 */
package renmevan.sketsa.canvas.tool.point;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Path Segment
 */
public class PathSegment {
    // segment type
    private short type;
    //  points 
    private List<Point2D> pointList = new ArrayList<Point2D>(3);
    
    public void setType(short type) {
        this.type = type;
    }
    
    public short getType() {
        return type;
    }
    
    public void addPoint(Point2D p) {
        pointList.add(p);
    }
    
    public Point2D getPoint(int index) {
        return pointList.get(index);
    }
    
    public Point2D removePoint(int index) {
        return pointList.remove(index);
    }
    
    public void clear() {
        
        pointList.clear();
    }
    
    public int getPointCount() {
        return pointList.size();
    }
    
    /**
     * Uses List.indexOf, so equality goes by equals and the first match wins; returns -1 when the
     * point is absent.
     */
    public int indexOfPoint(Point2D p) {
        return pointList.indexOf(p);
    }
}
