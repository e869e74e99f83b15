package renmevan.sketsa.canvas.event;

import javax.swing.event.CaretEvent;

/**
 * CaretEvent fired by the TextCaret when the dot or mark moves
 */
public class TextCaretEvent extends CaretEvent {
    
    private int dot;
    private int mark;
    
    /**
     * Constructs a new TextCaretEvent
     * @param source the caret
     * @param dot the insertion position
     * @param mark the other end of the selection
     */
    public TextCaretEvent(Object source, int dot, int mark) {
        // As in CaretEvent, dot equal to mark means no selected range.
        super(source);
        this.dot = dot;
        this.mark = mark;
    }
    
    public int getDot() {
        return dot;
    }
    
    public int getMark() {
        return mark;
    }
}
