/*
 * Shows the active editor's SVG document in a separate window that stays tied to that editor. A
 * PreviewFrame captures the editor when it is created. It listens on the shared editor support
 * registry for saves of that editor to refresh its title, and removes its listener when disposed.
 * The document is handed to the preview pane only after the frame is shown and centered.
 */
package renmevan.sketsa.actions;

import java.awt.BorderLayout;

import javax.swing.JFrame;

import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.cookies.SVGEditorCookie;
import renmevan.sketsa.loaders.SVGDataObject;
import renmevan.sketsa.loaders.SVGEditorSupport;
import renmevan.sketsa.loaders.event.SVGEditorSupportEvent;
import renmevan.sketsa.loaders.event.SVGEditorSupportListener;
import renmevan.sketsa.loaders.event.SVGEditorSupportListenerAdapter;
import renmevan.sketsa.tool.PreviewPane;
import renmevan.swing.util.WindowUtilities;

import org.openide.util.NbBundle;
import org.openide.windows.WindowManager;

/**
 * Action to display current loaded SVG Document in a <code>Frame</code>
 */
public class PreviewAction extends AbstractEditorAction {

    @Override
    public void performAction() {
        // The canvas is read right away on the calling thread, unlike most editor actions here,
        // which defer their work.
        if (editorCookie == null) return;
        VectorCanvas canvas = editorCookie.getVectorCanvas();

        PreviewPane previewPane = new PreviewPane();
        PreviewFrame frame = new PreviewFrame();
        frame.setLayout(new BorderLayout());
        frame.add("Center", previewPane);
        // The frame is made visible before it is packed and centered, and the pane receives the
        // document only after all of this.
        frame.setVisible(true);
        frame.pack();
        WindowUtilities.centerWindow(frame);

        previewPane.setSVGDocument(canvas.getSVGDocument());
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(PreviewAction.class, "CTL_PreviewAction");
    }

    @Override
    protected String iconResource() {
        return NbBundle.getMessage(PreviewAction.class, "ICON_PreviewAction");
    }

    /**
     * A JFrame for displaying SVG preview; its title follows the saves of its document.
     */
    private class PreviewFrame extends JFrame {

        /** the editor of the previewed document */
        private SVGEditorCookie previewCookie = editorCookie;

        /**
         * This is kept in a field so that dispose removes the same instance that the constructor
         * registered.
         */
        private SVGEditorSupportListener editorSupportListener;

        public PreviewFrame() {
            editorSupportListener = new SVGEditorSupportListenerAdapter() {

                @Override
                public void documentSaved(SVGEditorSupportEvent evt) {
                    // The registry is shared by all editors, so saves of other documents are
                    // filtered out by comparing the event source with the captured editor.
                    if (evt.getSource() == previewCookie) {
                        updateFrameTitle();
                    }
                }
            };

            // The listener stays registered for the frame's whole lifetime; dispose is the only
            // place that removes it.
            SVGEditorSupport.getListenerRegistry().addListener(editorSupportListener);

            // Closing the window calls dispose, which is where the listener is unregistered.
            this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            setIconImage(WindowManager.getDefault().getMainWindow().getIconImage());
            updateFrameTitle();
        }

        @Override
        public void dispose() {
            // The listener is removed before the frame's resources are released.
            SVGEditorSupport.getListenerRegistry().removeListener(editorSupportListener);
            super.dispose();
        }

        /**
         * Update the frame title with
         * <code>SVGDataObject.getNodeDelegate().getDisplayName()</code> 
         */
        private void updateFrameTitle() {
            // Without an editor the title is left unchanged.
            if (previewCookie == null) return;

            // For example, a document displayed as "drawing.svg" gives a title of "drawing.svg - "
            // followed by the localized preview label.
            SVGDataObject dataObject = previewCookie.getSVGDataObject();
            String title =  dataObject.getNodeDelegate().getDisplayName();
            setTitle(title + " - " + NbBundle.getMessage(PreviewAction.class, "CTL_PreviewTitle.Text")); // NOI18N
        }
    }
}
