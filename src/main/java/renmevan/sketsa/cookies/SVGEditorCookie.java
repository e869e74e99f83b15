package renmevan.sketsa.cookies;

import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.loaders.SVGDataObject;
import renmevan.sketsa.windows.canvas.CanvasTopComponent;

import org.openide.awt.UndoRedo;
import org.openide.nodes.Node;

/**
 * This interface defines an editor support for SVG document.
 * It is to be implemented by <code>DataObject</code> nodes
 * that represent SVG document, thus this editor cookie to be inserted
 * into the corresponding <code>Node</code> cookie set.
 * It provides a number of methods that can modify or query the underlying document.
 *
 */
public interface SVGEditorCookie extends Node.Cookie {
    /** Gets VectorCanvas component for this document type.
     * @return A VectorCanvas component
     */
    public VectorCanvas getVectorCanvas();

    /** Gets VectorCanvas editor (TopComponent) that embeds the VectorCanvas.
     * Only returns non-null if the VectorCanvas is visible on the TopComponent
     * @return The VectorCanvas editor
     */
    public CanvasTopComponent getVectorCanvasTopComponent();

    /**
     * Gets the CanvasTopComponent that embeds the VectorCanvas.
     * This is used as a preferred CanvasTopComponent by the IDE
     *
     * @return The CanvasTopComponent
     */
    public CanvasTopComponent getCanvasTopComponent();

    /** Access to the UndoRedo manager of the document.
     * @return The UndoRedo
     */
    public UndoRedo getUndoRedo();

    /** Is the SVG document opened for editing or not.
     * @return <code>true</code> if so
     */
    public boolean isOpened();

    /** Access to SVGDataObject */
    public SVGDataObject getSVGDataObject();

}
