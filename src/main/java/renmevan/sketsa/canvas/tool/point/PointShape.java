package renmevan.sketsa.canvas.tool.point;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A point that is also a Shape: the handle square of the given size centred on
 * the point, so it can be painted and hit tested.
 */
public class PointShape extends Point2D.Double implements Shape {
    
    /** the width and height of the handle square */
    protected double size;
    
    /**
     * Creates a new PointShape
     * @param x the x coordinate
     * @param y the y coordinate
     * @param size the width and height of the handle square
     */
    public PointShape(double x, double y, double size) {
        // size is taken as is: a size of 0 gives an empty handle that contains no point.
        super(x, y);
        this.size = size;
    }
    
    /** Returns the handle square, computed from the current x and y */
    protected Rectangle2D getHandle() {
        // The square is built from the current x and y on every call, so moving the point moves
        // its handle. Example: x=10, y=20, size=6 gives a square from (7,17) to (13,23).
        return new Rectangle2D.Double(x - size/2, y - size/2, size, size);
    }
    
    // -- Shape interface
    public Rectangle getBounds() {
        // Rounded out to whole pixels that enclose the whole square.
        return getHandle().getBounds();
    }
    
    public Rectangle2D getBounds2D() {
        return getHandle();
    }
    
    public boolean contains(double x, double y) {
        // Hit tests use the handle square, not the bare point, so a click up to size/2 away still
        // hits.
        return getHandle().contains(x, y);
    }
    
    public boolean contains(Point2D p) {
        return getHandle().contains(p);
    }
    
    public boolean intersects(double x, double y, double w, double h) {
        return getHandle().intersects(x, y, w, h);
    }
    
    public boolean intersects(Rectangle2D r) {
        return getHandle().intersects(r);
    }
    
    public boolean contains(double x, double y, double w, double h) {
        return getHandle().contains(x, y, w, h);
    }
    
    public boolean contains(Rectangle2D r) {
        return getHandle().contains(r);
    }
    
    public PathIterator getPathIterator(AffineTransform at) {
        return getHandle().getPathIterator(at);
    }
    
    public PathIterator getPathIterator(AffineTransform at, double flatness) {
        return getHandle().getPathIterator(at, flatness);
    }
}
