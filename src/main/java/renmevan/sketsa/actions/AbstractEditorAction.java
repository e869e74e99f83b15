package renmevan.sketsa.actions;

import java.util.Collection;

import javax.swing.SwingUtilities;

import renmevan.sketsa.cookies.SVGEditorCookie;

import org.openide.util.HelpCtx;
import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;
import org.openide.util.Utilities;
import org.openide.util.actions.CallableSystemAction;

/**
 * This abstract class implements LookupListener to ease 
 * developing an Action that requires a SVGEditorCookie object.
 */
public abstract class AbstractEditorAction extends CallableSystemAction {
    protected Lookup context;
    protected Lookup.Result<SVGEditorCookie> result;
    protected LookupListener editorCookieLookupListener;
    protected SVGEditorCookie editorCookie;

    public AbstractEditorAction() {
        this(Utilities.actionsGlobalContext());
    }
    public AbstractEditorAction(Lookup context) {
        this.context = context;
        editorCookieLookupListener = new LookupListener() {
            @Override
            public void resultChanged(LookupEvent lookupEvent) {
                AbstractEditorAction.this.editorCookieLookupListenerResultChanged(lookupEvent);
            }
        };
        result = context.lookupResult(SVGEditorCookie.class);
        result.addLookupListener(editorCookieLookupListener);
        // update the initial state
        editorCookieLookupListenerResultChanged(null);
    }

    /**
     * Recomputes editorCookie from the lookup. A non-empty result always takes its first instance.
     * An empty result keeps the last cookie while it is still opened, so the action stays enabled
     * when focus leaves the editor, and drops it once closed.
     */
    protected void editorCookieLookupListenerResultChanged(LookupEvent evt) {
        Collection<? extends SVGEditorCookie> c = result.allInstances();
        boolean b = false;

        if (!c.isEmpty()) {
            editorCookie = c.iterator().next();
        } else if (editorCookie != null && !editorCookie.isOpened()) {
            editorCookie = null;
        }
        b = editorCookie != null;

        // setEnabled is posted to the event dispatch thread, so isEnabled can still report the old
        // value if another lookup change arrives before it runs; the posted call therefore takes
        // the cookie as it is when it runs.
        if (this.isEnabled() != b) {
            // update UI on the UI Event dispatch thread
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    AbstractEditorAction.this.setEnabled(editorCookie != null);
                }
            });
        }
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }
}
