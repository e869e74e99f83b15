/*
 * A Swing panel that shows a tree of the SVG DOM belonging to the vector canvas last handed to it,
 * with a toolbar to add, edit, remove, reorder and find nodes. putVectorCanvas keeps one
 * CanvasDOMTree per SVGDocument in a map and swaps it into the scroll pane's viewport.
 * removeVectorCanvas drops that tree and puts the empty panel back when it was the one shown.
 * Every action built here is an EditorAction that defers its work to a later event-queue turn and
 * dispatches on its command string. Each operation finds its target through getCanvasDOMTree, so
 * it always acts on whichever tree is currently in the viewport.
 */
package renmevan.sketsa.windows.domeditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.undo.DOMUndoManager;
import renmevan.swing.tree.dom.DOMTreeModel;
import renmevan.swing.util.MenuFactory;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.svg.SVGDocument;

public class DOMEditor extends JPanel {
    private static final String ADD_ACTION_COMMAND = "Add";
    private static final String EDIT_ACTION_COMMAND = "Edit";
    private static final String REMOVE_ACTION_COMMAND = "Remove";
    private static final String MOVE_UP_ACTION_COMMAND = "MoveUp";
    private static final String MOVE_DOWN_ACTION_COMMAND = "MoveDown";
    private static final String FIND_ACTION_COMMAND = "Find";

    private static final String SHOW_EMPTY_TEXT_ACTION_COMMAND = "ShowEmptyText";

    private static final String ADD_ELEMENT_ACTION_COMMAND = "AddElement";
    private static final String ADD_COMMENT_ACTION_COMMAND = "AddComment";
    private static final String ADD_TEXT_ACTION_COMMAND = "AddText";
    private static final String ADD_CDATA_ACTION_COMMAND = "AddCDATA";

    /**
     * Supplies the action labels and all dialog titles and texts; it is also passed to MenuFactory
     * to configure the actions and build the popup menu.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle("renmevan.sketsa.windows.domeditor.DOMEditor");

    /**
     * Holds one tree per open document. Putting the same document again reuses its tree, so that
     * tree's empty-text setting survives switching between canvases.
     */
    private Map<SVGDocument, CanvasDOMTree> domTreeMap;
    private JPopupMenu addPopupMenu;
    private JToggleButton showEmptyTextButton;

    /**
     * Placeholder shown in the viewport whenever no document tree is displayed.
     */
    private JPanel emptyPane;

    /** Creates new form DOMEditor */
    public DOMEditor() {
        // Must run first, because initActions adds buttons to the toolbar that is created in
        // initComponents.
        initComponents();
        initCustomComponents();
    }

    private void initComponents() {
        scrollPane = new JScrollPane();
        emptyPane = new JPanel();
        toolBar = new JToolBar();

        setLayout(new BorderLayout());

        scrollPane.setViewportView(emptyPane);
        add(scrollPane, BorderLayout.CENTER);

        toolBar.setRollover(true);
        add(toolBar, BorderLayout.NORTH);
    }

    private void initCustomComponents() {
        emptyPane = new JPanel();
        // Must exist before putVectorCanvas or removeVectorCanvas is called.
        domTreeMap = new HashMap<SVGDocument, CanvasDOMTree>();

        initActions();
    }

