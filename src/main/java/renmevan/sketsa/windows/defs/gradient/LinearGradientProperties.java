package renmevan.sketsa.windows.defs.gradient;

/**
 * Properties of a linearGradient element: x1, y1, x2, y2, units, spread method and stops.
 *
 */
public class LinearGradientProperties extends GradientProperties {

    public LinearGradientProperties() {
        // Only the line's end points are text fields; units, spread method and stops come from the
        // base class.
        super("x1", "y1", "x2", "y2");
    }
}
