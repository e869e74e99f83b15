/*
 * Keeps one navigator view pointed at whichever SVG editor is current in the global selection
 * context. A lookup result on SVGEditorCookie and a listener on the editor-support registry both
 * feed editorCookieLookupListenerResultChanged. That method hands the first cookie's canvas and
 * viewport to the navigator, or clears the navigator when that editor is not open. openNavigator
 * builds one dialog around the navigator the first time, shows it, and runs the same sync so the
 * view is current as soon as it appears.
 */
package renmevan.sketsa.windows.canvas;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.Collection;

import javax.swing.JDialog;

import renmevan.sketsa.cookies.SVGEditorCookie;
import renmevan.sketsa.loaders.SVGEditorSupport;
import renmevan.sketsa.loaders.event.SVGEditorSupportEvent;
import renmevan.sketsa.loaders.event.SVGEditorSupportListenerAdapter;

import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;
import org.openide.util.NbBundle;
import org.openide.util.Utilities;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/**
 * Navigator Manager
 */
public class NavigatorManager {
    
    /** Main instance of this class. */
    private static NavigatorManager instance;
    
    /** The result. */
    private Lookup.Result<SVGEditorCookie> result;
    
    /** Editor Cookie lookup listener. */
    private LookupListener editorCookieLookupListener;
    
    /** The navigator. */
    private Navigator navigator = new DefaultNavigator();
    
    /** The navigator dialog. */
    private JDialog dialog;
    
    /** Returns the main instance of this manager. */
    public static synchronized NavigatorManager getInstance() {
        // Creates the shared instance on first use; because the method is synchronized, concurrent
        // first calls still build only one.
        if (instance == null) {
            instance = new NavigatorManager();
        }
        
        return (instance);
    }
    
    /** 
     * Constructs new NavigatorManager. 
     */
    private NavigatorManager() {
        // editor cookie lookup listener
        editorCookieLookupListener = new LookupListener() {
            public void resultChanged(LookupEvent evt) {
                editorCookieLookupListenerResultChanged(evt);
            }
        };

        // Revert, replace and close need not change the global lookup, so these events re-run the
        // same sync as the lookup listener, but only when the event carries a top component.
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
                if (tc != null) {
                    // The handler ignores its argument and rereads the lookup result, so null is
                    // enough here.
                    editorCookieLookupListenerResultChanged(null);
                }
            }
        });        
                
        // editor cookie lookup
        result = Utilities.actionsGlobalContext().lookupResult(SVGEditorCookie.class);
        // From here on, each change in the set of SVGEditorCookie instances in the global context
        // triggers a resync.
        result.addLookupListener(editorCookieLookupListener);
    }
    
    /**
     * Editor Cookie Lookup listener.
     * @param evt The LookupEvent.
     */
    private void editorCookieLookupListenerResultChanged(LookupEvent evt) {
        Collection<? extends SVGEditorCookie> c = result.allInstances();
        // When no cookie is present, the navigator is left untouched and keeps the last canvas it
        // was given.
        if (!c.isEmpty()) {
            // Only the first instance is used if several are present.
            SVGEditorCookie cookie = c.iterator().next();
            if (cookie.isOpened()) {
                navigator.setVectorCanvas(cookie.getVectorCanvas(), cookie.getVectorCanvasTopComponent().getViewport());
                navigator.refresh();
            } else {
                // A cookie whose editor is not opened detaches the navigator from any canvas
                // before the repaint.
                navigator.setVectorCanvas(null, null);
                navigator.refresh();
            }
        }
    }
    
    /**
     * Open Navigator Dialog.
     */
    public void openNavigator() {
        // The dialog is built once, owned by the main window, and reused on later calls.
        if (dialog == null) {
            Frame mainFrame = WindowManager.getDefault().getMainWindow();
            dialog = new JDialog(mainFrame, NbBundle.getMessage(NavigatorManager.class, "CTL_Navigator"));
            dialog.getContentPane().setLayout(new java.awt.BorderLayout());
            dialog.getContentPane().add(navigator, java.awt.BorderLayout.CENTER);
            dialog.pack();
            dialog.setLocationRelativeTo(mainFrame);
        }

        dialog.setVisible(true);
        // Syncs after showing, so a dialog opened without any recent lookup change still shows the
        // current editor.
        editorCookieLookupListenerResultChanged(null); // simulate the viewport setting event
    }
}
