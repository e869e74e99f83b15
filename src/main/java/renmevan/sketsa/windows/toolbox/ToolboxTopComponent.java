/*
 * Builds and runs the tool palette for the SVG editor. Items come from the configuration folder
 * Sketsa/Toolbox/Items: each instance entry that is an AbstractToolAction becomes a toggle button,
 * each subfolder becomes a combo button whose popup holds radio menu items built the same way, and
 * any change in the folder triggers a rebuild. Clicking an item records it as the selected action
 * and installs its tool on the canvas of the current editor, which is tracked through the global
 * lookup and the editor-support registry events. Tool messages go to that canvas window's status
 * text, and the editor's undo/redo is exposed through getUndoRedo.
 */
package renmevan.sketsa.windows.toolbox;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import renmevan.sketsa.canvas.tool.DropperTool;
import renmevan.sketsa.canvas.tool.SelectionTool;
import renmevan.sketsa.cookies.SVGEditorCookie;
import renmevan.sketsa.event.MessageEvent;
import renmevan.sketsa.event.MessageListener;
import renmevan.sketsa.loaders.SVGEditorSupport;
import renmevan.sketsa.loaders.event.SVGEditorSupportEvent;
import renmevan.sketsa.loaders.event.SVGEditorSupportListenerAdapter;
import renmevan.sketsa.windows.canvas.CanvasTopComponent;
import renmevan.swing.button.ComboToggleButton;

import org.netbeans.api.settings.ConvertAsProperties;
import org.openide.awt.ActionID;
import org.openide.awt.ActionReference;
import org.openide.awt.UndoRedo;
import org.openide.cookies.InstanceCookie;
import org.openide.filesystems.FileAttributeEvent;
import org.openide.filesystems.FileChangeAdapter;
import org.openide.filesystems.FileEvent;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileRenameEvent;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataObject;
import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;
import org.openide.util.NbBundle;
import org.openide.util.Utilities;
import org.openide.windows.TopComponent;

@ConvertAsProperties(dtd = "-//renmevan.sketsa.windows.toolbox//Toolbox//EN", autostore = false)
@TopComponent.Description(preferredID = "ToolboxTopComponent",
        persistenceType = TopComponent.PERSISTENCE_ALWAYS)
@TopComponent.Registration(mode = "explorer", openAtStartup = true)
@ActionID(category = "Window", id = "renmevan.sketsa.windows.toolbox.ToolboxTopComponent")
@ActionReference(path = "Menu/Window", position = 10)
@TopComponent.OpenActionRegistration(displayName = "#CTL_ToolboxAction", preferredID = "ToolboxTopComponent")
public final class ToolboxTopComponent extends TopComponent {

    /**
     * Path under the configuration root; if it does not exist the palette stays empty and no
     * folder watcher is added.
     */
    private static final String ITEM_FOLDER_NAME = "Sketsa/Toolbox/Items";
    
    /**
     * Global-context result for editor cookies, re-read by the shared handler on each lookup
     * change and each revert, replace or close event.
     */
    private Lookup.Result<SVGEditorCookie> result;
    private LookupListener editorCookieLookupListener;
    /**
     * Undo/redo of the current open editor, or null, in which case getUndoRedo falls back to the
     * inherited default.
     */
    private UndoRedo undoRedo;
    /**
     * Set only when the first cookie in the context is opened; cleared when it is not, and left
     * unchanged when the context holds none.
     */
    private SVGEditorCookie editorCookie;
    /**
     * Every action built into the palette, kept so a rebuild can detach each one and remove the
     * message listener from its tool.
     */
    private List<AbstractToolAction> actionToolList; // list of Tool
    /**
     * Group for the top-level buttons only; each combo popup gets a group of its own, and a new
     * top-level group is made on every rebuild.
     */
    private ButtonGroup buttonGroup;
    /**
     * Buttons are 28 by 28 pixels with a 2-pixel margin on each side; only top-level buttons and
     * combo buttons get these, not popup menu items.
     */
    private Dimension itemComponentSize; // button component size
    private Insets itemComponentMargin;
    private ToolMessageListener toolMessageListener;
    private ToolItemListener toolItemListener; // toolItem is JToggleButton/JRadioButtonMenuItem
    /**
     * Action whose tool is pushed to the canvas; null means no tool, and it is reset to null on
     * every rebuild and selection clear.
     */
    private AbstractToolAction selectedToolAction;
    
