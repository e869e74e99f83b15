/*
 * Tests that a ComboToggleButton takes the action of whichever popup item is selected, and that
 * picking an item selects the button before the item's own listeners run. The button shares a
 * button group with another toggle button, so selecting it takes selection from that one, while
 * the radio menu items form a second group of their own. The popup's opening is simulated by
 * calling its listeners directly, so nothing is shown on screen.
 */
package renmevan.swing.button;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.junit.Test;

public class ComboToggleButtonTest {

    /**
     * Only the action's identity and name matter here, so it does nothing when performed.
     */
    private static Action action(String name) {
        return new AbstractAction(name) {
            public void actionPerformed(ActionEvent evt) {
            }
        };
    }

    @Test
    public void getActionIsSelectedItemActionAndPickSelectsButtonFirst() {
        final ComboToggleButton combo = new ComboToggleButton();
        JToggleButton other = new JToggleButton();
        ButtonGroup toolbox = new ButtonGroup();
        toolbox.add(other);
        toolbox.add(combo);
        // Starts with the other button selected, so the combo button begins unselected.
        other.setSelected(true);

        // built like the toolbox does: add, then listen, then select the first item from code
        Action first = action("first");
        Action second = action("second");
        ButtonGroup items = new ButtonGroup();
        JRadioButtonMenuItem firstItem = new JRadioButtonMenuItem(first);
        JRadioButtonMenuItem secondItem = new JRadioButtonMenuItem(second);
        final boolean[] comboSelectedWhenPicked = new boolean[1];
        for (JRadioButtonMenuItem item : new JRadioButtonMenuItem[] {firstItem, secondItem}) {
            combo.getPopupMenu().add(item);
            items.add(item);
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    // Records the combo button's state at the moment the item fires, which reveals
                    // whether it was selected first.
                    comboSelectedWhenPicked[0] = combo.isSelected();
                }
            });
        }
        firstItem.setSelected(true);
        // Selecting an item from code changes the action but leaves the button unselected.
        assertSame(first, combo.getAction());
        assertFalse(combo.isSelected());

        // the user opens the popup and picks the second item
        for (PopupMenuListener l : combo.getPopupMenu().getPopupMenuListeners()) {
            l.popupMenuWillBecomeVisible(new PopupMenuEvent(combo.getPopupMenu()));
        }
        // doClick fires the item's listeners, as a user's pick from the popup would.
        secondItem.doClick();
        assertSame(second, combo.getAction());
        assertTrue(comboSelectedWhenPicked[0]);
        // Shared group membership deselects the other button once the combo button is selected.
        assertFalse(other.isSelected());
    }
}
