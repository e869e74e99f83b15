package renmevan.sketsa.canvas;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;

import renmevan.sketsa.options.CanvasOptions;

/**
 * Default implementation of CanvasGrid. It draws lines or dots over the canvas
 * with the grid colour, size and style of the CanvasOptions.
 */
public class DefaultCanvasGrid implements CanvasGrid {
    
    private VectorCanvas canvas;
    private boolean visible = false;
    
    public void setVectorCanvas(VectorCanvas canvas) {
        this.canvas = canvas;
    }
    
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
    
    public boolean isVisible() {
        return visible;
    }
    
    public int getGridSize() {
        // Read from the shared CanvasOptions on every call, so a change in the options applies at
        // once.
        return CanvasOptions.getInstance().getGridSize();
    }
    
    /**
     * Draws the grid lines every getGridSize() pixels over the whole canvas,
     * the grid stroke makes them dotted for the dot style.
     */
    public void paint(Graphics2D g2d) {
        CanvasOptions prefs = CanvasOptions.getInstance(); // shared
        int size = prefs.getGridSize();
        // A size of zero or less would never advance the loops below, so nothing is drawn.
        if (size <= 0) {
            return;
        }
        Paint oldPaint = g2d.getPaint();
        Stroke oldStroke = g2d.getStroke();
        g2d.setPaint(prefs.getGridColor());
        g2d.setStroke(prefs.getGridStroke());
        
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        // Lines start one step in from the edge. For example, size 10 and width 35 give lines at x
        // = 10, 20 and 30, with none at 0.
        for (int x = size; x < w; x += size) {
            g2d.drawLine(x, 0, x, h);
        }
        for (int y = size; y < h; y += size) {
            g2d.drawLine(0, y, w, y);
        }
        
        // Restores the caller's paint and stroke, which were replaced for the grid.
        g2d.setPaint(oldPaint);
        g2d.setStroke(oldStroke);
    }
}
