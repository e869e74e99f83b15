package renmevan.sketsa.util;

import java.util.ArrayList;
import java.util.List;

import renmevan.sketsa.options.CodeFormatOptions;

import org.apache.batik.dom.svg.SVGDOMImplementation;
import org.apache.batik.dom.svg.SVGOMDocument;
import org.apache.batik.dom.util.XMLSupport;
import org.apache.batik.util.SVGConstants;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.svg.SVGStylable;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * DOM utility class
 */
public class DOMUtilities {

    /** This is a utility class private constructor  */
    private DOMUtilities() {
        // Throws even when called reflectively, so no instance can exist.
        throw new Error("DOMUtilities is a utility class for static methods");
    }

    /**
     * Normalize the document
     * Remove (non-significant) whitespace from Text Node
     *
     * @param doc Document to normalize
     */
    public static void normalizeDocument(Document doc) {
        List<Node> list = new ArrayList<Node>();
        DocumentTraversal travelsal = (DocumentTraversal)doc;
        // Visits text nodes only; entity references are not expanded.
        NodeIterator iter = travelsal.createNodeIterator(doc, NodeFilter.SHOW_TEXT, null, false);
        Node node = iter.nextNode();
        // The iterator returns its root, the document, first whatever the filter; it is skipped.
        if (node != null) {
            node = iter.nextNode();
        }

        while (node != null) {
            // Each text node's parent is cast to Element for the xml:space lookup.
            Element parentNode = (Element)node.getParentNode();   // get parent element
            boolean preserve = XMLSupport.getXMLSpace(parentNode).equals("preserve");
            // trim() strips characters up to U+0020, so only whitespace-only text is collected.
            if (preserve == false && node.getNodeValue().trim().length() == 0) {
                list.add(node);
            }
            node = iter.nextNode();
        }

        // remove the collected whitespace nodes
        for (int i=0; i < list.size(); i++) {
            node = list.get(i);
            Node parent = node.getParentNode();
            parent.removeChild(node);
        }

    }

    /**
     * Update the specified property
     * Set the value if the value is non-null, otherwise remove it.
     * The <b>CSS style</b> will also be removed. If the style attribute is empty
     * then it will also removed.
     *
     * @param stylable The SVGStylable to be updated
     * @param ns the namespace of the attribute to remove, null if default namespace
     * @param name the name of the attribute/property to remove or set
     * @param value the new value/property to set, if null the attribute/property will be removed
     *
     */
    public static void updateProperty(SVGStylable stylable, String ns, String name, String value) {

        // The global option decides whether the value goes into the style attribute or a
        // presentation attribute. Each branch removes the other form, so only one source remains.
        boolean stylingCSS = CodeFormatOptions.getInstance().isStylingCSS();
        CSSStyleDeclaration cssStyle = stylable.getStyle();
        if (stylingCSS) {
            // remove the presentation attribute of the same name; it goes first, so an undo
            // removes the style before it puts the attribute back, an order Batik recomputes
            ((Element)stylable).removeAttribute(name);
            if (value == null) {
                cssStyle.removeProperty(name);
                if (cssStyle.getLength() == 0) ((Element)stylable).removeAttribute("style");
            } else {
                // Note: CSS property always have namespace null (default)
                // double quotes in the value are replaced by single quotes
                StringBuilder sb = new StringBuilder();
                for (int i=0; i < value.length(); i++) {
                    char c = value.charAt(i);
                    // Example: url("a.png") is stored as url('a.png').
                    if (c == '\"') c = '\'';
                    sb.append(c);
                }
                // An empty priority means the declaration is not !important.
                cssStyle.setProperty(name, sb.toString(), ""); // use default priority
            }
        } else {
            Element element = (Element)stylable;
            if (value == null) {
                element.removeAttributeNS(ns, name);
            } else {
                element.setAttributeNS(ns, name, value);
            }

            cssStyle.removeProperty(name);
            // Drops style entirely once no declarations remain, so no empty style="" is left.
            if (cssStyle.getLength() == 0) ((Element)stylable).removeAttribute("style");
        }
    }

    /**
     * Copy the SVG document
     *
     * @deprecated use {@link #deepCloneDocument(org.w3c.dom.Document)} instead
     *
     * @param srcDoc Document to copy
     * @return Copy of the specified document
     */
    @Deprecated
    public static Document copyDocument(Document srcDoc) {
        return deepCloneDocument(srcDoc);
    }

    /**
     * Copy the SVG document 
     * This method preserves the original URI
     *
     * @param doc the <code>Document</code> to copy
     *
     * @return the copy of the <code>Document</code>
     */
    public static Document deepCloneDocument(Document doc) {
        // Batik's SVG DOM implementation makes the copy an SVG document, which the cast below
        // relies on.
        DOMImplementation impl = SVGDOMImplementation.getDOMImplementation();
        Document copy = org.apache.batik.dom.util.DOMUtilities.deepCloneDocument(doc, impl);

        // preserve the document URI
        if (doc instanceof SVGOMDocument) {
            SVGOMDocument omDoc = (SVGOMDocument)doc;
            String uri = omDoc.getDocumentURI();
            if (uri != null) ((SVGOMDocument)copy).setDocumentURI(uri);
        }
        
        return copy;
    }

    /**
     * Sets again every attribute whose value contains the given reference, e.g. "#grad1)" or
     * "url(#". Batik does not re-render the elements that use a resource (gradient, filter,
     * marker, pattern) when the resource changes; setting the referring attribute makes the users
     * rebuild their paint, filter or marker. The value is left as it was.
     *
     * @param doc the document
     * @param reference the text the attribute values are searched for
     */
    public static void updateReferences(Document doc, String reference) {
        NodeList nodeList = doc.getElementsByTagNameNS(SVGConstants.SVG_NAMESPACE_URI, "*");
        for (int i = 0; i < nodeList.getLength(); i++) {
            NamedNodeMap attrs = nodeList.item(i).getAttributes();
            for (int j = 0; j < attrs.getLength(); j++) {
                Attr attr = (Attr)attrs.item(j);
                String value = attr.getValue();
                if (value.contains(reference)) {
                    // setting the same value fires no mutation event, so it is changed twice
                    attr.setValue(value + " ");
                    attr.setValue(value);
                }
            }
        }
    }
}
