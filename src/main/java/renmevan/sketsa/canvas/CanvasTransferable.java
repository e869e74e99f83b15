/*
 * Wraps one object for transfer under a single custom flavor, and getTransferData hands back that
 * very object rather than a serialized copy.
 */
package renmevan.sketsa.canvas;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * Transferable subclass that supports transfering SVGElements.
 *
 */
public class CanvasTransferable implements Transferable {
    
    /**
     * The JVM-local object MIME type passes the object by reference, so the flavor works only
     * within the same JVM.
     */
    public static final DataFlavor CANVAS_DATA_FLAVOR = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType +
                                     ";class=" + CanvasTransferable.class.getName(),
                                     "CanvasTransferable");
    
    protected DataFlavor[] supportedFlavors = new DataFlavor[] {
        CANVAS_DATA_FLAVOR,
    };
    
    protected Object transferData;
    
    public CanvasTransferable(Object transferData) {
        this.transferData = transferData;
    }
    
    // -- Transferable interface
    @Override
    public Object getTransferData(DataFlavor flavor)
            throws UnsupportedFlavorException, IOException {
        // Any other flavor throws UnsupportedFlavorException, which CanvasTransferHandler catches
        // and treats as no data.
        if (flavor.equals(CANVAS_DATA_FLAVOR)) {
            return transferData;
        } else {
            throw new UnsupportedFlavorException(flavor);
        }
    }
    @Override
    public DataFlavor[] getTransferDataFlavors() {
        // The array itself is returned, so a caller that changes it changes the flavors this
        // instance reports.
        return supportedFlavors;
    }
    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        if (flavor.equals(CANVAS_DATA_FLAVOR)) {
            return true;
        } else {
            return false;
        }
    }
}
