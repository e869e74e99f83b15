package renmevan.sketsa.util;

import java.awt.Dimension;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.apache.batik.parser.AWTPathProducer;
import org.apache.batik.parser.PathParser;
import org.w3c.dom.svg.SVGPathSeg;

public class GeomUtilities {
    
    /**
     * Scale the source into the dest
     * @param src source dimension
     * @param dest destination dimension
     * @return the scale value
     */
    public static double scaleToFit (Dimension src, Dimension dest) {
        double srcW = src.getWidth();
        double srcH = src.getHeight();
        double destW = dest.getWidth();
        double destH = dest.getHeight();
        // Never scales up: a source already smaller than dest returns 1.
        double scale = 1; // default, no scaling
        
        // Picks the longer side first and scales it down to fit; the other side is then checked
        // against the already scaled value and shrunk further if still too large. Example: src
        // 400x100 into 200x200 gives 0.5, height 50 fits, result 0.5.
        if (srcW > srcH) { // landscape
            if (srcW > destW) {
                scale = destW/srcW;
            }
            // srcH is reused as the scaled height so the second test compares against the first
            // scale, and scale *= keeps both reductions.
            srcH *= scale;
            if (srcH > destH) {
                // Example: src 400x300 into 200x100 gives 0.5, scaled height 150 is still over
                // 100, so scale becomes 0.5 * (100/150) = 0.333.
                scale *= destH/srcH;
            }
        } else { // portrait
            if (srcH > destH) {
                scale = destH/srcH;
            }
            srcW *= scale;
            if (srcW > destW) {
                scale *= destW/srcW;
            }
        }
        return scale;
    }
    
    /**
     * Creates a union bounding rectangle from Shapes.
     *
     * @param shapeList a list of shapes
     * @return a Rectangle2D object containing the union of all the bounds
     */
    public static Rectangle2D getBounds2D(List shapeList) {
        // An empty list returns an empty rectangle at the origin.
        Rectangle2D r = new Rectangle2D.Double();

        // The first shape seeds the rectangle so the origin is not forced into the union; if it is
        // null the union starts from the empty rectangle at 0,0.
        if (shapeList.size() > 0) {
            Shape shape = (Shape) shapeList.get(0);
            if (shape != null) {
                r.setRect(shape.getBounds2D());
            }
        }
        
        for (int i = 1; i < shapeList.size(); i++) {
            Shape shape = (Shape) shapeList.get(i);
            if (shape != null) {
                // Later shapes use integer getBounds, so the union may be slightly larger than the
                // exact double bounds.
                Rectangle2D.union(r, shape.getBounds(), r);
            }
        }
        
        return r;
    }
    
    /**
     * Create a Shape from the given svg path string
     * @param pathString - the path string
     * @return the Shape, java.awt.Shape
     */
    public static Shape createShape (String pathString)
    throws IllegalArgumentException {
        
        AWTPathProducer pathHandler = new AWTPathProducer();
        try {
            PathParser pathParser = new PathParser();
            pathParser.setPathHandler(pathHandler);
            // Any parser failure, not only a parse error, is rethrown as IllegalArgumentException
            // carrying only its message.
            pathParser.parse(pathString);
        } catch (Exception ex) { // ParseException or other
            throw new IllegalArgumentException(ex.getMessage());
        } 
        
        return  pathHandler.getShape();
    }
    
    /**
     * Use Douglas-Peucker algorithm to  simplifying a curve. This will
     * resulting the remaining vertices to be  a subset of the original set of
     * vertices.
     *
     * @param tol tolerance in screen pixels.
     * @param pointList original point list
     * @param simplifyList list to add the simplified points to, may be null
     * @return the simplified point list
     */
    public static List<Point2D> simplify(double tol, List<Point2D> pointList, List<Point2D> simplifyList) {
        // When a list is passed in, points are appended to it, so existing contents stay in front.
        List<Point2D> output = simplifyList;
        if (output == null) {
            output = new ArrayList<Point2D>();
        }
        
        SimplifyImpl impl = new SimplifyImpl();
        impl.simplify(tol, pointList, output);
        
        return output;
    }
    
