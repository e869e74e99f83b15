/*
 * Callback contract for an SVG document's editing life cycle; each method receives an
 * SVGEditorSupportEvent carrying the document and optionally the TopComponent, and
 * documentReplaced events can also carry the replaced document.
 */
package renmevan.sketsa.loaders.event;

import java.util.EventListener;

/**
 * The Listener for <code>SVGEditorSupportEvents</code>.
 *
 */
public interface SVGEditorSupportListener extends EventListener {

    public void documentCreated(SVGEditorSupportEvent evt);

    public void documentLoaded(SVGEditorSupportEvent evt);

    public void documentReverted(SVGEditorSupportEvent evt);
    
    public void documentOpened(SVGEditorSupportEvent evt);
    
    public void documentSaved(SVGEditorSupportEvent evt);
    
    public void documentClosed(SVGEditorSupportEvent evt);

    public void documentReplaced(SVGEditorSupportEvent evt); 
}
