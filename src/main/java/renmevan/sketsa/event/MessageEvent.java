package renmevan.sketsa.event;

import java.util.EventObject;

/**
 * A message sent by a tool or a component, e.g. a status text for the status bar.
 */
public class MessageEvent extends EventObject {
    
    /**
     * The tools in this package send 0, a status text.
     */
    private int type;
    private String message;
    
    /**
     * Creates a new instance of MessageEvent
     *
     * @param source the object that sends the message
     * @param type the message type, 0 is a status text
     * @param message the message text
     */
    public MessageEvent(Object source, int type, String message) {
        super(source);
        this.type = type;
        // message is kept as given, null included.
        this.message = message;
    }
    
    public int getType() {
        return type;
    }
    
    public String getMessage() {
        return message;
    }
}
