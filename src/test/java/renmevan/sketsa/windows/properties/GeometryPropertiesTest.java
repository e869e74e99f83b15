/*
 * Tests the GeometryProperties panel on the shared document of PropertiesTestSupport. Each test
 * selects elements on the canvas, hands the same list to the panel, types into a field whose
 * component name is the attribute name or changes a private combo box, and then reads the
 * attribute back from the DOM. Valid values are written as typed; invalid ones must show an error
 * dialog, dismissed by a helper thread, and leave both the attribute and the field at their old
 * value.
 */
package renmevan.sketsa.windows.properties;

import static org.junit.Assert.*;
import static renmevan.sketsa.windows.properties.PropertiesTestSupport.*;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import renmevan.sketsa.canvas.VectorCanvas;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.svg.SVGElement;

public class GeometryPropertiesTest {

    private VectorCanvas canvas;
    private GeometryProperties pane;

    @Before
    public void setUp() throws Exception {
        canvas = createCanvas();
        pane = new GeometryProperties();
        pane.setVectorCanvas(canvas);
    }

    /** Selects one element and types the value into its geometry field */
    private SVGElement edit(String id, String attr, String value) {
        // Both the canvas and the panel get the selection, so the panel shows the fields of this
        // element.
        pane.setSelectionList(select(canvas, id));
        JTextField field = (JTextField) named(pane, attr);
        field.setText(value);
        // Fires the field's action listeners as pressing Enter would, which commits the typed
        // value.
        field.postActionEvent();
        return element(canvas, id);
    }

    private void assertRefused(String id, String attr, String value) throws Exception {
        String old = element(canvas, id).getAttribute(attr);
        // Started before the edit because the modal error dialog blocks the edit until it is
        // closed.
        Thread dialog = closeNextDialog();
        edit(id, attr, value);
        // Waits at most five seconds; a thread still alive after that means no dialog was shown.
        dialog.join(5000);
        assertFalse("no error message", dialog.isAlive());
        assertEquals(old, element(canvas, id).getAttribute(attr));
        // The refused text is also replaced in the field by the old value.
        assertEquals(old, ((JTextField) named(pane, attr)).getText());
    }

    @Test
    public void changeRectangleGeometry() {
        pane.setSelectionList(select(canvas, "r1"));
        // Shows the width 50 from the test document.
        assertEquals("50", ((JTextField) named(pane, "width")).getText());
        assertEquals("80", edit("r1", "width", "80").getAttribute("width"));
        assertEquals("5", edit("r1", "ry", "5").getAttribute("ry"));
    }

    @Test
    public void badLengthRefused() throws Exception {
        assertRefused("r1", "width", "abc");
    }

    @Test
    public void emptyValueRemovesAttribute() {
        // An empty value removes the attribute rather than writing an empty one.
        assertFalse(edit("r1", "x", "").hasAttribute("x"));
    }

    @Test
    public void pointsChecked() throws Exception {
        assertEquals("0,0 20,0 20,20", edit("p1", "points", "0,0 20,0 20,20").getAttribute("points"));
        // A coordinate list ending in a non-number is refused.
        assertRefused("p1", "points", "0,0 a");
    }

    @Test
    public void pathDataChecked() throws Exception {
        assertEquals("M0 0 L20 20", edit("d1", "d", "M0 0 L20 20").getAttribute("d"));
        // K is not a path command letter.
        assertRefused("d1", "d", "M0 0 K5");
    }

    @Test
    public void viewBoxChecked() throws Exception {
        assertEquals("0 0 20 20", edit("s1", "viewBox", "0 0 20 20").getAttribute("viewBox"));
        // A viewBox needs four numbers; three are refused.
        assertRefused("s1", "viewBox", "0 0 20");
    }

    @Test
    public void textTakesLengthList() {
        // On text, x takes a list of lengths, one for each character, not a single length.
        assertEquals("5 10 15", edit("t1", "x", "5 10 15").getAttribute("x"));
    }

    @Test
    public void longPathDataKeepsPanelNarrow() {
        pane.setSelectionList(select(canvas, "r1"));
        int width = pane.getPreferredSize().width;
        StringBuilder d = new StringBuilder("M0 0");
        // Two hundred line segments make a path string of several hundred characters; the panel
        // may grow by less than 50 pixels.
        for (int i = 0; i < 200; i++) {
            d.append(" L").append(i).append(' ').append(i);
        }
        edit("d1", "d", d.toString());
        assertTrue(pane.getPreferredSize().width < width + 50);
    }

    @Test
    public void useHrefIsXLink() {
        SVGElement use = edit("u1", "href", "#r2");
        // The href field of use is written in the XLink namespace, not as a plain attribute.
        assertEquals("#r2", use.getAttributeNS("http://www.w3.org/1999/xlink", "href"));
    }

    @Test
    public void changeIdDisplayVisibility() throws Exception {
        pane.setSelectionList(select(canvas, "r1"));
        JTextField idField = control(pane, "idField");
        idField.setText("box");
        idField.postActionEvent();
        ((JComboBox) control(pane, "displayCombo")).setSelectedItem("none");
        ((JComboBox) control(pane, "visibilityCombo")).setSelectedItem("hidden");

        // Found by the new id, which proves the id field renamed the element.
        SVGElement r1 = element(canvas, "box");
        assertNotNull(r1);
        assertEquals("none", style(r1, "display"));
        assertEquals("hidden", style(r1, "visibility"));
    }

    @Test
    public void severalSelectedShowShared() throws Exception {
        pane.setSelectionList(select(canvas, "r1", "r2"));
        // r1 and r2 share display inline, so it is shown; their visibility differs (r2 is hidden),
        // so no item is selected.
        assertEquals("inline", ((JComboBox) control(pane, "displayCombo")).getSelectedItem());
        assertEquals(-1, ((JComboBox) control(pane, "visibilityCombo")).getSelectedIndex());
        // With several elements selected no geometry fields are shown.
        assertNull(named(pane, "width"));
    }

    @Test
    public void geometryChangeIsOneUndoStep() {
        edit("r1", "width", "80");
        // One undo gives back width 50 and leaves nothing more to undo.
        canvas.getUndoManager().undo();
        assertEquals("50", element(canvas, "r1").getAttribute("width"));
        assertFalse(canvas.getUndoManager().canUndo());
    }
}
