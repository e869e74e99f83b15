package renmevan.sketsa.windows.domeditor;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import renmevan.sketsa.canvas.CanvasUtilities;
import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.canvas.event.CanvasSelectionAdapter;
import renmevan.sketsa.canvas.event.CanvasSelectionEvent;
import renmevan.sketsa.canvas.tool.Tool;
import renmevan.sketsa.undo.DOMUndoManager;
import renmevan.sketsa.util.EmptyTextNodeFilter;
import renmevan.swing.tree.dom.DOMTree;
import renmevan.swing.tree.dom.DOMTreeModel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.svg.SVGDocument;
import org.w3c.dom.svg.SVGElement;
import org.w3c.dom.traversal.NodeFilter;

/**
 * CanvasDOMTree, a DOM tree kept in sync with the selection of a VectorCanvas
 *
 */
public class CanvasDOMTree extends DOMTree {

    /**
     * Tree selection and canvas selection mirror each other; the two flags below stop each
     * listener from echoing the other's change back.
     */
    protected VectorCanvas canvas;
    /** true if tree selection in progress */
    protected boolean treeSelectionInProgress = false;
    /** true - if canvas selection in progress */
    protected boolean canvasSelectionInProgress = false;
    protected NodeFilter nodeFilter;
    protected boolean emptyTextVisible;