    /**
     * Builds one EditorAction per command, keyed by its command string. The four Add* actions are
     * not placed on the toolbar; they are reached only through the popup menu that is built from
     * the same map.
     */
    private void initActions() {
        Map<String, Action> actionMap = new HashMap<String, Action>();
        actionMap.put(ADD_ACTION_COMMAND, new EditorAction(ADD_ACTION_COMMAND));
        actionMap.put(EDIT_ACTION_COMMAND, new EditorAction(EDIT_ACTION_COMMAND));
        actionMap.put(REMOVE_ACTION_COMMAND, new EditorAction(REMOVE_ACTION_COMMAND));
        actionMap.put(MOVE_UP_ACTION_COMMAND, new EditorAction(MOVE_UP_ACTION_COMMAND));
        actionMap.put(MOVE_DOWN_ACTION_COMMAND, new EditorAction(MOVE_DOWN_ACTION_COMMAND));
        actionMap.put(FIND_ACTION_COMMAND, new EditorAction(FIND_ACTION_COMMAND));
        actionMap.put(SHOW_EMPTY_TEXT_ACTION_COMMAND, new EditorAction(SHOW_EMPTY_TEXT_ACTION_COMMAND));
        actionMap.put(ADD_ELEMENT_ACTION_COMMAND, new EditorAction(ADD_ELEMENT_ACTION_COMMAND));
        actionMap.put(ADD_COMMENT_ACTION_COMMAND, new EditorAction(ADD_COMMENT_ACTION_COMMAND));
        actionMap.put(ADD_TEXT_ACTION_COMMAND, new EditorAction(ADD_TEXT_ACTION_COMMAND));
        actionMap.put(ADD_CDATA_ACTION_COMMAND, new EditorAction(ADD_CDATA_ACTION_COMMAND));

        // The actions are configured from the bundle before any button or menu is built from them.
        MenuFactory.configureActionMap(bundle, actionMap);

        // Toolbar
        toolBar.add(createToolBarButton(actionMap.get(ADD_ACTION_COMMAND)));
        toolBar.add(createToolBarButton(actionMap.get(EDIT_ACTION_COMMAND)));
        toolBar.add(createToolBarButton(actionMap.get(MOVE_UP_ACTION_COMMAND)));
        toolBar.add(createToolBarButton(actionMap.get(MOVE_DOWN_ACTION_COMMAND)));
        toolBar.add(createToolBarButton(actionMap.get(FIND_ACTION_COMMAND)));
        toolBar.add(createToolBarButton(actionMap.get(REMOVE_ACTION_COMMAND)));

        // Kept in a field so that putVectorCanvas can set its selected state to match the tree
        // being shown.
        showEmptyTextButton = createToolBarToggleButton(actionMap.get(SHOW_EMPTY_TEXT_ACTION_COMMAND));
        toolBar.add(showEmptyTextButton);

        addPopupMenu = MenuFactory.createPopupMenu(bundle, actionMap, "AddPopupMenu");
    }

    /**
     * The action's text is cleared so the button carries no label, only whatever icon the action
     * has. It is made non-focusable so a click leaves keyboard focus where it was, and its margin
     * is set to zero.
     */
    private JButton createToolBarButton(Action action) {
        JButton button = new JButton(action);
        button.setText("");  // NOI18N
        button.setFocusable(false);
        button.setMargin(new Insets(0,0,0,0));
        return button;
    }

    private JToggleButton createToolBarToggleButton(Action action) {
        JToggleButton button = new JToggleButton(action);
        button.setText("");  // NOI18N
        button.setFocusable(false);
        button.setMargin(new Insets(0,0,0,0));
        return button;
    }

    /**
     * Opens nothing when no tree is shown or no node is selected; in the latter case
     * isNodeSelected has already shown an error dialog.
     */
    private void showPopup(JComponent comp) {
        if (!isNodeSelected())
            return;

        // Opens the menu at the right edge of the button that fired the action; the position is
        // relative to that button.
        addPopupMenu.show(comp, comp.getWidth(), 0);
    }

    /**
     * Elements open in a modal ElementEditor, and the dialog's return value is ignored. Text,
     * comment and CDATA nodes go to editCharacterData. Any other node type does nothing.
     */
    private void edit() {
        if (!isNodeSelected())
            return;

        Node node = getCanvasDOMTree().getLastSelectedDOMNode();
        if (node instanceof Element) {
            ElementEditor pane = new ElementEditor();
            pane.setVectorCanvas(getCanvasDOMTree().getVectorCanvas());
            pane.setElement((Element)node);
            Window owner = SwingUtilities.getWindowAncestor(this);
            JOptionPane.showOptionDialog(
                owner,
                pane,
                bundle.getString("MSG_EditElement.Title"),  // NOI18N
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.PLAIN_MESSAGE,
                null,
                null,
                null);
            // Runs after the modal dialog has closed, clearing the element from the editor.
            pane.setElement(null);
        } else if (node instanceof CharacterData)
            editCharacterData((CharacterData)node);
    }

    /**
     * Public so that the top component's Delete action can call it.
     */
    public void removeSelected() {
        if (!isNodeSelected())
            return;

        getCanvasDOMTree().removeSelected();
    }

