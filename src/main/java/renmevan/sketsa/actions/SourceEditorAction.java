/*
 * Opens the XML source editor window for the current SVG document, later on the event thread, and
 * only after the registration check passes. The window is titled with the document's file name and
 * attached to the editor's vector canvas.
 */
package renmevan.sketsa.actions;

import java.awt.EventQueue;

import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.registration.RegistrationManager;
import renmevan.sketsa.xmleditor.SourceEditorWindow;

import org.openide.util.NbBundle;
import org.openide.windows.WindowManager;

public class SourceEditorAction extends AbstractEditorAction {
    
    @Override
    public void performAction() {
        if (editorCookie == null) {
            return;
        }  
        // The canvas is captured now, but the title at run time is read from the editorCookie
        // field as it is then.
        final VectorCanvas canvas = editorCookie.getVectorCanvas();
        
        Runnable runnable = new Runnable() {
            public void run() {
                // A failed registration check ends the run before any window is created.
                boolean b = RegistrationManager.getInstance().checkRegistration();
                if (!b) {
                    return;
                }

                String title = editorCookie.getSVGDataObject().getPrimaryFile().getNameExt();
                // Create the XML editor window
                SourceEditorWindow window = new SourceEditorWindow(WindowManager.getDefault().getMainWindow(), true);
                window.setTitle(title);
                window.setVectorCanvas(canvas);

                window.setVisible(true);
            }
        };
        
        EventQueue.invokeLater(runnable);
    }
    
    public String getName() {
        return NbBundle.getMessage(SourceEditorAction.class, "CTL_SourceEditorAction");
    }
}
