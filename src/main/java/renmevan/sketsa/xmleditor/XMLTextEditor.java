package renmevan.sketsa.xmleditor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JEditorPane;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Element;
import javax.swing.text.StyledEditorKit;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;

import renmevan.sketsa.options.CodeColoringOptions;
import renmevan.swing.text.xml.XMLDocument;

import org.openide.util.WeakListeners;

/**
 * The text editor of the XML/SVG Source Editor. Its document is an XMLDocument coloured with
 * the fonts and foregrounds of CodeColoringOptions, following their changes. The undo history
 * starts after the text is first set; each later setText is undone in one step.
 */
public class XMLTextEditor extends JEditorPane {
    
    /**
     * Holds only the edits made after the first setText.
     */
    private UndoManager undoManager = new UndoManager();
    
    /** Gathers the edits of one setText, null outside setText */
    private CompoundEdit textEdit;
    
    private boolean textSet = false;
    
    /** Kept here because the options hold it only weakly */
    private PropertyChangeListener optionsListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            updateSyntaxStyles();
        }
    };
    
    /** Creates a new XMLTextEditor */
    public XMLTextEditor() {
        setEditorKit(new StyledEditorKit());
        setDocument(new XMLDocument());
        
        // found text stays highlighted while the find dialog has the focus
        int blinkRate = getCaret().getBlinkRate();
        setCaret(new DefaultCaret() {
            public void setSelectionVisible(boolean visible) {
                // The argument is ignored, so the selection stays drawn when the editor loses the
                // focus.
                super.setSelectionVisible(true);
            }
        });
        // The new caret has its own blink rate, so the old caret's rate is carried over.
        getCaret().setBlinkRate(blinkRate);
        
        getDocument().addUndoableEditListener(new UndoableEditListener() {
            public void undoableEditHappened(UndoableEditEvent e) {
                // While setText runs, edits gather into one compound edit. Before the first
                // setText nothing is recorded, so loading the text cannot be undone.
                if (textEdit != null) {
                    textEdit.addEdit(e.getEdit());
                } else if (textSet) {
                    undoManager.addEdit(e.getEdit());
                }
            }
        });
        
        CodeColoringOptions opts = CodeColoringOptions.getInstance();
        // WeakListeners keeps the options from holding this editor alive. The optionsListener
        // field keeps the listener alive as long as the editor is.
        opts.addPropertyChangeListener(WeakListeners.propertyChange(optionsListener, opts));
        updateSyntaxStyles();
    }
    
    /** Takes the fonts and foregrounds of CodeColoringOptions into the document */
    private void updateSyntaxStyles() {
        CodeColoringOptions opts = CodeColoringOptions.getInstance();
        // The editor font comes from the "default" syntax.
        setFont(opts.getSyntaxFont("default"));
        ((XMLDocument)getDocument()).setSyntaxStyles(opts.getSyntaxFontMap(), opts.getSyntaxForegroundMap());
    }
    
    public void setText(String text) {
        // one replace, so that the text is restyled once and not once per block read by the kit
        textEdit = new CompoundEdit();
        try {
            ((XMLDocument)getDocument()).replace(0, getDocument().getLength(), text, null);
        } catch (BadLocationException ex) {
            // the range is the whole text, which is always valid
        } finally {
            // The edit is ended before it reaches the undo manager. The first setText is dropped,
            // and only later ones become undo steps.
            textEdit.end();
            if (textSet) {
                undoManager.addEdit(textEdit);
            }
            textSet = true;
            // Back to null, so typing after this goes straight to the undo manager.
            textEdit = null;
        }
    }
    
    /**
     * Moves the caret to the start of a line.
     * @param line the zero-based line; past the last line it goes to the last one
     */
    public void gotoLine(int line) {
        Element root = getDocument().getDefaultRootElement();
        line = Math.min(line, root.getElementCount() - 1);
        setCaretPosition(root.getElement(line).getStartOffset());
    }
    
    public void undo() {
        // Does nothing when there is nothing to undo, instead of letting the manager throw.
        if (undoManager.canUndo()) {
            undoManager.undo();
        }
    }
    
    public void redo() {
        // Does nothing when there is nothing to redo, instead of letting the manager throw.
        if (undoManager.canRedo()) {
            undoManager.redo();
        }
    }
}
