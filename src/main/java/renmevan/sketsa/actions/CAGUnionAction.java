/*
 * Action that, when an SVG editor is active, runs PathModifier.add, a union, over that editor's
 * canvas on the event dispatch thread.
 */
package renmevan.sketsa.actions;

import java.awt.EventQueue;

import renmevan.sketsa.tool.PathModifier;

import org.openide.util.NbBundle;

/**
 * Constructive Area Geometry Union Action
 */
public class CAGUnionAction extends AbstractEditorAction {
    @Override
    public void performAction() {
        if (editorCookie == null) {
            return;
        }
        // Posting the work lets performAction return at once; an absent cookie has already ended
        // the call above.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                PathModifier pathModifier = new PathModifier();
                pathModifier.add(editorCookie.getVectorCanvas());
            }
        });
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(CAGUnionAction.class, "CTL_CAGUnionAction");
    }
}
