/*
 * Holds one loaded SVG document together with the Batik objects built for it: a user agent, a
 * document loader, a bridge context and the graphics tree built from the document. setSVGDocument
 * creates all of these. The size, element/node lookup, append and broken-link methods read the
 * bridge context or document without null checks, so they need it to have run first. The bridge
 * context maps SVG elements to graphics nodes and back. dispose releases the context and loader
 * and clears every reference, after which a new setSVGDocument call is needed.
 */
package renmevan.sketsa.canvas;

import java.awt.geom.Dimension2D;
import java.net.URL;

import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.BridgeException;
import org.apache.batik.bridge.DocumentLoader;
import org.apache.batik.bridge.DynamicGVTBuilder;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.SVGAnimationEngine;
import org.apache.batik.bridge.svg12.SVG12BridgeContext;
import org.apache.batik.dom.svg.SVGDOMImplementation;
import org.apache.batik.dom.svg.SVGOMDocument;
import org.apache.batik.dom.util.DOMUtilities;
import org.apache.batik.gvt.GraphicsNode;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGDocument;
import org.w3c.dom.svg.SVGElement;
import org.w3c.dom.svg.SVGSVGElement;

/**
 * A CanvasModel represents the SVG dataModel.
 */
public class CanvasModel {
    /**
     * Passed to every CanvasUserAgent created in setSVGDocument.
     */
    private VectorCanvas canvas;
    private SVGDocument svgDocument;
    /**
     * Root of the graphics tree built from svgDocument; it is replaced on each setSVGDocument.
     */
    private GraphicsNode root;
    private BridgeContext bridgeContext;
    private DocumentLoader documentLoader;
    private EditorUserAgent userAgent;
    private GVTBuilder gvtBuilder;
    
    public CanvasModel(VectorCanvas canvas) {
        this.canvas = canvas;
    }
    
    /**
     * After the first call every field is null, so calling again, or before any document was set,
     * only reassigns nulls.
     */
    public void dispose() {
        if (bridgeContext != null) {
            bridgeContext.dispose();
        }
        if (documentLoader != null) {
            documentLoader.dispose();
        }
        bridgeContext = null;
        documentLoader = null;
        userAgent = null;
        gvtBuilder = null;
        root = null;
        svgDocument = null;
    }
    
    public void setSVGDocument(SVGDocument doc) {
        // A null argument fails this test too and throws. The SVGOMDocument type is needed for the
        // isSVG12 check below.
        if (!(doc instanceof SVGOMDocument)) {
            throw new IllegalArgumentException("argument doc must be an instanceof SVGOMDocument");
        }
        svgDocument = doc;
        // Each call builds a fresh user agent, loader and bridge context for the given document.
        userAgent = new CanvasUserAgent(canvas);
        documentLoader = new DocumentLoader(userAgent);
        
        // Check if the document has SVG 1.2 version
        SVGOMDocument omDoc = (SVGOMDocument)doc;
        // SVG 1.2 documents get Batik's SVG12BridgeContext; all others get the plain
        // BridgeContext.
        if (omDoc.isSVG12()) {
            bridgeContext = new SVG12BridgeContext(userAgent, documentLoader);
        } else {
            bridgeContext = new BridgeContext(userAgent, documentLoader);
        }
        // In Batik's dynamic mode the context keeps the element-to-node bindings and follows DOM
        // changes, which getSVGElement and getGraphicsNode rely on.
        bridgeContext.setDynamicState(BridgeContext.DYNAMIC);
        
        // we use DynamicGVTBuilder for dynamic (animated)  documents
        gvtBuilder = new DynamicGVTBuilder();
        
        // If building throws, the document, agent, loader and context fields above stay set to the
        // new objects.
        root = gvtBuilder.build(bridgeContext, svgDocument);
    }
    
    public SVGDocument getSVGDocument() {
        return svgDocument;
    }
    
    public EditorUserAgent getEditorUserAgent() {
        return userAgent;
    }
    
    /**
     * Returns null before a document is set or after dispose; otherwise it returns the bridge
     * context's engine.
     */
    public SVGAnimationEngine getAnimationEngine() {
        if (bridgeContext == null) {
            return null;
        }
        return bridgeContext.getAnimationEngine();
    }
    
    public GraphicsNode getRoot() {
        return root;
    }
    
    @Deprecated
    public String getSVGNameSpace() {
        return "http://www.w3.org/2000/svg";
    }
    
    public SVGSVGElement getSVGSVGElement() {
        return svgDocument.getRootElement();
    }
    
    public double getSVGWidth() {
        // Width and height come from the document size the bridge context resolved. Both throw
        // NullPointerException before setSVGDocument or after dispose.
        Dimension2D dim = bridgeContext.getDocumentSize();
        return dim.getWidth();
    }
    
    public double getSVGHeight() {
        Dimension2D dim = bridgeContext.getDocumentSize();
        return dim.getHeight();
    }
    
    /**
     * The element becomes the last child of the root svg element, so under SVG painting order it
     * draws above its earlier siblings.
     */
    public void appendChild(Element element) {
        Element svgRoot = svgDocument.getRootElement();
        svgRoot.appendChild(element);
    }
    
    /**
     * If the context has no element for this node and returns null, the cast passes null through.
     */
    public SVGElement getSVGElement(GraphicsNode graphicsNode) {
        return (SVGElement) bridgeContext.getElement(graphicsNode);
    }
    
    public GraphicsNode getGraphicsNode(SVGElement svgElement) {
        return bridgeContext.getGraphicsNode(svgElement);
    }
    
    /**
     * Get broken link image
     * @param e the Element
     * @param url the image/use url reference
     * @param message the message
     * @return SVG document
     */
    public SVGDocument getBrokenLinkDocument(Element e, String url, String message)
    {
        // If the bundled resource is missing, blURL is null and the resulting exception is caught
        // below and rethrown as a BridgeException.
        URL blURL = getClass().getResource("/renmevan/sketsa/BrokenLink.svg");
        DocumentLoader loader = bridgeContext.getDocumentLoader();
        SVGDocument doc = null;
        try {
            doc = (SVGDocument) loader.loadDocument(blURL.toString());
            if (doc == null) {
                return doc;
            }
            // clone the document to modify description
            DOMImplementation impl = SVGDOMImplementation.getDOMImplementation();
            // Batik's loader may hand back a cached document, so the edits go to a deep clone
            // instead.
            doc = (SVGDocument) DOMUtilities.deepCloneDocument(doc, impl);
            
            // modify information description
            Element infoE = doc.getElementById("__More_About");
            // Without an element of that id, the clone is returned unmodified.
            if (infoE == null) {
                return doc;
            }
            
            Element titleE = doc.createElementNS("http://www.w3.org/2000/svg", "title");
            titleE.appendChild(doc.createTextNode("Broken Link"));
            Element descE = doc.createElementNS("http://www.w3.org/2000/svg", "desc");
            descE.appendChild(doc.createTextNode(message));
            // desc goes in as the first child and title is then placed before it, giving title,
            // desc, then the original children.
            infoE.insertBefore(descE, infoE.getFirstChild());
            infoE.insertBefore(titleE, descE);
            
        } catch (Exception ex) {
            // Any failure, including a load error, becomes a BridgeException with key
            // "uri.image.broken", reported against element e, with url and message as its
            // parameters.
            throw new BridgeException(bridgeContext, e, "uri.image.broken",
                    new Object[] {url, message});
        }
        return doc;
    }
}
