/*
 * Tests the StrokeProperties panel on the shared document, with r1 selected before each test. Each
 * test sets the panel's private controls through reflection (typing and firing a field's action,
 * choosing a combo item, clicking a button) and reads the stroke properties back through the style
 * helper. Other cases cover a stroke color Batik cannot read as RGB, shared values of two selected
 * elements and the dropper tool that copies a clicked color.
 */
package renmevan.sketsa.windows.properties;

import static org.junit.Assert.*;
import static renmevan.sketsa.windows.properties.PropertiesTestSupport.*;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.canvas.tool.DropperTool;
import renmevan.sketsa.util.ColorConvertion;
import renmevan.swing.button.ColorChooserButton;

import org.apache.batik.util.SVGConstants;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGElement;

public class StrokePropertiesTest {

    private VectorCanvas canvas;
    private StrokeProperties pane;
    private SVGElement r1;

    @Before
    public void setUp() throws Exception {
        canvas = createCanvas();
        pane = new StrokeProperties();
        pane.setVectorCanvas(canvas);
        pane.setSelectionList(select(canvas, "r1"));
        r1 = element(canvas, "r1");
    }

    /**
     * Types into a private text field and fires its action as Enter would.
     */
    private void type(String field, String value) throws Exception {
        JTextField f = control(pane, field);
        f.setText(value);
        f.postActionEvent();
    }

    @Test
    public void setStrokePaint() throws Exception {
        ColorChooserButton colorButton = control(pane, "paintColorButton");
        // The color is set on the button and its listeners are called with a plain action event,
        // standing in for a pick in the chooser.
        colorButton.setColor(Color.BLUE);
        // the chooser dialog is skipped: the listeners get the click as after a pick
        for (ActionListener l : colorButton.getActionListeners()) {
            l.actionPerformed(new ActionEvent(colorButton, ActionEvent.ACTION_PERFORMED, ""));
        }
        // Read back through ColorConvertion, so any color syntax that converts to blue passes.
        assertEquals(Color.BLUE, ColorConvertion.getColor(style(r1, "stroke")));

        ((JComboBox) control(pane, "paintURICombo")).setSelectedItem("grad1");
        // Choosing a gradient id writes a URL reference to it.
        assertEquals("url(#grad1)", style(r1, "stroke"));

        ((JRadioButton) control(pane, "paintTypeNoneRadio")).doClick();
        // The none radio replaces the stroke paint with none.
        assertEquals("none", style(r1, "stroke"));
    }

    @Test
    public void setStrokeProperties() throws Exception {
        type("widthField", "3");
        ((JComboBox) control(pane, "lineCapCombo")).setSelectedIndex(2);
        ((JComboBox) control(pane, "lineJoinCombo")).setSelectedIndex(2);
        type("miterLimitField", "6");
        ((JComboBox) control(pane, "dashArrayCombo")).setSelectedItem("5,5");
        type("dashOffsetField", "2");
        type("opacityField", "0.5");

        // Index 2 of the cap and join combos gives square and bevel.
        assertEquals("3", style(r1, "stroke-width"));
        assertEquals("square", style(r1, "stroke-linecap"));
        assertEquals("bevel", style(r1, "stroke-linejoin"));
        assertEquals("6", style(r1, "stroke-miterlimit"));
        // The dash list may be written with commas or spaces; both are turned into single spaces
        // before comparing.
        assertEquals("5 5", style(r1, "stroke-dasharray").replace(",", " ").replaceAll(" +", " "));
        assertEquals("2", style(r1, "stroke-dashoffset"));
        assertEquals("0.5", style(r1, "stroke-opacity"));
    }

    @Test
    public void editsGoOnAfterAStrokeColorThatCannotBeRead() throws Exception {
        // Batik reads no RGB value of a color with an ICC color
        File profile = File.createTempFile("srgb", ".icc");
        profile.deleteOnExit();
        // The profile file holds real sRGB profile data, so the color-profile element refers to a
        // readable profile.
        Files.write(profile.toPath(), ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData());
        Element colorProfile = r1.getOwnerDocument().createElementNS(SVGConstants.SVG_NAMESPACE_URI, "color-profile");
        colorProfile.setAttribute("name", "srgb");
        colorProfile.setAttributeNS(SVGConstants.XLINK_NAMESPACE_URI, "xlink:href", profile.toURI().toString());
        // The profile element is placed in the document before r1.
        r1.getParentNode().insertBefore(colorProfile, r1);
        r1.setAttribute("stroke", "#0000ff icc-color(srgb, 0, 0, 1)");
        // Selected again so the panel reads the new stroke value.
        pane.setSelectionList(select(canvas, "r1"));
        type("widthField", "3");
        // The width edit is still written despite the stroke the panel could not read.
        assertEquals("3", style(r1, "stroke-width"));
    }

    @Test
    public void severalSelectedShowShared() throws Exception {
        pane.setSelectionList(select(canvas, "r1", "r2"));
        // r1 and r2 share stroke-width 2; r1 has a round cap and r2 none, so the cap combo shows
        // no item.
        assertEquals("2", ((JTextField) control(pane, "widthField")).getText());
        assertEquals(-1, ((JComboBox) control(pane, "lineCapCombo")).getSelectedIndex());
    }

    @Test
    public void dropperColorBecomesStroke() throws Exception {
        pane.setSelectionList(select(canvas, "r2"));
        ((JButton) control(pane, "dropperButton")).doClick();
        assertTrue(canvas.getTool() instanceof DropperTool);

        // click inside the red r1
        canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK,
                30, 30, 1, false, MouseEvent.BUTTON1));
        // Press and release at (30, 30), inside r1, which spans 10 to 60 across and 10 to 50 down.
        canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, 0, 0,
                30, 30, 1, false, MouseEvent.BUTTON1));
        // r2's stroke takes r1's red fill.
        assertEquals(Color.RED, ColorConvertion.getColor(style(element(canvas, "r2"), "stroke")));
    }
}
