/*
 * Shows an SVG document in a Batik canvas above a two-slot status bar. Slot 0 shows the mouse
 * position over the canvas and is cleared when the pointer leaves. Slot 1 shows loader, tree-build
 * and render progress, plus user-agent messages. Because setSVGDocument hands the canvas a deep
 * copy, later changes to the caller's document do not reach the preview.
 */
package renmevan.sketsa.tool;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.event.MouseInputAdapter;

import renmevan.sketsa.util.DOMUtilities;
import renmevan.swing.statusbar.StatusBar;
import renmevan.swing.statusbar.StatusBarItem;

import org.apache.batik.swing.JSVGCanvas;
import org.apache.batik.swing.gvt.GVTTreeRendererAdapter;
import org.apache.batik.swing.gvt.GVTTreeRendererEvent;
import org.apache.batik.swing.svg.GVTTreeBuilderAdapter;
import org.apache.batik.swing.svg.GVTTreeBuilderEvent;
import org.apache.batik.swing.svg.SVGDocumentLoaderAdapter;
import org.apache.batik.swing.svg.SVGDocumentLoaderEvent;
import org.apache.batik.swing.svg.SVGUserAgent;
import org.apache.batik.swing.svg.SVGUserAgentGUIAdapter;
import org.w3c.dom.svg.SVGDocument;

public class PreviewPane extends JPanel {

    private JSVGCanvas svgCanvas;
    private StatusBar statusBar = new StatusBar();

    /** Creates new PreviewPane */
    public PreviewPane() {

        // add status bar
        StatusBarItem statusBarItem = new StatusBarItem(" ", 100, 0);
        // Slot 0 is the first item added; the canvasMouse* methods reach it through getItem(0).
        statusBar.addItem(statusBarItem);
        // Slot 1 is shared by the user agent and every progress listener below, so each event
        // overwrites the previous text.
        statusBarItem = new StatusBarItem(" ", 150, 2);
        statusBar.addItem(statusBarItem);

        // create svg canvas
        SVGUserAgent ua = new SVGUserAgentGUIAdapter(this) {
            public void displayMessage(String message) {
                // Messages from the SVG user agent are sent to the progress slot instead of a
                // dialog.
                statusBar.getItem(1).setText(message);
            }
        };

        // The Batik constructor arguments are the user agent, enabling DOM events and allowing
        // text selection.
        svgCanvas = new JSVGCanvas(ua, true, true);
        svgCanvas.setDoubleBufferedRendering(true);
        // The document is treated as dynamic whatever it contains, so it stays live after loading.
        svgCanvas.setDocumentState(JSVGCanvas.ALWAYS_DYNAMIC);
        // No frame-rate cap is put on animations.
        svgCanvas.setAnimationLimitingNone();

        svgCanvas.addSVGDocumentLoaderListener(new SVGDocumentLoaderAdapter() {

            public void documentLoadingStarted(SVGDocumentLoaderEvent evt) {
                statusBar.getItem(1).setText("Document Loading...");
            }

            public void documentLoadingCompleted(SVGDocumentLoaderEvent evt) {
                statusBar.getItem(1).setText("Document Loaded.");
            }
        });

        svgCanvas.addGVTTreeBuilderListener(new GVTTreeBuilderAdapter() {

            public void gvtBuildStarted(GVTTreeBuilderEvent evt) {
                statusBar.getItem(1).setText("Build Started...");
            }

            public void gvtBuildCompleted(GVTTreeBuilderEvent evt) {
                statusBar.getItem(1).setText("Build Done.");
            }
        });

        svgCanvas.addGVTTreeRendererListener(new GVTTreeRendererAdapter() {

            public void gvtRenderingPrepare(GVTTreeRendererEvent evt) {
                statusBar.getItem(1).setText("Rendering Started...");
            }

            public void gvtRenderingCompleted(GVTTreeRendererEvent evt) {
                // When rendering ends, the progress slot is reset to a single space.
                statusBar.getItem(1).setText(" ");
            }
        });

        // Moving and dragging both report the position; without mouseDragged, the coordinates
        // would freeze while a button is held.
        svgCanvas.addMouseMotionListener(new MouseInputAdapter() {

            public void mouseMoved(MouseEvent evt) {
                canvasMouseMoved(evt);
            }

            public void mouseDragged(MouseEvent evt) {
                canvasMouseDragged(evt);
            }
        });

        // mouseExited is a MouseListener event, so it needs a second registration apart from the
        // motion listener.
        svgCanvas.addMouseListener(new MouseInputAdapter() {
            public void mouseExited(MouseEvent evt) {
                canvasMouseExited(evt);
            }
        });

        // The layout of a parent container uses the preferred size; setSize only gives an initial
        // size.
        Dimension size = new Dimension(800, 600);
        setSize(size);
        setPreferredSize(size);

        setLayout(new BorderLayout());
        add(svgCanvas, BorderLayout.CENTER);
        add(statusBar, BorderLayout.SOUTH);

    }

    /**
     * Displays a deep copy of the given document
     */
    public void setSVGDocument(SVGDocument doc) {
       // The cast relies on the Batik SVG implementation used by deepCloneDocument, which also
       // keeps the source document's URI.
       SVGDocument copyDoc = (SVGDocument)DOMUtilities.deepCloneDocument(doc);
       svgCanvas.setSVGDocument(copyDoc);
    }


    // begin: private method

    private void canvasMouseMoved(MouseEvent evt) {
        // The coordinates are component pixels, not SVG user units; for example, "120,45".
        statusBar.getItem(0).setText(evt.getX() + "," +evt.getY());
    }

    private void canvasMouseDragged(MouseEvent evt) {
        statusBar.getItem(0).setText(evt.getX() + "," +evt.getY());
    }

    private void canvasMouseExited(MouseEvent evt) {
        // Leaving the canvas clears the coordinates so stale values are not left showing.
        statusBar.getItem(0).setText(" ");
    }

}
