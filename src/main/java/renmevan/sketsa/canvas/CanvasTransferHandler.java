/*
 * Connects Swing clipboard and drag-and-drop actions to the canvas. createTransferable clones the
 * selection, bakes each element's global transform into its clone, and wraps the clones in a
 * CanvasSelectionTransferData inside a CanvasTransferable. importData accepts only
 * CANVAS_DATA_FLAVOR, unwraps the data object and lets it paste itself. exportDone unwraps the
 * data again after a MOVE so it can remove the source elements.
 */
package renmevan.sketsa.canvas;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.w3c.dom.Node;
import org.w3c.dom.svg.SVGElement;
import org.w3c.dom.svg.SVGMatrix;
import org.w3c.dom.svg.SVGTransform;
import org.w3c.dom.svg.SVGTransformList;
import org.w3c.dom.svg.SVGTransformable;

/**
 * An implementation of TransferHandler
 * that handles Copy (export) data from the canvas
 * and Paste (import) data to the canvas.
 * 
 */
public class CanvasTransferHandler extends TransferHandler {

    /**
     * Only a VectorCanvas supports copy or move.
     */
    @Override
    public int getSourceActions(JComponent comp) {
        // Any other component reports NONE, so no copy or drag can start from it.
        if (!(comp instanceof VectorCanvas)) {
            return NONE;
        }
        
        return COPY_OR_MOVE;
    }
    
    /**
     * Creates a CanvasTransferable object for clipboard operation.
     * <br>
     * This is called inside copy(JComponent).
     */
    @Override
    protected Transferable createTransferable(JComponent comp) {
        VectorCanvas canvas = (VectorCanvas) comp;
        List<SVGElement> selectionList = canvas.getCanvasSelection().getSelectionList();
        // With nothing selected, no transferable is created, so there is nothing to export.
        if (selectionList == null || selectionList.isEmpty()) {
            return null;
        }
        
        List<Node> newList = new ArrayList<Node>();

        for (int i = 0; i < selectionList.size(); i++) {
            Node n = selectionList.get(i);
            Node copyNode = n.cloneNode(true); // copy without modifying the actual node/element

            // modify the copy/transferred version not the source
            if (n instanceof SVGElement && n instanceof SVGTransformable) {
                // build global transforms matrix
                AffineTransform at = canvas.getModel().getGraphicsNode((SVGElement) n).getGlobalTransform();
                // The transform stays null when the global transform is identity, and the copy's
                // own transform attribute is then left as it is.
                SVGTransform transform = null;
                if (!at.isIdentity()) {
                    // getMatrix fills {m00, m10, m01, m11, m02, m12}, which map to SVG a to f; a
                    // translation by (10, 20) gives a=1, b=0, c=0, d=1, e=10, f=20.
                    double[] values = new double[6];
                    at.getMatrix(values);
                    SVGMatrix matrix = canvas.getModel().getSVGDocument().getRootElement().createSVGMatrix();               
                    matrix.setA((float) values[0]);
                    matrix.setB((float) values[1]);
                    matrix.setC((float) values[2]);
                    matrix.setD((float) values[3]);
                    matrix.setE((float) values[4]);
                    matrix.setF((float) values[5]);

                    transform = canvas.getModel().getSVGDocument().getRootElement().createSVGTransformFromMatrix(matrix);
                }

                if (transform != null) {
                    // The copy's whole base transform list is replaced by one matrix, so ancestor
                    // transforms still apply once the paste appends the element directly to the
                    // root.
                    SVGTransformList childTransformList = ((SVGTransformable) copyNode).getTransform().getBaseVal();
                    childTransformList.clear();
                    childTransformList.appendItem(transform);
                }
            }

            newList.add(copyNode);
        }
        
        // The data object carries its own paste and move-cleanup logic, which importData and
        // exportDone here delegate to.
        Object data = new CanvasSelectionTransferData(newList);
        return new CanvasTransferable(data);
    }

    /**
     * This is called inside paste(JComponent)
     */
    @Override
    public boolean importData(JComponent comp, Transferable t) {
        boolean imported = false;
        
        if (canImport(comp, t.getTransferDataFlavors())) {
            Object obj;
            try {
                // If the flavor cannot be read, the paste is abandoned and false is returned.
                obj = t.getTransferData(CanvasTransferable.CANVAS_DATA_FLAVOR);
            } catch (UnsupportedFlavorException ex) {
                return imported;
            } catch (IOException ex) {
                return imported;
            }
            CanvasTransferData data = (CanvasTransferData) obj;
            imported = data.importData(comp, t);
        }
        
        return imported;
    }

    /**
     * This is called inside importData(JComponent, Transferable).
     */
    @Override
    public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
        boolean b = false;
        
        // flavor supported only
        for (int i = 0; i < transferFlavors.length; i++) {
            // Returns true as soon as any offered flavor equals CANVAS_DATA_FLAVOR; an empty array
            // gives false, and comp is not consulted.
            if (transferFlavors[i].equals(CanvasTransferable.CANVAS_DATA_FLAVOR)) {
                b = true;
                break;
            }
        }
        
        return b;
    }

    @Override
    protected void exportDone(JComponent source, Transferable data, int action) {
        // Copy actions return here, so only a MOVE reaches the data object's cleanup.
        if (action != TransferHandler.MOVE) { return; }
        
        Object obj;
        try {
            obj = data.getTransferData(CanvasTransferable.CANVAS_DATA_FLAVOR);
        } catch (UnsupportedFlavorException ex) {
            obj = null;
        } catch (IOException ex) {
            obj = null;
        }
        // A failed read leaves obj null, which fails the instanceof test, so nothing is deleted.
        if (obj instanceof CanvasTransferData) {
            ((CanvasTransferData)obj).exportDone(source, data, action);
        }
    }
}