    /**
     * Does not need a selection, only a displayed tree. For example, input "  rect1 " is trimmed
     * to "rect1" and looked up with getElementById. A cancelled or blank input does nothing.
     */
    private void find() {
        CanvasDOMTree domTree = getCanvasDOMTree();
        if (domTree == null)
            return;

        String value = JOptionPane.showInputDialog(bundle.getString("MSG_Find.Text"));  // NOI18N
        if (value != null) {
            String id = value.trim();
            if (id.length() > 0) {
                Element element = domTree.getSVGDocument().getElementById(id);
                if (element != null) {
                    DOMTreeModel treeModel = (DOMTreeModel)domTree.getModel();
                    // Assumes the tree model maps each DOM element to a DefaultMutableTreeNode.
                    // Its path is selected and then scrolled into view.
                    DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)treeModel.getTreeNode(element);
                    TreePath treePath = new TreePath(treeNode.getPath());
                    domTree.setSelectionPath(treePath);
                    domTree.scrollPathToVisible(treePath);
                } else {
                    Window owner = SwingUtilities.getWindowAncestor(this);
                    String msg = MessageFormat.format(
                            bundle.getString("MSG_ElementNotFound.Text"),  // NOI18N
                            new Object[] {id});
                    JOptionPane.showMessageDialog(
                        owner,
                        msg,
                        bundle.getString("MSG_ElementNotFound.Title"),  // NOI18N
                        JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * With no tree shown the call does nothing, but the toggle button has still changed state.
     */
    private void setEmptyTextVisible(boolean b) {
        CanvasDOMTree domTree = getCanvasDOMTree();
        if (domTree == null)
            return;

        domTree.setEmptyTextVisible(b);
    }

    private void moveUp() {
        if (!isNodeSelected())
            return;

        getCanvasDOMTree().moveSelectedUp();
    }

    private void moveDown() {
        if (!isNodeSelected())
            return;

        getCanvasDOMTree().moveSelectedDown();
    }

    /**
     * Cancelling the name prompt gives null, which becomes "" and so adds nothing. For example, "
     * rect  " trims to "rect" and creates a rect element in the SVG namespace.
     */
    private void addElement() {
        if (!isNodeSelected())
            return;

        Window owner = SwingUtilities.getWindowAncestor(this);
        String str = JOptionPane.showInputDialog(
            owner,
            bundle.getString("MSG_AddElement.Text"),  // NOI18N
            bundle.getString("MSG_AddElement.Title"),  // NOI18N
            JOptionPane.QUESTION_MESSAGE);

        if (str == null)
            str = "";
        str = str.trim();

        if (str.length() > 0) {
            CanvasDOMTree domTree = getCanvasDOMTree();
            SVGDocument doc = domTree.getSVGDocument();

            Element element;
            try {
                String svgNS = "http://www.w3.org/2000/svg";
                // An invalid name makes createElementNS throw; the message is shown and element
                // stays null, so no editor opens.
                element = doc.createElementNS(svgNS, str);
            } catch(Exception ex) {
                JOptionPane.showMessageDialog(
                    owner,
                    ex.getMessage(),
                    bundle.getString("MSG_Exception.Title"),  // NOI18N
                    JOptionPane.ERROR_MESSAGE);
                element = null;
            }

            if (element != null) {
                ElementEditor pane = new ElementEditor();
                pane.setVectorCanvas(getCanvasDOMTree().getVectorCanvas());
                pane.setElement(element);

                // keep showing the dialog until the element is added or the user cancels
                int choice;
                // finish stays true only after a failed add. A failure therefore reopens the same
                // editor with the same element so the user can correct it, while OK-and-added,
                // Cancel or closing the dialog ends the loop.
                boolean finish = true;
                do {
                    choice = JOptionPane.showOptionDialog(
                        owner,
                        pane,
                        bundle.getString("MSG_EditElement.Title"),  // NOI18N
                        JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.PLAIN_MESSAGE,
                        null,
                        null,
                        null);
                    if (choice == JOptionPane.OK_OPTION) {
                        try {
                            domTree.addToSelected(element);
                            finish = false;
                        } catch(Exception ex) {
                            JOptionPane.showMessageDialog(
                                owner,
                                ex.getMessage(),
                                bundle.getString("MSG_Exception.Title"),  // NOI18N
                                JOptionPane.ERROR_MESSAGE);
                            }
                    } else
                        finish = false;
                } while (finish);
            }
        }
    }

    /**
     * Callers pass only the comment, text or CDATA node type. The new node is filled with default
     * content, edited in a dialog, and inserted only if that dialog returns OK. Comments are added
     * above the selected node, while text and CDATA are added into it.
     */
    private void addCharacterData(short type) {
        CanvasDOMTree domTree = getCanvasDOMTree();
        SVGDocument doc = domTree.getSVGDocument();

        CharacterData characterData = null;
        if (type == Node.COMMENT_NODE)
            characterData = doc.createComment("comment");
        else if (type == Node.TEXT_NODE)
            characterData = doc.createTextNode("text");
        else if (type == Node.CDATA_SECTION_NODE) {
            characterData = doc.createCDATASection("");
        }

        Window owner = SwingUtilities.getWindowAncestor(this);
        // The node is not yet in the document; on anything but OK it is simply discarded.
        int choice = editCharacterData(characterData);
        if (choice != JOptionPane.OK_OPTION)
            return;

        try {
            if (type == Node.COMMENT_NODE)
                domTree.addAboveSelected(characterData);
            else
                domTree.addToSelected(characterData);
        } catch(Exception ex) {
            JOptionPane.showMessageDialog(
                owner,
                ex.getMessage(),
                bundle.getString("MSG_Exception.Title"),  // NOI18N
                JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Shared by edit, for existing nodes, and by addCharacterData, for new ones, which uses the
     * returned choice to decide whether to insert. With DEFAULT_OPTION and no options the dialog
     * has a single OK button. Closing the window returns CLOSED_OPTION (-1) instead of OK_OPTION
     * (0), so nothing is written.
     */
    private int editCharacterData(CharacterData characterData) {
        Window owner = SwingUtilities.getWindowAncestor(this);

        String title = null;
        short type = characterData.getNodeType();
        if (type == Node.COMMENT_NODE)
            title = bundle.getString("MSG_EditComment.Title");  // NOI18N
        else if (type == Node.TEXT_NODE)
            title = bundle.getString("MSG_EditText.Title");  // NOI18N
        else if (type == Node.CDATA_SECTION_NODE)
            title = bundle.getString("MSG_EditCDATA.Title");  // NOI18N

        CharacterDataEditor editor = new CharacterDataEditor();
        editor.setCharacterData(characterData);

        int choice = JOptionPane.showOptionDialog(
            owner,
            editor,
            title,
            JOptionPane.DEFAULT_OPTION,
            JOptionPane.PLAIN_MESSAGE,
            null,
            null,
            null);
        if (choice == JOptionPane.OK_OPTION) {
            // one undo step; a new node not yet in the document records nothing
            DOMUndoManager undoManager = getCanvasDOMTree().getVectorCanvas().getUndoManager();
            // The start and end calls bracket the value change, so one undo step covers it.
            undoManager.start("Edit Node");
            characterData.setNodeValue(editor.getText());
            undoManager.end();
            if (type != Node.COMMENT_NODE) {
                // Text or CDATA node: refresh the canvas so the change is shown
                getCanvasDOMTree().getVectorCanvas().refresh();
            }
        }

        return choice;
    }

    /**
     * Returns null while the empty panel is shown. Every operation uses this to act on the
     * document currently displayed.
     */
    private CanvasDOMTree getCanvasDOMTree() {
        Component comp = scrollPane.getViewport().getView();
        if (comp instanceof CanvasDOMTree)
            return (CanvasDOMTree)comp;

        return null;
    }

    /**
     * Returns false silently when no tree is shown. When a tree is shown but nothing is selected,
     * it also shows an error dialog, and callers rely on that to inform the user.
     */
    private boolean isNodeSelected() {
        CanvasDOMTree domTree = getCanvasDOMTree();
        if( domTree == null ) return false;

        Node selectedNode = domTree.getLastSelectedDOMNode();
        if (selectedNode == null) {
            JOptionPane.showMessageDialog(
                this,
                bundle.getString("MSG_NoNodeSelected.Text"),  // NOI18N
                bundle.getString("MSG_NoNodeSelected.Title"),  // NOI18N
                JOptionPane.ERROR_MESSAGE);
            return false;
        }

        return true;
    }

    /**
     * A null canvas is ignored. A tree is created and mapped only the first time a document is
     * seen, so each tree gets exactly one double-click listener.
     */
    public void putVectorCanvas(VectorCanvas canvas) {
        if (canvas == null)
            return;

        SVGDocument doc = canvas.getSVGDocument();

        CanvasDOMTree domTree = domTreeMap.get(doc);
        if (domTree == null) {
            domTree = new CanvasDOMTree(canvas);
            domTreeMap.put(doc, domTree);
            domTree.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent evt) {
                    // Only an exact double click opens the editor; a triple click arrives with a
                    // count of 3 and is ignored.
                    if (evt.getClickCount() == 2)
                        edit();
                }
            });
        }

        showEmptyTextButton.setSelected(domTree.isEmptyTextVisible());

        scrollPane.setViewportView(domTree);

        // Needed after the viewport view is swapped, so the new tree is laid out and painted.
        revalidate();
        repaint();
    }

    public void removeVectorCanvas(VectorCanvas canvas) {
        if (canvas == null)
            return;

        SVGDocument doc = canvas.getSVGDocument();

        CanvasDOMTree domTree = domTreeMap.remove(doc);
        // The tree is told to drop its document before the map entry is gone for good.
        if (domTree != null)
            domTree.setSVGDocument(null);

        // Shows the empty panel only when the removed canvas's tree was the one displayed.
        if (domTree != null && scrollPane.getViewport().getView() == domTree)
            scrollPane.setViewportView(emptyPane);
    }

    /**
     * The name doubles as the action command, so actionPerformed can dispatch on
     * evt.getActionCommand().
     */
    private class EditorAction extends AbstractAction {
        public EditorAction(String name) {
            super(name);

            putValue(ACTION_COMMAND_KEY, name);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            final String command = evt.getActionCommand();
            // The source is needed both as the popup's anchor and as the toggle whose state is
            // read.
            final JComponent comp = (JComponent)evt.getSource();

            // The work runs on a later turn of the event queue, after the current action event has
            // finished being delivered.
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // Commands are compared without regard to case; an unmatched command does
                    // nothing.
                    if (command.equalsIgnoreCase(ADD_ACTION_COMMAND))
                        showPopup(comp);
                    else if (command.equalsIgnoreCase(EDIT_ACTION_COMMAND))
                        edit();
                    else if (command.equalsIgnoreCase(REMOVE_ACTION_COMMAND))
                        removeSelected();
                    else if (command.equalsIgnoreCase(FIND_ACTION_COMMAND))
                        find();
                    else if (command.equalsIgnoreCase(SHOW_EMPTY_TEXT_ACTION_COMMAND)) {
                        // By the time the action fires, the toggle has already flipped, so its new
                        // state is passed on.
                        boolean b = ((JToggleButton)comp).isSelected();
                        setEmptyTextVisible(b);
                    } else if (command.equalsIgnoreCase(ADD_ELEMENT_ACTION_COMMAND))
                        addElement();
                    else if (command.equalsIgnoreCase(ADD_COMMENT_ACTION_COMMAND))
                        addCharacterData(Node.COMMENT_NODE);
                    else if (command.equalsIgnoreCase(ADD_TEXT_ACTION_COMMAND))
                        addCharacterData(Node.TEXT_NODE);
                    else if (command.equalsIgnoreCase(ADD_CDATA_ACTION_COMMAND))
                        addCharacterData(Node.CDATA_SECTION_NODE);
                    else if (command.equalsIgnoreCase(MOVE_UP_ACTION_COMMAND))
                        moveUp();
                    else if (command.equalsIgnoreCase(MOVE_DOWN_ACTION_COMMAND))
                        moveDown();
                }
            });
        }
    }

    /**
     * Created in initComponents, before initActions uses them.
     */
    private JScrollPane scrollPane;
    private JToolBar toolBar;
}
