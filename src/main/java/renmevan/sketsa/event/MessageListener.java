package renmevan.sketsa.event;

import java.util.EventListener;

/**
 * The listener that is notified of a MessageEvent.
 */
public interface MessageListener extends EventListener {
    
    /**
     * Called once for each message the source sends.
     */
    public void messageReceived(MessageEvent evt);
}
