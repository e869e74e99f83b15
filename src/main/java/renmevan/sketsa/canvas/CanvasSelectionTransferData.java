/*
 * Pastes copied SVG nodes into a canvas and, after a move, deletes the canvas's selected elements.
 * importData deep-clones each node from last to first. Clones from another document get URI-based
 * paints replaced by black and their filter removed. Every clone is then imported into the canvas
 * document, appended to the root and selected once the canvas has been refreshed. exportDone is
 * reached from CanvasTransferHandler.exportDone and removes whatever the canvas currently selects.
 */
package renmevan.sketsa.canvas;

import java.awt.Color;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import renmevan.sketsa.util.ColorConvertion;
import renmevan.sketsa.util.DOMUtilities;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.ViewCSS;
import org.w3c.dom.svg.SVGDocument;
import org.w3c.dom.svg.SVGElement;
import org.w3c.dom.svg.SVGPaint;
import org.w3c.dom.svg.SVGStylable;

/**
 * DataTransferHandler for selected SVG elements transfer
 */
public class CanvasSelectionTransferData extends CanvasTransferData {
    public CanvasSelectionTransferData(List transferData) {
        super(transferData);
    }
    
    @Override
    public boolean importData(JComponent comp, Transferable t) {
        if (super.transferData == null) {
            return false;
        }
        List list = (List) super.transferData;
        
        VectorCanvas canvas = (VectorCanvas) comp;
        SVGDocument doc = canvas.getSVGDocument();
        Element svgRoot = doc.getDocumentElement();
        List<SVGElement> newList = new ArrayList<SVGElement>();
        
        // Iterating backwards appends the nodes in reverse of the copied order, e.g. copied [a, b,
        // c] is appended as c, b, a, and newList holds them in that same reversed order.
        for (int i = list.size() - 1; i >= 0; i--) {
            // Working on a deep clone leaves the transfer list unchanged, so the same data can be
            // pasted more than once.
            Node node = ((Node)list.get(i)).cloneNode(true);
            
            // A clone keeps the owner document of its source, so only nodes copied from another
            // document are restyled; a paste within the same document skips this block.
            if (node.getOwnerDocument() != doc) {
                SVGElement element = (SVGElement) node;
                SVGStylable stylable = (SVGStylable) element;

                // Computed style is read through the source document's root element cast to
                // ViewCSS, and the paint values below are cast to SVGPaint, so the source DOM must
                // provide both.
                ViewCSS viewCSS = (ViewCSS) element.getOwnerDocument().getDocumentElement();
                CSSStyleDeclaration computedStyle = viewCSS.getComputedStyle(element, null);
                
                SVGPaint svgPaint = null;
                short type;
                boolean strokeNone = false;
                boolean fillNone = false;
                
                // Black, as a hex string, replaces any URI paint; it is also used for stroke and
                // fill when a filter is dropped from an element that had neither.
                String colorHex = ColorConvertion.toHexString(Color.BLACK); // default black

                // paints referring to an URI are replaced with the default color
                String attr = "stroke";
                svgPaint = (SVGPaint) computedStyle.getPropertyCSSValue(attr);
                type = svgPaint.getPaintType();
                if (type == SVGPaint.SVG_PAINTTYPE_URI || type == SVGPaint.SVG_PAINTTYPE_URI_CURRENTCOLOR ||
                    type == SVGPaint.SVG_PAINTTYPE_URI_NONE || type == SVGPaint.SVG_PAINTTYPE_URI_RGBCOLOR || 
                    type == SVGPaint.SVG_PAINTTYPE_URI_RGBCOLOR_ICCCOLOR) {
                    DOMUtilities.updateProperty(stylable, null, attr, colorHex);
                } else if (type == SVGPaint.SVG_PAINTTYPE_NONE) {
                    // Remembering a "none" stroke or fill lets the filter step below tell whether
                    // the element would be left with no paint at all.
                    strokeNone = true;
                }
                
                attr = "fill";
                svgPaint = (SVGPaint) computedStyle.getPropertyCSSValue(attr);
                type = svgPaint.getPaintType();
                if (type == SVGPaint.SVG_PAINTTYPE_URI || type == SVGPaint.SVG_PAINTTYPE_URI_CURRENTCOLOR ||
                    type == SVGPaint.SVG_PAINTTYPE_URI_NONE || type == SVGPaint.SVG_PAINTTYPE_URI_RGBCOLOR || 
                    type == SVGPaint.SVG_PAINTTYPE_URI_RGBCOLOR_ICCCOLOR) {
                    DOMUtilities.updateProperty(stylable, null, attr, colorHex);
                } else if (type == SVGPaint.SVG_PAINTTYPE_NONE) {
                    fillNone = true;
                }
                
                attr = "filter";
                if (!computedStyle.getPropertyValue(attr).equals("none")) {
                    // remove filter property, because we do not copy defs
                    DOMUtilities.updateProperty(stylable, null, attr, null);
                    
                    // An element with no stroke, no fill and now no filter would draw nothing, so
                    // both paints are set to black.
                    if (strokeNone && fillNone) {
                        DOMUtilities.updateProperty(stylable, null, "stroke", colorHex);
                        DOMUtilities.updateProperty(stylable, null, "fill", colorHex);
                    }
                }
            }
            
            // import to the destination doc and append to the root
            Node newNode = doc.importNode(node, true);
            // appendChild returns the appended node, and that node is what goes into the new
            // selection.
            newNode = svgRoot.appendChild(newNode);
            newList.add((SVGElement) newNode);
        }

        // ensure canvas already refresh before setting the selection
        canvas.refresh(); 
        // set the new selection
        canvas.getCanvasSelection().setSelectionList(newList);

        // Returns true even for an empty list; false is returned only when there is no transfer
        // data.
        return true;
    }

    // called by CanvasTransferHandler.exportDone
    // if DnD move/cut-action
    @Override
    protected void exportDone(JComponent source, Transferable data, int action) {
        // Copy actions leave the source untouched; only MOVE deletes anything.
        if (action != TransferHandler.MOVE) {
            return;
        }

        VectorCanvas canvas = (VectorCanvas) source; // comp == canvas
        
        // The nodes removed are those the canvas selects at this moment, not the copies held in
        // the transfer data.
        List<SVGElement> selectionList = canvas.getCanvasSelection().getSelectionList();
        if (selectionList == null) {
            return;
        }
        
        // delete selected elements
        for (int i = 0; i < selectionList.size(); i++) {
            Node node = selectionList.get(i);
            Node parent = node.getParentNode();
            // Each node is detached from its own parent, which need not be the root.
            parent.removeChild(node);
        }
        
        // Clearing after removal empties the list, resets the border and notifies listeners;
        // refresh then redraws the canvas without the deleted elements.
        canvas.getCanvasSelection().clearSelection();
        canvas.refresh();
    }
}
