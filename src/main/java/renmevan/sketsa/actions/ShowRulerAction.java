/*
 * Keeps the ruler visibility of the active canvas window in step with this boolean editor action,
 * in both directions. A change of the action's state is pushed to the window, and a change of
 * editor cookie pulls the window's current ruler state back into the action. Each direction writes
 * only when the two values differ.
 */
package renmevan.sketsa.actions;

import java.beans.PropertyChangeEvent;

import renmevan.sketsa.windows.canvas.CanvasTopComponent;

import org.openide.util.LookupEvent;
import org.openide.util.NbBundle;

public class ShowRulerAction extends AbstractEditorBooleanStateAction {
    
    public String getName() {
        return NbBundle.getMessage(ShowRulerAction.class, "CTL_ShowRulerAction");
    }
    
    /**
     * Handles property change events.
     * @param evt the property change event
     */
    @Override
    protected void propertyChange(final PropertyChangeEvent evt) {
        // Property changes other than the boolean state are ignored.
        if (! evt.getPropertyName().equals(PROP_BOOLEAN_STATE)) {
            return;
        }
        
        if (editorCookie == null) {
            return;
        }
        final CanvasTopComponent canvasTC = editorCookie.getCanvasTopComponent();
        if ((canvasTC != null) && (getBooleanState() != canvasTC.isRulerVisible())) {
            canvasTC.setRulerVisible(getBooleanState());
        }
    }
    
    @Override
    protected void editorCookieLookupListenerResultChanged(LookupEvent lookupEvent) {
        // The superclass handler runs first, so the checks below read whatever editorCookie it
        // leaves behind.
        super.editorCookieLookupListenerResultChanged(lookupEvent);
        // now update the boolean state
        if (editorCookie == null) {
            return;
        }
        final CanvasTopComponent canvasTC = editorCookie.getCanvasTopComponent();
        // A missing canvas window leaves the action's state as it was.
        if ((canvasTC != null) && (getBooleanState() != canvasTC.isRulerVisible())) {
            setBooleanState(canvasTC.isRulerVisible());
        }
    }
}
