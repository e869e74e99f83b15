/*
 * Combines the selected paths on the active editor's canvas into one path. It does this by handing
 * the canvas to a fresh PathModifier on the event dispatch thread.
 */
package renmevan.sketsa.actions;

import java.awt.EventQueue;

import renmevan.sketsa.tool.PathModifier;

import org.openide.util.NbBundle;

/**
 * Action to convert multiple path into a single path with multiple sub-path
 */
public class PathCombineAction extends AbstractEditorAction {

    @Override
    public void performAction() {
        // With no active editor there is no canvas to work on, so the action does nothing.
        if (editorCookie == null) return;
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                PathModifier pathModifier = new PathModifier();
                pathModifier.combine(editorCookie.getVectorCanvas());
            }
        });
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(PathCombineAction.class, "CTL_PathCombineAction");
    }
}
