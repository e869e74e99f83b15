/*
 * Accepts a DOM node only if it is an element CanvasUtilities deems selectable; everything else is
 * rejected.
 */
package renmevan.sketsa.canvas;

import renmevan.sketsa.util.SVGNodeFilter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * Node filter that accepts only selectable elements
 */
public class SVGSelectableNodeFilter extends SVGNodeFilter {

    @Override
    public short acceptNode(Node n) {
        // Defaults to reject; in a TreeWalker this also skips the node's whole subtree.
        short result = NodeFilter.FILTER_REJECT;

        if (n instanceof Element) {
            Element elm = (Element) n;
            if (CanvasUtilities.isSelectableElement(elm)) {
                result = NodeFilter.FILTER_ACCEPT;
            }
        }

        return result;
    }
}
