package renmevan.sketsa.canvas.tool;

/**
 * A Tool that resizes the current selection
 */
public interface ResizeTool extends Tool {
}
