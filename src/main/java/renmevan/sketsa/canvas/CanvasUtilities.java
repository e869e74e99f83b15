package renmevan.sketsa.canvas;

import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.batik.gvt.CompositeGraphicsNode;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.util.SVGConstants;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.svg.SVGElement;
import org.w3c.dom.svg.SVGTextElement;

/**
 * Utilities to find the SVG elements on the canvas
 */
public class CanvasUtilities {
    
    /** elements that render something and can be selected */
    private static final List<String> SELECTABLE_TAGS = Arrays.asList(
            "g", "svg", "rect", "circle", "ellipse", "line", "polyline", "polygon",
            "path", "text", "image", "use", "a", "switch");
    
    /** elements whose children are selectable too */
    private static final List<String> CONTAINER_TAGS = Arrays.asList(
            "g", "svg", "a", "switch");
    
    private CanvasUtilities() {
    }
    
    /**
     * Returns true if the element is a rendered SVG object that can be selected.
     * The root element and anything inside defs, title, clipPath, pattern etc. are not.
     * @param e the Element
     * @return true if it can be selected
     */
    public static boolean isSelectableElement(Element e) {
        if (!isSVGElement(e, SELECTABLE_TAGS)) {
            return false;
        }
        // The root itself is never selectable, even though "svg" is in the tag list.
        Element root = e.getOwnerDocument().getDocumentElement();
        if (e == root) {
            return false;
        }
        // every ancestor up to the root must be a container
        Node parent = e.getParentNode();
        // A detached element or a non-element parent fails the instanceof test and returns false.
        // The loop never climbs past a missing parent.
        while (parent != root) {
            if (!(parent instanceof Element) || !isSVGElement((Element)parent, CONTAINER_TAGS)) {
                return false;
            }
            parent = parent.getParentNode();
        }
        return true;
    }
    
    private static boolean isSVGElement(Element e, List<String> tags) {
        return SVGConstants.SVG_NAMESPACE_URI.equals(e.getNamespaceURI()) 
                && tags.contains(e.getLocalName());
    }
    
    /**
     * Returns the elements under the point, topmost first.
     * @param canvas the VectorCanvas
     * @param p the point in canvas pixels
     * @param direct true for the deepest selectable elements, false for the top level ones
     * @return the list of SVGElement, maybe empty
     */
    public static List<SVGElement> getSVGElementAt(VectorCanvas canvas, Point2D p, boolean direct) {
        List<SVGElement> list = new ArrayList<SVGElement>();
        collect(canvas, canvas.getModel().getRoot(), p, null, direct, list);
        return list;
    }
    
    /**
     * Returns the elements whose outline on the canvas lies inside the rectangle, topmost first.
     * @param canvas the VectorCanvas
     * @param r the rectangle in canvas pixels
     * @param direct true for the deepest selectable elements, false for the top level ones
     * @return the list of SVGElement, maybe empty
     */
    public static List<SVGElement> getSVGElementAt(VectorCanvas canvas, Rectangle2D r, boolean direct) {
        List<SVGElement> list = new ArrayList<SVGElement>();
        collect(canvas, canvas.getModel().getRoot(), null, r, direct, list);
        return list;
    }
    
    /**
     * Walks the graphics tree from the top (last painted) child down, and adds the
     * selectable elements hit by p or lying inside r.
     */
    private static void collect(VectorCanvas canvas, GraphicsNode gn, Point2D p, Rectangle2D r,
                                boolean direct, List<SVGElement> list) {
        if (gn == null) {
            return;
        }
        CanvasModel model = canvas.getModel();
        SVGElement e = model.getSVGElement(gn);
        // A node without an element, or with a non-selectable one, is never added. Its children
        // may still be searched.
        boolean selectable = (e != null) && isSelectableElement(e);
        
        // go into the children of the root and, when direct, of every container
        if (gn instanceof CompositeGraphicsNode 
                && (!selectable || (direct && isSVGElement(e, CONTAINER_TAGS)))) {
            CompositeGraphicsNode cgn = (CompositeGraphicsNode)gn;
            // Children are visited from last to first because the last one is painted on top. That
            // ordering makes the result list topmost first.
            for (int i = cgn.size()-1; i >= 0; i--) {
                collect(canvas, (GraphicsNode)cgn.get(i), p, r, direct, list);
            }
            return;
        }
        // Several graphics nodes can map to the same element; it is listed once, at its topmost
        // position.
        if (!selectable || list.contains(e)) {
            return;
        }
        
        AffineTransform at = canvas.getTransform();
        // This maps the node's user space to canvas pixels: canvas transform times the node's
        // global transform.
        at.concatenate(gn.getGlobalTransform());
        if (p != null) {
            try {
                // The canvas point is mapped back into the node's own space, because nodeHitAt
                // tests in that space. A transform scaled to zero has no inverse and can't be hit.
                Point2D pt = at.createInverse().transform(p, null);
                if (gn.nodeHitAt(pt) != null) {
                    list.add(e);
                }
            } catch (NoninvertibleTransformException ex) {
                // can't be hit
            }
        } else {
            Shape shape = gn.getOutline();
            if (shape != null) {
                Rectangle2D b = at.createTransformedShape(shape).getBounds2D();
                // Both corners of the canvas bounds must lie in r, so only objects wholly inside
                // the rectangle are taken. Touching is not enough.
                if (r.contains(b.getMinX(), b.getMinY()) && r.contains(b.getMaxX(), b.getMaxY())) {
                    list.add(e);
                }
            }
        }
    }
    
    /**
     * Returns the text element under the point, if it is the topmost object there.
     * @param canvas the VectorCanvas
     * @param p the point in canvas pixels
     * @return the SVGTextElement or null
     */
    public static SVGTextElement getSVGTextElementAt(VectorCanvas canvas, Point p) {
        List<SVGElement> list = getSVGElementAt(canvas, p, true);
        // Only the topmost deepest element counts. A text element lying under another object gives
        // null.
        if (!list.isEmpty() && list.get(0) instanceof SVGTextElement) {
            return (SVGTextElement)list.get(0);
        }
        return null;
    }
    
    /**
     * Converts the elements to their graphics elements: each element is replaced by
     * itself or its nearest selectable ancestor (e.g. a tspan by its text), the others
     * are dropped, and each graphics element is listed once.
     * @param list the List of SVGElement
     * @return a new List of SVGElement
     */
    public static List<SVGElement> getGraphicsElement(List<SVGElement> list) {
        List<SVGElement> newList = new ArrayList<SVGElement>();
        for (int i = 0; i < list.size(); i++) {
            Node node = list.get(i);
            // Climbs until it reaches a selectable element. If the climb passes the root, it
            // reaches the Document, and the instanceof SVGElement test below drops it.
            while (node instanceof Element && !isSelectableElement((Element)node)) {
                node = node.getParentNode();
            }
            // Two tspans of one text both map to that text, which is added only once.
            if (node instanceof SVGElement && !newList.contains(node)) {
                newList.add((SVGElement)node);
            }
        }
        return newList;
    }
}