    public ToolboxTopComponent() {
        initComponents();
        setName(NbBundle.getMessage(ToolboxTopComponent.class, "CTL_ToolboxTopComponent"));
        setToolTipText(NbBundle.getMessage(ToolboxTopComponent.class, "HINT_ToolboxTopComponent"));
        // Must run before the lookup listener is attached, since the handler reads editorCookie
        // state that the palette uses.
        initCustomComponents();

        editorCookieLookupListener = new LookupListener() {
            public void resultChanged(LookupEvent evt) {
                editorCookieLookupListenerResultChanged(evt);
            }
        };
        
        // Listened for document events
        SVGEditorSupport.getListenerRegistry().addListener(new SVGEditorSupportListenerAdapter() {
            @Override
            public void documentReverted(SVGEditorSupportEvent evt) {
                lookupListenerResultChanged(evt);
            }
            @Override
            public void documentReplaced(SVGEditorSupportEvent evt) {
                lookupListenerResultChanged(evt);
            }
            @Override
            public void documentClosed(SVGEditorSupportEvent evt) {
                lookupListenerResultChanged(evt);
            }

            private void lookupListenerResultChanged(SVGEditorSupportEvent evt) {
                TopComponent tc = evt.getTopComponent();
                // Only events that name a window cause a refresh; the handler is then called with
                // a null event, which it ignores, and it re-reads the global result.
                if (tc != null) {
                    tc.getLookup().lookupResult(SVGEditorCookie.class);
                    editorCookieLookupListenerResultChanged(null);
                }
            }
        });

        // this set the editor cookie for custom panes
        result = Utilities.actionsGlobalContext().lookupResult(SVGEditorCookie.class);
        // Attached only after result is assigned, since the handler dereferences result.
        result.addLookupListener(editorCookieLookupListener);
        
    }

    private void initComponents() {
        setLayout(new FlowLayout());
    }

    void writeProperties(Properties p) {
        p.setProperty("version", "1.0");
    }

    void readProperties(Properties p) {
        p.getProperty("version");
    }

    @Override
    public UndoRedo getUndoRedo() {
        if (undoRedo == null) return super.getUndoRedo();
        return undoRedo;
    }
    
