package renmevan.sketsa.canvas.tool;

import java.awt.Cursor;

/**
 * A Tool that selects objects. The CanvasSelection asks it for the tools used
 * when the pointer is over the selection border or its handles.
 */
public interface SelectionTool extends Tool {
    
    /**
     * Returns the cursor shown outside the selection
     * @return the Cursor
     */
    public Cursor getCursor();
    
    /**
     * Returns the tool that moves the selection
     * @return the MoveTool
     */
    public MoveTool getMoveTool();
    
    /**
     * Returns the tool that resizes the selection
     * @return the ResizeTool
     */
    public ResizeTool getResizeTool();
}
