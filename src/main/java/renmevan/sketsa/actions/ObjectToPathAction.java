package renmevan.sketsa.actions;

import java.awt.EventQueue;

import renmevan.sketsa.tool.PathModifier;

import org.openide.util.NbBundle;

/**
 * Convert a simple shapes to path objects (d attribute),
 * for instance rect to a path, ellipse/circle to a path
 */
public class ObjectToPathAction extends AbstractEditorAction {

    @Override
    public void performAction() {
        if (editorCookie == null) return;
        // Runs on the event dispatch thread with a fresh PathModifier, against the canvas of the
        // active editor.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                PathModifier pathModifier = new PathModifier();
                pathModifier.objectToPath(editorCookie.getVectorCanvas());
            }
        });
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(ObjectToPathAction.class, "CTL_ObjectToPathAction");
    }

}
