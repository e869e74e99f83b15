package renmevan.sketsa.canvas;

import org.apache.batik.bridge.UserAgent;

/**
 * The UserAgent of the editor. Errors raised while the canvas builds or updates
 * the document are kept, so the editor can check them after a DOM change.
 */
public interface EditorUserAgent extends UserAgent {
    
    /**
     * Returns the last error that was not handled yet
     * @return the Exception or null
     */
    public Exception getException();
    
    /** Marks the last error as handled, getException returns null afterwards */
    public void exceptionHandled();
}
