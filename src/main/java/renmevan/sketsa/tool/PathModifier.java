package renmevan.sketsa.tool;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.undo.DOMUndoManager;
import renmevan.sketsa.util.DOMUtilities;

import org.apache.batik.css.engine.CSSEngine;
import org.apache.batik.dom.svg.SVGOMDocument;
import org.apache.batik.gvt.GraphicsNode;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.ViewCSS;
import org.w3c.dom.svg.SVGElement;
import org.w3c.dom.svg.SVGPaint;
import org.w3c.dom.svg.SVGStylable;

/**
 * Path operations on the canvas selection: the constructive area geometry (union, intersect,
 * subtract, exclusive or), object to path, stroke to path, combine and break apart.
 * Every operation writes its result as &lt;path d="..."&gt; elements in one undo step.
 */
public class PathModifier {
    private static final String SVG_NS = "http://www.w3.org/2000/svg";

    /**
     * These values index NAMES and UNSUITABLE, and modify tests op <= XOR for the area operations.
     * The four area operations must therefore stay 0 to 3, and the order must match both arrays.
     */
    private static final int UNION = 0;
    private static final int INTERSECT = 1;
    private static final int SUBTRACT = 2;
    private static final int XOR = 3;
    private static final int OBJECT_TO_PATH = 4;
    private static final int STROKE_TO_PATH = 5;
    private static final int COMBINE = 6;
    private static final int BREAK_APART = 7;

    /** undo names, indexed by operation */
    private static final String[] NAMES = {"Union", "Intersect", "Subtract", "Exclusive Or",
            "Object To Path", "Stroke To Path", "Combine", "Break Apart"};
    /** message keys for a selection the operation can not use, indexed by operation */
    private static final String[] UNSUITABLE = {"MSG_NoAreaResult.Text", "MSG_NoAreaResult.Text",
            "MSG_NoAreaResult.Text", "MSG_NoAreaResult.Text", "MSG_NoBasicShape.Text",
            "MSG_NoStroke.Text", "MSG_NoPaths.Text", "MSG_NoSubpaths.Text"};

    /** basic shapes for object to path */
    private static final List<String> BASIC_SHAPES = Arrays.asList("rect", "circle", "ellipse",
            "line", "polyline", "polygon");
    /** geometry attributes of the basic shapes, not copied to the path */
    private static final List<String> GEOMETRY = Arrays.asList("x", "y", "width", "height",
            "rx", "ry", "cx", "cy", "r", "x1", "y1", "x2", "y2", "points", "d");

    /**
     * US symbols keep '.' as the decimal separator in path data under any default locale. "0.###"
     * rounds to three places and drops trailing zeros, e.g. 3.14159 becomes "3.142" and 12.5000
     * becomes "12.5".
     */
    private DecimalFormat format = new DecimalFormat("0.###", new DecimalFormatSymbols(Locale.US));

    public PathModifier() {
    }

    /** Replaces the selected shapes with their union */
    public void add(VectorCanvas canvas) {
        modify(canvas, UNION);
    }

    /** Replaces the selected shapes with their intersection */
    public void intersect(VectorCanvas canvas) {
        modify(canvas, INTERSECT);
    }

    /** Replaces the selected shapes with the lowest one minus the others */
    public void subtract(VectorCanvas canvas) {
        modify(canvas, SUBTRACT);
    }

    /** Replaces the selected shapes with their exclusive or */
    public void exclusiveOr(VectorCanvas canvas) {
        modify(canvas, XOR);
    }

    /** Converts the selected rect, circle, ellipse, line, polyline and polygon to paths */
    public void objectToPath(VectorCanvas canvas) {
        modify(canvas, OBJECT_TO_PATH);
    }

    /** Converts the stroke of the selected elements to filled paths */
    public void strokeToPath(VectorCanvas canvas) {
        modify(canvas, STROKE_TO_PATH);
    }

    /** Combines the selected paths into one path */
    public void combine(VectorCanvas canvas) {
        modify(canvas, COMBINE);
    }

