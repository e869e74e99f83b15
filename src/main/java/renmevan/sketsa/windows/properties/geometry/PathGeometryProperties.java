package renmevan.sketsa.windows.properties.geometry;

import renmevan.sketsa.util.DataTypeUtilities;

/**
 * Geometry of a path element: d
 */
public class PathGeometryProperties extends ElementGeometryProperties {

    public PathGeometryProperties() {
        super("d");
    }

    /** d is path data */
    @Override
    protected void validateValue(String name, String value) throws Exception {
        // name is not checked, since d is the only field of this panel.
        DataTypeUtilities.validatePathData(value);
    }
}
