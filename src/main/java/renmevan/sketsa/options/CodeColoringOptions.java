package renmevan.sketsa.options;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

/**
 * The class that provides option settings to configure syntax colouring.
 *
 */
public class CodeColoringOptions extends AbstractOptions {

    /**
     * Created when the class loads, which reads all syntax settings from preferences at once.
     */
    private static CodeColoringOptions instance = new CodeColoringOptions();

    /** Return reference to this singleton class
     * @return instance of CodeColoringOptions
     */
    public static CodeColoringOptions getInstance() {
        return instance;
    }
    
    static public final String SYNTAX_FONT_MAP_PROPERTY = "syntax_font_map";
    static public final String SYNTAX_FOREGROUND_MAP_PROPERTY = "syntax_foreground_map";

    /**
     * Suffixes appended to a syntax name to form a preference key and property name, e.g.
     * "comment_font".
     */
    public static final String SYNTAX_FONT_PROPERTY = "_font" ;
    public static final String SYNTAX_FOREGROUND_PROPERTY = "_foreground" ;
 
    private Map<String, Color> syntaxForegroundMap = null;
    private Map<String, Font> syntaxFontMap  = null;
    
    /** Creates a new instance of CodeColoringOptions */
    protected CodeColoringOptions() {
        nodeName = "code-coloring";
        syntaxForegroundMap = new HashMap<>();
        syntaxFontMap = new HashMap<>();
        retrieve();
    }
    
    /** Gets the font foreground of the specified syntax type.
     * @param syntaxName The syntax name.
     * @return The font foreground of the specified syntax.
     */
    public Color getSyntaxForeground(String syntaxName) {
        // Returns null for a syntax name that has no entry.
        return syntaxForegroundMap.get(syntaxName);
    }
    
    /** Sets the font foreground of the specified syntax name.
     * @param syntaxName the syntax name.
     * @param color the color.
     */
    public void setSyntaxForeground(String syntaxName, Color color) {
        Color old = getSyntaxForeground(syntaxName); 
        syntaxForegroundMap.put(syntaxName, color);
        // The event name is per syntax, e.g. "element_foreground", so listeners can tell which
        // entry changed.
        firePropertyChange(syntaxName + SYNTAX_FOREGROUND_PROPERTY, old, color);
        // Every single change rewrites all entries of both maps to preferences.
        store();
    }
    
    /** Gets the font of the specified syntax name.
     * @param syntaxName The syntax name.
     * @return Font of the specified syntax name.
     */
    public Font getSyntaxFont(String syntaxName) {
        return syntaxFontMap.get(syntaxName);
    }
    
    /** Sets the font of the specified syntax name.
     * @param syntaxName The specified syntax name.
     * @param font The font.
     */
    public void setSyntaxFont(String syntaxName, Font font) {
        Font old = getSyntaxFont(syntaxName);
        syntaxFontMap.put(syntaxName, font);
        firePropertyChange(syntaxName + SYNTAX_FONT_PROPERTY, old, font);
        store();
    }
    
    /** Gets the font syntax option map.
     * @return The font syntax option map <code>Map</code>.
     */
    public Map<String, Font> getSyntaxFontMap() {
        // The live map is returned; changes to it skip events and saving until the next store.
        return syntaxFontMap;
    }
    
    /** Sets the font syntax option map.
     * @param syntaxFontMap The font syntax option map <code>Map</code>.
     */
    public void setSyntaxFontMap(Map<String, Font> syntaxFontMap) {
        Map<String, Font> old = this.syntaxFontMap;
        // The given map is kept by reference and becomes the backing map; a null map would make
        // store fail.
        this.syntaxFontMap = syntaxFontMap;
        firePropertyChange(SYNTAX_FONT_MAP_PROPERTY, old, syntaxFontMap);
        store();
    }
    
    /** Gets the font foreground syntax option map.
     * @return The font foreground syntax option map <code>Map</code>
     */
    public Map<String, Color> getSyntaxForegroundMap() {
        return syntaxForegroundMap;
    }
    
