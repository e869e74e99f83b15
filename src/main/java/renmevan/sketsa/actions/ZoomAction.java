package renmevan.sketsa.actions;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import renmevan.sketsa.canvas.VectorCanvas;

import org.openide.awt.DynamicMenuContent;
import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

public class ZoomAction extends AbstractEditorAction {
    
    protected JMenuItem menuPresenter;
    
    /**
     * Does nothing itself; zooming happens through the submenu items.
     */
    @Override
    public void performAction() {
    }
        
    public String getName() {
        return NbBundle.getMessage(ZoomAction.class, "CTL_ZoomAction");
    }
    
    /**
     * Override setEnabled to enable/disable submenu
     * @param value the new enable value
     */
    @Override
    public void setEnabled(boolean value) {
        // The submenu is kept in step so its enabled state follows the action.
        super.setEnabled(value);
        if (menuPresenter != null) {
            menuPresenter.setEnabled(value);
        }
    }
    
    /**
     * The top-level menu UI presenter for this action is a submenu,
     * in this case it's a submenu of zoom levels.
     */
    @Override
    public JMenuItem getMenuPresenter() {
        // Built lazily once and starts in the action's enabled state; setEnabled keeps it in
        // step afterwards.
        if (menuPresenter == null) {
            menuPresenter = new ZoomMenu(getName());
            menuPresenter.setEnabled(isEnabled());
            Mnemonics.setLocalizedText(menuPresenter, getName());
        }
        return menuPresenter;
    }
    
    /**
     * Subclass JMenu to implement DynamicMenuContent to display subitems.
     */
    class ZoomMenu extends JMenu implements DynamicMenuContent {
        
        public ZoomMenu(String s) {
            super(s);
            // update the list
            updateMenu();
        }
        
        public JComponent[] getMenuPresenters() {
            // Returns itself as the only presenter, so the menu system shows this submenu
            // unchanged.
            return new JComponent[] { this };
        }
        
        public JComponent[] synchMenuPresenters(JComponent[] items) {
            return getMenuPresenters();
        }
        
        /**
         * Initial menu generator.
         */
        private void updateMenu() {
            // clear the menu
            removeAll();
            // NOTE: the following zoom factor should from highest to lowest
            addItem(9d, "9:1 (900%)");
            addItem(8.0d, "8:1 (800%)");
            addItem(6.0d, "6:1 (600%)");
            addItem(4.0d, "4:1 (400%)");
            addItem(3.0d, "3:1 (300%)");
            addItem(2.0d, "2:1 (200%)");
            addItem(1.0d, "1:1 (100%)");
            addItem(0.5d, "1:2 (50%)");
            addItem(0.3333d, "1:3 (33.3%)");
            addItem(0.25d, "1:4 (25%)");
            addItem(0.1667d, "1:6 (16.7%)");
            addItem(0.125d, "1:8 (12.5%)");
            addItem(0.0625d, "1:16 (6.25%)");
            // Items are added in order from largest to smallest factor, which is the order they
            // appear in the menu.
            addItem(0.0444d, "1:22 (4.44%)");
        }
        
        private void addItem(double zoomFactor, String name) {
            ZoomItemAction action = new ZoomItemAction(zoomFactor, name);
            JMenuItem menuItem = new JMenuItem(action);
            add(menuItem);
        }
    }
    
    /**
     * action used for submenu items in zoom menu 
     */
    public class ZoomItemAction extends AbstractAction {
        private double zoomFactor;
        public ZoomItemAction(double zoomFactor, String name) {
            this.zoomFactor = zoomFactor;
            putValue(Action.NAME, name);
        }
        
        public void actionPerformed(ActionEvent evt) {
            if (editorCookie == null) {
                return;
            }
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    final VectorCanvas canvas = editorCookie.getVectorCanvas();
                    try {
                        // Runs on the event thread using the canvas active at run time, not at
                        // click time.
                        canvas.setZoomFactor(zoomFactor);
                        // try to set current tool
                        canvas.setTool(canvas.getTool());
                    } catch (Exception ex) {
                        // this should not happen
                        Logger logger = Logger.getLogger(getClass().getName());
                        // Any failure is logged as a warning rather than shown to the user.
                        logger.log(Level.WARNING, ex.getMessage(), ex);
                    }

                }
            });
        }
    }
}
