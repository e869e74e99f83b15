package renmevan.sketsa.windows.properties.geometry;

/**
 * Geometry of a rect element: x, y, width, height, rx and ry
 */
public class RectangleGeometryProperties extends ElementGeometryProperties {

    public RectangleGeometryProperties() {
        // Six fields, all checked as lengths, rx and ry included.
        super("x", "y", "width", "height", "rx", "ry");
    }
}