    /** Sets the font foreground syntax option map.
     * @param syntaxForegroundMap The font foreground syntax option map <code>Map</code>.
     */
    public void setSyntaxForegroundMap(Map<String, Color> syntaxForegroundMap) {
        Map<String, Color> old = this.syntaxForegroundMap;
        this.syntaxForegroundMap = syntaxForegroundMap;
        firePropertyChange(SYNTAX_FOREGROUND_MAP_PROPERTY, old, syntaxForegroundMap);
        store();
    }
    
    /**
     * Writes one key per entry; keys removed from a map are left in preferences.
     */
    protected void store() {
        Preferences prefs = getPreferences();
        String syntaxName;
        Font font;
        Color fontForeground;
        
        for (String name : syntaxFontMap.keySet()) {
            syntaxName = name;
            font = syntaxFontMap.get(name);
            prefs.put(syntaxName  + SYNTAX_FONT_PROPERTY,
                    OptionsUtilities.fontToString(font));
        }
        
        for (String name : syntaxForegroundMap.keySet()) {
            syntaxName = name;
            fontForeground = syntaxForegroundMap.get(name);
            prefs.put(syntaxName  + SYNTAX_FOREGROUND_PROPERTY,
                    OptionsUtilities.colorToString(fontForeground));
        }
    }
    
