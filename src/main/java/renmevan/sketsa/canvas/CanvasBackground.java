package renmevan.sketsa.canvas;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;

/**
 * The background painted under the document on the canvas
 */
public class CanvasBackground {
    
    private VectorCanvas canvas;
    private boolean visible = false;
    private Color color = Color.WHITE;
    
    public void setVectorCanvas(VectorCanvas canvas) {
        this.canvas = canvas;
    }
    
    public boolean isVisible() {
        return visible;
    }
    
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
    
    public Color getColor() {
        return color;
    }
    
    public void setColor(Color color) {
        this.color = color;
    }
    
    /** Fills the document area of the canvas with the colour when visible */
    public void paint(Graphics2D g2d) {
        if (!visible) {
            return;
        }
        // The caller's paint is restored afterwards, so painting drawn after the background keeps
        // its own colour.
        Paint oldPaint = g2d.getPaint();
        g2d.setPaint(color);
        // setVectorCanvas must be called before a visible background is painted. The fill covers
        // the canvas size from the origin of the current graphics space.
        g2d.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        g2d.setPaint(oldPaint);
    }
}
