package renmevan.sketsa.options;

import java.awt.Color;
import java.awt.Font;
import java.util.Arrays;

/**
 * Conversions between the option values and the strings stored in the preferences.
 * A color is stored as "#rrggbbaa", a font as "name-STYLE-size" (the form Font.decode reads),
 * e.g. "Monospaced-BOLD-13".
 */
public class OptionsUtilities {
    
    /** The style names, indexed by the Font style constant: PLAIN 0, BOLD 1, ITALIC 2, BOLD|ITALIC 3 */
    private static final String[] STYLE_NAMES = {"PLAIN", "BOLD", "ITALIC", "BOLDITALIC"};

    /** This is a utility class private constructor  */
    private OptionsUtilities() {
    }
    
    /** Converts the color to its string form, alpha included.
     * @param color the color
     * @return the string, e.g. "#ff000080"
     */
    public static String colorToString(Color color) {
        // Two lowercase hex digits per component, in the order red, green, blue, alpha: opaque red
        // gives "#ff0000ff".
        return String.format("#%02x%02x%02x%02x", color.getRed(), color.getGreen(),
                color.getBlue(), color.getAlpha());
    }
    
    /** Converts the string to a color; "#rrggbb" (opaque) and "#rrggbbaa" are read.
     * @param text the string
     * @return the color
     * @throws IllegalArgumentException if the text is null or not a color
     */
    public static Color stringToColor(String text) {
        // Anything but '#' followed by 6 or 8 hex digits is refused here, so the substrings below
        // always parse.
        if (text == null || !text.matches("#[0-9a-fA-F]{6}([0-9a-fA-F]{2})?")) {
            throw new IllegalArgumentException("Invalid color: " + text); // NOI18N
        }
        int r = Integer.parseInt(text.substring(1, 3), 16);
        int g = Integer.parseInt(text.substring(3, 5), 16);
        int b = Integer.parseInt(text.substring(5, 7), 16);
        // A 7-character text has no alpha and is fully opaque.
        int a = text.length() == 9 ? Integer.parseInt(text.substring(7, 9), 16) : 255;
        return new Color(r, g, b, a);
    }
    
    /** Converts the string to a color, or returns the fallback if it is null or not a color.
     * @param text the string
     * @param fallback the color to return if the text can not be converted
     * @return the color
     */
    public static Color stringToColor(String text, Color fallback) {
        try {
            return stringToColor(text);
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }
    
    /** Converts the font to its string form.
     * @param font the font
     * @return the string, e.g. "Monospaced-BOLD-13"
     */
    public static String fontToString(Font font) {
        // The style indexes STYLE_NAMES directly, which covers the four Font styles 0 to 3.
        return font.getName() + "-" + STYLE_NAMES[font.getStyle()] + "-" + font.getSize();
    }
    
    /** Converts the string made by fontToString back to a font.
     * Unlike Font.decode, which gives a default font for any text, this throws.
     * @param text the string
     * @return the font
     * @throws IllegalArgumentException if the text is null or not a font
     */
    public static Font stringToFont(String text) {
        // the name may contain '-', so the style and the size are taken from the end
        int i = (text == null) ? -1 : text.lastIndexOf('-');
        // For "Sans-Serif-BOLD-13", i is the last '-' and j the one before it, giving the name
        // "Sans-Serif", style BOLD and size 13.
        int j = (i <= 0) ? -1 : text.lastIndexOf('-', i - 1);
        // With a dash at index 0 or no second dash, style stays -1, so a text with an empty name
        // is refused.
        int style = (j <= 0) ? -1 : Arrays.asList(STYLE_NAMES).indexOf(text.substring(j + 1, i));
        if (style == -1) {
            throw new IllegalArgumentException("Invalid font: " + text); // NOI18N
        }
        int size = Integer.parseInt(text.substring(i + 1)); // NumberFormatException is an IllegalArgumentException
        return new Font(text.substring(0, j), style, size);
    }
}
