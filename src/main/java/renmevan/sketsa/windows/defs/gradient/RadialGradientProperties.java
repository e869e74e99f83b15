package renmevan.sketsa.windows.defs.gradient;

/**
 * Properties of a radialGradient element: cx, cy, r, fx, fy, units, spread method and stops.
 *
 */
public class RadialGradientProperties extends GradientProperties {

    public RadialGradientProperties() {
        // The focus fields fx and fy come after r; units, spread method and stops come from the
        // base class.
        super("cx", "cy", "r", "fx", "fy");
    }
}
