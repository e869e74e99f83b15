package renmevan.sketsa.windows.properties;

import java.awt.BorderLayout;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

import javax.swing.JTabbedPane;

import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.canvas.event.CanvasSelectionAdapter;
import renmevan.sketsa.canvas.event.CanvasSelectionEvent;
import renmevan.sketsa.canvas.event.CanvasSelectionListener;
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
 * Top <code>TopComponent</code> for GeometryProperties and StrokeProperties. It follows the
 * active editor and feeds both panels with its canvas and canvas selection.
 */
@ConvertAsProperties(dtd = "-//renmevan.sketsa.windows.properties//Properties//EN", autostore = false)
@TopComponent.Description(preferredID = "PropertiesTopComponent",
        persistenceType = TopComponent.PERSISTENCE_ALWAYS)
@TopComponent.Registration(mode = "properties", openAtStartup = true)
@ActionID(category = "Window", id = "renmevan.sketsa.windows.properties.PropertiesTopComponent")
@ActionReference(path = "Menu/Window", position = 20)
@TopComponent.OpenActionRegistration(displayName = "#CTL_PropertiesAction",
        preferredID = "PropertiesTopComponent")
public final class PropertiesTopComponent extends TopComponent {
    private Lookup.Result<SVGEditorCookie> result;
    private LookupListener editorCookieLookupListener;
    private CanvasSelectionListener canvasSelectionListener;
    /**
     * Null until an opened editor has supplied its own UndoRedo.
     */
    private UndoRedo undoRedo;
    /** The canvas whose selection is listened to, or null */
    private VectorCanvas canvas;
    private GraphicsProperties[] propertiesPanes;

    public PropertiesTopComponent() {
        initComponents();

        setName(NbBundle.getMessage(PropertiesTopComponent.class, "CTL_PropertiesTopComponent"));
        setToolTipText(NbBundle.getMessage(PropertiesTopComponent.class, "HINT_PropertiesTopComponent"));

        editorCookieLookupListener = new LookupListener() {
            public void resultChanged(LookupEvent evt) {
                editorCookieLookupListenerResultChanged(evt);
            }
        };

        // Every selection change of the canvas goes to both panels.
        canvasSelectionListener = new CanvasSelectionAdapter() {
            @Override
            public void valueChanged(CanvasSelectionEvent evt) {
                setSelectionList(evt.getSelectionList());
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
                // Events without a top component are ignored; otherwise the global context is read
                // again and the event is not used.
                if (tc != null) {
                    // force update
                    editorCookieLookupListenerResultChanged(null);
                }
            }
        });

        // The result follows the focused window's lookup. It is kept in a field so the result and
        // its listener stay reachable.
        result = Utilities.actionsGlobalContext().lookupResult(SVGEditorCookie.class);
        result.addLookupListener(editorCookieLookupListener);
    }

    /** The two panels as tabs */
    private void initComponents() {
        setLayout(new BorderLayout());

        GeometryProperties geometryPane = new GeometryProperties();
        StrokeProperties strokePane = new StrokeProperties();
        // Panels are fed in this order: geometry first, then stroke.
        propertiesPanes = new GraphicsProperties[] {geometryPane, strokePane};

        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.addTab(NbBundle.getMessage(PropertiesTopComponent.class, "CTL_Geometry"), geometryPane);
        tabbedPane.addTab(NbBundle.getMessage(PropertiesTopComponent.class, "CTL_Stroke"), strokePane);
        add(tabbedPane, BorderLayout.CENTER);
    }

    /**
     * Only a format marker is persisted; readProperties reads it back but restores no state.
     */
    void writeProperties(Properties p) {
        p.setProperty("version", "1.0");
    }

    void readProperties(Properties p) {
        p.getProperty("version");
    }

    @Override
    public UndoRedo getUndoRedo() {
        // Falls back to the default until an opened editor has supplied its own UndoRedo.
        if (undoRedo == null) {
            return super.getUndoRedo();
        }
        return undoRedo;
    }

    /**
     * Moves the selection listener to the given canvas (null detaches) and hands both panels the
     * canvas and its current selection.
     */
    private void setVectorCanvas(VectorCanvas vcanvas) {
        if (canvas != null) {
            // Removed before the field is replaced, so the old canvas no longer updates the
            // panels.
            canvas.getCanvasSelection().removeSelectionListener(canvasSelectionListener);
        }
        canvas = vcanvas;

        for (GraphicsProperties pane : propertiesPanes) {
            // Each panel gets the new canvas before any selection from it.
            pane.setVectorCanvas(canvas);
        }

        if (canvas != null) {
            canvas.getCanvasSelection().addSelectionListener(canvasSelectionListener);
            // The listener only reports later changes, so the current selection is passed on once
            // here.
            setSelectionList(canvas.getCanvasSelection().getSelectionList());
        } else {
            // An empty list lets the panels drop the elements of the old canvas.
            setSelectionList(Collections.EMPTY_LIST);
        }
    }

    private void setSelectionList(java.util.List selectionList) {
        for (GraphicsProperties pane : propertiesPanes) {
            pane.setSelectionList(selectionList);
        }
        // GeometryProperties swaps its element panel without laying it out or painting it
        revalidate();
        repaint();
    }

    /**
     * Shows the first SVGEditorCookie in the global context. An empty result leaves the panels
     * and undo/redo as they were, so focus moving to a window without an editor keeps the last
     * canvas. The event is not read, so passing null forces a refresh.
     */
    private void editorCookieLookupListenerResultChanged(LookupEvent evt) {
        Collection<? extends SVGEditorCookie> c = result.allInstances();
        if (!c.isEmpty()) {
            // we need only one SVGEditorCookie, for simplicity we take only the first
            SVGEditorCookie cookie = c.iterator().next();
            // A cookie whose editor is not opened detaches the panels and drops its undo/redo.
            if (cookie.isOpened()) {
                setVectorCanvas(cookie.getVectorCanvas());
                undoRedo = cookie.getUndoRedo();
            } else {
                setVectorCanvas(null);
                undoRedo = null;
            }
        }
    }
}
