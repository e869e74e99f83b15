package renmevan.sketsa.loaders.event;

import java.util.EventObject;

import org.openide.windows.TopComponent;
import org.w3c.dom.svg.SVGDocument;

/**
 * The Event that fired up by SVGEditorSupport
 *
 */
public class SVGEditorSupportEvent extends EventObject {
    /**
     * The new document; may be null.
     */
    private SVGDocument doc;
    /**
     * Only the four-argument constructor sets this; the shorter ones leave it null.
     */
    private SVGDocument replacedDoc;
    private TopComponent tc;
    
    /** Creates a new instance of SVGEditorSupportEvent 
     * @param source The event fired up by this source.
     * @param doc The new SVG document that fired up this event.
     */
    public SVGEditorSupportEvent(Object source, SVGDocument doc) {
        // Neither a replaced document nor a TopComponent is recorded.
        this(source, doc, null);
    }
    
    /** Creates a new instance of SVGEditorSupportEvent 
     * @param source The event fired up by this source.
     * @param doc The new SVG document that fired up this event.
     * @param tc The TopComponent that fired up this event.
     */
    public SVGEditorSupportEvent(Object source, SVGDocument doc, TopComponent tc) {
        // Leaves the replaced document null; use the four-argument form for replace events.
        this(source, doc, null, tc);
    }
    
    /** Creates a new instance of SVGEditorSupportEvent
     * @param source The event fired up by this source.
     * @param doc The new SVG document that fired up this event.
     * @param replacedDoc The replaced SVG document that fired up this event.
     * @param tc The TopComponent that fired up this event.
     */
    public SVGEditorSupportEvent(Object source, SVGDocument doc, SVGDocument replacedDoc, TopComponent tc) {
        // EventObject rejects a null source with IllegalArgumentException.
        super(source);
        this.doc = doc;
        this.replacedDoc = replacedDoc;
        this.tc = tc;
    }
    
    /** Get the SVG document.
     * @return The SVG document.
     */
    public SVGDocument getSVGDocument() {
        return this.doc;
    }
    
    /** Get the TopComponent that fired up this event.
     * @return the TopComponent.
     */
    public TopComponent getTopComponent() {
        return this.tc;
    } 
    
    /** Get the replaced SVG document.
     * @return The SVG document. It is not null when <code>documentReplaced(SVGEditorSupportEvent)</code> is invoked.
     * @see SVGEditorSupportListener#documentReplaced(SVGEditorSupportEvent)
     */
    public SVGDocument getReplacedSVGDocument() {
        // Null for every event built without a replaced document.
        return this.replacedDoc;
    }

}
