/*
 * Converts strokes on the current editor's vector canvas into paths by handing that canvas to a
 * new PathModifier, later on the event thread.
 */
package renmevan.sketsa.actions;

import java.awt.EventQueue;

import renmevan.sketsa.tool.PathModifier;

import org.openide.util.NbBundle;

public class StrokeToPathAction extends AbstractEditorAction {
    
    @Override
    public void performAction() {
        if (editorCookie == null) {
            return;
        }
        
        // The canvas is looked up inside run, so it comes from editorCookie as it is when the
        // runnable executes.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                PathModifier pathModifier = new PathModifier();
                pathModifier.strokeToPath(editorCookie.getVectorCanvas());
            }
        });   
    }
    
    public String getName() {
        return NbBundle.getMessage(StrokeToPathAction.class, "CTL_StrokeToPathAction");
    }
}
