package renmevan.swing.statusbar;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

/**
 * A horizontal row of {@link StatusBarItem} cells. Each cell keeps its preferred width, except
 * the last one added, which takes the remaining width.
 */
public class StatusBar extends JPanel {

    private GridBagLayout layout;

    /** Creates a new empty StatusBar */
    public StatusBar() {
        layout = new GridBagLayout();
        setLayout(layout);
    }

    /**
     * Adds a cell at the right end of the status bar.
     * @param item the cell
     */
    public void addItem(StatusBarItem item) {
        // the previous last cell goes back to its preferred width
        int count = getComponentCount();
        if (count > 0) {
            // getConstraints returns a copy, so the change only takes effect through
            // setConstraints.
            GridBagConstraints c = layout.getConstraints(getComponent(count - 1));
            c.weightx = 0;
            layout.setConstraints(getComponent(count - 1), c);
        }

        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        // This is the only cell with weight, so it gets all the extra width. fill BOTH stretches
        // it to fill that space.
        c.weightx = 1.0;
        add(item, c);
    }

    /**
     * Returns the cell at the given index, in the order they were added.
     * @param index the index of the cell
     * @return the cell
     */
    public StatusBarItem getItem(int index) {
        // The index must lie from 0 to the number of cells minus 1.
        return (StatusBarItem) getComponent(index);
    }
}
