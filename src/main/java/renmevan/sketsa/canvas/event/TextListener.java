package renmevan.sketsa.canvas.event;

import java.util.EventListener;

/**
 * The listener that is notified of changes to a TextDocument
 */
public interface TextListener extends EventListener {
    
    /** Called when text was inserted */
    public void insertUpdate(TextEvent e);
    
    /** Called when text was removed */
    public void removeUpdate(TextEvent e);
    
    /** Called when text attributes were changed */
    public void changedUpdate(TextEvent e);
}
