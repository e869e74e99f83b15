/*
 * Base for zoom tools that keeps the target canvas and the preset zoom factors, and on start calls
 * setEnabledVisible(false, true, false) on the canvas selection.
 */
package renmevan.sketsa.canvas.tool;

import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.util.ZoomUtilities;

/**
 * The base class for zoom tools
 */
public abstract class ZoomTool extends AbstractTool {
    
    protected VectorCanvas canvas;
    /**
     * Sized from and filled by ZOOM_LIST in the constructor.
     */
    protected double[] presetZoomFactor = new double[ZoomUtilities.ZOOM_LIST.size()];
    
    public ZoomTool() {
        for (int i=0; i<ZoomUtilities.ZOOM_LIST.size(); i++)
            presetZoomFactor[i] = ZoomUtilities.ZOOM_LIST.get(i).doubleValue();
    }
    
    public void setVectorCanvas(VectorCanvas canvas) {
        this.canvas = canvas;
    }
    
    public void startTool() {
        canvas.getCanvasSelection().setEnabledVisible(false, true, false);
    }
    
}
