package renmevan.sketsa.windows.properties;

import renmevan.sketsa.canvas.VectorCanvas;

/**
 * A property panel fed by its host with the canvas being edited and the
 * current canvas selection.
 *
 */
public interface GraphicsProperties {

    /**
     * Refresh the UI from the current selection
     */
    public void refresh();

    /**
     * Sets the VectorCanvas whose document this property edits, null detaches it
     */
    public void setVectorCanvas(VectorCanvas canvas);

    /**
     * Sets the list of selected objects
     */
    public void setSelectionList(java.util.List selectionList);

}
