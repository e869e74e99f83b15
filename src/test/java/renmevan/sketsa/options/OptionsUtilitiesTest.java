/*
 * Checks the text form of colours and fonts: bad input throws, and converting to text and back
 * gives an equal value.
 */
package renmevan.sketsa.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.awt.Color;
import java.awt.Font;

import org.junit.Test;

public class OptionsUtilitiesTest {
    
    @Test
    public void testBadTextThrows() {
        assertThrows(IllegalArgumentException.class, () -> OptionsUtilities.stringToColor("#12345"));
        assertThrows(IllegalArgumentException.class, () -> OptionsUtilities.stringToColor(null));
        assertThrows(IllegalArgumentException.class, () -> OptionsUtilities.stringToFont(null));
        assertEquals(Color.BLUE, OptionsUtilities.stringToColor("blue", Color.BLUE));
    }
    
    @Test
    public void testRoundTrip() {
        Color color = new Color(10, 20, 30, 40);
        // Color.equals compares all four channels, so the alpha of 40 must survive the text form.
        assertEquals(color, OptionsUtilities.stringToColor(OptionsUtilities.colorToString(color)));
        Font font = new Font(Font.MONOSPACED, Font.BOLD | Font.ITALIC, 13);
        // Font equality covers name, style and size, so all three must survive.
        assertEquals(font, OptionsUtilities.stringToFont(OptionsUtilities.fontToString(font)));
    }
}
