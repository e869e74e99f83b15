package renmevan.sketsa.io;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileFilter;

import renmevan.sketsa.util.IOUtilities;

/**
 * A file filter for <code>JFileChooser</code> that accepts folders and the files with one of
 * the added extensions, ignoring case.
 */
public class DefaultFileFilter extends FileFilter {
    
    private List<String> extensions = new ArrayList<String>();
    private String description;
    
    /** Creates a new instance of DefaultFileFilter */
    public DefaultFileFilter() {
    }
    
    /** Adds an accepted extension.
     * @param extension the extension without the dot, e.g. "svg"
     */
    public void addExtension(String extension) {
        // Stored in lower case, so "SVG" and "svg" both match; an extension added twice is still
        // matched.
        extensions.add(extension.toLowerCase());
    }
    
    public void setDescription(String description) {
        this.description = description;
    }
    
    @Override
    public String getDescription() {
        // null until setDescription is called.
        return description;
    }
    
    @Override
    public boolean accept(File f) {
        if (f.isDirectory()) {
            // Folders always pass, so the user can still move through them in the chooser.
            return true;
        }
        // getExtension gives the extension in lower case, or null
        return extensions.contains(IOUtilities.getExtension(f));
    }
}
