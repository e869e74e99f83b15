package renmevan.sketsa.util;

import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;

import org.openide.util.NbPreferences;

/**
 * IO utility class: the shared file chooser and the folder it opens in.
 */
public class IOUtilities {
    
    /**
     * This is the key under which the folder is stored in the module's preferences.
     */
    private static final String USER_DIR_PROPERTY = "user_dir";
    
    /** The folder the file chooser opens in */
    private static File userDir;
    
    private static JFileChooser fileChooser;
    
    /** This is a utility class private constructor  */
    private IOUtilities() {
    }
    
    /**
     * Return the shared file chooser, set to the remembered folder. The filters and the selected
     * file left by the last use are cleared; the caller sets up the rest.
     *
     * @return the file chooser
     */
    public static JFileChooser getFileChooser() {
        // The chooser is made once and shared by every caller. Filters and the selection otherwise
        // carry over between uses, which is why they are reset below.
        if (fileChooser == null) {
            fileChooser = new JFileChooser();
        }
        fileChooser.resetChoosableFileFilters();
        // null alone leaves the last name in the name field, the empty file clears it
        fileChooser.setSelectedFile(new File(""));
        fileChooser.setSelectedFile(null);
        // userDir stays null until setUserDir is called. JFileChooser takes null as the user's
        // default directory.
        fileChooser.setCurrentDirectory(userDir);
        return fileChooser;
    }
    
    /**
     * Remembers the folder of the file (or the folder itself) for the file chooser, also for
     * the next sessions. Null sets the folder remembered last time, or the user's home folder.
     *
     * @param file the chosen file, or null
     */
    public static void setUserDir(File file) {
        Preferences prefs = NbPreferences.forModule(IOUtilities.class);
        if (file == null) {
            userDir = new File(prefs.get(USER_DIR_PROPERTY, System.getProperty("user.home")));
        } else {
            // getAbsoluteFile gives a bare name such as "a.svg" a parent folder.
            userDir = file.isDirectory() ? file : file.getAbsoluteFile().getParentFile();
            prefs.put(USER_DIR_PROPERTY, userDir.getPath());
        }
    }
    
    /**
     * Return the extension of the file in lower case, without the dot
     *
     * @param file the file
     * @return the extension, or null for a folder or a name without one
     */
    public static String getExtension(File file) {
        if (file.isDirectory()) {
            return null;
        }
        String name = file.getName();
        int i = name.lastIndexOf('.');
        // No dot, a leading dot (".hidden") or a trailing dot ("a.") gives null. "Logo.SVG" gives
        // "svg".
        if (i <= 0 || i == name.length() - 1) {
            return null;
        }
        return name.substring(i + 1).toLowerCase();
    }
}
