package renmevan.sketsa.canvas.tool.point;

import renmevan.sketsa.canvas.tool.Tool;

/**
 * A Tool that works on the points (vertices) of the selected elements
 */
public interface PointTool extends Tool {
    
    /**
     * Returns the model that holds the points
     * @return the PointToolModel
     */
    public PointToolModel getModel();
}
