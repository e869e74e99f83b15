/*
 * Toolbox entry for the ellipse tool, giving the base class its tool, a localized name and an
 * icon.
 */
package renmevan.sketsa.windows.toolbox;

import renmevan.sketsa.canvas.tool.EllipseTool;

import org.openide.util.NbBundle;

/**
 * Toolbox item that sets the EllipseTool on the canvas.
 */
public class EllipseToolAction extends AbstractToolAction {
    
    public EllipseToolAction() {
        tool = new EllipseTool();
    }
    
    /**
     * The name comes from this package's resource bundle under this key.
     */
    public String getName() {
        return NbBundle.getMessage(EllipseToolAction.class, "CTL_EllipseToolAction");
    }
    
    @Override
    protected String iconResource() {
        return "renmevan/sketsa/windows/toolbox/ellipse.png";
    }
}
