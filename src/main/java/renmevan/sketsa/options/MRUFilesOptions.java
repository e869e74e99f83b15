package renmevan.sketsa.options;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

/**
 * The most recently used files, the most recent first, stored under the "mru-files" preference
 * node as file0, file1, ...
 */
public class MRUFilesOptions extends AbstractOptions {
    
    private static MRUFilesOptions instance = new MRUFilesOptions(); //single instance
    
    static public final String FILE_LIST_PROPERTY = "file_list";
    private static final String FILE_PROPERTY = "file";
    
    /**
     * Return reference to this singleton class
     *
     * @return instance of the MRUFilesOptions
     */
    public static MRUFilesOptions getInstance() {
        return instance;
    }
    
    private List<String> fileList;
    private int maxSize = 8;
    
    protected MRUFilesOptions() {
        this.nodeName = "mru-files";
        
        fileList = new ArrayList<String>(maxSize);
        Preferences prefs = getPreferences();
        // At most maxSize entries are read, stopping at the first missing index.
        for (int i = 0; i < maxSize; i++) {
            String str = prefs.get(FILE_PROPERTY + i, null);
            if (str == null) break;
            fileList.add(str);
        }
    }
    
    /** Adds the file as the most recent one. A file already in the list moves to the front, and
     * the oldest file drops out once the list is full.
     * @param path the absolute path of the file
     */
    public void addFile(String path) {
        // The old value is a copy taken before the change. The new value is also a copy, so
        // listeners never get the live list.
        List<String> old = new ArrayList<String>(fileList);
        // Removing an equal string first keeps a path from appearing twice.
        fileList.remove(path);
        fileList.add(0, path);
        // With maxSize 8, a ninth distinct path drops the last, oldest entry.
        while (fileList.size() > maxSize) {
            fileList.remove(fileList.size() - 1);
        }
        
        firePropertyChange(FILE_LIST_PROPERTY, old, new ArrayList<String>(fileList));
        Preferences prefs = getPreferences();
        for (int i = 0; i < fileList.size(); i++) {
            prefs.put(FILE_PROPERTY + i, fileList.get(i));
        }
    }
}
