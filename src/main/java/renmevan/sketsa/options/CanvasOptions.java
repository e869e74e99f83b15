package renmevan.sketsa.options;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.util.prefs.Preferences;

/**
 * The option settings to configure the canvas.
 *
 */
public class CanvasOptions extends AbstractOptions {
    
    /**
     * Built eagerly in the static block, so options are read from preferences when the class first
     * loads.
     */
    private static CanvasOptions instance; //single instance


    static {
       instance = new CanvasOptions();
    }

    static public final String SELECTION_COLOR_PROPERTY = "selection_color";
    static public final String CANVAS_ANTI_ALIAS_PROPERTY = "canvas_anti_alias";
    static public final String GRID_COLOR_PROPERTY = "grid_color";
    static public final String GRID_SIZE_PROPERTY = "grid_size";
    static public final String GRID_STYLE_PROPERTY = "grid_style";
    static public final int GRID_STYLE_LINE = 0;
    static public final int GRID_STYLE_DOT = 1;

    static public final String HANDLE_SIZE_PROPERTY = "handle_size";

    /**
     * Return reference to this singleton class
     *
     * @return instance of the CanvasOptions
     */
    public static CanvasOptions getInstance() {
         return instance;
    }

    private Color selectionColor;
    private boolean canvasAntiAlias;
    private Color gridColor;
    private int gridSize;
    private int gridStyle;
    private Stroke gridStroke;
    private int handleSize;
    
    /**
     * Each value falls back to a default when no preference is stored or it cannot be parsed.
     */
    protected CanvasOptions() {
        this.nodeName = "canvas";

        Preferences prefs = getPreferences();
        String value;
        value = prefs.get(SELECTION_COLOR_PROPERTY, null);
        this.selectionColor = OptionsUtilities.stringToColor(value, Color.BLUE);

        this.canvasAntiAlias = prefs.getBoolean(CANVAS_ANTI_ALIAS_PROPERTY, true);

        value = prefs.get(GRID_COLOR_PROPERTY, null);
        this.gridColor = OptionsUtilities.stringToColor(value, Color.GRAY);

        // Whatever alpha was stored, the grid color is forced to 128 so the grid always draws half
        // transparent.
        int gridColorAlpha = 128;
        // PENDING: we must set the default alpha value for grid color
        if (this.gridColor.getAlpha() != gridColorAlpha) {
            this.gridColor = new Color(this.gridColor.getRed(), this.gridColor.getGreen(),
                    this.gridColor.getBlue(), gridColorAlpha);
        }

        // Grid size is read before the stroke is built because the dot stroke's spacing depends on
        // it.
        this.gridSize = prefs.getInt(GRID_SIZE_PROPERTY, 50);

        this.gridStyle = prefs.getInt(GRID_STYLE_PROPERTY, GRID_STYLE_LINE);
        this.gridStroke = createGridStroke(this.gridStyle);

        this.handleSize = prefs.getInt(HANDLE_SIZE_PROPERTY, 8);
    }

    /** Sets the selection color.
     * @param selectionColor the selection color.
     */
    public void setSelectionColor(Color selectionColor) {
        Color old = this.selectionColor;
        this.selectionColor = selectionColor;

        // Listeners are told before the value is written to preferences.
        firePropertyChange(SELECTION_COLOR_PROPERTY, old, selectionColor);
        getPreferences().put(SELECTION_COLOR_PROPERTY,
            OptionsUtilities.colorToString(this.selectionColor));
    }

    /** Gets the selection color.
     * @return The selection color.
     */
    public Color getSelectionColor() {
        return this.selectionColor;
    }

    /** Sets the anti-aliasing property of the canvas.
     * @param antiAlias true or false.
     */
    public void setCanvasAntiAliased(boolean antiAlias) {
        boolean old = this.canvasAntiAlias;
        this.canvasAntiAlias = antiAlias;

        firePropertyChange(CANVAS_ANTI_ALIAS_PROPERTY, old, this.canvasAntiAlias);
        getPreferences().putBoolean(CANVAS_ANTI_ALIAS_PROPERTY, this.canvasAntiAlias);
    }

