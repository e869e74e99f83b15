package renmevan.sketsa.windows.properties.geometry;

/**
 * Geometry of an ellipse element: cx, cy, rx and ry
 */
public class EllipseGeometryProperties extends ElementGeometryProperties {

    public EllipseGeometryProperties() {
        // Four fields in this order, each checked as a length by the base class.
        super("cx", "cy", "rx", "ry");
    }
}
