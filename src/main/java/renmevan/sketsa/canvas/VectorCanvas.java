/*
 * A Swing panel that shows an SVG document, edits it and passes user input to the active tool.
 * setSVGDocument builds a Batik dynamic renderer over the model's tree, and refresh renders into
 * an off-screen image that paintComponent draws between the background and the grid, selection and
 * tool overlays. Mouse and key events go first to the CanvasSelection, when it is enabled, and
 * then to the current Tool. DOM mutation listeners on the document element keep the selection in
 * step with node removals and resize the canvas when the root's size attributes change. The
 * selection methods regroup and restack elements by moving DOM nodes directly.
 */
package renmevan.sketsa.canvas;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.event.MouseInputAdapter;

import renmevan.sketsa.canvas.text.DefaultTextEditor;
import renmevan.sketsa.canvas.text.TextEditor;
import renmevan.sketsa.canvas.tool.TextTool;
import renmevan.sketsa.canvas.tool.Tool;
import renmevan.sketsa.options.CanvasOptions;
import renmevan.sketsa.options.GeneralOptions;
import renmevan.sketsa.undo.DOMUndoManager;
import renmevan.sketsa.util.EmptyTextNodeFilter;

import org.apache.batik.bridge.SVGAnimationEngine;
import org.apache.batik.gvt.renderer.ConcreteImageRendererFactory;
import org.apache.batik.gvt.renderer.ImageRenderer;
import org.apache.batik.gvt.renderer.ImageRendererFactory;
import org.apache.batik.util.SVGConstants;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;
import org.w3c.dom.svg.SVGDocument;
import org.w3c.dom.svg.SVGElement;
import org.w3c.dom.svg.SVGGElement;
import org.w3c.dom.svg.SVGMatrix;
import org.w3c.dom.svg.SVGTransform;
import org.w3c.dom.svg.SVGTransformList;
import org.w3c.dom.svg.SVGTransformable;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;
import org.w3c.dom.traversal.TreeWalker;

/**
 * VectorCanvas is responsible for both the painting and input of the 
 * full main panel.
 */
public class VectorCanvas extends JPanel {
    /** Tool property name */
    public static final String TOOL_PROPERTY = "tool";
    /** Document property name */
    public static final String DOCUMENT_PROPERTY = "document";    
    /** image renderer */
    protected ImageRenderer renderer;
    /** off screen image */
    protected BufferedImage image;
    /** model */
    protected CanvasModel model;
    /** CanvasSelection */
    protected CanvasSelection canvasSelection;
    /** CanvasGrid */
    protected DefaultCanvasGrid canvasGrid;
    /** CanvasBackground */
    protected CanvasBackground canvasBackground;
    /** TextEditor */
    protected TextEditor textEditor;
    /** current zoomFactor */
    protected double zoomFactor = 1.0d;
    /** current canvasSize (affected by zoomFactor) */
    protected Dimension canvasSize;
    /** current drawing tool */
    protected Tool tool;
    /** the previous tool used */
    protected Tool previousTool;
    /** holds the current DnD drop location */
    protected Point dropLocation;
    /** DOM mutation listener */
    protected EventListener domListener;
    /** flag to set whether to snap to grid */
    protected boolean snapToGrid;
    /** UndoManager */
    protected DOMUndoManager undoManager;
    /** filter to ignore empty text node (example: <rect id="rectE2"><title>Rect</title></rect>) */
    protected NodeFilter emptyTextNodeFilter;
    
    /**
     * Passes null, so the other constructor falls back to a DefaultTextEditor.
     */
    public VectorCanvas() {
        this(null);
    }   
    
