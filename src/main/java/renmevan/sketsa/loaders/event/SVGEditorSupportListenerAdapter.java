/*
 * Gives every SVGEditorSupportListener callback an empty body, so a listener can extend this class
 * and override only the events it needs; any callback it does not override simply ignores the
 * event.
 */
package renmevan.sketsa.loaders.event;

/** 
 * A simple adapter class for <code>SVGEditorSupportListener</code>.
 * 
 *
 */
public class SVGEditorSupportListenerAdapter implements SVGEditorSupportListener {
    
    /** Creates a new instance of SVGEditorSupportListenerAdapter */
    public SVGEditorSupportListenerAdapter() {
    }

    public void documentCreated(SVGEditorSupportEvent evt) {
    }

    public void documentLoaded(SVGEditorSupportEvent evt) {
    }
    
    public void documentReverted(SVGEditorSupportEvent evt) {
    }
    
    public void documentOpened(SVGEditorSupportEvent evt) {
    }
    
    public void documentSaved(SVGEditorSupportEvent evt) {
    }
    
    public void documentClosed(SVGEditorSupportEvent evt) {
    }

    /**
     * Empty like the others; override it to react when one document replaces another.
     */
    public void documentReplaced(SVGEditorSupportEvent evt) {
    }
}
