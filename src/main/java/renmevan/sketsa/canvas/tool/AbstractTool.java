package renmevan.sketsa.canvas.tool;

import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.event.EventListenerList;

import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.event.MessageEvent;
import renmevan.sketsa.event.MessageListener;

/**
 * A convenient class for implementing {@link Tool}. Every method does nothing,
 * so subclasses override only what they need. It keeps the message listeners.
 */
public abstract class AbstractTool implements Tool {
    
    /** A list of event listener */
    private EventListenerList listenerList = new EventListenerList();
    
    /**
     * The base class keeps no canvas; tools that draw or read the canvas override this and store
     * it.
     */
    public void setVectorCanvas(VectorCanvas canvas) {}
    
    public void startTool() {}
    
    public void endTool() {}
    
    public void paint(Graphics2D g2d) {}
    
    public void mouseClicked(MouseEvent evt) {}
    
    public void mousePressed(MouseEvent evt) {}
    
    public void mouseReleased(MouseEvent evt) {}
    
    public void mouseDragged(MouseEvent evt) {}
    
    public void mouseMoved(MouseEvent evt) {}
    
    public void keyTyped(KeyEvent evt) {}
    
    public void keyPressed(KeyEvent evt) {}
    
    public void keyReleased(KeyEvent evt) {}
    
    public void addMessageListener(MessageListener listener) {
        listenerList.add(MessageListener.class, listener);
    }
    
    public void removeMessageListener(MessageListener listener) {
        listenerList.remove(MessageListener.class, listener);
    }
    
    /**
     * Notify all listeners that have registered interest for
     * notification on this event type.
     * @param type the message type, 0 is a status text
     * @param message the message
     */
    protected void fireMessageReceived(int type, String message) {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // One event object is created and shared by every listener. Nothing is built when there
        // are no listeners only in the sense that the loop does not run.
        MessageEvent event = new MessageEvent(this, type, message);
        // Process the listeners last to first
        for (int i = listeners.length-2; i >= 0; i-=2) {
            // Only MessageListener entries are called, walking the class/listener pairs from last
            // to first.
            if (listeners[i] == MessageListener.class) {
                ((MessageListener)listeners[i+1]).messageReceived(event);
            }
        }
    }
}
