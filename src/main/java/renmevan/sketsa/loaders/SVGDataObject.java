package renmevan.sketsa.loaders;

import java.awt.EventQueue;
import java.io.IOException;

import org.openide.filesystems.FileObject;
import org.openide.filesystems.MIMEResolver;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.MultiFileLoader;
import org.openide.nodes.CookieSet;
import org.openide.nodes.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.svg.SVGDocument;

/**
 * The SVGDataObject that models a Scalable Vector Graphics files on disk via SVGDataObject.
 *
 */
@MIMEResolver.ExtensionRegistration(displayName = "#LBL_SVG_LOADER", mimeType = "image/svg+xml",
        extension = {"svg", "svgz"}, position = 300)
@DataObject.Registration(mimeType = "image/svg+xml", iconBase = "renmevan/sketsa/loaders/svg-icon.png",
        displayName = "#LBL_SVG_LOADER", position = 300)
public class SVGDataObject extends MultiDataObject {
    /**
     * Holds the document currently bound to this object; may be null until one is set and after
     * dispose.
     */
    protected SVGDocument svgDocument;
    protected EventListener domListener;
    protected SVGEditorSupport editorSupport;

    public SVGDataObject(FileObject pf, MultiFileLoader loader) throws DataObjectExistsException, IOException {
        super(pf, loader);
        
        // register the editor cookie
        setEditorSupport(new SVGEditorSupport( this ));
        // One listener instance is shared so the same reference can be removed later; removal only
        // works with the identical object.
        domListener = new EventListener() {

            @Override
            public void handleEvent(final Event evt) {
                // DOM events may arrive off the event thread, so the modified flag is changed on
                // it instead.
                EventQueue.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        // Checked first so repeated DOM edits do not keep re-setting an already
                        // modified state.
                        if (!isModified()) {
                            setModified(true);
                        }
                    }
                });
            }
        };
    }


    /**
     * Tells the loader framework to use the newer lookup association.
     */
    @Override
    protected int associateLookup() {
        return 1;
    }

    /** Set the editor support for this data object, replacing the
     * previously set one if any.
     * @param editor Editor support object for this data object.
     */
    void setEditorSupport(SVGEditorSupport editor) {
        // The old support is removed before the new one is added so the cookie set never holds two
        // editor supports; passing null just clears it.
        CookieSet cookies = getCookieSet();
        if (editorSupport != null) {
            cookies.remove(editorSupport);
        }
        editorSupport = editor;
        if (editorSupport != null) {
            cookies.add(editorSupport);
        }
    }
    
    /** Adds specified cookie to this data object.
     * @param cookie The cookie to add.
     */
    void addCookie(Node.Cookie cookie) {
        getCookieSet().add(cookie);
    }

    /** Removes specified cookie from this data object.
     * @param cookie The cookie to remove.
     */
    void removeCookie(Node.Cookie cookie) {
        getCookieSet().remove(cookie);
    }

    /**
     * Set the current SVG document assoiated with the DataObject and fire up an "modification" event
     * to let the system know that the document has been modified
     *
     * @param doc The SVG document
     */
    public void setSVGDocument(SVGDocument doc) {
        setSVGDocument(doc, false);
    }

    /**
     * Set the current SVG document assoiated with the DataObject and optionally fire up
     * a document replace when the old document is not the same as new
     *
     * @param doc The SVG document
     * @param replace true if used to replace existing document otherwise false
     */
    public void setSVGDocument(SVGDocument doc, boolean replace) {
        /* warning, the old document can be null**/
        SVGDocument old = this.svgDocument;

        // The listener is detached from the old root before switching, so edits to a dropped
        // document no longer mark this one modified.
        if (old != null) {
            this.removeDOMEventListener((EventTarget) old.getDocumentElement());
            // Setting the same document again does not count as a change; a different one,
            // including null, does.
            if (!old.equals(doc)) {
                setModified(true);
            }
         }

        this.svgDocument = doc;

        if (this.svgDocument != null) {
            // SVG document, add the event listener now
            this.addDOMEventListener((EventTarget) this.svgDocument.getDocumentElement());
        }

        // The nested call runs with replace false, so it detaches and reattaches the listener on
        // doc once more and does not recurse further; listeners are then told of the swap with the
        // old document.
        if (replace) {
            this.setSVGDocument(doc);
            this.editorSupport.replaceSVGDocument(doc, old);
        }
    }

    /**
     * Get the current SVG document
     * @return the current SVG document
     */
    public SVGDocument getSVGDocument() {
        return this.svgDocument;
    }

    @Override
    protected void dispose() {
        // Detach while domListener is still set, since clearing it first would leave nothing to
        // remove.
        if (this.svgDocument != null) {
            this.removeDOMEventListener((EventTarget) this.svgDocument.getDocumentElement());
        }
        this.svgDocument = null;
        this.domListener = null;

        super.dispose();
    }

    /**
     * Add the DOM Event Listener
     * @param et
     */
    private void addDOMEventListener(EventTarget et) {
        // These four mutation events cover attribute, structure and text edits, all of which mark
        // the object modified.
        et.addEventListener("DOMAttrModified", domListener, false);
        et.addEventListener("DOMNodeInserted", domListener, false);
        et.addEventListener("DOMNodeRemoved", domListener, false);
        et.addEventListener("DOMCharacterDataModified", domListener, false);
    }

    /** Removed the DOM Event Listener
     *
     * @param et
     */
    private void removeDOMEventListener(EventTarget et) {
        // Types and capture flag must match those used when adding, or the listener stays
        // registered.
        et.removeEventListener("DOMAttrModified", domListener, false);
        et.removeEventListener("DOMNodeInserted", domListener, false);
        et.removeEventListener("DOMNodeRemoved", domListener, false);
        et.removeEventListener("DOMCharacterDataModified", domListener, false);
    }
}
