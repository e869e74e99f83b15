package renmevan.sketsa.io;

import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.filechooser.FileView;

import renmevan.sketsa.util.IOUtilities;

/**
 * The <code>SVGFileView</code> describes a class that descends from the
 * <code>FileView</code> class which enables the <code>JFileChooser</code> class to present SVG files in a 
 * sensible manner within its GUI by providing object such as an appropriate icon.
 *
 */
public class SVGFileView extends FileView {
    
    /** Creates a new instance of SVGFileView */
    public SVGFileView() {
    }

    /**
     * The icon is loaded once per view from the classpath and shared by every matching file.
     */
    protected ImageIcon svgIcon = new ImageIcon(getClass().getResource("/renmevan/sketsa/loaders/svg-icon.png"));
    /**
     * Only the extension decides, so a file named .svg or .svgz gets the icon whatever its
     * content; returning null lets the chooser use its default icon.
     */
    public Icon getIcon(File f) {
        String extension = IOUtilities.getExtension(f);
        if (extension == null) {
            // e.g. directories
            return null;
        }
        
        // normal case
        if (extension.equalsIgnoreCase("svg") || extension.equalsIgnoreCase("svgz")) {
            return svgIcon;
        }
        return null;
    }

}
