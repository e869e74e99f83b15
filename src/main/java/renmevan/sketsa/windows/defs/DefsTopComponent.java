/*
 * Shows a DefsPane docked in the properties mode and keeps it tied to the vector canvas of
 * whichever SVG editor the global action context currently exposes. The constructor builds the
 * pane and then subscribes twice: once to SVGEditorCookie changes in the global context, and once
 * to editor-support events for reverted, replaced or closed documents. Both paths end in
 * editorCookieLookupListenerResultChanged, which sets the pane's canvas and the undo/redo manager
 * that getUndoRedo hands out.
 */
package renmevan.sketsa.windows.defs;

import java.util.Collection;

import renmevan.sketsa.cookies.SVGEditorCookie;
import renmevan.sketsa.loaders.SVGEditorSupport;
import renmevan.sketsa.loaders.event.SVGEditorSupportEvent;
import renmevan.sketsa.loaders.event.SVGEditorSupportListenerAdapter;

import org.netbeans.api.settings.ConvertAsProperties;
import org.openide.awt.ActionID;
import org.openide.awt.ActionReference;
import org.openide.awt.UndoRedo;
import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;
import org.openide.util.NbBundle;
import org.openide.util.Utilities;
import org.openide.windows.TopComponent;

/**
 * Top <code>TopComponent</code> for DefsPane
 */
@ConvertAsProperties(dtd = "-//renmevan.sketsa.windows.defs//Defs//EN", autostore = false)
@TopComponent.Description(preferredID = "DefsTopComponent", persistenceType = TopComponent.PERSISTENCE_ALWAYS)
@TopComponent.Registration(mode = "properties", openAtStartup = true)
@ActionID(category = "Window", id = "renmevan.sketsa.windows.defs.DefsTopComponent")
@ActionReference(path = "Menu/Window", position = 40)
@TopComponent.OpenActionRegistration(displayName = "#CTL_DefsAction", preferredID = "DefsTopComponent")
final public class DefsTopComponent extends TopComponent {
    /**
     * Live query over the global context, kept in a field so the refresh method can re-read
     * allInstances whenever either listener fires.
     */
    private Lookup.Result<SVGEditorCookie> result;
    private LookupListener editorCookieLookupListener;
    /**
     * Undo/redo of the current opened editor, or null when none is bound.
     */
    private UndoRedo undoRedo;
    private DefsPane defsPane;

    public DefsTopComponent() {
        initComponents();

        setName(NbBundle.getMessage(DefsTopComponent.class, "CTL_DefsTopComponent"));
        setToolTipText(NbBundle.getMessage(DefsTopComponent.class, "HINT_DefsTopComponent"));

        // Creates defsPane before any listener is attached, since the refresh method calls it
        // without a null check.
        initCustomComponents();
        
        editorCookieLookupListener = new LookupListener() {
            public void resultChanged(LookupEvent evt) {
                DefsTopComponent.this.editorCookieLookupListenerResultChanged(evt);
            }
        };

        // refresh when a document is reverted, replaced or closed; the
        // current cookie from the global context will be used.
        SVGEditorSupport.getListenerRegistry().addListener(new SVGEditorSupportListenerAdapter() {
            @Override
            public void documentReverted(SVGEditorSupportEvent evt) {
                lookupListenerResultChanged(evt);
            }

            @Override
            public void documentReplaced(SVGEditorSupportEvent evt) {
                lookupListenerResultChanged(evt);
            }

            @Override
            public void documentClosed(SVGEditorSupportEvent evt) {
                lookupListenerResultChanged(evt);
            }

            private void lookupListenerResultChanged(SVGEditorSupportEvent evt) {
                TopComponent tc = evt.getTopComponent();
                // Only events carrying a top component cause a refresh; the event itself is not
                // passed on, because the refresh re-reads the current cookie from the lookup
                // result.
                if (tc != null) {
                    // force update
                    DefsTopComponent.this.editorCookieLookupListenerResultChanged(null);
                }
            }
        });

        result =
            Utilities.actionsGlobalContext().lookupResult(SVGEditorCookie.class);
        result.addLookupListener(editorCookieLookupListener);
    }

    private void initComponents() {
        setLayout(new java.awt.BorderLayout());
    }

    /**
     * Only a version key is persisted, so no window state travels with it.
     */
    void writeProperties(java.util.Properties p) {
        p.setProperty("version", "1.0");
    }

    void readProperties(java.util.Properties p) {
        p.getProperty("version");
    }

    @Override
    public UndoRedo getUndoRedo() {
        // With no editor bound, the superclass's undo/redo is returned instead.
        if (undoRedo == null) {
            return super.getUndoRedo();
        } else {
            return undoRedo;
        }
    }

    private void initCustomComponents() {
        defsPane = new DefsPane();
        add(java.awt.BorderLayout.CENTER, defsPane);
    }

    private void editorCookieLookupListenerResultChanged(LookupEvent evt) {
        Collection<? extends SVGEditorCookie> c = result.allInstances();
        // An empty result changes nothing: if focus moves to a window without a cookie, the pane
        // keeps showing the last editor's canvas and undoRedo keeps its value.
        if (!c.isEmpty()) {
            // we need only one SVGEditorCookie, for simplicity we take only the first
            SVGEditorCookie cookie = c.iterator().next();
            // A cookie whose document is not opened clears both the canvas and undoRedo, so
            // getUndoRedo falls back to the superclass.
            if (cookie.isOpened()) {
                defsPane.setVectorCanvas(cookie.getVectorCanvas());

                // set undoredo based on the cookie
                undoRedo = cookie.getUndoRedo();
            } else {
                defsPane.setVectorCanvas(null);
                undoRedo = null;
            }
        }
    }
}
