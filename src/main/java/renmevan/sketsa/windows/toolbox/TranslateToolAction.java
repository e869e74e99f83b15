/*
 * Toolbox entry for the translate tool, giving the base class its tool, a localized name and an
 * icon.
 */
package renmevan.sketsa.windows.toolbox;

import renmevan.sketsa.canvas.tool.TranslateTool;

import org.openide.util.NbBundle;

/**
 * Toolbox item that sets the TranslateTool on the canvas.
 */
public class TranslateToolAction extends AbstractToolAction {
    
    public TranslateToolAction() {
        tool = new TranslateTool();
    }
    
    public String getName() {
        return NbBundle.getMessage(TranslateToolAction.class, "CTL_TranslateToolAction");
    }
    
    @Override
    protected String iconResource() {
        // The icon is a classpath resource in this package's folder.
        return "renmevan/sketsa/windows/toolbox/translate.png";
    }
}