    /** Creates a new instance of CanvasDOMTree */
    public CanvasDOMTree(VectorCanvas canvas) {
        super();
        this.canvas = canvas;
        canvas.getCanvasSelection().addSelectionListener(new CanvasSelectionAdapter() {
            public void valueChanged(CanvasSelectionEvent evt) {
                canvasSelectionValueChanged(evt);
            }
        });

        selectionModel = this.getSelectionModel();
        selectionModel.setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        selectionModel.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent evt) {
                selectionValueChanged(evt);
            }
        });

        // default we hide empty text and show the id
        emptyTextVisible = true;
        // emptyTextVisible starts true so that this call differs from it and actually installs the
        // EmptyTextNodeFilter; starting false would return early and leave no filter.
        setEmptyTextVisible(false); // default we set off
        setIdVisible(true);

        setDocument(canvas.getSVGDocument());
    }

    /**
     * @return the VectorCanvas associated this CanvasDOMTree
     */
    public VectorCanvas getVectorCanvas() {
        return canvas;
    }

    /**
     * Set the SVGDocument for this tree.
     * @param doc The SVGDocument
     */
    public void setSVGDocument(SVGDocument doc) {
        setDocument(doc);
    }

    /**
     * Get the SVGDocument for this tree
     * @return the SVGDocument
     */
    public SVGDocument getSVGDocument() {
        return (SVGDocument)getDocument();
    }

    /**
     * Set whether empty text node (empty white space node) visible or not
     * @param b, if true, empty text node visible, na otherwise
     * @see #isEmptyTextVisible()
     */
    public void setEmptyTextVisible(boolean b) {
        // No-op when unchanged, so the model is not refiltered needlessly.
        if (b == emptyTextVisible) {
            return;
        }

        emptyTextVisible = b;
        if (emptyTextVisible) {
            // A null filter shows all nodes, including whitespace-only text.
            nodeFilter = null;
        } else {
            nodeFilter = new EmptyTextNodeFilter();
        }

        DOMTreeModel model = (DOMTreeModel)this.getModel();
        model.setNodeFilter(nodeFilter);
    }

    /**
     * @return true if the empty text visible
     * @see #setEmptyTextVisible(boolean)
     */
    public boolean isEmptyTextVisible() {
        return emptyTextVisible;
    }

    /**
     * Ignored while this tree is pushing its own selection to the canvas. An empty or null canvas
     * selection leaves the tree selection unchanged rather than clearing it.
     */
    protected synchronized void canvasSelectionValueChanged(CanvasSelectionEvent evt) {
        if (treeSelectionInProgress) {
            return;
        }

        final List list = evt.getSelectionList();
        if (list == null) {
            return;
        }

        if (list.isEmpty()) {
            return;
        }

        // we need to construct new treepath
        TreePath[] treePaths = new TreePath[list.size()];
        for (int i=0; i < list.size(); i++) {
            Node node = (Node)list.get(i);
            DOMTreeModel domTreeModel = (DOMTreeModel)this.getModel();
            TreeNode treeNode = domTreeModel.getTreeNode(node);
            // A node with no tree node, such as one hidden by the filter, leaves a null slot in
            // treePaths.
            if (treeNode != null) {
                TreeNode[] treeNodes = domTreeModel.getPathToRoot(treeNode);
                TreePath treePath = new TreePath(treeNodes);
                treePaths[i] = treePath;
            }
        }

        // Set during setSelectionPaths so selectionValueChanged ignores the resulting tree event.
        canvasSelectionInProgress = true;
        try {
            setSelectionPaths(treePaths);
        } finally {
            canvasSelectionInProgress = false;
        }
        // defer the scroll until the next event cycle
        final TreePath lastPath = treePaths[treePaths.length-1];
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                scrollPathToVisible(lastPath);
            }
        });
    }

    /**
     * Only selectable Elements reach the canvas; text nodes and other non-selectable nodes picked
     * in the tree are dropped.
     */
    protected synchronized void selectionValueChanged(TreeSelectionEvent evt) {
        if (canvasSelectionInProgress) {
            return;
        }

        List<SVGElement> list = new ArrayList<>();
        TreePath[] treePaths = this.getSelectionPaths();
        if (treePaths == null) {
            return;
        }

        for (int i=0; i < treePaths.length; i++) {
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)treePaths[i].getLastPathComponent();
            Object node = treeNode.getUserObject();
            if (node instanceof Element) {
                Element elt = (Element)node;
                if (CanvasUtilities.isSelectableElement(elt)) {
                    list.add((SVGElement)elt);
                }
            }
        }

        treeSelectionInProgress = true;
        // Reversed so the canvas receives the tree picks in opposite order; the canvas selection
        // event then stays order-consistent with canvasSelectionValueChanged.
        Collections.reverse(list); // reverse the order
        // The flag is cleared in finally so an exception cannot leave canvas-to-tree syncing stuck
        // off.
        try {
            canvas.getCanvasSelection().setSelectionList(list);
            // we need to set the specific selection tool associate with the canvas selection
            Tool selectionTool = canvas.getCanvasSelection().getSelectionTool();
            if (selectionTool != null) {
                canvas.setTool(selectionTool);
            }
        } finally {
            treeSelectionInProgress = false;
        }

        canvas.repaint();
    }

    public void moveSelectedUp() {
        // Assumes a selection exists; with nothing selected treeNode is null and the next
        // dereference throws.
        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)this.getLastSelectedPathComponent();
        DOMTreeModel model = (DOMTreeModel)this.getModel();

        // if the selected node is a root element disable move up
        if (treeNode.getUserObject() == ((SVGDocument)model.getDocument()).getRootElement()) {
            return;
        }

        // if the node is a direct child of the tree root disable move up
        if (treeNode.getParent() == treeNode.getRoot()) {
            return;
        }

        DOMUndoManager undoManager = canvas.getUndoManager();
        undoManager.start("Move Node");
        // The model change sits between start and end so it is recorded as one undoable "Move
        // Node" step.
        try {
            model.moveNodeUp(treeNode);
        } finally {
            undoManager.end();
        }
        Node domNode = (Node)treeNode.getUserObject();
        // The tree node is looked up again from the DOM node, since moving may replace the tree
        // node that held it.
        treeNode = (DefaultMutableTreeNode)model.getTreeNode(domNode);
        final TreePath treePath = new TreePath(treeNode.getPath());
        this.setSelectionPath(treePath);

        // defer the scroll until the next event cycle
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                scrollPathToVisible(treePath);
            }
        });
        canvas.refresh();
    }

    public void moveSelectedDown() {
        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)this.getLastSelectedPathComponent();
        DOMTreeModel model = (DOMTreeModel)this.getModel();

        // if the selected node is a root element disable move down
        if (treeNode.getUserObject() == ((SVGDocument)model.getDocument()).getRootElement()) {
            return;
        }

        // if the node is a direct child of the tree root disable move down
        if (treeNode.getParent() == treeNode.getRoot()) {
            return;
        }

        DOMUndoManager undoManager = canvas.getUndoManager();
        undoManager.start("Move Node");
        try {
            model.moveNodeDown(treeNode);
        } finally {
            undoManager.end();
        }
        Node domNode = (Node)treeNode.getUserObject();
        treeNode = (DefaultMutableTreeNode)model.getTreeNode(domNode);
        final TreePath treePath = new TreePath(treeNode.getPath());
        this.setSelectionPath(treePath);

        // defer the scroll until the next event cycle
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                scrollPathToVisible(treePath);
            }
        });
        canvas.refresh();
    }

    public void removeSelected() {
        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)this.getLastSelectedPathComponent();
        DOMTreeModel model = (DOMTreeModel)this.getModel();

        // if the selected node is a root element disable remove
        if (treeNode.getUserObject() == ((SVGDocument)model.getDocument()).getRootElement()) {
            return;
        }

        // if the node is a direct child of the tree root disable remove
        if (treeNode.getParent() == treeNode.getRoot()) {
            return;
        }

        DOMUndoManager undoManager = canvas.getUndoManager();
        undoManager.start("Remove Node");
        try {
            model.removeNode(treeNode);
        } finally {
            undoManager.end();
        }
        canvas.refresh();
    }

    /**
     * Appends domNode as the last child of the selected node; does nothing if nothing is selected.
     */
    public void addToSelected(Node domNode) throws Exception {
        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)this.getLastSelectedPathComponent();
        if (treeNode == null) {
            return;
        }

        final Node node = (Node)treeNode.getUserObject();
        DOMUndoManager undoManager = canvas.getUndoManager();
        undoManager.start("Add Node");
        try {
            node.appendChild(domNode);
            // Errors raised while the canvas processes the new node are reported through the user
            // agent rather than thrown by appendChild, so they are checked here.
            Exception ex = canvas.getEditorUserAgent().getException();
            if (ex != null) {
                throw ex;
            }
        } catch (Exception ex) {
            // Cancelled before end runs in finally, so the failed insert leaves no undo entry.
            undoManager.cancel(); // don't add to the undo manager
            
            // detach the node if it is still attached
            Node parent = domNode.getParentNode();
            if (parent != null) {
                parent.removeChild(domNode); // clear the node from the dom document
            }
            // Clears the stored error so a later add does not see it again.
            canvas.getEditorUserAgent().exceptionHandled();

            throw(ex); // rethrow the exception to the caller
        } finally {
            undoManager.end();
        }

        DOMTreeModel model = (DOMTreeModel)this.getModel();
        treeNode = (DefaultMutableTreeNode)model.getTreeNode(domNode);
        final TreePath treePath = new TreePath(treeNode.getPath());
        this.setSelectionPath(treePath);

        // defer the scroll until the next event cycle
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                scrollPathToVisible(treePath);
            }
        });

        canvas.refresh();
    }

    /**
     * Inserts domNode as the preceding sibling of the selected node, with the same rollback as
     * addToSelected.
     */
    public void addAboveSelected(Node domNode) throws Exception {
        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)this.getLastSelectedPathComponent();
        if (treeNode == null) {
            return;
        }
        Node node = (Node)treeNode.getUserObject();
        Node parentNode = node.getParentNode();
        // The document node has no parent, so inserting above it is refused.
        if (parentNode == null) {
            throw new java.lang.NullPointerException("No parent found");
        }

        DOMUndoManager undoManager = canvas.getUndoManager();
        undoManager.start("Add Node");
        try {
            parentNode.insertBefore(domNode, node);
            Exception ex = canvas.getEditorUserAgent().getException();
            if (ex != null) {
                throw ex;
            }
        } catch (Exception ex) {
            undoManager.cancel(); // don't add to the undo manager
            
            // detach the node if it is still attached
            Node parent = domNode.getParentNode();
            if (parent != null) {
                parent.removeChild(domNode); // clear the node from the dom document
            }
            canvas.getEditorUserAgent().exceptionHandled();
            throw(ex); // rethrow the exception to the caller
        } finally {
            undoManager.end();
        }

        DOMTreeModel model = (DOMTreeModel)this.getModel();
        treeNode = (DefaultMutableTreeNode)model.getTreeNode(domNode);
        final TreePath treePath = new TreePath(treeNode.getPath());
        this.setSelectionPath(treePath);

        // defer the scroll until the next event cycle
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                scrollPathToVisible(treePath);
            }
        });

        canvas.refresh();
    }

}
