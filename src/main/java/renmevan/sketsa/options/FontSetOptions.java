package renmevan.sketsa.options;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

/**
 * The font sets offered for text, each an ordered list of font family names, e.g.
 * [Arial, Helvetica, sans-serif]. Stored under the "font-set" preference node as set0, set1, ...
 * with the names of a set joined by ", ".
 */
public class FontSetOptions extends AbstractOptions {
    
    private static FontSetOptions instance = new FontSetOptions(); //single instance
    
    static public final String FONT_SET_LIST_PROPERTY = "font_set_list";
    private static final String SET_PROPERTY = "set";
    
    /**
     * Return reference to this singleton class
     *
     * @return instance of the FontSetOptions
     */
    public static FontSetOptions getInstance() {
        return instance;
    }
    
    private List<List<String>> fontSetList;
    
    protected FontSetOptions() {
        this.nodeName = "font-set";
        
        fontSetList = new ArrayList<List<String>>();
        // the sets a new user starts with, until a list is stored
        String[] defaultSets = {"Times New Roman, Times, serif", "Arial, Helvetica, sans-serif",
                "Courier New, Courier, monospace"};
        Preferences prefs = getPreferences();
        // Only the presence of set0 decides between stored and default sets. A stored list is read
        // up to its first gap, so set0, set1, set3 gives two sets.
        boolean stored = prefs.get(SET_PROPERTY + 0, null) != null;
        for (int i = 0; ; i++) {
            String str = stored ? prefs.get(SET_PROPERTY + i, null)
                    : (i < defaultSets.length ? defaultSets[i] : null);
            if (str == null) break;
            List<String> set = new ArrayList<String>();
            // Names are split on commas and trimmed, and empty pieces are dropped: "Arial,,
            // Helvetica " gives [Arial, Helvetica].
            for (String name : str.split(",")) {
                if (name.trim().length() > 0) set.add(name.trim());
            }
            fontSetList.add(set);
        }
    }
    
    /** Gets the font set list.
     * @return the list of font sets
     */
    public List<List<String>> getFontSetList() {
        return fontSetList;
    }
    
    /** Sets the font set list. The list is kept as given and written to the preferences.
     * @param fontSetList the list of font sets
     */
    public void setFontSetList(List<List<String>> fontSetList) {
        List<List<String>> old = this.fontSetList;
        // The caller's list is kept by reference, so later changes the caller makes to it also
        // change this option's value.
        this.fontSetList = fontSetList;
        
        firePropertyChange(FONT_SET_LIST_PROPERTY, old, fontSetList);
        Preferences prefs = getPreferences();
        // Writing an empty list leaves no set0, so the next start falls back to the default sets.
        int i = 0;
        for (List<String> set : fontSetList) {
            prefs.put(SET_PROPERTY + i++, String.join(", ", set));
        }
        // remove the entries left from a longer list
        while (prefs.get(SET_PROPERTY + i, null) != null) {
            prefs.remove(SET_PROPERTY + i++);
        }
    }
}
