/*
 * Opens an image-export window over the main frame for the active editor's SVG document. The
 * export area is set to the full document size, and the work runs on the event dispatch thread.
 */
package renmevan.sketsa.actions;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.geom.Rectangle2D;

import renmevan.sketsa.canvas.CanvasModel;
import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.tool.ExportAsImageWindow;
import renmevan.swing.util.WindowUtilities;

import org.openide.util.NbBundle;
import org.openide.windows.WindowManager;

/**
 * Export As Image Action
 */
public class ExportAsImageAction extends AbstractEditorAction {
    @Override
    public void performAction() {
        if (editorCookie == null) {
            return;
        }
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                VectorCanvas canvas =  editorCookie.getVectorCanvas();
                Frame mainFrame = WindowManager.getDefault().getMainWindow();
                CanvasModel canvasModel = canvas.getModel();
                // The area starts at the origin and spans the model's SVG width and height; for
                // example, an 800 by 600 document gives (0, 0, 800, 600).
                Rectangle2D rect = new Rectangle2D.Double(0, 0, canvasModel.getSVGWidth(), canvasModel.getSVGHeight());

                ExportAsImageWindow exportDialog = new ExportAsImageWindow(mainFrame, true);
                exportDialog.setSVGDocument(canvas.getSVGDocument());
                exportDialog.setArea(rect);
                // pack sizes the window to its contents before centring, so centring uses the
                // final size.
                exportDialog.pack();
                WindowUtilities.centerWindow(exportDialog);
                exportDialog.setVisible(true);
                exportDialog = null;
            }
        });
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(ExportAsImageAction.class, "CTL_ExportAsImageAction");
    }
}