    /** Breaks each selected path with several subpaths into one path per subpath */
    public void breakApart(VectorCanvas canvas) {
        modify(canvas, BREAK_APART);
    }

    /**
     * Works out the new paths for the selection, then puts each before its source and removes the
     * sources in one undo step. Nothing changes when the selection gives no new path.
     */
    private void modify(VectorCanvas canvas, int op) {
        // the selection in document order, the lowest first
        List<SVGElement> list = canvas.getSelectionInDocumentOrder();
        if (list.isEmpty()) {
            notify(NbBundle.getMessage(PathModifier.class, "MSG_SelectionEmpty.Text"));
            return;
        }

        // source -> the new elements that take its place (an empty list only removes it)
        Map<SVGElement, List<Element>> replacements = new LinkedHashMap<SVGElement, List<Element>>();
        DOMUndoManager undoManager = canvas.getUndoManager();
        // The undo step is opened before the work starts. Every return and failure below reaches
        // the finally block, so end always follows start, also after cancel.
        undoManager.start(NAMES[op]);
        try {
            if (op <= XOR) {
                createArea(canvas, list, op, replacements);
            } else if (op == COMBINE) {
                createCombine(canvas, list, replacements);
            } else {
                for (SVGElement elt : list) {
                    List<Element> paths = null;
                    if (op == OBJECT_TO_PATH) {
                        paths = createObjectPath(canvas, elt);
                    } else if (op == STROKE_TO_PATH) {
                        paths = createStrokePath(canvas, elt);
                    } else {
                        paths = createBreakApart(canvas, elt);
                    }
                    if (paths != null) {
                        replacements.put(elt, paths);
                    }
                }
            }
            if (replacements.isEmpty()) {
                undoManager.cancel();
                notify(NbBundle.getMessage(PathModifier.class, UNSUITABLE[op]));
                return;
            }

            List<SVGElement> newList = new ArrayList<SVGElement>();
            for (Map.Entry<SVGElement, List<Element>> entry : replacements.entrySet()) {
                SVGElement src = entry.getKey();
                Node parent = src.getParentNode();
                for (Element path : entry.getValue()) {
                    // Each new path goes in front of its source so it takes the source's place in
                    // paint order. The source is removed only after this, because it is the
                    // reference node.
                    parent.insertBefore(path, src);
                    newList.add((SVGElement) path);
                }
                parent.removeChild(src);
            }
            // The new paths replace the old selection. Sources that were only removed leave it
            // too.
            canvas.getCanvasSelection().setSelectionList(newList);
        } catch (Exception ex) {
            // cancel all events dispatched since start
            undoManager.cancel();
            String msg = NbBundle.getMessage(PathModifier.class, "MSG_PathException.Text");
            // An exception may carry no message; then only the general message is shown.
            String desc = ex.getMessage() == null ? "" : ex.getMessage().trim();
            if (desc.length() > 0) {
                msg = msg + System.getProperty("line.separator") + desc; // NOI18N
            }
            notify(msg);
        } finally {
            undoManager.end();
            canvas.refresh();
        }
    }

    /**
     * One path from the Area operation over the shapes, in the space of the first source's parent,
     * with the first source's style. The first source is replaced, the others removed.
     */
    private void createArea(VectorCanvas canvas, List<SVGElement> list, int op,
            Map<SVGElement, List<Element>> replacements) throws Exception {
        AffineTransform toParent = null;
        Area area = null;
        List<SVGElement> sources = new ArrayList<SVGElement>();
        for (SVGElement elt : list) {
            // Elements without a graphics node, such as non-rendered ones, take no part.
            if (canvas.getModel().getGraphicsNode(elt) == null) continue;
            if (toParent == null) {
                // All outlines are mapped into the first usable source's parent space. Shapes from
                // other groups still line up with it through their global transforms.
                toParent = getParentInverse(canvas, elt);
            }
            Shape shape = getOutline(canvas, elt, toParent);
            if (shape == null) continue;
            sources.add(elt);
            Area other = new Area(shape);
            if (area == null) {
                area = other;
            } else if (op == UNION) {
                area.add(other);
            } else if (op == INTERSECT) {
                area.intersect(other);
            } else if (op == SUBTRACT) {
                area.subtract(other);
            } else {
                area.exclusiveOr(other);
            }
        }
        // The size test comes first, so area is never null when isEmpty is reached. A single
        // shape, or an empty result such as two disjoint shapes intersected, leaves the document
        // as it is.
        if (sources.size() < 2 || area.isEmpty()) {
            return;
        }
        Element path = createPath(sources.get(0), area);
        // The path data is already in the parent's space, so only the style is copied and no
        // transform.
        copyStyle(sources.get(0), path);
        for (SVGElement elt : sources) {
            replacements.put(elt, new ArrayList<Element>());
        }
        // Empty lists go in first so every source is removed. Only the first, lowest source is
        // then given the new path.
        replacements.get(sources.get(0)).add(path);
    }

