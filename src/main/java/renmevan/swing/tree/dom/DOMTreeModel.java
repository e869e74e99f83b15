package renmevan.swing.tree.dom;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;
import org.w3c.dom.traversal.NodeFilter;

/**
 * DOMTreeModel, a tree model of a DOM Document.
 * Every tree node is a DefaultMutableTreeNode whose user object is the DOM Node; the Document
 * itself is the root. The model follows the DOM mutation events of the document, so any change
 * made to the DOM (by the canvas, by undo/redo or by this model) shows in the tree at once.
 *
 */
public class DOMTreeModel extends DefaultTreeModel {

    /** the Document shown */
    protected Document document;

    /** the NodeFilter, null shows every node */
    protected NodeFilter nodeFilter;

    /** The DOM EventListener */
    protected EventListener domListener;

    /** Creates a new empty DOMTreeModel */
    public DOMTreeModel() {
        // A null root gives an empty tree until a document is set.
        super(null);
        // One listener object is kept for the life of the model, because removeEventListener only
        // drops the exact object that was added.
        domListener = new EventListener() {
            public void handleEvent(Event evt) {
                domNodeHandleEvent(evt);
            }
        };
    }

    /**
     * Set the Document shown by this model, the tree is rebuilt.
     * @param doc the Document or null to clear the model
     */
    public void setDocument(Document doc) {
        // Listeners sit on the Document itself, so mutations of any node (including the siblings
        // of the root element) reach them; they are moved along with the document.
        if (document != null) {
            // The listeners come off the old document first; otherwise its later mutations would
            // edit the tree of the new one.
            EventTarget et = (EventTarget)document;
            // The capture flag must be false here as well, matching the add; a different flag
            // would leave the listener in place.
            et.removeEventListener("DOMNodeInserted", domListener, false);
            et.removeEventListener("DOMNodeRemoved", domListener, false);
            et.removeEventListener("DOMCharacterDataModified", domListener, false);
            et.removeEventListener("DOMAttrModified", domListener, false);
        }

        document = doc;
        if (document != null) {
            EventTarget et = (EventTarget)document;
            et.addEventListener("DOMNodeInserted", domListener, false);
            et.addEventListener("DOMNodeRemoved", domListener, false);
            et.addEventListener("DOMCharacterDataModified", domListener, false);
            et.addEventListener("DOMAttrModified", domListener, false);
            // Listeners go on before the tree is built. setRoot then sends a structure change for
            // the whole tree.
            setRoot(createTreeNode(document));
        } else {
            setRoot(null);
        }
    }

    /**
     * @return the Document of this model
     */
    public Document getDocument() {
        return document;
    }

    /**
     * Set the NodeFilter. A node the filter does not accept is left out of the tree with its
     * children. The tree nodes that stay are kept, so their expansion is not lost.
     * @param filter the NodeFilter, or null to show every node
     */
    public void setNodeFilter(NodeFilter filter) {
        nodeFilter = filter;
        // Without a document there is nothing to filter, but the filter is still kept for the next
        // setDocument.
        if (root != null) {
            filterChildren((DefaultMutableTreeNode)root);
        }
    }

