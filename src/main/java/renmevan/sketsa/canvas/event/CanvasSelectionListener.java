package renmevan.sketsa.canvas.event;

import java.util.EventListener;

/**
 * The listener that is notified when the canvas selection changes
 */
public interface CanvasSelectionListener extends EventListener {
    
    /**
     * Called when the selected elements change
     * @param evt the CanvasSelectionEvent
     */
    public void valueChanged(CanvasSelectionEvent evt);
    
    /**
     * Called when the selection border and handles are updated
     * @param evt the CanvasSelectionEvent
     */
    public void borderChanged(CanvasSelectionEvent evt);
}