    /**
     * Converts an SVG path command letter to its SVGPathSeg type, or 0 if unknown
     */
    public static int getPathSegType(String type) {
        int segType = 0;
        // Case matters for every letter except z, because both Z and z map to the same close path
        // type.
        if (type.equals("M")) {
            segType = SVGPathSeg.PATHSEG_MOVETO_ABS;
        } else if (type.equals("m")) {
            segType = SVGPathSeg.PATHSEG_MOVETO_REL;
        } else if (type.equalsIgnoreCase("z")) {
            segType = SVGPathSeg.PATHSEG_CLOSEPATH;
        } else if (type.equals("A")) {
            segType = SVGPathSeg.PATHSEG_ARC_ABS;
        } else if (type.equals("a")) {
            segType = SVGPathSeg.PATHSEG_ARC_REL;
        } else if (type.equals("L")) {
            segType = SVGPathSeg.PATHSEG_LINETO_ABS;
        } else if (type.equals("l")) {
            segType = SVGPathSeg.PATHSEG_LINETO_REL;
        } else if (type.equals("H")) {
            segType = SVGPathSeg.PATHSEG_LINETO_HORIZONTAL_ABS;
        } else if (type.equals("h")) {
            segType = SVGPathSeg.PATHSEG_LINETO_HORIZONTAL_REL;
        } else if (type.equals("V")) {
            segType = SVGPathSeg.PATHSEG_LINETO_VERTICAL_ABS;
        } else if (type.equals("v")) {
            segType = SVGPathSeg.PATHSEG_LINETO_VERTICAL_REL;
        } else if (type.equals("C")) {
            segType = SVGPathSeg.PATHSEG_CURVETO_CUBIC_ABS;
        } else if (type.equals("c")) {
            segType = SVGPathSeg.PATHSEG_CURVETO_CUBIC_REL;
        } else if (type.equals("S")) {
            segType = SVGPathSeg.PATHSEG_CURVETO_CUBIC_SMOOTH_ABS;
        } else if (type.equals("s")) {
            segType = SVGPathSeg.PATHSEG_CURVETO_CUBIC_SMOOTH_REL;
        } else if (type.equals("Q")) {
            segType = SVGPathSeg.PATHSEG_CURVETO_QUADRATIC_ABS;
        } else if (type.equals("q")) {
            segType = SVGPathSeg.PATHSEG_CURVETO_QUADRATIC_REL;
        } else if (type.equals("T")) {
            segType = SVGPathSeg.PATHSEG_CURVETO_QUADRATIC_SMOOTH_ABS;
        } else if (type.equals("t")) {
            segType = SVGPathSeg.PATHSEG_CURVETO_QUADRATIC_SMOOTH_REL;
        }
        
        return segType;
    }
    
    /**
     * Private implementation
     */
    private static class SimplifyImpl {
        public SimplifyImpl() {
            
        }
        
        /**
         * Tolerance is squared once so all distance checks can stay in squared form and skip
         * square roots.
         */
        public void simplify(double tol, List<Point2D> orig, List<Point2D> simplify) {
            double tol2 = tol * tol;
            // Needs at least one point: an empty list fails on mk[0] below.
            int n = orig.size();
            boolean []mk = new boolean[n];
            for (int c = 0; c < mk.length; c++) {
                mk[c] = false;
            }
            
            // First and last points are always kept; the recursion only decides the vertices
            // between them.
            mk[0] = true;
            mk[n-1] = true;
            
            simplifyDP(tol2, orig, 0, n-1, mk);
            int m = 0;
            // Points are copied in original order because the marks, not the recursion order,
            // decide the output.
            for (int i = 0; i < n; i++) {
                if (mk[i]) {
                    simplify.add(orig.get(i));
                }
            }
        }
        
        private void simplifyDP(double tol2, List points, int j, int k, boolean[] mk) {
            // With fewer than one vertex between j and k there is nothing to drop.
            if (k <= j + 1) { // there is nothing to simplify
                return;
            }
            
            // check for adequate approximation by segment S from v[j] to v[k]
            int maxi = j;           // index of vertex farthest from S
            double maxd2 = 0;         // distance squared of farthest vertex
            Point2D start = (Point2D)points.get(j);
            Point2D end = (Point2D)points.get(k);
            Point2D u = segmentDirection(end, start);
            double cu = dot(u, u);
            Point2D pb = new Point2D.Double(); // base of perpendicular from vi to S
            
            Point2D vi; // current vertex
            for (int i = j + 1; i < k; i++) {
                // compute distance squared
                vi = (Point2D)points.get(i);
                Point2D w = segmentDirection(vi, start);
                double cw = dot(w, u);
                double dv2;
                // Vertices whose projection falls before the start or past the end are measured to
                // that endpoint, not to the infinite line.
                if (cw <= 0) {
                    dv2 = vi.distanceSq(start.getX(), start.getY());
                } else if (cw > cu) {
                    dv2 = vi.distanceSq(end.getX(), end.getY());
                } else {
                    double b;
                    // A zero length segment (start equals end) would divide by zero; b = 0
                    // measures from the start point instead.
                    if(cu != 0.0f){
                        b = cw / cu;
                    }else{
                        b = 0.0f;
                    }
                    double x, y;
                    x = start.getX() + (b * u.getX());
                    y = start.getY() + (b * u.getY());
                    pb.setLocation(x, y);
                    dv2 = vi.distanceSq(pb.getX(), pb.getY());
                }
                
                if (dv2 > maxd2) { // vi is a new max vertex
                    maxi = i;
                    maxd2 = dv2;
                }
            }
            // Only a vertex farther than the tolerance is kept, which then splits the range; if
            // none is, all inner vertices are dropped.
            if (maxd2 > tol2) {    // error is worse than the tolerance
                // split the polyline at the farthest vertex from S
                mk[maxi] = true;      // mark v[maxi] for the simplified polyline
                // recursively simplify the two subpolylines at v[maxi]
                simplifyDP(tol2, points, j, maxi, mk);  // polyline v[j] to v[maxi]
                simplifyDP(tol2, points, maxi, k, mk);  // polyline v[maxi] to v[k]
            }
            // else the approximation is OK, so ignore intermediate vertices
        }
        
        private Point2D segmentDirection(Point2D point1, Point2D point2) {
            double x = point1.getX() - point2.getX();
            double y = point1.getY() - point2.getY();
            Point2D point = new Point2D.Double(x, y);
            return point;
        }
        
        private double dot(Point2D point1, Point2D point2) {
            double d = point1.getX()*point2.getX() +
                    point1.getY()*point2.getY();
            return d;
        }
    }
}
