package renmevan.swing.button;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A toggle button that stands for a group of items held in its popup menu (usually radio menu
 * items in one ButtonGroup). The button takes over the action, icon and tooltip of the selected
 * item, also when the item is selected from code, but shows no text; getAction() therefore
 * returns the selected item's action. A press on the small arrow in the lower right corner opens
 * the popup; picking an item there selects the item and this button.
 */
public class ComboToggleButton extends JToggleButton {

    /** Size of the arrow area in the lower right corner */
    private static final int ARROW_SIZE = 12;

    private JPopupMenu popupMenu;
    private ItemListener itemSelectionHandler;
    private ActionListener itemPickHandler;

    /** Creates a new ComboToggleButton with an empty popup menu */
    public ComboToggleButton() {
        super();
        // Only the icon is shown. The item's text becomes the tooltip instead.
        setHideActionText(true);
        popupMenu = new JPopupMenu();

        // adopt each item when it gets selected, by the user or from code
        itemSelectionHandler = new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                if (evt.getStateChange() == ItemEvent.SELECTED) {
                    AbstractButton item = (AbstractButton) evt.getItem();
                    // setAction also takes over the item's icon and enabled state.
                    setAction(item.getAction());
                    setToolTipText(item.getText());
                }
            }
        };
        popupMenu.addContainerListener(new ContainerAdapter() {
            @Override
            public void componentAdded(ContainerEvent evt) {
                // Only buttons are wired, so separators and other components added to the menu are
                // skipped.
                if (evt.getChild() instanceof AbstractButton) {
                    ((AbstractButton) evt.getChild()).addItemListener(itemSelectionHandler);
                }
            }
        });

        // an item picked by the user also selects this button
        itemPickHandler = new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                setSelected(true);
            }
        };
        popupMenu.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent evt) {
                // Listeners are told last-added first: adding the pick handler again here, after
                // the item's owner added its own listeners, selects this button (and deselects
                // the rest of its group) before they act on the picked item.
                for (Component comp : popupMenu.getComponents()) {
                    if (comp instanceof AbstractButton) {
                        ((AbstractButton) comp).removeActionListener(itemPickHandler);
                        ((AbstractButton) comp).addActionListener(itemPickHandler);
                    }
                }
            }
            public void popupMenuWillBecomeInvisible(PopupMenuEvent evt) {
            }
            public void popupMenuCanceled(PopupMenuEvent evt) {
            }
        });
    }

    /**
     * Returns the popup menu that holds the items.
     * @return the popup menu
     */
    public JPopupMenu getPopupMenu() {
        return popupMenu;
    }

    /**
     * A press on the arrow area opens the popup instead of pressing the button.
     */
    @Override
    protected void processMouseEvent(MouseEvent evt) {
        // The arrow area is the ARROW_SIZE square in the lower right corner. On a 24x24 button,
        // presses with x >= 12 and y >= 12 open the popup. A disabled button ignores it.
        if (evt.getID() == MouseEvent.MOUSE_PRESSED && isEnabled()
                && evt.getX() >= getWidth() - ARROW_SIZE && evt.getY() >= getHeight() - ARROW_SIZE) {
            // The popup opens just below the button, aligned with its left edge.
            popupMenu.show(this, 0, getHeight());
            // super is skipped, so a press on the arrow neither arms nor toggles the button.
            return;
        }
        super.processMouseEvent(evt);
    }

    /**
     * Paints the button and a small triangle in the arrow area.
     */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        int w = getWidth() - 2;
        int h = getHeight() - 2;
        g.setColor(isEnabled() ? Color.BLACK : Color.GRAY);
        // A 5 px triangle 2 px in from the bottom right corner. On a 24x24 button its corners are
        // (22,17), (22,22) and (17,22).
        g.fillPolygon(new int[] {w, w, w - 5}, new int[] {h - 5, h, h}, 3);
    }
}