    /**
     * @param node the DOM Node
     * @return the tree node holding the given DOM node, or null if it is not in the tree
     */
    public TreeNode getTreeNode(Node node) {
        // The null test also ends the walk up from a detached node, whose parent is null.
        if (root == null || node == null) {
            return null;
        }
        if (node == document) {
            return root;
        }

        // Found through the tree node of the parent, so the answer always matches the tree.
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode)getTreeNode(node.getParentNode());
        if (parent == null) {
            return null;
        }
        // Children are matched by identity. This is a linear search, because tree children carry
        // no index of their DOM nodes.
        for (int i = 0; i < parent.getChildCount(); i++) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode)parent.getChildAt(i);
            if (child.getUserObject() == node) {
                return child;
            }
        }
        return null;
    }

    /**
     * Move the DOM node of the given tree node before its previous sibling in the tree.
     * Nothing happens if it is the first one.
     * The tree follows through the DOM events, so the node gets a new tree node.
     * @param treeNode the tree node
     */
    public void moveNodeUp(DefaultMutableTreeNode treeNode) {
        // The previous sibling is the previous shown one. DOM nodes hidden by the filter that sit
        // between the two end up after the moved node.
        DefaultMutableTreeNode sibling = treeNode.getPreviousSibling();
        if (sibling == null) {
            return;
        }
        Node node = (Node)treeNode.getUserObject();
        // insertBefore on a node that already has a parent removes it first. DOMNodeRemoved then
        // DOMNodeInserted fire, and the handler builds a new tree node in the new place.
        node.getParentNode().insertBefore(node, (Node)sibling.getUserObject());
    }

    /**
     * Move the DOM node of the given tree node after its next sibling in the tree.
     * Nothing happens if it is the last one.
     * @param treeNode the tree node
     */
    public void moveNodeDown(DefaultMutableTreeNode treeNode) {
        DefaultMutableTreeNode sibling = treeNode.getNextSibling();
        if (sibling == null) {
            return;
        }
        Node node = (Node)treeNode.getUserObject();
        // This is the DOM node right after the shown next sibling, and it may be hidden. Inserting
        // before it places the node directly after that sibling.
        Node next = ((Node)sibling.getUserObject()).getNextSibling();
        // a null next appends the node at the end
        node.getParentNode().insertBefore(node, next);
    }

    /**
     * Remove the DOM node of the given tree node from its parent.
     * @param treeNode the tree node
     */
    public void removeNode(DefaultMutableTreeNode treeNode) {
        Node node = (Node)treeNode.getUserObject();
        // The root tree node holds the Document, which has no parent node, so only non-root tree
        // nodes can be passed here.
        node.getParentNode().removeChild(node);
    }

    /**
     * @return true if the node filter accepts the node
     */
    protected boolean isAccepted(Node node) {
        // Only FILTER_ACCEPT shows a node. FILTER_SKIP and FILTER_REJECT both leave out the node
        // together with its whole subtree.
        return nodeFilter == null || nodeFilter.acceptNode(node) == NodeFilter.FILTER_ACCEPT;
    }

    /**
     * Create the tree node of the given DOM node with the tree nodes of its accepted children.
     */
    protected DefaultMutableTreeNode createTreeNode(Node node) {
        // The subtree is built without firing events. The caller reports it through setRoot or
        // insertNodeInto.
        DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(node);
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (isAccepted(n)) {
                treeNode.add(createTreeNode(n));
            }
        }
        return treeNode;
    }

    /**
     * Bring the children of the tree node in line with the node filter, down the whole subtree.
     */
    protected void filterChildren(DefaultMutableTreeNode parent) {
        // The tree children are always the accepted DOM children in the same order, so both lists
        // can be walked side by side.
        Node node = (Node)parent.getUserObject();
        // index is the position of the next tree child expected to match a DOM child.
        int index = 0;
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            DefaultMutableTreeNode child = null;
            if (index < parent.getChildCount()) {
                child = (DefaultMutableTreeNode)parent.getChildAt(index);
                // If the tree child at index holds a different DOM node, then n has no tree node
                // yet, because it was hidden until now.
                if (child.getUserObject() != n) {
                    child = null;
                }
            }

            if (isAccepted(n)) {
                if (child == null) {
                    insertNodeInto(createTreeNode(n), parent, index);
                } else {
                    // A kept child is filtered in place rather than rebuilt, so its expansion
                    // survives.
                    filterChildren(child);
                }
                index++;
            } else if (child != null) {
                // Removal shifts the later tree children down by one, which is why index stays
                // where it is.
                removeNodeFromParent(child);
            }
        }
    }

    /**
     * Add the tree node of a DOM node which has just been inserted in the document.
     */
    protected void insertTreeNode(Node node) {
        // The filter is checked first, so rejected nodes cost no lookup.
        if (!isAccepted(node)) {
            return;
        }
        Node parentNode = node.getParentNode();
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode)getTreeNode(parentNode);
        // The parent is null when it is filtered out, or when it is not under the shown document.
        if (parent == null) {
            return;
        }

        // the index is the number of shown siblings before the node
        int index = 0;
        // A sibling counts as shown exactly when it is the tree child at the current index, since
        // tree children follow DOM order. Example: DOM children a, ws (hidden), b, node with tree
        // children a, b give index 2.
        for (Node n = parentNode.getFirstChild(); n != node; n = n.getNextSibling()) {
            if (index < parent.getChildCount()
                    && ((DefaultMutableTreeNode)parent.getChildAt(index)).getUserObject() == n) {
                index++;
            }
        }
        insertNodeInto(createTreeNode(node), parent, index);
    }

    /**
     * DOM Node Event handler
     *
     * @param evt DOM Event
     */
    protected void domNodeHandleEvent(Event evt) {
        // The cast holds because only the four mutation event types are registered.
        MutationEvent me = (MutationEvent)evt;
        // Events from any node bubble up to the Document listener, and the target is the node that
        // changed: the inserted or removed node, the text node, or the element whose attribute
        // changed.
        Node node = (Node)me.getTarget();
        String type = me.getType();

        if (type.equals("DOMNodeInserted")) {
            insertTreeNode(node);
        } else if (type.equals("DOMNodeRemoved")) {
            // fired while the node is still in place, so its tree node can be found
            TreeNode treeNode = getTreeNode(node);
            if (treeNode != null) {
                removeNodeFromParent((DefaultMutableTreeNode)treeNode);
            }
        } else if (type.equals("DOMCharacterDataModified")) {
            // the new text may change what the filter says (e.g. whitespace only text)
            TreeNode treeNode = getTreeNode(node);
            if (treeNode == null) {
                // The text was hidden before. insertTreeNode runs the filter again and adds the
                // node only if it is now accepted.
                insertTreeNode(node);
            } else if (isAccepted(node)) {
                nodeChanged(treeNode);
            } else {
                removeNodeFromParent((DefaultMutableTreeNode)treeNode);
            }
        } else if (type.equals("DOMAttrModified") && "id".equals(me.getAttrName())) {
            // the id is part of the element label
            TreeNode treeNode = getTreeNode(node);
            if (treeNode != null) {
                nodeChanged(treeNode);
            }
        }
    }
}
