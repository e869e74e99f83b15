package renmevan.sketsa.canvas.event;

import java.util.EventObject;
import java.util.List;

import org.w3c.dom.svg.SVGElement;

/**
 * Event fired when the canvas selection changes
 */
public class CanvasSelectionEvent extends EventObject {

    private List<SVGElement> selectionList;

    /**
     * Constructs an instance of <code>CanvasSelectionEvent</code>
     * @param source the source element
     * @param selectionList the selection list
     */
    public CanvasSelectionEvent(Object source, List<SVGElement> selectionList) {
        // The list is kept as given, so changes to it by the caller show through this event.
        super(source);
        this.selectionList = selectionList;
    }

    /**
     * Get the current selection list
     * @return the current selection list
     */
    public List<SVGElement> getSelectionList() {
        return selectionList;
    }

    /**
     * Reports whether the selection is empty; the list must be non-null.
     */
    public boolean isEmpty() {
        return selectionList.isEmpty();
    }
}
