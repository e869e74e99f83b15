package renmevan.sketsa.util;

import org.w3c.dom.traversal.NodeFilter;

/**
 * Base class of the NodeFilters used on SVG documents, e.g. for the tree walkers of the canvas
 * and the DOM tree.
 */
public abstract class SVGNodeFilter implements NodeFilter {
}
