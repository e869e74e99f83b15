/*
 * Static helpers shared by the properties tests: build a VectorCanvas on a fixed SVG, select
 * elements by id, read a panel's private fields by reflection or its components by name, read a
 * style value, and dismiss the next dialog from a background thread. The document holds one
 * element of each kind the panels edit, with known values the tests assert against, such as r1's
 * width 50 and stroke-width 2.
 */
package renmevan.sketsa.windows.properties;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;

import renmevan.sketsa.canvas.VectorCanvas;

import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGDocument;
import org.w3c.dom.svg.SVGElement;
import org.w3c.dom.svg.SVGStylable;

/** Canvas, selection and control access shared by the properties tests */
final class PropertiesTestSupport {

    /**
     * r1 and r2 share width and stroke-width but differ in fill, line cap and visibility, for the
     * several-selected tests; grad1 is the paint target and the xlink prefix is declared for the
     * use element.
     */
    static final String SVG =
        "<svg xmlns='http://www.w3.org/2000/svg' xmlns:xlink='http://www.w3.org/1999/xlink' width='200' height='200'>"
        + "<defs><linearGradient id='grad1'><stop offset='0' stop-color='blue'/></linearGradient></defs>"
        + "<rect id='r1' x='10' y='10' width='50' height='40' fill='#ff0000' stroke-width='2' stroke-linecap='round'/>"
        + "<rect id='r2' x='100' y='100' width='50' height='40' fill='#00ff00' stroke-width='2' visibility='hidden'/>"
        + "<polygon id='p1' points='0,0 10,0 10,10'/>"
        + "<path id='d1' d='M0 0 L10 10'/>"
        + "<svg id='s1' x='0' y='0' width='20' height='20' viewBox='0 0 10 10'/>"
        + "<use id='u1' xlink:href='#r1'/>"
        + "<text id='t1' x='5' y='5'>A</text>"
        + "</svg>";

    static VectorCanvas createCanvas() throws Exception {
        SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName());
        // A fresh document on each call, so edits in one test never reach another.
        SVGDocument doc = factory.createSVGDocument("file:/test.svg", new StringReader(SVG));
        VectorCanvas canvas = new VectorCanvas();
        canvas.setSVGDocument(doc);
        return canvas;
    }

    /** Selects the elements on the canvas and returns the selection list */
    static List<SVGElement> select(VectorCanvas canvas, String... ids) {
        List<SVGElement> list = new ArrayList<SVGElement>();
        for (String id : ids) {
            list.add(element(canvas, id));
        }
        // The list is returned so a test can hand the same selection to a panel directly.
        canvas.getCanvasSelection().setSelectionList(list);
        return list;
    }

    static SVGElement element(VectorCanvas canvas, String id) {
        // Gives null for an unknown id.
        return (SVGElement) canvas.getSVGDocument().getElementById(id);
    }

    /** A private control of a panel */
    @SuppressWarnings("unchecked")
    static <T> T control(Object panel, String name) throws Exception {
        // getDeclaredField searches only the panel's own class, not its superclasses, and throws
        // NoSuchFieldException for a wrong name.
        Field f = panel.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(panel);
    }

    /** The component with the given name inside the container, or null */
    static Component named(Container container, String name) {
        // Depth-first in component order; the first named match wins, and every Swing component is
        // a Container, so the search reaches nested panels.
        for (Component c : container.getComponents()) {
            if (name.equals(c.getName())) {
                return c;
            }
            if (c instanceof Container) {
                Component found = named((Container) c, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The value of a style property, from the style attribute or the presentation attribute */
    static String style(Element element, String name) {
        String value = ((SVGStylable) element).getStyle().getPropertyValue(name);
        // The style attribute wins; getPropertyValue gives an empty string when the property is
        // not there, so the presentation attribute is read, itself empty when absent.
        return value.length() > 0 ? value : element.getAttribute(name);
    }

    /** Closes the next modal dialog (error message) once it shows; returns its thread */
    static Thread closeNextDialog() {
        Thread t = new Thread() {
            public void run() {
                // Polls every 50 ms until some JDialog is showing, then ends after closing that
                // one.
                while (true) {
                    for (final Window w : Window.getWindows()) {
                        if (w instanceof JDialog && w.isShowing()) {
                            // The dispose is passed to the event thread, since the dialog is a
                            // Swing window.
                            EventQueue.invokeLater(new Runnable() {
                                public void run() {
                                    w.dispose();
                                }
                            });
                            return;
                        }
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ex) {
                        // An interrupt ends the wait without closing anything.
                        return;
                    }
                }
            }
        };
        // A daemon thread, so a dialog that never shows does not keep the JVM running.
        t.setDaemon(true);
        t.start();
        return t;
    }

    private PropertiesTestSupport() {
    }
}
