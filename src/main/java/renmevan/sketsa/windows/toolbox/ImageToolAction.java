/*
 * Toolbox entry for the image tool, giving the base class its tool, a localized name and an icon.
 */
package renmevan.sketsa.windows.toolbox;

import renmevan.sketsa.canvas.tool.ImageTool;

import org.openide.util.NbBundle;

/**
 * Toolbox item that sets the ImageTool on the canvas.
 */
public class ImageToolAction extends AbstractToolAction {
    
    public ImageToolAction() {
        tool = new ImageTool();
    }
    
    public String getName() {
        return NbBundle.getMessage(ImageToolAction.class, "CTL_ImageToolAction");
    }
    
    @Override
    protected String iconResource() {
        // The path is relative to the classpath root, with no leading slash.
        return "renmevan/sketsa/windows/toolbox/image.png";
    }
}
