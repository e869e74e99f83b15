package renmevan.sketsa.canvas.tool;

import java.awt.Cursor;

/**
 * <p>
 * A convenient class that extends from {@link AbstractTool} for implementing 
 * {@link SelectionTool}
 * </p>
 */
public abstract class AbstractSelectionTool 
    extends AbstractTool 
    implements SelectionTool {
    
    /** The current cursor */
    protected Cursor cursor = Cursor.getDefaultCursor(); 
    
    /** The default move tool instance */
    protected MoveTool moveTool = new DefaultMoveTool();
    
    /** The default resize tool */
    protected ResizeTool resizeTool = new DefaultResizeTool();    
 
    /**
     * {@inheritDoc}
     */ 
    public Cursor getCursor() {
        // The cursor, move tool and resize tool are created per instance, so each selection tool
        // owns its own move and resize tool and subclasses may replace them.
        return cursor;
    }

    /**
     * {@inheritDoc}
     */ 
    public MoveTool getMoveTool() {
        // Returns the same instance on every call; any state it keeps between moves is shared by
        // every caller of this tool.
        return moveTool;
    }

    /**
     * {@inheritDoc}
     */ 
    public ResizeTool getResizeTool() {
        return resizeTool;
    }    
}
