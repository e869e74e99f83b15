package renmevan.sketsa.windows.properties.geometry;

import java.text.ParseException;

import renmevan.sketsa.util.DataTypeUtilities;

/**
 * Geometry of a nested svg element: x, y, width, height and viewBox
 */
public class SVGGeometryProperties extends ElementGeometryProperties {

    public SVGGeometryProperties() {
        super("x", "y", "width", "height", "viewBox");
    }

    /** viewBox must be four numbers: min-x, min-y, width and height */
    @Override
    protected void validateValue(String name, String value) throws Exception {
        if (!name.equals("viewBox")) {
            super.validateValue(name, value);
            return;
        }
        // Split into its parts. For example, "0 0 100 50" gives four parts, and each is then
        // checked as a number.
        String[] strs = DataTypeUtilities.parseViewBox(value);
        if (strs.length != 4) {
            // Three or five parts are rejected too; the offset -1 gives no position in the text.
            throw new ParseException("Invalid viewBox value: \"" + value + "\"", -1);
        }
        for (int i = 0; i < strs.length; i++) {
            DataTypeUtilities.validateNumber(strs[i]);
        }
    }
}
