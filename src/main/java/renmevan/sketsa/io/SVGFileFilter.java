package renmevan.sketsa.io;

/**
 * A file filter for <code>JFileChooser</code> that accepts folders and SVG files (.svg and
 * .svgz).
 */
public class SVGFileFilter extends DefaultFileFilter {
    
    /** Creates a new instance of SVGFileFilter */
    public SVGFileFilter() {
        // Lower case, so "drawing.SVGZ" is accepted too.
        addExtension("svg"); //NOI18N
        addExtension("svgz"); //NOI18N
        setDescription("SVG Files (*.svg, *.svgz)");
    }
}
