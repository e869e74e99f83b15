package renmevan.sketsa.windows.properties;

import javax.swing.JPanel;

import renmevan.sketsa.canvas.VectorCanvas;

/**
 * The AbstractGraphicsProperties is the abstract base class for
 * GraphicsProperties class.
 *
 *
 */
public abstract class AbstractGraphicsProperties extends JPanel implements GraphicsProperties {

    /**
     * A reference to VectorCanvas
     */
    protected VectorCanvas canvas;

    /**
     * A collection of selected objects
     */
    protected java.util.List selectionList;

    /**
     * Refresh the UI
     */
    @Override
    public void refresh() {
    }

    /**
     * Sets Vector Canvas so that we know which vector image handled by
     * this property.
     */
    @Override
    public void setVectorCanvas(VectorCanvas vcanvas) {
        // Only stores the reference and does not refresh, so a new canvas shows only on the next
        // selection change or refresh() call.
        this.canvas = vcanvas;
    }

    /**
     * Sets the selection list so we know which object selected, by calling
     * this method.
     */
    @Override
    public void setSelectionList(java.util.List selectList) {
        this.selectionList = selectList;
        // Every new selection triggers a UI update; refresh() must read selectionList, so it runs
        // only after the field is assigned. The base refresh() is empty, so subclasses override
        // it.
        refresh();
    }

}