    /** One path holding the outlines of the selected paths, in place of the first one */
    private void createCombine(VectorCanvas canvas, List<SVGElement> list,
            Map<SVGElement, List<Element>> replacements) throws Exception {
        List<SVGElement> sources = new ArrayList<SVGElement>();
        GeneralPath combined = new GeneralPath();
        AffineTransform toParent = null;
        for (SVGElement elt : list) {
            if (!"path".equals(elt.getLocalName())) continue;
            if (toParent == null) {
                toParent = getParentInverse(canvas, elt);
            }
            Shape shape = getOutline(canvas, elt, toParent);
            if (shape == null) continue;
            sources.add(elt);
            // Passing false keeps each outline as its own subpath instead of joining it to the
            // previous one.
            combined.append(shape, false);
        }
        if (sources.size() < 2) {
            return;
        }
        Element path = createPath(sources.get(0), combined);
        copyStyle(sources.get(0), path);
        for (SVGElement elt : sources) {
            replacements.put(elt, new ArrayList<Element>());
        }
        replacements.get(sources.get(0)).add(path);
    }

    /**
     * A path with the basic shape's own outline and all its attributes but the geometry,
     * so its transform and style stay; null if elt is not a basic shape
     */
    private List<Element> createObjectPath(VectorCanvas canvas, SVGElement elt) {
        GraphicsNode gn = canvas.getModel().getGraphicsNode(elt);
        if (!BASIC_SHAPES.contains(elt.getLocalName()) || gn == null || gn.getOutline() == null) {
            return null;
        }
        // The outline is in the shape's own user space, so the copied transform keeps the path
        // where the shape was.
        Element path = createPath(elt, gn.getOutline());
        // The id moves to the path. The source with the same id is removed in modify.
        copyAttributes(elt, path, GEOMETRY);
        return Collections.singletonList(path);
    }

