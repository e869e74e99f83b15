/*
 * Keeps a docked text-style panel tied to whichever SVG editor is current in the global action
 * context. The constructor builds the panel first. It then subscribes to the global lookup result
 * for SVGEditorCookie and to the editor-support registry's revert, replace and close events, and
 * both sources funnel into one handler that re-reads that result. The handler gives the panel the
 * open editor's vector canvas and adopts the editor's undo/redo, or clears both when that editor
 * is no longer opened.
 */
package renmevan.sketsa.windows.textstyle;

import java.awt.BorderLayout;
import java.util.Collection;
import java.util.Properties;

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

@ConvertAsProperties(dtd = "-//renmevan.sketsa.windows.textstyle//TextStyle//EN", autostore = false)
@TopComponent.Description(preferredID = "TextStyleTopComponent",
        persistenceType = TopComponent.PERSISTENCE_ALWAYS)
@TopComponent.Registration(mode = "properties", openAtStartup = true)
@ActionID(category = "Window", id = "renmevan.sketsa.windows.textstyle.TextStyleTopComponent")
@ActionReference(path = "Menu/Window", position = 30)
@TopComponent.OpenActionRegistration(displayName = "#CTL_TextStyleAction",
        preferredID = "TextStyleTopComponent")
public final class TextStyleTopComponent extends TopComponent {

    /**
     * Global-context result for editor cookies; the shared handler re-reads it on every call,
     * including calls from registry events that carry no lookup event of their own.
     */
    private Lookup.Result<SVGEditorCookie> result;
    private LookupListener editorCookieLookupListener;
    /**
     * Undo/redo of the current open editor, or null, in which case getUndoRedo falls back to the
     * inherited default.
     */
    private UndoRedo undoRedo;
    private TextStyleProperties textStylePane;
    
    public TextStyleTopComponent() {
        initComponents();
        setName(NbBundle.getMessage(TextStyleTopComponent.class, "CTL_TextStyleTopComponent"));
        setToolTipText(NbBundle.getMessage(TextStyleTopComponent.class, "HINT_TextStyleTopComponent"));
        // Must run before any listener is attached, because the shared handler writes into
        // textStylePane.
        initCustomComponents();

        editorCookieLookupListener = new LookupListener() {
            public void resultChanged(LookupEvent evt) {
                editorCookieLookupListenerResultChanged(evt);
            }
        };

        // Listened for document events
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
                // Only events that name a window cause a refresh; the handler is then called with
                // a null event, which it ignores, and it re-reads the global result.
                TopComponent tc = evt.getTopComponent();
                if (tc != null) {
                    editorCookieLookupListenerResultChanged(null);
                }
            }
        });

        // this set the editor cookie for custom panes
        result = Utilities.actionsGlobalContext().lookupResult(SVGEditorCookie.class);
        // Attached only after result is assigned, since the handler dereferences result.
        result.addLookupListener(editorCookieLookupListener);
        
    }

    private void initComponents() {
        setLayout(new BorderLayout());
    }

    void writeProperties(Properties p) {
        p.setProperty("version", "1.0");
    }

    void readProperties(Properties p) {
        p.getProperty("version");
    }

    @Override
    public UndoRedo getUndoRedo() {
        if (undoRedo == null) return super.getUndoRedo();
        return undoRedo;
    }
    
    private void initCustomComponents() {
        textStylePane = new TextStyleProperties();
        add(BorderLayout.CENTER, textStylePane);
    }

    private void editorCookieLookupListenerResultChanged(LookupEvent evt) {
        // If the context holds no cookie, for example while focus is in a non-editor window,
        // nothing changes, so the panel keeps the last canvas and undo/redo; with several cookies
        // only the first is used.
        Collection<? extends SVGEditorCookie> c = result.allInstances();
        if (!c.isEmpty()) {
            SVGEditorCookie cookie = c.iterator().next();
            if (cookie.isOpened()) {
                textStylePane.setVectorCanvas(cookie.getVectorCanvas());
                undoRedo = cookie.getUndoRedo();
            } else {
                // A closed editor's canvas is detached from the panel so the panel stops acting on
                // it.
                textStylePane.setVectorCanvas(null);
                undoRedo = null;
            }
        }
    }

}
