package renmevan.sketsa.canvas.event;

/**
 * For those who only want to implement TextListener without overriding other
 * methods.
 * 
 */
public class TextAdapter implements TextListener {

    /**
     * All three callbacks do nothing, so subclasses override only what they need.
     */
    public void changedUpdate(TextEvent e) {
    }

    public void removeUpdate(TextEvent e) {
    }

    public void insertUpdate(TextEvent e) {
    }
}
