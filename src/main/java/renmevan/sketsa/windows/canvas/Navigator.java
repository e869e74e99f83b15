/*
 * Abstract navigator component: callers attach a VectorCanvas with its scroll viewport, then
 * request refreshes.
 */
package renmevan.sketsa.windows.canvas;

import javax.swing.JComponent;
import javax.swing.JViewport;

import renmevan.sketsa.canvas.VectorCanvas;

public abstract class Navigator extends JComponent {

    public abstract void setVectorCanvas(VectorCanvas canvas, JViewport viewport);
    
    public abstract void refresh();
}
