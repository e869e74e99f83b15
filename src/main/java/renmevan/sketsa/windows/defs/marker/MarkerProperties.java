package renmevan.sketsa.windows.defs.marker;

import renmevan.sketsa.util.DataTypeUtilities;
import renmevan.sketsa.windows.defs.AbstractResourceProperties;

/**
 * Properties of a marker element: refX, refY, markerWidth, markerHeight, markerUnits and orient.
 *
 */
public class MarkerProperties extends AbstractResourceProperties {

    public MarkerProperties() {
        addAttributeFields("refX", "refY", "markerWidth", "markerHeight");
        addAttributeCombo("markerUnits", "strokeWidth", "userSpaceOnUse");
        // Added after the markerUnits combo, so orient is the last field to be created.
        addAttributeFields("orient");
    }

    /** orient is "auto" or an angle; the others are lengths */
    @Override
    protected void validateValue(String name, String value) throws Exception {
        if (!name.equals("orient")) {
            super.validateValue(name, value);
        } else if (!value.equals("auto")) {
            DataTypeUtilities.validateNumber(value);
        }
    }
}
