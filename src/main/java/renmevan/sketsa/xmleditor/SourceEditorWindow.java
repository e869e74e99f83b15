package renmevan.sketsa.xmleditor;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.options.SourceEditorOptions;

import org.w3c.dom.svg.SVGDocument;

/**
 * Main XML/SVG Source Editor class
 */
public class SourceEditorWindow extends JDialog {
    
    private static ResourceBundle bundle = ResourceBundle.getBundle(SourceEditorWindow.class.getName());
    
    private SourceEditorPane editorPane;
    
    /** Creates new SourceEditorWindow */
    public SourceEditorWindow(Frame parent, boolean modal) {
        super(parent, modal);
        
        // closing is handled by onWindowClosing
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        
        JPanel contentPane = (JPanel)this.getContentPane();
        contentPane.setLayout(new BorderLayout());
        
        // load dimension and location from user preferences
        SourceEditorOptions opts = SourceEditorOptions.getInstance();
        final Rectangle bounds = opts.getBounds();
        int x = bounds.x;
        int y = bounds.y;
        int width = bounds.width;
        int height = bounds.height;
        
        // avoid invalid location
        if (x < 0 || y < 0) {
            setSize(width, height);
            setLocationRelativeTo(parent);
        } else {
            setBounds(x, y, width, height);
        }
        
        this.editorPane = new SourceEditorPane();
        contentPane.add(editorPane, BorderLayout.CENTER);
        
        // handle window closing
        final WindowListener windowListener = new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                onWindowClosing(evt);
            }
        }; 
        
        this.addWindowListener(windowListener);
       
        // set find and replace history
        editorPane.setFindTextHistory(opts.getFindList());
        editorPane.setReplaceTextHistory(opts.getReplaceList());
    }
    
    public void setVectorCanvas(VectorCanvas canvas) {
        this.editorPane.setVectorCanvas(canvas);
    }
    
    private void saveSettings() {
        // save window bounds in preferences
        final Rectangle rect = this.getBounds();
        SourceEditorOptions opts = SourceEditorOptions.getInstance();
        opts.setBounds(rect);
        
        // save replace and find list (history)
        opts.setFindReplaceList(editorPane.getFindTextHistory(), editorPane.getReplaceTextHistory());
    }
    
    /** WindowListener event handler slot -- performs cleanup on exit */
    private void onWindowClosing(WindowEvent e) {
        boolean close = true;
        
        if (editorPane.isModified()) {
            Object[] options = {
                bundle.getString("MSG_ConfirmSourceModified.ApplyOption.Text"),
                bundle.getString("MSG_ConfirmSourceModified.DiscardOption.Text"),
                bundle.getString("MSG_ConfirmSourceModified.CancelOption.Text")
            };

            // Option indices follow the array order: 0 apply, 1 discard, 2 cancel; closing the
            // prompt returns -1, which cancels as 2 does.
            int choice = JOptionPane.showOptionDialog(this, bundle.getString("MSG_ConfirmSourceModified.Text"),
                bundle.getString("MSG_ConfirmSourceModified.Title"),
                JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);

            // If applying fails, the window stays open so the edits are not lost.
            if (choice == 0) { // apply changes first, and then close
                SVGDocument doc = editorPane.apply();
                if (doc == null) {
                    close = false; // can't apply changes => no exit
                }
            } else if (choice == 1) { // discard changes and close
                close = true;
            } else if (choice == 2 || choice == JOptionPane.CLOSED_OPTION) { // cancel
                close = false;
            }
        }
        
        if (close) {
            // save window settings to user preferences
            this.saveSettings();
            
            this.setVisible(false);
            // After this the window cannot be used again; any later call that reaches editorPane
            // would fail with a null reference.
            this.editorPane = null;
            this.dispose();
        }
    }    

}
