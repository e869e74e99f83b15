package renmevan.sketsa.windows.properties.geometry;

/**
 * Geometry of a circle element: cx, cy and r
 */
public class CircleGeometryProperties extends ElementGeometryProperties {

    public CircleGeometryProperties() {
        // cx, cy, then r, one field each; all three are checked as lengths.
        super("cx", "cy", "r");
    }
}
