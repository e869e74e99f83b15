package renmevan.sketsa.windows.properties.geometry;

import renmevan.sketsa.util.DataTypeUtilities;

/**
 * Geometry of a text element: x and y, each a list of lengths
 */
public class TextGeometryProperties extends ElementGeometryProperties {

    public TextGeometryProperties() {
        super("x", "y");
    }

    /** x and y of text may hold one length per character */
    @Override
    protected void validateValue(String name, String value) throws Exception {
        // name is not checked: both x and y take a list, for example "10 20 30".
        DataTypeUtilities.validateLengthList(value);
    }
}
