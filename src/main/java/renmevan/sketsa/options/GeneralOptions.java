package renmevan.sketsa.options;

import java.util.prefs.Preferences;

/**
 * The general option settings: the undo limit and the default size of a new SVG document,
 * stored under the "general" preference node.
 */
public class GeneralOptions extends AbstractOptions {
    
    /**
     * Built when the class is initialized, so the preferences are read the first time the class is
     * used.
     */
    private static GeneralOptions instance = new GeneralOptions(); //single instance
    
    static public final String UNDO_LIMIT_PROPERTY = "undo_limit";
    static public final String DEFAULT_SVG_WIDTH_PROPERTY = "default_svg_width";
    static public final String DEFAULT_SVG_HEIGHT_PROPERTY = "default_svg_height";
    
    /**
     * Return reference to this singleton class
     *
     * @return instance of the GeneralOptions
     */
    public static GeneralOptions getInstance() {
        return instance;
    }
    
    private int undoLimit;
    private float defaultSVGWidth;
    private float defaultSVGHeight;
    
    /**
     * The stored values are read once here. Later changes go only through the setters, which also
     * write them back.
     */
    protected GeneralOptions() {
        this.nodeName = "general";
        
        Preferences prefs = getPreferences();
        // Missing keys give 100 edits and an 800 x 600 document.
        this.undoLimit = prefs.getInt(UNDO_LIMIT_PROPERTY, 100);
        this.defaultSVGWidth = prefs.getFloat(DEFAULT_SVG_WIDTH_PROPERTY, 800f);
        this.defaultSVGHeight = prefs.getFloat(DEFAULT_SVG_HEIGHT_PROPERTY, 600f);
    }
    
    /** Sets the maximum number of undoable edits of a canvas.
     * @param limit the undo limit
     */
    public void setUndoLimit(int limit) {
        int old = this.undoLimit;
        this.undoLimit = limit;
        
        // Listeners, such as the options page controller, are told before the value is written to
        // the preferences. Any int is accepted and stored as given.
        firePropertyChange(UNDO_LIMIT_PROPERTY, old, this.undoLimit);
        getPreferences().putInt(UNDO_LIMIT_PROPERTY, this.undoLimit);
    }
    
    /** Gets the maximum number of undoable edits of a canvas.
     * @return the undo limit
     */
    public int getUndoLimit() {
        return this.undoLimit;
    }
    
    /** Sets the width of a new SVG document.
     * @param width the width
     */
    public void setDefaultSVGWidth(float width) {
        float old = this.defaultSVGWidth;
        this.defaultSVGWidth = width;
        
        // Same order as the undo limit: the event first, then the stored float.
        firePropertyChange(DEFAULT_SVG_WIDTH_PROPERTY, old, this.defaultSVGWidth);
        getPreferences().putFloat(DEFAULT_SVG_WIDTH_PROPERTY, this.defaultSVGWidth);
    }
    
    /** Gets the width of a new SVG document.
     * @return the width
     */
    public float getDefaultSVGWidth() {
        return this.defaultSVGWidth;
    }
    
    /** Sets the height of a new SVG document.
     * @param height the height
     */
    public void setDefaultSVGHeight(float height) {
        float old = this.defaultSVGHeight;
        this.defaultSVGHeight = height;
        
        firePropertyChange(DEFAULT_SVG_HEIGHT_PROPERTY, old, this.defaultSVGHeight);
        getPreferences().putFloat(DEFAULT_SVG_HEIGHT_PROPERTY, this.defaultSVGHeight);
    }
    
    /** Gets the height of a new SVG document.
     * @return the height
     */
    public float getDefaultSVGHeight() {
        return this.defaultSVGHeight;
    }
}