    protected void retrieve() {
        Preferences prefs = getPreferences();
        String syntaxName;
        Font font;
        Color fontForeground;
        
        // Default size is 13, or 14 when the screen is at least 1280 wide or 1024 high; any
        // failure to read the screen keeps 13.
        int defaultFontSize = 13;
        try {
            // get the default monospaced font size
            Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
            if (size.width >= 1280 || size.height >= 1024)
                defaultFontSize = 14;
        } catch (Exception ex) {
        
        }
        
        Font defaultFont = new Font(Font.MONOSPACED, Font.PLAIN, defaultFontSize);
        
        /*** DEFAULT ***/
        syntaxName = "default";
        // Each syntax entry uses its stored font and color; if either conversion throws, both fall
        // back to the entry's defaults together.
        try{
            font = OptionsUtilities.stringToFont(
                prefs.get(syntaxName  + SYNTAX_FONT_PROPERTY, null));

            fontForeground = OptionsUtilities.stringToColor(
                prefs.get(syntaxName + SYNTAX_FOREGROUND_PROPERTY, null));

        } catch (Exception ex) {
            // failed, use default
            font = defaultFont;
            fontForeground = Color.BLACK;
        }
        syntaxFontMap.put(syntaxName, font);
        syntaxForegroundMap.put(syntaxName, fontForeground);
        
        /*** XML_DECLARATION_COLORING ***/
        syntaxName = "xml_declaration";
        try{
            font = OptionsUtilities.stringToFont(
                prefs.get(syntaxName  + SYNTAX_FONT_PROPERTY, null));

            fontForeground = OptionsUtilities.stringToColor(
                prefs.get(syntaxName + SYNTAX_FOREGROUND_PROPERTY, null));

        } catch (Exception ex) {
            // failed, use default
            font = defaultFont.deriveFont(Font.BOLD);
            fontForeground = new Color(0, 0, 124);
        }
        syntaxFontMap.put(syntaxName, font);
        syntaxForegroundMap.put(syntaxName, fontForeground);
        
        /*** DOCTYPE_COLORING ***/
        syntaxName = "doctype";
        try{
            font = OptionsUtilities.stringToFont(
                prefs.get(syntaxName  + SYNTAX_FONT_PROPERTY, null));

            fontForeground = OptionsUtilities.stringToColor(
                prefs.get(syntaxName + SYNTAX_FOREGROUND_PROPERTY, null));

        } catch (Exception ex) {
            // failed, use default
            font = defaultFont.deriveFont(Font.BOLD);
            fontForeground = new Color(0, 0, 124);
        }
        syntaxFontMap.put(syntaxName, font);
        syntaxForegroundMap.put(syntaxName, fontForeground);
        
        /*** COMMENT_COLORING ***/
        syntaxName = "comment";
        try{
            font = OptionsUtilities.stringToFont(
                prefs.get(syntaxName  + SYNTAX_FONT_PROPERTY, null));

            fontForeground = OptionsUtilities.stringToColor(
                prefs.get(syntaxName + SYNTAX_FOREGROUND_PROPERTY, null));

        } catch (Exception ex) {
            // failed, use default
            font = defaultFont;
            fontForeground = new Color(128, 128, 128);
        }
        syntaxFontMap.put(syntaxName, font);
        syntaxForegroundMap.put(syntaxName, fontForeground);
        
        /*** ELEMENT_COLORING ***/
        syntaxName = "element";
        try{
            font = OptionsUtilities.stringToFont(
                prefs.get(syntaxName  + SYNTAX_FONT_PROPERTY, null));

            fontForeground = OptionsUtilities.stringToColor(
                prefs.get(syntaxName + SYNTAX_FOREGROUND_PROPERTY, null));

        } catch (Exception ex) {
            // failed, use default
            font = defaultFont;
            fontForeground = new Color(0, 0, 255);
        }
        syntaxFontMap.put(syntaxName, font);
        syntaxForegroundMap.put(syntaxName, fontForeground);
        
        /*** CHARACTER_DATA_COLORING ***/
        syntaxName = "character_data";
        try{
            font = OptionsUtilities.stringToFont(
                prefs.get(syntaxName  + SYNTAX_FONT_PROPERTY, null));

            fontForeground = OptionsUtilities.stringToColor(
                prefs.get(syntaxName + SYNTAX_FOREGROUND_PROPERTY, null));

        } catch (Exception ex) {
            // failed, use default
            font = defaultFont;
            fontForeground = Color.BLACK;
        }
        syntaxFontMap.put(syntaxName, font);
        syntaxForegroundMap.put(syntaxName, fontForeground);
        
        /*** ATTRIBUTE_NAME_COLORING ***/
        syntaxName = "attribute_name";
        try{
            font = OptionsUtilities.stringToFont(
                prefs.get(syntaxName  + SYNTAX_FONT_PROPERTY, null));

            fontForeground = OptionsUtilities.stringToColor(
                prefs.get(syntaxName + SYNTAX_FOREGROUND_PROPERTY, null));

        } catch (Exception ex) {
            // failed, use default
            font = defaultFont;
            fontForeground = new Color(0, 124, 0);
        }
        syntaxFontMap.put(syntaxName, font);
        syntaxForegroundMap.put(syntaxName, fontForeground);
        
        /*** ATTRIBUTE_VALUE_COLORING ***/
        syntaxName = "attribute_value";
        try{
            font = OptionsUtilities.stringToFont(
                prefs.get(syntaxName  + SYNTAX_FONT_PROPERTY, null));

            fontForeground = OptionsUtilities.stringToColor(
                prefs.get(syntaxName + SYNTAX_FOREGROUND_PROPERTY, null));

        } catch (Exception ex) {
            // failed, use default
            font = defaultFont;
            fontForeground = new Color(153, 0, 107);
        }
        syntaxFontMap.put(syntaxName, font);
        syntaxForegroundMap.put(syntaxName, fontForeground);
        
        /*** CDATA_SECTION_COLORING ***/
        syntaxName = "cdata";
        try{
            font = OptionsUtilities.stringToFont(
                prefs.get(syntaxName  + SYNTAX_FONT_PROPERTY, null));

            fontForeground = OptionsUtilities.stringToColor(
                prefs.get(syntaxName + SYNTAX_FOREGROUND_PROPERTY, null));

        } catch (Exception ex) {
            // failed, use default
            font = defaultFont;
            fontForeground = new Color(124, 98, 0);
        }
        syntaxFontMap.put(syntaxName, font);
        syntaxForegroundMap.put(syntaxName, fontForeground);
    }
}
