package renmevan.sketsa.options;

/**
 * The option settings of the written code, stored under the "code-format" preference node.
 */
public class CodeFormatOptions extends AbstractOptions {
    
    private static CodeFormatOptions instance = new CodeFormatOptions(); //single instance
    
    static public final String STYLING_CSS_PROPERTY = "styling_css";
    
    /**
     * Return reference to this singleton class
     *
     * @return instance of the CodeFormatOptions
     */
    public static CodeFormatOptions getInstance() {
        return instance;
    }
    
    private boolean stylingCSS;
    
    /**
     * The node name is set first, so the value below is read from the "code-format" node.
     */
    protected CodeFormatOptions() {
        this.nodeName = "code-format";
        // A missing key gives true, so CSS styling is used until false is stored.
        this.stylingCSS = getPreferences().getBoolean(STYLING_CSS_PROPERTY, true);
    }
    
    /** Checks whether styling is written as CSS properties in the style attribute, rather than
     * as presentation attributes.
     * @return true for CSS styling
     */
    public boolean isStylingCSS() {
        return this.stylingCSS;
    }
}
