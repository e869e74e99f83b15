package renmevan.sketsa.canvas;

/**
 * The grid of the canvas
 */
public interface CanvasGrid {
    
    /**
     * Returns the grid spacing in canvas pixels, the tools snap to multiples of it
     * @return the grid size
     */
    public int getGridSize();
}
