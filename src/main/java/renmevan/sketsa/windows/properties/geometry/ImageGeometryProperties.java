package renmevan.sketsa.windows.properties.geometry;

/**
 * Geometry of an image element: x, y, width, height and xlink:href
 */
public class ImageGeometryProperties extends ElementGeometryProperties {

    public ImageGeometryProperties() {
        super("x", "y", "width", "height", "href");
    }

    /** href is a URI and is written as it is; the others are lengths */
    @Override
    protected void validateValue(String name, String value) throws Exception {
        // href is written as typed, without any check; any other name goes through the length
        // check.
        if (!name.equals("href")) {
            super.validateValue(name, value);
        }
    }
}