    /** Constructs a new VectorCanvas */
    public VectorCanvas(TextEditor textEditor) {
        // The panel must be focusable so that KeyHandler receives key events and FocusHandler can
        // show or hide the text caret.
        setFocusable(true);
        setRequestFocusEnabled(true);
        // One MouseHandler instance is registered as both the mouse listener and the motion
        // listener, so clicks, presses, drags and moves share a single dispatcher.
        MouseHandler mouseHandler = new MouseHandler();
        KeyHandler keyHandler = new KeyHandler();
        FocusHandler focusHandler = new FocusHandler();
        addMouseListener(mouseHandler);
        addMouseMotionListener(mouseHandler);
        addKeyListener(keyHandler);
        addFocusListener(focusHandler);

        model = new CanvasModel(this);
        canvasSelection = new CanvasSelection();        
        canvasSelection.setVectorCanvas(this);
        // These are the same arguments that resetCanvasSelection and setTool use when the tool
        // changes.
        canvasSelection.setEnabledVisible(false, true, false);
        
        canvasGrid = new DefaultCanvasGrid();
        canvasGrid.setVectorCanvas(this);
        
        canvasBackground = new CanvasBackground();
        canvasBackground.setVectorCanvas(this);                
        // Starts at zero size until a document is set. Later size changes write into this same
        // Dimension object through setSize.
        canvasSize = new Dimension(0, 0);
        setSize(canvasSize);
        setPreferredSize(canvasSize);
        
        // Setting a non-null TransferHandler on a JComponent gives it a drop target, and the drag
        // listener below is added to that target. If adding the listener throws, the exception is
        // logged at INFO level, construction goes on and drop locations are simply not tracked.
        setTransferHandler(new CanvasTransferHandler());       
        try {
            getDropTarget().addDropTargetListener(new DropTargetAdapter() {
                public void dragOver(DropTargetDragEvent evt) {
                    // Updated on every dragOver and cleared on drop, so getDropLocation returns
                    // the last hover point only while a drag is in progress.
                    dropLocation = evt.getLocation();
                }
                public void drop(DropTargetDropEvent evt) {
                    dropLocation = null;
                }
            });
        } catch (Exception ex) {
            Logger logger = Logger.getLogger(getClass().getName());
            logger.log(Level.INFO, ex.getMessage(), ex);
        }

        // init TextEditor
        if (textEditor == null) {
            // A null argument means the canvas owns a DefaultTextEditor. Either way the editor is
            // bound back to this canvas on the next line.
            textEditor = new DefaultTextEditor();
        }
        this.textEditor = textEditor;
        this.textEditor.setVectorCanvas(this);
        
        // The listener object is kept in a field because removeEventListener in dispose must
        // receive the same instance that setSVGDocument registered.
        domListener = new EventListener() {
            public void handleEvent(Event evt) {
                domNodeHandleEvent(evt);
            }
        };
        
        // create UndoManager
        undoManager = new DOMUndoManager(GeneralOptions.getInstance().getUndoLimit());
        
        // moveUpSelection and moveDownSelection use this filter in their TreeWalkers, so nodes it
        // rejects are not counted as siblings when restacking.
        emptyTextNodeFilter = new EmptyTextNodeFilter();
    }
    
    // JPanel
    public void paintComponent(Graphics g) {
        // Lets JPanel fill its background first. The layers below are then drawn back to front:
        // background, document image, grid, selection, and last the tool or text editor overlay.
        super.paintComponent(g);
        Graphics2D g2d = (Graphics2D)g;
        if (canvasBackground.isVisible()) {
            canvasBackground.paint(g2d);
        }
        if (image != null) {
            // The composite is saved and restored so that the grid, selection and tool overlays
            // are drawn with whatever composite the Graphics had before.
            Composite old = g2d.getComposite();
            // blend the off screen image over the background
            g2d.setComposite(AlphaComposite.SrcOver);
            // With no clip the whole image is drawn. Otherwise only the clipped rectangle is
            // copied.
            Rectangle clip = g.getClipBounds();
            if (clip == null) {
                g2d.drawRenderedImage(image, null);
            } else {
                // copy only the clipped area of the off screen image
                int x2 = clip.x + clip.width;
                int y2 = clip.y + clip.height;
                // Source and destination are the same rectangle, so the copy is 1:1 with no
                // scaling. For example, clip (10,20,100,50) gives x2=110 and y2=70, copying image
                // pixels 10..110 by 20..70 to the same place.
                g2d.drawImage(image, clip.x, clip.y, x2, y2, clip.x, clip.y, x2, y2, this);
            }
            g2d.setComposite(old);
        }
        if (canvasGrid.isVisible()) {
            canvasGrid.paint(g2d);
        }
        canvasSelection.paint(g2d);
        if (tool != null) {
            // While the text tool is active, the text editor paints the overlay in place of the
            // tool.
            if (tool instanceof TextTool) {
                textEditor.paint(g2d);
            } else {
                tool.paint(g2d);
            }
        }
    }    
    
    /** clean up any resources (mem leak)  */
    public void dispose() {
        if (previousTool != null) {
            previousTool.endTool();
        }
        if (tool != null) {
            tool.endTool();
        }
        // The selection is cleared while the DOM listeners are still attached and the old model is
        // still in place.
        getCanvasSelection().clearSelection();
        
        SVGDocument doc = model.getSVGDocument();
        if (doc != null) {
            // Listeners are removed from the document element, which is the same target
            // setSVGDocument added them to. Removing with the registered instance and the same
            // capture flag is what detaches them.
            EventTarget et = (EventTarget)doc.getDocumentElement();
            et.removeEventListener("DOMAttrModified", domListener, false);
            et.removeEventListener("DOMNodeRemoved", domListener, false);
        }        
        if (undoManager != null) {
            // Edit history from the old document is dropped before the manager is pointed at a new
            // document or at null.
            undoManager.discardAllEdits();
            undoManager.setSVGDocument(null);            
        }
        if (renderer != null) {
            renderer.dispose();
        }
        if (model != null) {
            model.dispose();
        }   
        
        previousTool = null;
        tool = null;
        renderer = null;
        image = null;
    }
    
