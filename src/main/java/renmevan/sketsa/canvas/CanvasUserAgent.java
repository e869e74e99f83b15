package renmevan.sketsa.canvas;

import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;

import org.apache.batik.bridge.UserAgentAdapter;
import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGDocument;

/**
 * The EditorUserAgent used by the CanvasModel. It records errors instead of
 * showing them, and serves the broken link document of the CanvasModel.
 */
public class CanvasUserAgent extends UserAgentAdapter implements EditorUserAgent {
    
    private VectorCanvas canvas;
    
    /** the last error not handled yet */
    private Exception exception;
    
    public CanvasUserAgent(VectorCanvas canvas) {
        this.canvas = canvas;
    }
    
    public Exception getException() {
        return exception;
    }
    
    public void exceptionHandled() {
        exception = null;
    }
    
    /** Keeps the error, see getException */
    @Override
    public void displayError(Exception ex) {
        // Only the latest error is kept; a later one overwrites an earlier one that was not
        // handled.
        exception = ex;
    }
    
    @Override
    public SVGDocument getBrokenLinkDocument(Element e, String url, String message) {
        return canvas.getModel().getBrokenLinkDocument(e, url, message);
    }
    
    @Override
    public Dimension2D getViewportSize() {
        // The canvas component size is the viewport the document is laid out against.
        return canvas.getSize();
    }
    
    @Override
    public AffineTransform getTransform() {
        // Lets the renderer use the canvas zoom and pan.
        return canvas.getTransform();
    }
}
