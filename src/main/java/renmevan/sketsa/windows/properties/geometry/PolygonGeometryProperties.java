package renmevan.sketsa.windows.properties.geometry;

import renmevan.sketsa.util.DataTypeUtilities;

/**
 * Geometry of a polygon element: points
 */
public class PolygonGeometryProperties extends ElementGeometryProperties {

    public PolygonGeometryProperties() {
        super("points");
    }

    /** points is a list of coordinate pairs */
    @Override
    protected void validateValue(String name, String value) throws Exception {
        // name is not checked: points is the only field, and a bad list throws and is shown as an
        // error.
        DataTypeUtilities.validatePointList(value);
    }
}
