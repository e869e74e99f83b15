package renmevan.sketsa.canvas.tool;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.SwingUtilities;

import renmevan.sketsa.canvas.CanvasBackground;
import renmevan.sketsa.canvas.VectorCanvas;

import org.apache.batik.ext.awt.image.GraphicsUtil;
import org.apache.batik.gvt.GraphicsNode;

/**
 * The colour dropper. A click on the canvas picks the rendered colour under the
 * pointer and tells the listeners through the property "color". The selection
 * is left untouched.
 */
public class DropperTool extends AbstractTool {
    
    private VectorCanvas canvas;
    private Color color;
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    
    public DropperTool() {
    }
    
    @Override
    public void setVectorCanvas(VectorCanvas canvas) {
        this.canvas = canvas;
    }
    
    @Override
    public void startTool() {
        canvas.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
        fireMessageReceived(0, "Click to pick a color");
    }
    
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }
    
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }
    
    /**
     * Returns the last picked colour
     * @return the Color or null if none was picked yet
     */
    public Color getColor() {
        return color;
    }
    
    /**
     * Renders the document pixel under the pointer over the background colour
     * shown on the canvas, and fires "color".
     */
    @Override
    public void mousePressed(MouseEvent evt) {
        if (!SwingUtilities.isLeftMouseButton(evt)) {
            return;
        }
        GraphicsNode root = canvas.getModel().getRoot();
        // Only the one pixel under the pointer is rendered, so a 1 by 1 image is enough.
        BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = GraphicsUtil.createGraphics(img);
        CanvasBackground background = canvas.getCanvasBackground();
        // The background goes in first because new Color(int) below drops alpha. Otherwise a spot
        // with no shape would come out black instead of the background colour the user sees.
        g2d.setColor(background.isVisible() ? background.getColor() : canvas.getBackground());
        g2d.fillRect(0, 0, 1, 1);
        // Graphics2D applies the last transform first. The document point is mapped to canvas
        // coordinates, then shifted so the pointer lands on pixel 0,0.
        g2d.translate(-evt.getX(), -evt.getY());
        g2d.transform(canvas.getTransform());
        root.paint(g2d);
        g2d.dispose();
        
        // The result is always opaque; any alpha in the pixel is dropped.
        color = new Color(img.getRGB(0, 0));
        // old value null, so picking the same colour again is reported too
        changeSupport.firePropertyChange("color", null, color);
    }
}