    /**
     * A path filled with the stroke colour holding the stroke outline (from the computed stroke
     * width, cap, join and miter limit), with the element's style and transform and no stroke;
     * null if the element has no stroke
     */
    private List<Element> createStrokePath(VectorCanvas canvas, SVGElement elt) {
        GraphicsNode gn = canvas.getModel().getGraphicsNode(elt);
        if (!(elt instanceof SVGStylable) || gn == null || gn.getOutline() == null) {
            return null;
        }
        // The computed style comes from the root element as the ViewCSS, so it includes inherited
        // and CSS-set values.
        ViewCSS viewCSS = (ViewCSS) elt.getOwnerDocument().getDocumentElement();
        CSSStyleDeclaration computedStyle = viewCSS.getComputedStyle(elt, null);
        SVGPaint svgPaint = (SVGPaint) computedStyle.getPropertyCSSValue("stroke");
        float width = Float.parseFloat(computedStyle.getPropertyValue("stroke-width"));
        if (svgPaint.getPaintType() == SVGPaint.SVG_PAINTTYPE_NONE || width <= 0) {
            return null;
        }
        String cap = computedStyle.getPropertyValue("stroke-linecap");
        String join = computedStyle.getPropertyValue("stroke-linejoin");
        float miter = Float.parseFloat(computedStyle.getPropertyValue("stroke-miterlimit"));
        BasicStroke stroke = new BasicStroke(width,
                cap.equals("round") ? BasicStroke.CAP_ROUND
                : cap.equals("square") ? BasicStroke.CAP_SQUARE : BasicStroke.CAP_BUTT,
                join.equals("round") ? BasicStroke.JOIN_ROUND
                : join.equals("bevel") ? BasicStroke.JOIN_BEVEL : BasicStroke.JOIN_MITER,
                Math.max(1f, miter));

        // The stroke is built around the untransformed outline, so the element's transform is
        // copied below rather than applied.
        Element path = createPath(elt, stroke.createStrokedShape(gn.getOutline()));
        copyStyle(elt, path);
        String transform = elt.getAttributeNS(null, "transform");
        if (transform.length() > 0) {
            path.setAttributeNS(null, "transform", transform);
        }
        String fill = computedStyle.getPropertyValue("stroke");
        // Every paint type from SVG_PAINTTYPE_URI_NONE up refers to a URI. Example:
        // "file:/a.svg#grad1" becomes "url(#grad1)".
        if (svgPaint.getPaintType() >= SVGPaint.SVG_PAINTTYPE_URI_NONE) {
            // the computed uri is absolute; keep the reference inside the document
            String uri = svgPaint.getUri();
            fill = "url(" + uri.substring(uri.lastIndexOf('#')) + ")";
        }
        SVGStylable stylable = (SVGStylable) path;
        DOMUtilities.updateProperty(stylable, null, "fill", fill);
        DOMUtilities.updateProperty(stylable, null, "fill-opacity", computedStyle.getPropertyValue("stroke-opacity"));
        // the stroke outline overlaps itself where the stroke turns
        DOMUtilities.updateProperty(stylable, null, "fill-rule", "nonzero");
        // The former stroke is now the fill, so a stroke would paint around the outline a second
        // time.
        DOMUtilities.updateProperty(stylable, null, "stroke", "none");
        return Collections.singletonList(path);
    }

