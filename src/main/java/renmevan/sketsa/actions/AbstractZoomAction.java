/*
 * Template for zoom actions: when an editor is active, the subclass computes a zoom factor from
 * the canvas. That factor is then applied and the current tool is set again, all on the event
 * dispatch thread.
 */
package renmevan.sketsa.actions;

import java.awt.EventQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import renmevan.sketsa.canvas.VectorCanvas;

/**
 * Zoom Action Template
 */
public abstract class AbstractZoomAction extends AbstractEditorAction {
    @Override
    public void performAction() {
        if (editorCookie == null) {
            return;
        }
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                VectorCanvas canvas =  editorCookie.getVectorCanvas();
                try {
                    double zoomFactor = getZoomFactor(canvas);
                    canvas.setZoomFactor(zoomFactor);
                    canvas.setTool(canvas.getTool());
                } catch (Exception ex) {
                    Logger logger = Logger.getLogger(getClass().getName());
                    logger.log(Level.WARNING, ex.getMessage(), ex);
                }
            }
        });
    }

    /**
     * Override this method
     * @param canvas
     * @return the zoom factor to apply to the canvas
     */
    public abstract double getZoomFactor(VectorCanvas canvas);
}
