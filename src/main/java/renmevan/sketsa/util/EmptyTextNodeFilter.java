package renmevan.sketsa.util;

import org.apache.batik.dom.util.XMLSupport;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.traversal.NodeFilter;

/**
 * An EmptyTextNodeFilter defines a NodeFilter for filtering
 * non-significant Text Nodes consisting only of whitespace characters,
 * unless the parent element has xml:space="preserve".
 * Typically this node is to be omitted
 */
public class EmptyTextNodeFilter extends SVGNodeFilter {

    /**
     * Applies the same rule as normalizeDocument: whitespace-only text is skipped unless the
     * parent's xml:space is "preserve".
     */
    public short acceptNode(Node n) {
        short result = NodeFilter.FILTER_ACCEPT;

        Node parentNode = n.getParentNode();    // get parent
        // Detached nodes, and nodes whose parent is not an element, are accepted unchanged.
        if (parentNode == null) return result;  // no parent, accept as is
        if (!(parentNode instanceof Element)) return result;  // parent is not an element, accept as is

        if (n instanceof Text) {
            boolean preserve = XMLSupport.getXMLSpace((Element)parentNode).equals("preserve");
            if (preserve == false && n.getNodeValue().trim().length() == 0) {
                result = NodeFilter.FILTER_SKIP;
            }
        }

        return result;
    }
}
