package renmevan.swing.tree.dom;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * DOMTree, a JTree showing a DOM Document through a {@link DOMTreeModel}
 *
 */
public class DOMTree extends JTree {

    /** true if the element id is shown */
    protected boolean idVisible;

    /** Creates a new instance of DOMTree */
    public DOMTree() {
        // The model starts with no root, so the tree shows nothing until setDocument is called.
        super(new DOMTreeModel());
    }

    /**
     * Set the Document of this tree.
     * @param doc the Document, or null to clear the tree and drop its DOM listeners
     */
    public void setDocument(Document doc) {
        ((DOMTreeModel)getModel()).setDocument(doc);
    }

    /**
     * @return the Document of this tree
     */
    public Document getDocument() {
        return ((DOMTreeModel)getModel()).getDocument();
    }

    /**
     * Set whether the element id is shown next to the element name
     * @param b if true the id is shown
     */
    public void setIdVisible(boolean b) {
        idVisible = b;
        // the ui caches the row sizes, installing it again lets the labels take their new width
        updateUI();
    }

    /**
     * @return the DOM Node of the last selected tree node, or null if nothing is selected
     */
    public Node getLastSelectedDOMNode() {
        // The cast holds because DOMTreeModel makes every tree node a DefaultMutableTreeNode whose
        // user object is a DOM Node.
        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)getLastSelectedPathComponent();
        if (treeNode == null) {
            return null;
        }
        return (Node)treeNode.getUserObject();
    }

    /**
     * The label of a node, written the way it reads in the XML source.
     */
    @Override
    public String convertValueToText(Object value, boolean selected, boolean expanded,
                                     boolean leaf, int row, boolean hasFocus) {
        // Anything that is not a node of the model keeps the default JTree text.
        if (!(value instanceof DefaultMutableTreeNode)) {
            return super.convertValueToText(value, selected, expanded, leaf, row, hasFocus);
        }
        Node node = (Node)((DefaultMutableTreeNode)value).getUserObject();
        if (node instanceof Element) {
            String text = "<" + node.getNodeName();
            // getAttribute gives an empty string when there is no id, so one length test covers a
            // missing id and an empty one. For example, <rect id="r1"> shows its id only while ids
            // are visible; otherwise it reads <rect>.
            String id = ((Element)node).getAttribute("id");
            if (idVisible && id.length() > 0) {
                text += " id=\"" + id + "\"";
            }
            return text + ">";
        } else if (node instanceof CDATASection) {
            return "<![CDATA[" + node.getNodeValue() + "]]>";
        } else if (node instanceof Comment) {
            return "<!--" + node.getNodeValue() + "-->";
        } else if (node instanceof Text) {
            // whitespace only text has no visible label of its own
            String text = node.getNodeValue().trim();
            // If the text is only whitespace, the label falls back to the node name, "#text".
            return text.length() > 0 ? text : node.getNodeName();
        }
        // Every other node, including the Document at the root, shows its node name, e.g.
        // "#document".
        return node.getNodeName();
    }
}
