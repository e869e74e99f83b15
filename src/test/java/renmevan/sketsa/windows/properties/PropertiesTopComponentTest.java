/*
 * Checks that PropertiesTopComponent fills its panels from the editor cookie in the global action
 * context. MockServices registers Context as the ContextGlobalProvider, so putting a cookie into
 * Context.content makes it the active editor; the test then selects r1 on that cookie's canvas and
 * reads the panel fields and the UndoRedo back.
 */
package renmevan.sketsa.windows.properties;

import static org.junit.Assert.*;
import static renmevan.sketsa.windows.properties.PropertiesTestSupport.*;

import javax.swing.JTextField;

import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.cookies.SVGEditorCookie;
import renmevan.sketsa.loaders.SVGDataObject;
import renmevan.sketsa.windows.canvas.CanvasTopComponent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.netbeans.junit.MockServices;
import org.openide.awt.UndoRedo;
import org.openide.util.ContextGlobalProvider;
import org.openide.util.Lookup;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;

public class PropertiesTopComponentTest {

    /** The global action context of the test: holds the active editor's cookie */
    public static final class Context implements ContextGlobalProvider {
        /**
         * Static, so the instance created through the service lookup and the test share one
         * content.
         */
        static final InstanceContent content = new InstanceContent();
        static final Lookup lookup = new AbstractLookup(content);

        public Lookup createGlobalContext() {
            return lookup;
        }
    }

    @BeforeClass
    public static void setUpClass() {
        // Registered once for the class, before the component is created.
        MockServices.setServices(Context.class);
    }

    @Test
    public void feedsPanelsFromActiveEditor() throws Exception {
        final VectorCanvas canvas = createCanvas();
        final UndoRedo undoRedo = new UndoRedo.Manager();
        PropertiesTopComponent tc = new PropertiesTopComponent();

        // Added after the component exists, so the test expects the component to follow changes of
        // the context.
        Context.content.add(new SVGEditorCookie() {
            public VectorCanvas getVectorCanvas() { return canvas; }
            public CanvasTopComponent getVectorCanvasTopComponent() { return null; }
            public CanvasTopComponent getCanvasTopComponent() { return null; }
            public UndoRedo getUndoRedo() { return undoRedo; }
            public boolean isOpened() { return true; }
            public SVGDataObject getSVGDataObject() { return null; }
        });
        // The selection is made after the cookie, on its canvas.
        select(canvas, "r1");

        assertEquals("50", ((JTextField) named(tc, "width")).getText());
        // The stroke panel sits at index 1 of the component's private panel array; its width field
        // shows r1's stroke-width 2.
        StrokeProperties stroke = (StrokeProperties) ((GraphicsProperties[]) control(tc, "propertiesPanes"))[1];
        assertEquals("2", ((JTextField) control(stroke, "widthField")).getText());
        // Undo and redo come from the active cookie.
        assertSame(undoRedo, tc.getUndoRedo());
    }
}
