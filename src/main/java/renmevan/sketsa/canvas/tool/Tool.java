package renmevan.sketsa.canvas.tool;

import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.event.MessageListener;

/**
 * A Tool is a pluggable interaction mode of the VectorCanvas. The canvas forwards
 * every mouse and key event to the current tool, and calls startTool/endTool
 * when the tool changes.
 */
public interface Tool {
    
    /**
     * Sets the canvas this tool works on
     * @param canvas the VectorCanvas or null to detach the tool
     */
    public void setVectorCanvas(VectorCanvas canvas);
    
    /** Called when this tool becomes the current tool of the canvas */
    public void startTool();
    
    /** Called when this tool is no longer the current tool of the canvas */
    public void endTool();
    
    /**
     * Paints the tool feedback over the canvas
     * @param g2d the Graphics2D
     */
    public void paint(Graphics2D g2d);
    
    /**
     * The canvas sends these only to its current tool, between startTool and endTool.
     */
    public void mouseClicked(MouseEvent evt);
    
    public void mousePressed(MouseEvent evt);
    
    public void mouseReleased(MouseEvent evt);
    
    public void mouseDragged(MouseEvent evt);
    
    public void mouseMoved(MouseEvent evt);
    
    /**
     * Key events arrive only while the canvas has the keyboard focus.
     */
    public void keyTyped(KeyEvent evt);
    
    public void keyPressed(KeyEvent evt);
    
    public void keyReleased(KeyEvent evt);
    
    /**
     * Adds a MessageListener, which is told the status text of this tool
     * @param listener the MessageListener
     */
    public void addMessageListener(MessageListener listener);
    
    /**
     * Removes a previously added MessageListener
     * @param listener the MessageListener
     */
    public void removeMessageListener(MessageListener listener);
}
