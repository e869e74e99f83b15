package renmevan.sketsa.windows.properties.geometry;

/**
 * Empty geometry panel, shown for the root svg, for several selected objects and for element
 * kinds without a panel of their own
 */
public class DefaultElementGeometryProperties extends ElementGeometryProperties {

    public DefaultElementGeometryProperties() {
        // No attribute names, so this panel shows no fields and never writes to an element.
        super();
    }
}
