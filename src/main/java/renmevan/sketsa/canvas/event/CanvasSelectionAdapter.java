/*
 * Implements both selection callbacks as no-ops, so subclasses override only the events they need.
 */
package renmevan.sketsa.canvas.event;

/**
 * An empty implementation of CanvasSelectionListener
 */
public class CanvasSelectionAdapter implements CanvasSelectionListener {

    public void borderChanged(CanvasSelectionEvent evt) {
    }

    public void valueChanged(CanvasSelectionEvent evt) {
    }
}
