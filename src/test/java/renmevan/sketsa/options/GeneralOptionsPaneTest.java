/*
 * Sets each canvas and general option through the pane's private controls, applies the pane once,
 * and checks what CanvasOptions and GeneralOptions then return.
 */
package renmevan.sketsa.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Color;
import java.lang.reflect.Field;

import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.Test;

import renmevan.swing.button.ColorChooserButton;

public class GeneralOptionsPaneTest {

    /** The pane's control of that field name, as a user reaches it on the page. */
    private static <T> T widget(GeneralOptionsPane pane, String name) throws Exception {
        // getDeclaredField looks only at GeneralOptionsPane itself, so a renamed or inherited
        // control throws NoSuchFieldException.
        Field field = GeneralOptionsPane.class.getDeclaredField(name);
        field.setAccessible(true);
        // The cast is unchecked; a wrong type argument fails with ClassCastException at the
        // caller, not here.
        return (T) field.get(pane);
    }

    @Test
    public void applyChangesWritesCanvasAndGeneralOptions() throws Exception {
        GeneralOptionsPane pane = new GeneralOptionsPane();
        pane.refreshOptions();

        // The explicit type argument is needed because the result is used directly, leaving
        // nothing from which to infer T.
        this.<ColorChooserButton>widget(pane, "selectionColorButton").setColor(Color.RED);
        this.<ColorChooserButton>widget(pane, "gridColorButton").setColor(Color.GREEN);
        this.<JComboBox>widget(pane, "gridStyleCombo").setSelectedItem("Dot");
        this.<JComboBox>widget(pane, "gridSizeCombo").setSelectedItem("30");
        this.<JComboBox>widget(pane, "handleSizeCombo").setSelectedItem("12");
        this.<JRadioButton>widget(pane, "canvasAntiAliasFalseRadio").setSelected(true);
        this.<JTextField>widget(pane, "undoLimitField").setText("42");
        this.<JTextField>widget(pane, "widthField").setText("640");
        this.<JTextField>widget(pane, "heightField").setText("480");
        pane.applyChanges();

        CanvasOptions canvasOpts = CanvasOptions.getInstance();
        assertEquals(Color.RED, canvasOpts.getSelectionColor());
        // Green is set opaque but comes back with alpha 128, so applying the pane stores the grid
        // colour half transparent.
        assertEquals(new Color(0, 255, 0, 128), canvasOpts.getGridColor());
        assertEquals(CanvasOptions.GRID_STYLE_DOT, canvasOpts.getGridStyle());
        // The combo holds the text 30 and the option reads it back as the int 30.
        assertEquals(30, canvasOpts.getGridSize());
        assertEquals(12, canvasOpts.getHandleSize());
        assertFalse(canvasOpts.isCanvasAntiAliased());
        GeneralOptions generalOpts = GeneralOptions.getInstance();
        assertEquals(42, generalOpts.getUndoLimit());
        assertEquals(640f, generalOpts.getDefaultSVGWidth(), 0f);
        assertEquals(480f, generalOpts.getDefaultSVGHeight(), 0f);
    }
}
