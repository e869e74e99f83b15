package renmevan.sketsa.windows.defs.pattern;

import renmevan.sketsa.windows.defs.AbstractResourceProperties;

/**
 * Properties of a pattern element: x, y, width, height and patternUnits.
 *
 */
public class PatternProperties extends AbstractResourceProperties {

    public PatternProperties() {
        addAttributeFields("x", "y", "width", "height");
        // patternUnits is the only choice list; the four geometry values are free text fields.
        addAttributeCombo("patternUnits", "objectBoundingBox", "userSpaceOnUse");
    }
}
