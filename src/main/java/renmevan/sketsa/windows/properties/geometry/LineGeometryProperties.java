package renmevan.sketsa.windows.properties.geometry;

/**
 * Geometry of a line element: x1, y1, x2 and y2
 */
public class LineGeometryProperties extends ElementGeometryProperties {

    public LineGeometryProperties() {
        // Both end points as four length fields, in this order.
        super("x1", "y1", "x2", "y2");
    }
}
