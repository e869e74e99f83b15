package renmevan.swing.statusbar;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * One cell of a {@link StatusBar}: a label with a preferred width and a lowered border.
 */
public class StatusBarItem extends JLabel {

    /**
     * Creates a new StatusBarItem.
     * @param text the initial text, e.g. " " to keep the cell's height while empty
     * @param width the preferred width in pixels
     * @param alignment the horizontal alignment, one of the SwingConstants values
     */
    public StatusBarItem(String text, int width, int alignment) {
        super(text, alignment);
        setBorder(BorderFactory.createLoweredBevelBorder());
        // The width is fixed, and the height comes from the text, font and border.
        setPreferredSize(new Dimension(width, getPreferredSize().height));
        // The minimum equals the preferred size, so the cell is not shrunk below its width when
        // space runs short.
        setMinimumSize(getPreferredSize());
    }
}
