package renmevan.sketsa.canvas.tool;

/**
 * A Tool that moves the current selection
 */
public interface MoveTool extends Tool {
}
