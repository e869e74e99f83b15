package renmevan.sketsa.canvas;

import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;

/**
 * The data carried by a CanvasTransferable. It knows how to import itself into
 * a canvas, and what to do when it was exported.
 */
public abstract class CanvasTransferData {
    
    /** the transferred data */
    protected Object transferData;
    
    public CanvasTransferData(Object transferData) {
        // The object is held as given. Subclasses read it from transferData in importData.
        this.transferData = transferData;
    }
    
    /**
     * Imports the data into the component
     * @param comp the component to import into
     * @param t the Transferable
     * @return true if the data was imported
     */
    public abstract boolean importData(JComponent comp, Transferable t);
    
    /**
     * Called when the data was exported, e.g. to remove the source on a MOVE
     */
    protected void exportDone(JComponent src, Transferable data, int action) {
    }
}
