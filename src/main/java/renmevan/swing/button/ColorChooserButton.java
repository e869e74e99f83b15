package renmevan.swing.button;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JColorChooser;

/**
 * A button that shows a colour swatch. A click opens a colour chooser; when the user picks a
 * colour it is stored first and then the ActionListeners are told, so they can read it with
 * getColor(). Cancelling the chooser leaves the colour as it was and fires nothing.
 */
public class ColorChooserButton extends JButton {

    private static ResourceBundle bundle = ResourceBundle.getBundle("renmevan.swing.button.ColorChooserButton");

    /** The colour shown; null shows no swatch, e.g. for no colour or mixed colours */
    private Color color;

    /** Creates a new ColorChooserButton without colour */
    public ColorChooserButton() {
        super();
    }

    /**
     * Sets the colour of the swatch.
     * @param color the colour, or null for none
     */
    public void setColor(Color color) {
        this.color = color;
        repaint();
    }

    /**
     * Gets the colour of the swatch.
     * @return the colour, or null for none
     */
    public Color getColor() {
        return color;
    }

    /**
     * Asks for the colour before the listeners get the click; a cancelled chooser stops the event.
     */
    @Override
    protected void fireActionPerformed(ActionEvent evt) {
        // This blocks until the user picks a colour or cancels, and starts from the current
        // colour.
        Color newColor = JColorChooser.showDialog(this,
                bundle.getString("CTL_ChooseColor.Title"), color);  // NOI18N
        // Null means cancelled, so neither the colour nor the listeners are touched.
        if (newColor == null) return;
        // The colour is stored before the listeners run, so getColor() already returns the new
        // one.
        setColor(newColor);
        super.fireActionPerformed(evt);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (color == null) return;

        Insets insets = getInsets();
        // The -1 keeps the outline inside the insets, because drawRect covers w + 1 pixels. A 30
        // px wide button with 5 px insets gives w = 19, so x runs from 5 to 24.
        int w = getWidth() - insets.left - insets.right - 1;
        int h = getHeight() - insets.top - insets.bottom - 1;
        g.setColor(color);
        g.fillRect(insets.left, insets.top, w, h);
        g.setColor(Color.BLACK);
        g.drawRect(insets.left, insets.top, w, h);
    }
}
