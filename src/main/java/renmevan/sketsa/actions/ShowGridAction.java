/*
 * Keeps the action's toggle state and the active canvas's grid visibility in step, in both
 * directions. Toggling the action shows or hides the grid. Switching to another editor copies that
 * canvas's grid setting into the toggle.
 */
package renmevan.sketsa.actions;

import java.beans.PropertyChangeEvent;

import renmevan.sketsa.canvas.VectorCanvas;

import org.openide.util.LookupEvent;
import org.openide.util.NbBundle;

/**
 * Action to show grid overlay in the canvas
 */
public class ShowGridAction extends AbstractEditorBooleanStateAction {

    @Override
    public String getName() {
        return NbBundle.getMessage(ShowGridAction.class, "CTL_ShowGridAction");
    }

    @Override
    protected void propertyChange(PropertyChangeEvent evt) {
        // Only changes to the boolean state matter here; any other property event is ignored.
        if (!evt.getPropertyName().equals(PROP_BOOLEAN_STATE)) return;
        if (editorCookie == null) return;
        VectorCanvas canvas = editorCookie.getVectorCanvas();
        // The comparison skips the call when the grid already matches. That is the case when the
        // change came from the lookup listener below.
        if (canvas != null && getBooleanState() != canvas.isGridVisible()) {
            canvas.setGridVisible(getBooleanState());
        }
    }

    @Override
    protected void editorCookieLookupListenerResultChanged(LookupEvent evt) {
        super.editorCookieLookupListenerResultChanged(evt);
        if (editorCookie == null) return;
        VectorCanvas canvas = editorCookie.getVectorCanvas();
        if (canvas != null && getBooleanState() != canvas.isGridVisible()) {
            // The resulting propertyChange finds the state and the canvas already equal, so it
            // does not set the grid again.
            setBooleanState(canvas.isGridVisible()); // trigger propertyChange
        }
    }
}