    /** 
     * Sets the current SVGDocument 
     * @param doc the new SVGDocument to be used or null.
     */
    public void setSVGDocument(SVGDocument doc) {
        // The old document is read before dispose so it can be reported in the property change
        // event.
        SVGDocument oldDoc = model.getSVGDocument();
        try {
            // Disposes the previous tools, listeners, undo history, renderer and model before
            // anything new is built.
            dispose();
            ImageRendererFactory rendererFactory = new ConcreteImageRendererFactory();
            // A new dynamic renderer is created for each document. It is built again here because
            // dispose disposed the previous one.
            renderer = rendererFactory.createDynamicImageRenderer();
            renderer.setDoubleBuffered(false);
            model.setSVGDocument(doc);
            // The model must load the document first, because the renderer's tree comes from
            // model.getRoot().
            renderer.setTree(model.getRoot());
            undoManager.setSVGDocument(doc);
            // Zoom is reset to 1, so the canvas size equals the document size rounded up. For
            // example, 200.4 x 100 becomes 201 x 100.
            zoomFactor = 1.0d;
            int w = (int)(Math.ceil(model.getSVGWidth()));
            int h = (int)(Math.ceil(model.getSVGHeight()));
            canvasSize.setSize(w, h);
            setSize(canvasSize);
            setPreferredSize(canvasSize);            
            // The renderer's off-screen buffer is sized before refresh renders into it.
            renderer.updateOffScreen(w, h);
            
            refresh();
            // With a null document no listeners are attached. The rest of the setup still runs
            // against the model.
            if (doc != null) {
                EventTarget et = (EventTarget)doc.getDocumentElement();
                et.addEventListener("DOMAttrModified", domListener, false);
                et.addEventListener("DOMNodeRemoved", domListener, false);
            }
            revalidate();
            repaint();
        } finally {
            // The cursor is reset even if loading throws. The property change below fires only
            // when the try block completes without throwing.
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        firePropertyChange(DOCUMENT_PROPERTY, oldDoc, doc);
    }
    
    /** 
     * Gets the current SVGDocument.
     * @return the current SVGDocument.
     */
    public SVGDocument getSVGDocument() {
        return model.getSVGDocument();
    }

    /**
     * Gets the SVGUserAgent used.
     * @return the UserAgent which was used to create the SVGDocument.
     */
    public EditorUserAgent getEditorUserAgent() {
        return model.getEditorUserAgent();
    }
    
    /**
     * Returns the DOMUndoManager.
     * @return the DOMUndoManager.
     */
    public DOMUndoManager getUndoManager() {
        return this.undoManager;
    }
    
    /** returns the CanvasBackground */
    public CanvasBackground getCanvasBackground() {
        return canvasBackground;
    }
    
    /** returns the CanvasGrid */
    public CanvasGrid getCanvasGrid() {
        return canvasGrid;
    }

    /** sets whether grid is visible */
    public void setGridVisible(boolean visible) {
        canvasGrid.setVisible(visible);
        repaint();
    }
    
    /** returns true if grid is visible */
    public boolean isGridVisible() {
        return canvasGrid.isVisible();
    }
    
    /** sets whether to snap objects to grid when move/transform */
    public void setSnapToGrid(boolean snapToGrid) {
        this.snapToGrid = snapToGrid;
    }
    
    /** returns true if need to snap to grid */
    public boolean isSnapToGrid() {
        return this.snapToGrid;
    }
        
    /**
     * Gets the SVGAnimationEngine of the current document loaded.
     *
     * @return the current document's animation engine or null.
     */
    public SVGAnimationEngine getAnimationEngine() {
        return model.getAnimationEngine();
    }
    
    /**
     * Sets the zoom factor to apply to the display.
     *
     * @param zoomFactor the zoom factor to be applied to the document.
     */
    public synchronized void setZoomFactor(double zoomFactor) {
        // Returns early until a first refresh has produced an image, which means until a document
        // has been set. It also returns early when the factor is unchanged. domNodeHandleEvent
        // gets around the second check by clearing zoomFactor first.
        if (image == null) {
            return;
        }
        if (this.zoomFactor == zoomFactor) {
            return;
        }
        this.zoomFactor = zoomFactor;
        AffineTransform at = AffineTransform.getScaleInstance(zoomFactor, zoomFactor);
        // Replaces the renderer's transform with a pure scale; it does not stack on the previous
        // zoom.
        renderer.setTransform(at);
        
        Rectangle2D r = new Rectangle2D.Double(0, 0, model.getSVGWidth(), model.getSVGHeight());
        r = at.createTransformedShape(r).getBounds2D();                
        // The canvas size is the document size scaled and rounded up. For example, a 300 x 200
        // document at factor 1.5 gives 450 x 300, and at 0.333 gives 99.9 rounded up to 100, and
        // 66.6 rounded up to 67.
        int w = (int)Math.ceil(r.getWidth());
        int h = (int)Math.ceil(r.getHeight());
        canvasSize.setSize(w, h); // update our size
        setSize(canvasSize);
        setPreferredSize(canvasSize);
        renderer.updateOffScreen(w, h);

        // The renderer's transform and buffer size have changed, so the whole document is rendered
        // again before layout and repaint.
        refresh();
        revalidate();
        repaint();
    }
    
    /**
     * Gets the current zoom factor provided by the canvas.
     */
    public double getZoomFactor() {
        return zoomFactor;
    }
    
    /** 
     * Gets the current AffineTransform. Without considering the root element transform 
     * @return the current AffineTransform.
     */
    public AffineTransform getTransform() {
        return getTransform(false);
    }
    
    /** 
     * Gets the current AffineTransform.
     * @param includeRootDocTransform true to include root document element transform
     * @return the current AffineTransform.
     */
    public AffineTransform getTransform(boolean includeRootDocTransform) {
        // Returns a new AffineTransform built from the renderer's, so callers can change it
        // without altering the renderer's zoom.
        AffineTransform at = new AffineTransform(renderer.getTransform());
        if (includeRootDocTransform) {
            AffineTransform rootAt = model.getGraphicsNode(model.getSVGSVGElement()).getGlobalTransform();
            // Concatenating applies the root element's global transform before the zoom scale when
            // points are mapped from user space to the screen.
            at.concatenate(rootAt);
        }
        return at;
    }    
    
    /** refresh the whole canvas to reflect the model */
    public void refresh() {
        // The rectangle covers the whole document in its own units, from the origin to the model's
        // width and height.
        Rectangle2D r = new Rectangle2D.Double(0, 0, model.getSVGWidth(), model.getSVGHeight());
        refresh(r);
    }
    
    /** refresh the given shape to reflect the model */
    public void refresh(Shape shape) {
        Cursor prevCursor = getCursor();        
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));        
        
