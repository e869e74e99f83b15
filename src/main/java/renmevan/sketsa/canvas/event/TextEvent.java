package renmevan.sketsa.canvas.event;

/**
 * Event fired when a TextDocument changes
 */
public class TextEvent {
    
    private int offset;
    private int length;
    private int type;
    
    /**
     * Constructs a new TextEvent
     * @param offset the offset of the change
     * @param length the number of characters changed
     * @param type the type: 0 change, 1 insert, 2 remove
     */
    public TextEvent(int offset, int length, int type) {
        this.offset = offset;
        this.length = length;
        // The type is stored as given. Values other than 0, 1 or 2 are not rejected.
        this.type = type;
    }
    
    public int getOffset() {
        return offset;
    }
    
    public int getLength() {
        return length;
    }
    
    public int getType() {
        return type;
    }
}
