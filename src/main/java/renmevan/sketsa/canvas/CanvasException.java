package renmevan.sketsa.canvas;

/**
 * Thrown when an operation on the canvas can't be done, e.g. grouping objects
 * that have different parents.
 */
public class CanvasException extends Exception {
    
    /**
     * Constructs an instance of <code>CanvasException</code> with the specified detail message.
     * @param msg the detail message.
     */
    public CanvasException(String msg) {
        // Only a message is kept; no cause is chained to it.
        super(msg);
    }
}
