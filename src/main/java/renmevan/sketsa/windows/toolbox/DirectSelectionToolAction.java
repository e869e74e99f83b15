/*
 * Toolbox entry for the direct selection tool; it gives the base class a tool, a display name and
 * an icon path.
 */
package renmevan.sketsa.windows.toolbox;

import renmevan.sketsa.canvas.tool.DirectSelectionTool;

import org.openide.util.NbBundle;

/**
 * Toolbox item that sets the DirectSelectionTool on the canvas.
 */
public class DirectSelectionToolAction extends AbstractToolAction {
    
    public DirectSelectionToolAction() {
        // One tool instance is created per action and kept in the inherited field.
        tool = new DirectSelectionTool();
    }
    
    public String getName() {
        return NbBundle.getMessage(DirectSelectionToolAction.class, "CTL_DirectSelectionToolAction");
    }
    
    @Override
    protected String iconResource() {
        return "renmevan/sketsa/windows/toolbox/direct-selection.png";
    }
}
