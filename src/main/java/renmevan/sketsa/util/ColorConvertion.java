package renmevan.sketsa.util;

import java.awt.Color;

import org.apache.batik.css.engine.value.Value;
import org.apache.batik.css.engine.value.svg.ColorManager;
import org.apache.batik.css.parser.Parser;
import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.RGBColor;
import org.w3c.dom.svg.SVGPaint;

/**
 * Conversions between AWT colors and SVG/CSS colors.
 */
public class ColorConvertion {
    
    /** This is a utility class private constructor  */
    private ColorConvertion() {
    }
    
    /**
     * Return the RGB color of the paint
     *
     * @param paint a paint of type SVG_PAINTTYPE_RGBCOLOR (or an SVGColor)
     * @return the color
     */
    public static Color getColor(SVGPaint paint) {
        RGBColor rgb = paint.getRGBColor();
        // The result is always opaque, and each component is clamped to 0-255.
        return new Color(getComponent(rgb.getRed()), getComponent(rgb.getGreen()),
                getComponent(rgb.getBlue()));
    }
    
    /**
     * Return the color of a CSS color text: "#rgb", "#rrggbb", "rgb(r, g, b)" or a color keyword,
     * read by the CSS parser and color table of Batik
     *
     * @param cssText the color text
     * @return the color, or null if the text is not such a color (e.g. "currentColor")
     */
    public static Color getColor(String cssText) {
        try {
            ColorManager manager = new ColorManager();
            // The text is trimmed before parsing. Any parse failure, or a value that has no red,
            // green and blue, lands in the catch and gives null.
            Value value = manager.createValue(new Parser().parsePropertyValue(cssText.trim()), null);
            // a keyword becomes its RGB value
            value = manager.computeValue(null, null, null, -1, null, value);
            return new Color(getComponent(value.getRed()), getComponent(value.getGreen()),
                    getComponent(value.getBlue()));
        } catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Return the color as a CSS hex color, e.g. "#ff8000"; alpha is dropped
     *
     * @param color the color
     * @return the hex string
     */
    public static String toHexString(Color color) {
        // Each component is written as two lower-case hex digits, e.g. Color(255, 128, 0) gives
        // "#ff8000".
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }
    
    /** A component given as a number (0-255) or a percentage, clamped to 0-255 */
    private static int getComponent(CSSPrimitiveValue value) {
        float f;
        if (value.getPrimitiveType() == CSSPrimitiveValue.CSS_PERCENTAGE) {
            // A percentage is scaled to 0-255, e.g. 50% gives 127.5, which rounds to 128.
            f = value.getFloatValue(CSSPrimitiveValue.CSS_PERCENTAGE) * 255f / 100f;
        } else {
            f = value.getFloatValue(CSSPrimitiveValue.CSS_NUMBER);
        }
        // Out-of-range values are clamped, e.g. 300 gives 255 and -5 gives 0.
        return Math.max(0, Math.min(255, Math.round(f)));
    }
    
    /** A component of a Batik CSS value, given as a number (0-255) or a percentage */
    private static int getComponent(Value value) {
        float f = value.getFloatValue();
        if (value.getPrimitiveType() == CSSPrimitiveValue.CSS_PERCENTAGE) {
            f = f * 255f / 100f;
        }
        return Math.max(0, Math.min(255, Math.round(f)));
    }
}
