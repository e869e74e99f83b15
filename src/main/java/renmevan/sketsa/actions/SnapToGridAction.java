/*
 * Keeps the snap-to-grid flag of the active vector canvas in step with this boolean editor action,
 * in both directions. Toggling the action pushes its state to the canvas, and switching editors
 * pulls the canvas flag back into the action. Either side is written only when the values differ.
 */
package renmevan.sketsa.actions;

import java.beans.PropertyChangeEvent;

import renmevan.sketsa.canvas.VectorCanvas;

import org.openide.util.LookupEvent;
import org.openide.util.NbBundle;

public class SnapToGridAction extends AbstractEditorBooleanStateAction {
    
    public String getName() {
        return NbBundle.getMessage(SnapToGridAction.class, "CTL_SnapToGridAction");
    }
    
    /**
     * Handles property change events.
     * @param evt the property change event
     */
    @Override
    protected void propertyChange(final PropertyChangeEvent evt) {
        // Only the boolean-state property triggers a push to the canvas.
        if (! evt.getPropertyName().equals(PROP_BOOLEAN_STATE)) {
            return;
        }
        
        if (editorCookie == null) {
            return;
        }
        final VectorCanvas canvas = editorCookie.getVectorCanvas();
        if ((canvas != null) && (getBooleanState() != canvas.isSnapToGrid())) {
            canvas.setSnapToGrid(getBooleanState());
        }
    }
    
    @Override
    protected void editorCookieLookupListenerResultChanged(LookupEvent lookupEvent) {
        // The superclass handler runs first, so editorCookie below is the one it leaves in place.
        super.editorCookieLookupListenerResultChanged(lookupEvent);
        // now update the boolean state
        if (editorCookie == null) {
            return;
        }
        final VectorCanvas canvas = editorCookie.getVectorCanvas();
        // With no canvas, the action keeps its current state.
        if ((canvas != null) && (getBooleanState() != canvas.isSnapToGrid())) {
            setBooleanState(canvas.isSnapToGrid());
        }
    }
}
