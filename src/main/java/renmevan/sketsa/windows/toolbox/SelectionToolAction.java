/*
 * Toolbox entry for the default selection tool, giving the base class its tool, a localized name
 * and an icon.
 */
package renmevan.sketsa.windows.toolbox;

import renmevan.sketsa.canvas.tool.DefaultSelectionTool;

import org.openide.util.NbBundle;

/**
 * Toolbox item that sets the DefaultSelectionTool on the canvas.
 */
public class SelectionToolAction extends AbstractToolAction {
    
    public SelectionToolAction() {
        tool = new DefaultSelectionTool();
    }
    
    public String getName() {
        // The key must exist in this package's resource bundle.
        return NbBundle.getMessage(SelectionToolAction.class, "CTL_SelectionToolAction");
    }
    
    @Override
    protected String iconResource() {
        return "renmevan/sketsa/windows/toolbox/selection.png";
    }
}
