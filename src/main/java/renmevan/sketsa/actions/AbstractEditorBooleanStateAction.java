/*
 * Base for on/off editor actions whose enabled state follows the SVG editor cookie found in the
 * global actions lookup. Construction turns the state off and forwards the action's own property
 * changes to the subclass's propertyChange. It then subscribes to SVGEditorCookie results and
 * evaluates them once. The last cookie found is kept while the lookup is empty, but only as long
 * as its editor stays open. Once that editor closes, the cookie is dropped, the state is reset to
 * off and the action is disabled. Every menu item handed out is tracked, so later state and
 * enablement changes are pushed to it directly.
 */
package renmevan.sketsa.actions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.WeakHashMap;

import javax.swing.JMenuItem;

import renmevan.sketsa.cookies.SVGEditorCookie;

import org.openide.util.HelpCtx;
import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;
import org.openide.util.Utilities;
import org.openide.util.actions.BooleanStateAction;

/**
 * This abstract class implements LookupListener to ease 
 * developing a BooleanStateAction that requires a SVGEditorCookie object.
 * The sub class should override performAction and propertyChange(PropertyChangeEvent evt) 
 */
public abstract class AbstractEditorBooleanStateAction extends BooleanStateAction {
    protected Lookup context;
    protected Lookup.Result<SVGEditorCookie> result;
    protected LookupListener editorCookieLookupListener;
    /**
     * Most recent editor cookie; null when no editor is known, which also leaves the action
     * disabled.
     */
    protected SVGEditorCookie editorCookie;

    public AbstractEditorBooleanStateAction() {
        this(Utilities.actionsGlobalContext());
    }
    private AbstractEditorBooleanStateAction(Lookup context) {
        super.initialize();
        setBooleanState(false);
        this.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                AbstractEditorBooleanStateAction.this.propertyChange(evt);
            }
        });
        this.editorCookieLookupListener = new LookupListener() {
            @Override
            public void resultChanged(LookupEvent lookupEvent) {
                AbstractEditorBooleanStateAction.this.editorCookieLookupListenerResultChanged(lookupEvent);
            }
        };
        this.result = context.lookupResult(SVGEditorCookie.class);
        result.addLookupListener(editorCookieLookupListener);
        // update the initial state
        editorCookieLookupListenerResultChanged(null);
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    protected abstract void propertyChange(PropertyChangeEvent evt);

    protected void editorCookieLookupListenerResultChanged(LookupEvent evt) {
        Collection<? extends SVGEditorCookie> c = result.allInstances();
        boolean b = false;

        // When several cookies are present, only the first one returned by the lookup is used.
        if (!c.isEmpty()) {
            editorCookie = c.iterator().next();
        } else if (editorCookie != null && !editorCookie.isOpened()) {
            editorCookie = null;
            // reset the boolean state
            this.setBooleanState(false);
        }
        b = editorCookie != null;
        // Unlike AbstractEditorAction, enablement is applied at once on the calling thread rather
        // than posted to the event queue.
        if (this.isEnabled() != b) {
            this.setEnabled(b);
        }
    }

    /**
     * We have to trick the BooleanStateAction menu presenter
     * so we can update the JMenuItem for this action.
     */
    private WeakHashMap<JMenuItem, WeakReference<JMenuItem>> menuItemsMap = 
            new WeakHashMap<JMenuItem, WeakReference<JMenuItem>>();

    /**
     * Each presenter from the superclass is recorded. The map holds its keys weakly and the value
     * only as a WeakReference, so an item no longer used elsewhere can be collected and drops out
     * of later updates.
     */
    @Override
    public JMenuItem getMenuPresenter() {
        JMenuItem menuItem = super.getMenuPresenter();
        menuItemsMap.put(menuItem, new WeakReference<JMenuItem>(menuItem));
        return menuItem;
    }

    @Override
    public void setBooleanState(boolean value) {
        super.setBooleanState(value);
        // Pushes the new state onto every tracked menu item so its check mark matches the action.
        for (JMenuItem menuItem : menuItemsMap.keySet()) {
            menuItem.setSelected(value);
        }
    }

    @Override
    public void setEnabled(boolean value) {
        super.setEnabled(value);
        for (JMenuItem menuItem : menuItemsMap.keySet()) {
            menuItem.setEnabled(value);
        }
    }
}
