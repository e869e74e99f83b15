/*
 * Panel with a checkbox and a colour button that edit a canvas's background. setVectorCanvas
 * copies the background's visibility and colour into the controls. updateVectorCanvas writes them
 * back and repaints, so edits reach the canvas only when that method is called.
 */
package renmevan.sketsa.tool;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import renmevan.sketsa.canvas.CanvasBackground;
import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.swing.button.ColorChooserButton;

/**
 * Pane to edit the canvas background: shown or not, and its colour.
 */
public class CanvasBackgroundPane extends JPanel {
    /**
     * Labels and the title come from the bundle with the same name as this class, in the same
     * package.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle("renmevan.sketsa.tool.CanvasBackgroundPane");

    private VectorCanvas canvas;

    /**
     * The checkbox spans both columns of the first row; the label and colour button share the
     * second row.
     */
    JCheckBox visibleCheckBox = new JCheckBox(bundle.getString("CTL_Visible.Text"));
    ColorChooserButton colorButton = new ColorChooserButton();

    /** Creates new CanvasBackgroundPane */
    public CanvasBackgroundPane() {
        super(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(6, 12, 0, 12);
        add(visibleCheckBox, gbc);

        gbc = new GridBagConstraints();
        gbc.gridy = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(6, 12, 6, 12);
        add(new JLabel(bundle.getString("CTL_Color.Text")), gbc);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // The button gets all extra width, so it stretches while the label keeps its preferred
        // size.
        gbc.weightx = 1.0;
        colorButton.setText(" ");
        colorButton.setFocusPainted(false);
        add(colorButton, gbc);
    }

    public String getTitle() {
        return bundle.getString("CTL_Title");
    }

    /** Sets the canvas and shows its background; null releases it. */
    public void setVectorCanvas(VectorCanvas canvas) {
        // With null, the controls keep whatever values they last showed.
        this.canvas = canvas;
        if (canvas != null) {
            CanvasBackground background = canvas.getCanvasBackground();
            visibleCheckBox.setSelected(background.isVisible());
            colorButton.setColor(background.getColor());
        }
    }

    /** Writes the pane's values to the canvas background and repaints the canvas. */
    public void updateVectorCanvas() {
        // Needs a canvas set earlier. Reads the controls at call time, then repaints so the new
        // background shows at once.
        CanvasBackground background = canvas.getCanvasBackground();
        background.setVisible(visibleCheckBox.isSelected());
        background.setColor(colorButton.getColor());
        canvas.repaint();
    }
}
