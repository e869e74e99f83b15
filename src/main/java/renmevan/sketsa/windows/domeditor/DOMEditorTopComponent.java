/*
 * A NetBeans window that hosts a DOMEditor and points it at the SVG editor currently in the global
 * selection context. A lookup listener on SVGEditorCookie and a listener for replaced or closed
 * documents both lead to editorCookieLookupListenerResultChanged. That method hands the cookie's
 * canvas to the editor, or removes it, and records the cookie's UndoRedo for getUndoRedo. The
 * platform Delete action is routed to the editor's removeSelected through the action map.
 */
package renmevan.sketsa.windows.domeditor;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;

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
import org.openide.util.actions.CallbackSystemAction;
import org.openide.util.actions.SystemAction;
import org.openide.windows.TopComponent;

/**
 * Top component which displays the DOM Editor.
 *
 */
@ConvertAsProperties(
    dtd = "-//renmevan.sketsa.windows.domeditor//DOMEditor//EN",
    autostore = false
)
@TopComponent.Description(
    preferredID = "DOMEditorTopComponent",
    persistenceType = TopComponent.PERSISTENCE_ALWAYS
)
@TopComponent.Registration(mode = "properties", openAtStartup = true)
@ActionID(category = "Window", id = "renmevan.sketsa.windows.domeditor.DOMEditorTopComponent")
@ActionReference(path = "Menu/Window", position = 50)
@TopComponent.OpenActionRegistration(
    displayName = "#CTL_DOMEditorAction",
    preferredID = "DOMEditorTopComponent"
)
public final class DOMEditorTopComponent extends TopComponent {

    /**
     * Kept in a field because the change handler rereads allInstances from it.
     */
    private Lookup.Result<SVGEditorCookie> result;
    private LookupListener editorCookieLookupListener;

    /**
     * Null means that getUndoRedo falls back to the default from TopComponent.
     */
    private UndoRedo undoRedo;
    private DOMEditor domEditor;

    public DOMEditorTopComponent() {
        initComponents();
        setName(NbBundle.getMessage(DOMEditorTopComponent.class, "CTL_DOMEditorTopComponent"));
        setToolTipText(NbBundle.getMessage(DOMEditorTopComponent.class, "HINT_DOMEditorTopComponent"));
        initCustomComponents();
        

        editorCookieLookupListener = new LookupListener() {
            public void resultChanged(LookupEvent lookupEvent) {
                DOMEditorTopComponent.this.editorCookieLookupListenerResultChanged(lookupEvent);
            }
        };
        // Refresh when a document is replaced or closed, see SVGEditorSupport
        SVGEditorSupport.getListenerRegistry().addListener(new SVGEditorSupportListenerAdapter() {
            @Override
            public void documentReplaced(SVGEditorSupportEvent evt) {
                lookupListenerResultChanged(evt);
            }

            @Override
            public void documentClosed(SVGEditorSupportEvent evt) {
                lookupListenerResultChanged(evt);
            }

            // Events without a top component are ignored. The handler receives null because it
            // rereads the lookup result instead of using the event.
            private void lookupListenerResultChanged(SVGEditorSupportEvent evt) {
                TopComponent tc = evt.getTopComponent();
                if (tc != null) {
                    DOMEditorTopComponent.this.editorCookieLookupListenerResultChanged(null);
                }
            }
        });

        // Registered last, once domEditor exists for the handler to use.
        result = Utilities.actionsGlobalContext().lookupResult(SVGEditorCookie.class);
        result.addLookupListener(editorCookieLookupListener);
    }

    private void initComponents() {
        setLayout(new BorderLayout());
    }

    /**
     * Only a version entry is stored; readProperties reads it back and discards it.
     */
    void writeProperties(Properties p) {
        p.setProperty("version", "1.0");
    }

    void readProperties(Properties p) {
        p.getProperty("version");
    }

    @Override
    public UndoRedo getUndoRedo() {
        if (undoRedo == null) {
            return super.getUndoRedo();
        }
        
        return undoRedo;
    }

    private void initCustomComponents() {
        domEditor = new DOMEditor();
        add(BorderLayout.CENTER, domEditor);

        ActionMap tcActionMap = getActionMap();
        ActionMap editorActionMap = domEditor.getActionMap();
        // Keys missing from this window's map are looked up in the editor's map, so the delete
        // entry below is found when this window is active.
        tcActionMap.setParent(editorActionMap);

        // EDIT
        CallbackSystemAction callDeleteAction = SystemAction.get(org.openide.actions.DeleteAction.class);
        editorActionMap.put(callDeleteAction.getActionMapKey(), new DeleteAction());
    }

    // Listener of the Editor Support
    private void editorCookieLookupListenerResultChanged(LookupEvent evt) {
        // An empty result changes nothing, so the editor keeps showing the last canvas. Only the
        // first cookie is used.
        Collection<? extends SVGEditorCookie> c = result.allInstances();

        if (!c.isEmpty()) {
            // use the first activated cookie
            SVGEditorCookie cookie = c.iterator().next();
            if (cookie.isOpened()) {
                this.domEditor.putVectorCanvas(cookie.getVectorCanvas());
                this.undoRedo = cookie.getUndoRedo();
            } else {
                // the document is no longer open, so remove its canvas
                this.domEditor.removeVectorCanvas(cookie.getVectorCanvas());
                this.undoRedo = null;
            }
        }
    }

    /**
     * Forwards the platform Delete action to the editor; with no selection, removeSelected shows
     * its error dialog.
     */
    public class DeleteAction extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            domEditor.removeSelected();
        }
    }
}
