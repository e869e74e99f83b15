/*
 * Action that, when an SVG editor is active, runs a PathModifier exclusive-or over that editor's
 * canvas, posted to the event dispatch thread.
 */
package renmevan.sketsa.actions;

import java.awt.EventQueue;

import renmevan.sketsa.tool.PathModifier;

import org.openide.util.NbBundle;

/**
 * Constructive Area Geometry Exclusive Or Action
 */
public class CAGExclusiveOrAction extends AbstractEditorAction {
    @Override
    public void performAction() {
        // Without an editor cookie there is no canvas, so the call is a silent no-op.
        if (editorCookie == null) {
            return;
        }
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                PathModifier pathModifier = new PathModifier();
                pathModifier.exclusiveOr(editorCookie.getVectorCanvas());
            }
        });
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(CAGExclusiveOrAction.class, "CTL_CAGExclusiveOrAction");
    }
}