    /**
     * One path per subpath of the path's own outline, each with the path's attributes (the id
     * stays with the first); null if elt is not a path with several subpaths
     */
    private List<Element> createBreakApart(VectorCanvas canvas, SVGElement elt) {
        GraphicsNode gn = canvas.getModel().getGraphicsNode(elt);
        if (!"path".equals(elt.getLocalName()) || gn == null || gn.getOutline() == null) {
            return null;
        }
        List<GeneralPath> subpaths = new ArrayList<GeneralPath>();
        GeneralPath subpath = null;
        float[] c = new float[6];
        for (PathIterator it = gn.getOutline().getPathIterator(null); !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            // A segment before any move-to starts a subpath at its own end point.
            if (type == PathIterator.SEG_MOVETO || subpath == null) {
                subpath = new GeneralPath(it.getWindingRule());
                subpaths.add(subpath);
                subpath.moveTo(c[0], c[1]);
            } else if (type == PathIterator.SEG_LINETO) {
                subpath.lineTo(c[0], c[1]);
            } else if (type == PathIterator.SEG_QUADTO) {
                subpath.quadTo(c[0], c[1], c[2], c[3]);
            } else if (type == PathIterator.SEG_CUBICTO) {
                subpath.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]);
            } else {
                subpath.closePath();
            }
        }
        // A path with one subpath is left alone.
        if (subpaths.size() < 2) {
            return null;
        }
        List<Element> paths = new ArrayList<Element>();
        for (GeneralPath shape : subpaths) {
            Element path = createPath(elt, shape);
            // The first piece gets every attribute but the geometry, including the id. The others
            // skip d and id, so no id is repeated.
            copyAttributes(elt, path, paths.isEmpty() ? GEOMETRY : Arrays.asList("d", "id"));
            paths.add(path);
        }
        return paths;
    }

    /**
     * Gets the element's outline in the given space
     * @param toSpace maps the document (global) space to the wanted space
     * @return the outline or null if the element has none
     */
    private Shape getOutline(VectorCanvas canvas, SVGElement elt, AffineTransform toSpace) {
        GraphicsNode gn = canvas.getModel().getGraphicsNode(elt);
        if (gn == null || gn.getOutline() == null) {
            return null;
        }
        // at is toSpace times the global transform, so points go to document space first and then
        // to the wanted space. Example: with the element and the wanted parent in a group
        // translated by (10,0), the two translations cancel.
        AffineTransform at = new AffineTransform(toSpace);
        at.concatenate(gn.getGlobalTransform());
        return at.createTransformedShape(gn.getOutline());
    }

    /** Maps the document (global) space to the user space of the element's parent */
    private AffineTransform getParentInverse(VectorCanvas canvas, SVGElement elt) throws Exception {
        GraphicsNode gn = canvas.getModel().getGraphicsNode(elt);
        if (gn == null || gn.getParent() == null) {
            // Without a parent node the document space itself is used.
            return new AffineTransform();
        }
        // A parent that cannot be inverted, e.g. a group scaled by 0, throws here, and modify
        // reports it.
        return gn.getParent().getGlobalTransform().createInverse();
    }

    /** Creates a path element holding the shape as its d attribute */
    private Element createPath(SVGElement source, Shape shape) {
        Element path = source.getOwnerDocument().createElementNS(SVG_NS, "path");
        path.setAttributeNS(null, "d", toPathData(shape));
        return path;
    }

    /** Writes the shape as path data (M, L, Q, C and Z) */
    private String toPathData(Shape shape) {
        StringBuilder sb = new StringBuilder();
        double[] c = new double[6];
        for (PathIterator it = shape.getPathIterator(null); !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            int n = 0;
            // Commands are separated by a space. Example: a 10x10 rectangle at the origin gives
            // "M0 0 L10 0 L10 10 L0 10 L0 0 Z".
            if (sb.length() > 0) sb.append(' ');
            if (type == PathIterator.SEG_MOVETO) {
                sb.append('M');
                n = 2;
            } else if (type == PathIterator.SEG_LINETO) {
                sb.append('L');
                n = 2;
            } else if (type == PathIterator.SEG_QUADTO) {
                sb.append('Q');
                n = 4;
            } else if (type == PathIterator.SEG_CUBICTO) {
                sb.append('C');
                n = 6;
            } else {
                sb.append('Z');
            }
            for (int i = 0; i < n; i++) {
                if (i > 0) sb.append(' ');
                sb.append(format.format(c[i]));
            }
        }
        return sb.toString();
    }

    /** Copies the style, class and presentation attributes */
    private void copyStyle(SVGElement src, Element dest) {
        CSSEngine engine = ((SVGOMDocument) src.getOwnerDocument()).getCSSEngine();
        NamedNodeMap attrs = src.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr) attrs.item(i);
            String name = attr.getName();
            // Only attributes without a namespace whose names the CSS engine knows are copied,
            // e.g. fill or font. Geometry, transform and id are not CSS properties, so they stay
            // behind.
            if (attr.getNamespaceURI() == null && (name.equals("style") || name.equals("class")
                    || engine.getPropertyIndex(name) != -1 || engine.getShorthandIndex(name) != -1)) {
                dest.setAttributeNS(null, name, attr.getValue());
            }
        }
    }

    /** Copies all attributes but the skipped (non namespaced) ones */
    private void copyAttributes(SVGElement src, Element dest, List<String> skip) {
        NamedNodeMap attrs = src.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr) attrs.item(i);
            // Namespaced attributes such as xlink:href are always copied, under their qualified
            // name.
            if (attr.getNamespaceURI() == null && skip.contains(attr.getName())) continue;
            dest.setAttributeNS(attr.getNamespaceURI(), attr.getName(), attr.getValue());
        }
    }

    private void notify(String msg) {
        NotifyDescriptor nd = new NotifyDescriptor.Message(msg, NotifyDescriptor.ERROR_MESSAGE);
        DialogDisplayer.getDefault().notify(nd);
    }
}