        // set rendering hint, update off screen image
        RenderingHints rh = renderer.getRenderingHints();
        // The anti-aliasing option is read on every refresh, so a change to it shows up at the
        // next refresh without any other call.
        boolean antiAlias = CanvasOptions.getInstance().isCanvasAntiAliased();
        if (antiAlias) {
            rh.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        } else {
            rh.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        }
        BufferedImage offScreenImage;
        try { // set cursor to wait
            // The renderer repaints the given area, and flush is called on it before its
            // off-screen image is read.
            renderer.repaint(shape);
            renderer.flush();
            // copy from renderer's off screen image to our image
            offScreenImage = renderer.getOffScreen();
            if (offScreenImage == null) {
                // When the renderer has no off-screen image, an empty transparent image at the
                // zoomed size is used. image then stays non-null, so paintComponent and
                // setZoomFactor keep working.
                offScreenImage = createEmptyImage();
            }
            // update CanvasSelection border & handles
            canvasSelection.updateBorder();                      
        } finally { // restoring cursor        
            setCursor(prevCursor);
        }        
        
        // The image field is only assigned after rendering has finished; the repaint then copies
        // it to the screen.
        image = offScreenImage;
        repaint();
    }
    
    /** refresh selection to reflect any modification done externally */
    public void refreshSelection() {
        List<SVGElement> l = canvasSelection.getSelectionList();
        // Passes the current list back in unchanged, so CanvasSelection handles it again as if it
        // were newly set, then its border is updated.
        canvasSelection.setSelectionList(l);
        canvasSelection.updateBorder();    
    }
    
    /**
     * Uses the same sizing as setZoomFactor: the document bounds scaled by zoomFactor and rounded
     * up. A new TYPE_INT_ARGB image starts fully transparent, so the background shows through it.
     */
    private BufferedImage createEmptyImage() {
        AffineTransform at = new AffineTransform();
        at.setToScale(zoomFactor, zoomFactor);
        Rectangle2D r = new Rectangle2D.Double(0, 0, model.getSVGWidth(), model.getSVGHeight());
        r = at.createTransformedShape(r).getBounds2D();                
        int w = (int)Math.ceil(r.getWidth());
        int h = (int)Math.ceil(r.getHeight());

        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }    
    
    /** 
     * Returns the CanvasModel used to interact with SVG DOM
     * so we can manipulate SVG elements 
     */
    public CanvasModel getModel() {
        return this.model;
    }
    
    /** Returns the CanvasSelection used to interact with SVG elements */
    public CanvasSelection getCanvasSelection() {
        return this.canvasSelection;
    }
    
    /** Returns the TextEditor */
    public TextEditor getTextEditor() {
        return textEditor;
    }
    
    /** reset canvasSelection to edit mode with selection tool border displayed */
    protected void resetCanvasSelection() {
        canvasSelection.setEnabledVisible(false, true, false);
    }
    
    /** sets the current drawing tool */
    public void setTool(Tool tool) {
        // previousTool is overwritten even when the same tool is set again. After a repeated
        // setTool(x), previousTool and tool are then the same object.
        this.previousTool = this.tool;
        boolean toolChanged = true;
        if (previousTool != null) {
            // Tools are compared with equals. For an equal tool only the canvas binding is
            // refreshed: there is no endTool or startTool, no reset of selection or cursor, and no
            // property change.
            toolChanged = !previousTool.equals(tool);
            if (toolChanged) {
                // The old tool is ended and unbound from the canvas before the new one is bound
                // and started, so the two are never active together.
                previousTool.endTool();
                previousTool.setVectorCanvas(null);
            }
        }
        if (toolChanged) {
            canvasSelection.setEnabledVisible(false, true, false);        
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        this.tool = tool;
        // A null tool is allowed. The previous one is ended and nothing new starts, and the mouse
        // and key handlers then only feed the selection.
        if (tool != null) {
            this.tool.setVectorCanvas(this);
            if (toolChanged) {
                tool.startTool();
            }
        }
        if (toolChanged) {
            firePropertyChange(TOOL_PROPERTY, this.previousTool, this.tool);        
        }
    }
    
    /** returns current tool */
    public Tool getTool() {
        return this.tool;
    }
    
    /** returns previous tool */
    public Tool getPreviousTool() {
        return previousTool;
    }
    
    /** returns the current DnD drop location */
    public Point getDropLocation() {
        return dropLocation;
    }
    
    /** delete currently selected objects */
    public void deleteSelection() {
        // The list is copied because clearSelection empties the selection, and each removeChild
        // fires DOMNodeRemoved, which the handler also uses to edit the selection list.
        List<SVGElement> srcList = canvasSelection.getSelectionList();
        if (srcList.isEmpty()) {
            return;
        }
        List<SVGElement> destList = new ArrayList<SVGElement>(srcList);
        canvasSelection.clearSelection();
        canvasSelection.updateBorder();
        
        for (int i=0; i<destList.size(); i++) {
            SVGElement element = destList.get(i);
            Node parentNode = element.getParentNode();
            // Each removal goes through the DOM, so the DOMNodeRemoved listener sees it.
            parentNode.removeChild(element);
        }
        refresh();
    }
    
    /** group currently selected objects */
    public void groupSelection() throws CanvasException {
        // Works in document order so the new group holds the elements in their original stacking
        // order.
        List<SVGElement> list = getSelectionInDocumentOrder();
        List<SVGElement> newList = new ArrayList<SVGElement>(1);        
        if (list.isEmpty()) {
            return;
        }
        
        // we can grouped only object with the same parent
        Node parent = list.get(0).getParentNode();
        // Each element is checked against the first one's parent. A mismatch throws
        // CanvasException before the document is changed.
        boolean same = true;
        for (int i=1; i<list.size(); i++) {
            Node tempParent = list.get(i).getParentNode();
            if (!tempParent.equals(parent)) {
                same = false;
                break;
            }
        }
        if (!same) {
            throw new CanvasException("Can't make a group of objects that are within different parent");
        }
        
        Cursor prevCursor = getCursor();        
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {             
            SVGDocument doc = model.getSVGDocument();
            SVGGElement gElt = (SVGGElement)doc.createElementNS(SVGConstants.SVG_NAMESPACE_URI, SVGConstants.SVG_G_TAG);
            // the group takes the place of the topmost object, and keeps the objects' order
            parent.insertBefore(gElt, list.get(list.size()-1).getNextSibling());
            for (int i=0; i<list.size(); i++) {
                // appendChild moves each element out of its old position and fires DOMNodeRemoved.
                // The selection is then replaced by the new group alone. No refresh is done here.
                gElt.appendChild(list.get(i));
            }
            newList.add(gElt);
            canvasSelection.setSelectionList(newList);            
        } finally {
            setCursor(prevCursor);
        }
    }
    
    /** ungroup currently selected group objects */
    public void ungroupSelection() {
        // Goes through the selection list from its end. For each group, the group's own transform
        // is pushed down into its children, and the children then take the group's place in its
        // parent.
        List<SVGElement> list = canvasSelection.getSelectionList();
        List<SVGElement> newList = new ArrayList<SVGElement>();
        
        Cursor prevCursor = getCursor();
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            for (int i=list.size()-1; i>=0; i--) {
                Node node = list.get(i);
                // The next sibling is taken before any child moves. Each child is inserted before
                // this fixed point, so the children keep their order where the group was.
                Node nextSibling = node.getNextSibling();
                if (node instanceof SVGGElement) {
                    Element elt = (Element)node;
                    // calculate the new total transform
                    AffineTransform at = new AffineTransform();                
                    SVGTransformList transformList = ((SVGTransformable)elt).getTransform().getBaseVal();
                    // The list items are concatenated in order, which gives the single matrix the
                    // whole transform attribute applies.
                    for (int j=0; j<transformList.getNumberOfItems(); j++) {
                        SVGMatrix matrix = transformList.getItem(j).getMatrix();
                        at.concatenate(new AffineTransform(matrix.getA(), matrix.getB(),
                                                           matrix.getC(), matrix.getD(),
                                                           matrix.getE(), matrix.getF()));
                    }
                    SVGTransform transform = null;
                    // An identity result adds nothing to the children. Otherwise the double matrix
                    // is narrowed to float for the SVG matrix.
                    if (!at.isIdentity()) {                    
                        double[] values = new double[6];
                        at.getMatrix(values);
                        SVGMatrix matrix = model.getSVGSVGElement().createSVGMatrix();
                        matrix.setA((float)values[0]);
                        matrix.setB((float)values[1]);
                        matrix.setC((float)values[2]);
                        matrix.setD((float)values[3]);
                        matrix.setE((float)values[4]);
                        matrix.setF((float)values[5]);
                        transform = getSVGDocument().getRootElement().createSVGTransformFromMatrix(matrix);
                    }
                    
                    while (elt.hasChildNodes()) {
                        Node child = elt.getFirstChild();
                        if ((child instanceof SVGTransformable) && (transform != null)) {
                            SVGTransformList childTransformList = ((SVGTransformable)child).getTransform().getBaseVal();
                            // The group's transform is placed first in the child's list, then
                            // consolidated into one matrix. For example, group translate(10,0) and
                            // child scale(2) give matrix(2,0,0,2,10,0), so the child stays where
                            // it was drawn.
                            childTransformList.insertItemBefore(transform, 0);
                            childTransformList.consolidate();
                        }
                        if (nextSibling == null) {
                            elt.getParentNode().appendChild(child);
                        } else {
                            elt.getParentNode().insertBefore(child, nextSibling);
                        }
                        // Text and comment children, such as the whitespace between elements, move
                        // along but are not selected.
                        if (child instanceof SVGElement) {
                            newList.add((SVGElement)child);
                        }
                    }
                    // The group is removed once it has no children left. Selected elements that
                    // are not groups are kept as they are.
                    elt.getParentNode().removeChild(elt);
                } else {
                    newList.add((SVGElement)node);
                }                
            }
            // The new selection holds the moved children and the kept elements, in the order this
            // loop visited them.
            canvasSelection.setSelectionList(newList);
        } catch (Exception ex) {
            // Any exception is printed and the method returns normally. Changes made before the
            // failure stay in the document.
            ex.printStackTrace();
        } finally {
            setCursor(prevCursor);            
        }
    }
    
    /** moves up all selected items one step up */
    public void moveUpSelection() {        
        // A copy in document order, since the DOMNodeRemoved handler takes each moved node out of
        // the selection list; the selection is set again after the move.
        List<SVGElement> list = getSelectionInDocumentOrder();
        if (list.isEmpty()) {
            return;
        }         
        // Goes from the top down, so adjacent selected siblings keep their order. For example,
        // [a,b,c] with a and b selected: b goes to the end giving [a,c,b], then a goes before b
        // giving [c,a,b].
        for (int i=list.size()-1; i>=0; i--) {
            Node node = list.get(i);
            Node parent = node.getParentNode();
            
            // find the sibling by using DocumentTraversal
            DocumentTraversal travelsal = (DocumentTraversal)model.getSVGDocument();
            TreeWalker tw = travelsal.createTreeWalker(parent, NodeFilter.SHOW_ALL, emptyTextNodeFilter, false);
            tw.setCurrentNode(node);
            // The first nextSibling is the node to jump over, and the second is where to insert.
            // If there is no first sibling, the node is already on top and stays.
            Node sibling = tw.nextSibling();
            if (sibling != null) {                
                sibling = tw.nextSibling();
                if (sibling != null) {
                    parent.insertBefore(node, sibling);
                } else {
                    parent.appendChild(node); // no further sibling, becomes the last child
                }
            }
        }
        canvasSelection.setSelectionList(list);
        // Only the area covered by the selection bounds is rendered again.
        refresh(canvasSelection.getSelectionBounds2D());        
    }
    
    /** moves down all selected items one step down */
    public void moveDownSelection() {        
        List<SVGElement> list = getSelectionInDocumentOrder();
        if (list.isEmpty()) {
            return;
        }        
        // Goes from the bottom up. For example, [a,b,c] with b and c selected: b goes before a
        // giving [b,a,c], then c goes before a giving [b,c,a].
        for (int i=0; i<list.size(); i++) {
            Node node = list.get(i);
            Node parent = node.getParentNode();
            
            // get sibling
            DocumentTraversal travelsal = (DocumentTraversal)model.getSVGDocument();
            TreeWalker tw = travelsal.createTreeWalker(parent, NodeFilter.SHOW_ALL, emptyTextNodeFilter, false);
            tw.setCurrentNode(node);
            // If there is no previous sibling after filtering, the node is already lowest and
            // stays.
            Node sibling = tw.previousSibling();
            if (sibling != null) {                
                parent.insertBefore(node, sibling);
            }
        }
        canvasSelection.setSelectionList(list);
        refresh(canvasSelection.getSelectionBounds2D());        
    }
    
    /** moves to top all selected items */
    public void moveTopSelection() {
        List<SVGElement> list = getSelectionInDocumentOrder();
        if (list.isEmpty()) {
            return;
        }
        // Goes in document order, so each element appended lands above the ones before it and the
        // relative order holds. For example, [a,b,c,d] with a and c selected becomes [b,d,a,c].
        // The check compares against the raw last child, text nodes included.
        for (int i=0; i<list.size(); i++) {
            Node node = list.get(i);
            Node parent = node.getParentNode();
            Node lastChild = parent.getLastChild();
            if (node.equals(lastChild)) {
                continue;
            }
            parent.appendChild(node);
        }
        canvasSelection.setSelectionList(list);
        refresh(canvasSelection.getSelectionBounds2D());        
    }
    
    /** moves to bottom all selected items */
    public void moveBottomSelection() {
        List<SVGElement> list = getSelectionInDocumentOrder();
        if (list.isEmpty()) {
            return;
        }
        // Goes in reverse document order, inserting each element before the current first child,
        // so the selected elements end up at the bottom in their original relative order.
        for (int i=list.size()-1; i>=0; i--) {
            Node node = list.get(i);
            Node parent = node.getParentNode();
            Node firstChild = parent.getFirstChild();
            if (node.equals(firstChild)) {
                continue;
            }
            parent.insertBefore(node, firstChild);
        }
        canvasSelection.setSelectionList(list);
        refresh(canvasSelection.getSelectionBounds2D());        
    }    
    
    /** returns a copy of the selection list in document order, the lowest first */
    public List<SVGElement> getSelectionInDocumentOrder() {
        // The iterator visits every element from the document element down in document order, and
        // contains is checked against the selection each time. The work therefore grows with
        // document size times selection size. Selected elements not found in the document are
        // dropped.
        List<SVGElement> selectionList = canvasSelection.getSelectionList();
        List<SVGElement> list = new ArrayList<SVGElement>(selectionList.size());
        SVGDocument doc = model.getSVGDocument();
        NodeIterator iter = ((DocumentTraversal)doc).createNodeIterator(doc.getDocumentElement(), NodeFilter.SHOW_ELEMENT, null, false);
        for (Node node = iter.nextNode(); node != null; node = iter.nextNode()) {
            if (selectionList.contains(node)) {
                list.add((SVGElement)node);
            }
        }
        // Detaching releases the iterator once it is no longer used.
        iter.detach();
        return list;
    }
    
    /** moves to top root (svg element) all selected items */
    public void moveTopRootSelection() {
        // Uses the selection list's own order, not document order, in both passes below.
        List<SVGElement> list = canvasSelection.getSelectionList();
        if (list.isEmpty()) {
            return;
        }
        // first make sure that the object are at the end of child
        for (int i=list.size()-1; i>=0; i--) {
            Node node = list.get(i);
            Node parent = node.getParentNode();
            Node lastChild = parent.getLastChild();
            if (node.equals(lastChild)) {
                continue;
            }
            parent.appendChild(node);
        }
        // then move to top root
        SVGDocument doc = getSVGDocument();
        Element root = doc.getDocumentElement();
        for (int i=list.size()-1; i>=0; i--) {
            Node node = list.get(i);
            Node prevParent = null;
            Node parent = node.getParentNode();
            // find the ancestor directly under root
            while (!parent.equals(root)) {
                prevParent = parent;
                parent = parent.getParentNode();
            }
            if (prevParent != null) {                
                Node lastChild = root.getLastChild();
                if (prevParent.equals(lastChild)) {
                    continue;
                }
                root.appendChild(prevParent);
            }
        }
        // No new selection list is set here, unlike the single-parent restack methods.
        refresh(canvasSelection.getSelectionBounds2D());        
    }
    
    /** moves to bottom root (svg element) all selected items */
    public void moveBottomRootSelection() {
        List<SVGElement> list = canvasSelection.getSelectionList();
        if (list.isEmpty()) {
            return;
        }
        // first make sure that the object are at the end of child
        for (int i=0; i<list.size(); i++) {
            Node node = list.get(i);
            Node parent = node.getParentNode();
            Node lastChild = parent.getLastChild();
            if (node.equals(lastChild)) {
                continue;
            }
            parent.appendChild(node);
        }        
        // then move to bottom root
        SVGDocument doc = getSVGDocument();
        Element root = doc.getDocumentElement();
        for (int i=0; i<list.size(); i++) {
            Node node = list.get(i);
            Node prevParent = null;
            Node parent = node.getParentNode();
            // find the ancestor directly under root
            while (!parent.equals(root)) {
                prevParent = parent;
                parent = parent.getParentNode();
            }
            if (prevParent != null) {
                Node firstChild = root.getFirstChild();
                if (prevParent.equals(firstChild)) {
                    continue;
                }
                // At this point parent is the root, so the top-level ancestor is inserted before
                // the root's first child.
                parent.insertBefore(prevParent, firstChild);
            }
        }
        refresh(canvasSelection.getSelectionBounds2D());        
    }
    
    private void domNodeHandleEvent(Event evt) {
        Node node = (Node)evt.getTarget();
        // DOM mutation events bubble to the document element, so removals anywhere in the tree
        // arrive here. Only the removed node itself is matched; selected descendants of a removed
        // subtree are not dropped by this check.
        if (evt.getType().equals("DOMNodeRemoved")) {
            // update selection if the node removed is being selected
            boolean removed = false;
            List<SVGElement> list = canvasSelection.getSelectionList();
            Iterator<SVGElement> it = list.iterator();
            while (it.hasNext()) {
                Object selected = it.next();
                // Only the first match is removed, and the list is set again only when something
                // was removed.
                if (selected.equals(node)) {
                    it.remove();
                    removed = true;
                    break;
                }
            }
            if (removed) {
                canvasSelection.setSelectionList(list);            
            }
        }

        // What follows runs only for events whose target is the root element, meaning attribute
        // changes on the svg element itself.
        if (!node.equals(model.getSVGDocument().getRootElement())) {
            return;
        }

        MutationEvent me = (MutationEvent)evt;
        Attr attr = (Attr)me.getRelatedNode();
        String name = attr.getName();    
        // The check is on the name's ending, so "width", "height", "viewBox" and any other names
        // ending in those trigger a resize.
        if (name.endsWith("width") ||
            name.endsWith("height") ||
            name.endsWith("viewBox")) {
            // setZoomFactor returns early when the factor is unchanged, so the current factor is
            // cleared first and the canvas size is recomputed.
            double factor = getZoomFactor();
            zoomFactor = 0;
            setZoomFactor(factor);
        }
    }
    
    private class FocusHandler extends FocusAdapter {
        public void focusGained(FocusEvent evt) {
            // The caret is shown on focus only when the editor is editable, and it is always
            // hidden when focus is lost.
            if (textEditor.isEditable()) {
                textEditor.getCaret().setVisible(true);
            }
        }
        public void focusLost(FocusEvent evt) {
            textEditor.getCaret().setVisible(false);
        }
    }
    
    private class MouseHandler extends MouseInputAdapter {
        /**
         * The selection, when enabled, handles each event first, and the tool then gets the same
         * event whether or not the selection used it.
         */
        public void mouseClicked(MouseEvent e) {
            if (canvasSelection.isEnabled()) {
                canvasSelection.mouseClicked(e);
            }
            if (tool != null) {
                tool.mouseClicked(e);
            }
        }
        
        public void mousePressed(MouseEvent e) {            
            if (canvasSelection.isEnabled()) {
                canvasSelection.mousePressed(e);
            }
            if (tool != null) {
                tool.mousePressed(e);
            }
        }
        
        public void mouseReleased(MouseEvent e) {
            if (canvasSelection.isEnabled()) {
                canvasSelection.mouseReleased(e);
            }
            if (tool != null) {
                tool.mouseReleased(e);
            }
        }
        
        public void mouseDragged(MouseEvent e) {
            if (canvasSelection.isEnabled()) {
                canvasSelection.mouseDragged(e);
            }
            if (tool != null) {
                tool.mouseDragged(e);
            }
        }
        
        public void mouseMoved(MouseEvent e) {
            if (canvasSelection.isEnabled()) {
                canvasSelection.mouseMoved(e);
            }
            if (tool != null) {
                tool.mouseMoved(e);
            }            
        }
    }
    
    private class KeyHandler extends KeyAdapter {
        /**
         * Key events follow the same order as mouse events: the enabled selection first, then the
         * current tool.
         */
        public void keyTyped(KeyEvent e) {
            if (canvasSelection.isEnabled()) {
                canvasSelection.keyTyped(e);
            }
            if (tool != null) {
                tool.keyTyped(e);
            }
        }
        
        public void keyPressed(KeyEvent e) {
            if (canvasSelection.isEnabled()) {
                canvasSelection.keyPressed(e);
            }
            if (tool != null) {
                tool.keyPressed(e);
            }
        }
        
        public void keyReleased(KeyEvent e) {
            if (canvasSelection.isEnabled()) {
                canvasSelection.keyReleased(e);
            }
            if (tool != null) {
                tool.keyReleased(e);
            }
        }
        
    }
}