    private void initCustomComponents() {
        itemComponentSize = new Dimension(28, 28);
        itemComponentMargin = new Insets(2, 2, 2, 2);
        toolMessageListener = new ToolMessageListener();
        toolItemListener = new ToolItemListener();
        actionToolList = new ArrayList<AbstractToolAction>();
        // The first build runs before the folder watcher is attached, so the initial contents do
        // not trigger a rebuild.
        buildToolboxItems();
        
        // Adding listener to toolbox item folder, where there is one
        FileObject fo = FileUtil.getConfigRoot().getFileObject(ITEM_FOLDER_NAME);
        // Every kind of file event under the item folder leads to the same deferred full rebuild.
        if (fo != null) fo.addFileChangeListener(new FileChangeAdapter() {
            private boolean valid = false; // skips queued rebuilds once one has run
            public void fileFolderCreated(FileEvent fe) {
                rebuiltToolbox();
            }
            public void fileDataCreated(FileEvent fe) {
                rebuiltToolbox();
            }
            public void fileChanged(FileEvent fe) {
                rebuiltToolbox();
            }
            public void fileDeleted(FileEvent fe) {
                rebuiltToolbox();
            }
            public void fileRenamed(FileRenameEvent fe) {
                rebuiltToolbox();
            }
            public void fileAttributeChanged(FileAttributeEvent fe) {
                rebuiltToolbox();
            }
            
            // Every change marks the toolbox stale and queues a rebuild; the first queued run
            // sets valid and rebuilds, so a burst of file events yields one rebuild instead of one
            // per event, and a change during that rebuild queues another.
            public void rebuiltToolbox() {
                valid = false;
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        if (valid) return;
                        valid = true;
                        buildToolboxItems();
                    }
                });
            }
        });
        
        // The minimum size is reset to 50 by 50 after every resize, deferred until the current
        // resize event has been handled.
        addComponentListener(new ComponentAdapter() {

            @Override
            public void componentResized(final ComponentEvent evt) {
                // Reset the minimum size after each resize
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        ToolboxTopComponent.this.setMinimumSize(new Dimension(50, 50));
                        ToolboxTopComponent.this.revalidate();
                    }
                });
            }
        });
    }

    private void editorCookieLookupListenerResultChanged(LookupEvent evt) {
        // With several cookies only the first is used; if the context holds none, for example
        // while focus is in another window, the previous editor and undo/redo stay in place.
        Collection<? extends SVGEditorCookie> c = result.allInstances();
        if (!c.isEmpty()) {
            SVGEditorCookie cookie = c.iterator().next();
            if (cookie.isOpened()) {
                editorCookie = cookie;
                // Not forced, so a Dropper tool already active on the new editor's canvas is kept
                // instead of being replaced by the selected tool.
                updateToolActionEditorCookie(false);
                undoRedo = cookie.getUndoRedo();
            } else {
                editorCookie = null;
                undoRedo = null;
            }
        }
    }

    /**
     * Set the selected Tool to the canvas of the current editor cookie.
     * @param forceUpdate force update the tool action to the editor cookie's canvas,
     * this is false if called by editorCookieLookupListenerResultChanged
     */
    private void updateToolActionEditorCookie(boolean forceUpdate) {
        if (editorCookie != null) {
            CanvasTopComponent canvasTC = editorCookie.getVectorCanvasTopComponent();
            if (canvasTC == null) return;
            // keep the Dropper Tool unless the update is forced
            if (forceUpdate == false && canvasTC.getVectorCanvas().getTool() instanceof DropperTool) {
                return;
            }
            if (selectedToolAction == null) {
                canvasTC.getVectorCanvas().setTool(null);
            } else {
                // getTool is called again below, so a subclass that overrides getTool to build a
                // new Tool on each call would install one object and register a different one as
                // the selection tool.
                canvasTC.getVectorCanvas().setTool(selectedToolAction.getTool()); 
                
                // SelectionTool is also set on the canvas selection
                if (selectedToolAction.getTool() instanceof SelectionTool) {
                    SelectionTool selectionTool = (SelectionTool) selectedToolAction.getTool();
                    // The selection tool is also handed to the canvas selection so selection
                    // handling uses the same tool instance.
                    canvasTC.getVectorCanvas().getCanvasSelection().setSelectionTool(selectionTool);
                }
            }
        }
    }
    
    /**
     * Tears down the current palette: each action is detached and its tool's message listener is
     * removed before the list and the components are dropped.
     */
    private void removeAllItems() {
        for (int i=0; i<actionToolList.size(); i++) {
            AbstractToolAction action = actionToolList.get(i);
            action.setSVGEditorCookie(null);
            action.getTool().removeMessageListener(toolMessageListener);
        }
        actionToolList.clear();
        removeAll();
        selectedToolAction = null;
        clearSelectedButton();
        // With no current editor there is no canvas to reset.
        if (editorCookie == null) return;
        CanvasTopComponent canvasTC = editorCookie.getVectorCanvasTopComponent();
        if (canvasTC != null) {
            canvasTC.getVectorCanvas().setTool(null); // e.g. make sure it is clear
        }
    }
    
    /**
     * Clear the selected button
     */
    private void clearSelectedButton() {
        if (buttonGroup != null) {
            // Only the top-level group is cleared; selections inside combo popups keep their own
            // state.
            buttonGroup.clearSelection();
        }

        selectedToolAction = null;
        // With no selected action this removes the tool from the current canvas, unless that
        // canvas holds the Dropper tool.
        updateToolActionEditorCookie(false);
    }
    
    private void buildToolboxItems() {
        FileObject fo = FileUtil.getConfigRoot().getFileObject(ITEM_FOLDER_NAME);
        // A missing folder leaves the existing palette untouched, since the teardown below is
        // skipped.
        if (fo == null) return;
        removeAllItems();
        buttonGroup = new ButtonGroup();
        // recursively create button and its associated tool
        buildToolboxItems(fo, this, buttonGroup);

        // workaround, clear any selection, this is needed
        // especially if the menu item has a default select item
        clearSelectedButton();
        // Components were removed and added outside normal layout, so the panel is relaid and
        // repainted.
        revalidate();
        repaint();
    }

    /**
     * Recursive step: fills comp with items for the children of fo, putting every item it adds
     * into the given group; comp is this window at the top level or a combo button's popup menu
     * below it.
     */
    private void buildToolboxItems(FileObject fo, JComponent comp, ButtonGroup buttonGroup) {
        DataFolder df = DataFolder.findFolder(fo);
        DataObject[] childs = df.getChildren();
        for (int i=0; i<childs.length; i++) {
            DataObject dob = childs[i];
            if (dob.getPrimaryFile().isFolder()) { // look for subfolder
                FileObject childFo = childs[i].getPrimaryFile();
                ComboToggleButton comboButton = new ComboToggleButton();
                configureToolboxItem(comboButton);
                // Recursion with a fresh group, so popup items are exclusive only among
                // themselves, while the combo button joins the parent group below.
                buildToolboxItems(childFo, comboButton.getPopupMenu(), new ButtonGroup());
                
                comboButton.addItemListener(toolItemListener);
                comboButton.addActionListener(toolItemListener);

                // by default, select the first menu item
                MenuElement[] menuItems = comboButton.getPopupMenu().getSubElements();
                // Picks the first radio menu item in the popup, skipping any other menu elements.
                if (menuItems != null) {
                    for (int v=0; v<menuItems.length; v++) {
                        if (menuItems[v] instanceof JRadioButtonMenuItem) {
                            JRadioButtonMenuItem menuItem = (JRadioButtonMenuItem) menuItems[v];
                            menuItem.setSelected(true);
                            break;
                        }
                    }
                }
                comp.add(comboButton);
                buttonGroup.add(comboButton);
            } else {
                // we have instance data object (settings instance only)
                InstanceCookie ck = dob.getCookie(InstanceCookie.class);
                Object instanceObj;
                try {
                    // Any exception while creating the instance is logged and the entry is then
                    // skipped by the type check below.
                    instanceObj = ck.instanceCreate();
                } catch (Exception ex) {
                    instanceObj = null;
                    Logger logger = Logger.getLogger(this.getClass().getName());
                    logger.log(Level.WARNING, ex.getMessage(), ex);
                }
                
                // Entries that are not AbstractToolAction instances are logged and produce no
                // item.
                if (!(instanceObj instanceof AbstractToolAction)) {
                    Logger logger = Logger.getLogger(this.getClass().getName());
                    logger.log(Level.WARNING, "Toolbox Item should be instanceof AbstractToolAction");
                } else {
                    AbstractToolAction action = (AbstractToolAction) instanceObj;
                    AbstractButton toolComp = null;
                    // if the parent is ToolboxTopComponent
                    if (comp.equals(this)) {
                        toolComp = new JToggleButton(action);
                        configureToolboxItem(toolComp);
                        // The button text is cleared by configureToolboxItem, so the action name
                        // is shown only as the tooltip.
                        toolComp.setToolTipText(action.getName());
                    } else { // sub item of the combobox
                        toolComp = new JRadioButtonMenuItem(action);
                    }

                    if (toolComp != null) {
                        comp.add(toolComp);
                        buttonGroup.add(toolComp);
                        // Only actions that produced an item are tracked for teardown.
                        actionToolList.add(action);
                        
                        // add listener to each button
                        toolComp.addItemListener(toolItemListener);
                        toolComp.addActionListener(toolItemListener);
                        // add listener to Tool
                        action.getTool().addMessageListener(toolMessageListener);
                    }
                }
            }
        }
    }
    /**
     * Configure the shared look-and-feel
     * @param button button to be configured
     */
    private void configureToolboxItem(AbstractButton button) {
        // The border and content area are drawn only while the button is hovered or selected; a
        // selected button keeps its highlight when the mouse leaves, because the hover handlers
        // skip selected buttons.
        button.setText("");
        button.setMargin(itemComponentMargin);
        button.setPreferredSize(itemComponentSize);
        button.setMaximumSize(itemComponentSize);
        button.setFocusPainted(false);
        button.setRolloverEnabled(true);
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        button.addMouseListener(new MouseAdapter() {

            public void mouseEntered(MouseEvent evt) {
                AbstractButton btn = (AbstractButton)evt.getSource();
                if (!btn.isSelected()) {
                    btn.setBorderPainted(true);
                    btn.setContentAreaFilled(true);
                }
            }

            public void mouseExited(MouseEvent evt) {
                AbstractButton btn = (AbstractButton)evt.getSource();
                if (!btn.isSelected()) {
                    btn.setBorderPainted(false);
                    btn.setContentAreaFilled(false);
                }
            }
        });
        
        // Selection state drives the highlight, so deselecting through the button group removes it
        // even without a mouse exit.
        button.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent evt) {
                AbstractButton btn = (AbstractButton)evt.getSource();
                if (evt.getStateChange() == ItemEvent.SELECTED) {
                    btn.setBorderPainted(true);
                    btn.setContentAreaFilled(true);
                } else {
                    btn.setBorderPainted(false);
                    btn.setContentAreaFilled(false);
                }
            }
        });
    }
    
    /**
     * Routes tool messages to the status text of the current editor's canvas window.
     */
    private class ToolMessageListener implements MessageListener {
        public void messageReceived(MessageEvent evt) {
            // Messages are dropped while no editor or no canvas window is active.
            if (editorCookie == null || editorCookie.getVectorCanvasTopComponent() == null) return;
            editorCookie.getVectorCanvasTopComponent().setStatusText(evt.getMessage());
        }    
    }
    
    /**
     * Splits selection from deselection: a click (action event) selects, while only item events
     * that are not SELECTED are used, to retire the tool of the button that lost selection.
     */
    private class ToolItemListener implements ItemListener, ActionListener {

        public void itemStateChanged(ItemEvent evt) {
            // selection is handled by actionPerformed
            if (evt.getStateChange() != ItemEvent.SELECTED) {
                AbstractButton button = (AbstractButton) evt.getItemSelectable();
                AbstractToolAction action = (AbstractToolAction) button.getAction();
                // On deselection the action is detached with a null cookie; for an action whose
                // own cookie is null this ends its tool.
                toolInvoked(action, false);
            }
        }
        
        public void actionPerformed(ActionEvent evt) {
            AbstractButton button = (AbstractButton) evt.getSource();
            AbstractToolAction action = (AbstractToolAction) button.getAction();
            toolInvoked(action, true);
        }
        
        private void toolInvoked(AbstractToolAction action, boolean selected) {
            if (selected) {
                selectedToolAction = action;
                // Forced, so a click replaces even an active Dropper tool on the current canvas.
                updateToolActionEditorCookie(true);
            } else {
                // tell that tool that we are not active anymore
                action.setSVGEditorCookie(null);
            }
        }
    }
    
    
}
