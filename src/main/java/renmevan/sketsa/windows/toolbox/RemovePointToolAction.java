/*
 * Toolbox entry for the remove point tool; it gives the base class a tool, a display name and an
 * icon path.
 */
package renmevan.sketsa.windows.toolbox;

import renmevan.sketsa.canvas.tool.point.RemovePointTool;

import org.openide.util.NbBundle;

/**
 * Toolbox item that sets the RemovePointTool on the canvas.
 */
public class RemovePointToolAction extends AbstractToolAction {
    
    public RemovePointToolAction() {
        // Each action instance creates its own tool here, once.
        tool = new RemovePointTool();
    }
    
    public String getName() {
        return NbBundle.getMessage(RemovePointToolAction.class, "CTL_RemovePointToolAction");
    }
    
    @Override
    protected String iconResource() {
        return "renmevan/sketsa/windows/toolbox/remove-point.png";
    }
}
