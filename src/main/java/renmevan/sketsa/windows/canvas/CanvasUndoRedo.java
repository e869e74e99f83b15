package renmevan.sketsa.windows.canvas;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.event.ChangeListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.canvas.text.TextEditor;
import renmevan.sketsa.undo.DOMUndoManager;
import renmevan.sketsa.util.DOMUtilities;

import org.openide.awt.UndoRedo;
import org.openide.util.ChangeSupport;

public class CanvasUndoRedo implements UndoRedo {

    protected DOMUndoManager undoManager;
    
    protected VectorCanvas canvas;
    
    protected ChangeSupport changeSupport;

    public CanvasUndoRedo(VectorCanvas canvas) {
        this.canvas = canvas;
        undoManager = canvas.getUndoManager();
        changeSupport = new ChangeSupport(this);

        // Every edit added to the manager fires a change so undo and redo actions refresh their
        // enabled state.
        undoManager.addUndoableEditListener(new UndoableEditListener() {

            public void undoableEditHappened(UndoableEditEvent evt) {
                changeSupport.fireChange();
            }
        });
        // a new document (Revert) comes without the edits of the old one
        canvas.addPropertyChangeListener(VectorCanvas.DOCUMENT_PROPERTY, new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                changeSupport.fireChange();
            }
        });
    }

    public void addChangeListener(ChangeListener l) {
        changeSupport.addChangeListener(l);
    }

    public void removeChangeListener(ChangeListener l) {
        changeSupport.removeChangeListener(l);
    }

    public boolean canUndo() {
        return undoManager.canUndo();
    }

    public boolean canRedo() {
        return undoManager.canRedo();
    }

    /**
     * The edit is undone first; then any text edit in progress is stopped, the selection cleared,
     * and the tool set again so they do not refer to elements the undo changed.
     */
    public synchronized void undo() throws CannotUndoException {
        undoManager.undo();
        
        TextEditor textEditor = canvas.getTextEditor();
        if (textEditor.isEditable()) {
            textEditor.stopEdit();
        }
        canvas.getCanvasSelection().clearSelection();
        canvas.setTool(canvas.getTool());
        // the users of a changed gradient, filter, marker or pattern are rebuilt
        DOMUtilities.updateReferences(canvas.getSVGDocument(), "url(#");
        canvas.refresh();
        // the undo and redo actions refresh their enabled state on this change
        changeSupport.fireChange();
    }

    public synchronized void redo() throws CannotRedoException {
        undoManager.redo();
        
        if (canvas.getTextEditor().isEditable()) {
            canvas.getTextEditor().stopEdit();
        }
        canvas.getCanvasSelection().clearSelection();
        canvas.setTool(canvas.getTool());
        // the users of a changed gradient, filter, marker or pattern are rebuilt
        DOMUtilities.updateReferences(canvas.getSVGDocument(), "url(#");
        canvas.refresh();
        // the undo and redo actions refresh their enabled state on this change
        changeSupport.fireChange();
    }

    /**
     * An empty name is returned, so no edit description is shown in undo and redo labels.
     */
    public synchronized String getUndoPresentationName() {
        return "";
    }

    public synchronized String getRedoPresentationName() {
        return "";
    }
}