    /** Checks whether the canvas is anti-aliased.
     * @return true or false.
     */
    public boolean isCanvasAntiAliased() {
        return this.canvasAntiAlias;
    }

    /** Sets the grid color.
     * @param color the grid color.
     */
    public void setGridColor(Color color) {
        // Only red, green and blue are kept from the argument; alpha is replaced by 128 and a null
        // color throws.
        Color old = this.gridColor;

        // PENDING: we must set the default alpha value for grid color
        this.gridColor = new Color(color.getRed(), color.getGreen(),
            color.getBlue(), 128);

        firePropertyChange(GRID_COLOR_PROPERTY, old, this.gridColor);
        getPreferences().put(GRID_COLOR_PROPERTY,
            OptionsUtilities.colorToString(this.gridColor));
    }

    /** Gets the grid color.
     * @return the grid color.
     */
    public Color getGridColor() {
        return this.gridColor;
    }

    /** Sets the grid spacing size. 
     * @param size The specified grid spacing size.
     */
    public void setGridSize(int size) {
        // The grid stroke is rebuilt, because the dot spacing follows the size.
        int old = this.gridSize;
        this.gridSize = size;
        this.gridStroke = createGridStroke(this.gridStyle);

        firePropertyChange(GRID_SIZE_PROPERTY, old, this.gridSize);
        getPreferences().putInt(GRID_SIZE_PROPERTY, gridSize);
    }

    /** Gets grid spacing size.
     * @return The grid spacing size.
     */
    public int getGridSize() {
        return this.gridSize;
    }

    /**
     * Derived from the style and the grid size at the time the style was last set.
     */
    public Stroke getGridStroke() {
        return this.gridStroke;
    }

    /** Sets the grid style.
     * @param gridStyle the grid style.
     */
    public void setGridStyle(int gridStyle) {
        int old = this.gridStyle;
        this.gridStyle = gridStyle;

        this.gridStroke = createGridStroke(this.gridStyle);

        firePropertyChange(GRID_STYLE_PROPERTY, old, this.gridStyle);
        getPreferences().putInt(GRID_STYLE_PROPERTY, this.gridStyle);
    }

    /** Gets the grid style.
     * @return the grid style.
     */
    public int getGridStyle() {
        // The style is read back from the stroke, not the field: a dashed stroke means dots, none
        // means lines.
        float[] dash = ((BasicStroke) this.gridStroke).getDashArray();
        if (dash == null) {
            return GRID_STYLE_LINE;
        }

        return GRID_STYLE_DOT;
    }

    /** Create the grid stroke
     * 
     * @param gridStyle
     * @return the grid stroke
     */
    protected Stroke createGridStroke(int gridStyle) {
        Stroke stroke;
        // Any value other than GRID_STYLE_LINE gives the dotted stroke.
        if (gridStyle == GRID_STYLE_LINE) {
            stroke = new BasicStroke(1f);
        } else {
            // The dot gap is capped at 10; for grid size 50 the dash is {1, 9}, for size 4 it is
            // {1, 3}. A size of 1 or less would give a gap of zero or below.
            float f = getGridSize();
            if (f > 10f) {
                f = 10f;
            }
            float[] dash = new float[] {1f, f - 1f};
            stroke = new BasicStroke(1f, BasicStroke.CAP_BUTT,
                    BasicStroke.JOIN_MITER, 1f, dash, 0);
        }
        return stroke;
    }

    public void setHandleSize(int size) {
        int old = this.handleSize;
        this.handleSize = size;

        firePropertyChange(HANDLE_SIZE_PROPERTY, old, this.handleSize);
        getPreferences().putInt(HANDLE_SIZE_PROPERTY, this.handleSize);
    }

    public int getHandleSize() {
        return this.handleSize;
    }
}
