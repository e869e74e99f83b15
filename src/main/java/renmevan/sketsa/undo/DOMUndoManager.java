package renmevan.sketsa.undo;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.EventListenerList;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;

import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;
import org.w3c.dom.svg.SVGDocument;

/**
 * A DOMUndoManager keeps track of a set {@link DOMUndoableEdit}, {@link CompoundEdit},
 * which can be undone and/or redone.
 * The model is that a sequential set of edits has been performed,
 * all of which can be undone in a single "undo". If an "undo" is performed
 * and an "undoableEditHappened" message is subsequently received,
 * any remaining "redoable" edits are discarded before the newly undoable
 * edit is remembered.
 */
public class DOMUndoManager extends UndoManager {

    /** List of events that are undoable  */
    protected List<Entry> undoList;

    /** List of events that are redo */
    protected List<Entry> redoList;

    /** Current CompoundEdit entry */
    protected Entry currentEntry;

    /** The size limit on undoable events */
    protected int limit;

    /** Registered listeners */
    protected EventListenerList listenerList;

    /** Flag is true when end */
    protected boolean end = true;

    /** Flag to indicate undo/redo is in-progress */
    protected boolean inProgress = false;

    /** SVGDocument to observe */
    protected SVGDocument document;

    /** The DOM EventListener */
    protected EventListener domListener;

   /** Constructs a new DOMUndoManager with the default capacity/limit 100 */
    public DOMUndoManager() {
        this(100);
    }

    /** Constructs a new DOMUndoManager with given capacity/limit */
    public DOMUndoManager(int limit) {
        listenerList = new EventListenerList();
        this.limit = limit;
        // This is only the initial capacity. The limit is enforced in end() and setLimit().
        undoList = new ArrayList<Entry>(limit);
        redoList = new ArrayList<Entry>(limit);
        // A single listener instance is kept, so removeEventListener can match the exact object
        // that was added.
        domListener = new EventListener() {
            public void handleEvent(Event evt) {
                domNodeHandleEvent(evt);
            }
        };
    }

    /** Adds a <code>UndoableEditListener</code>. */
    public void addUndoableEditListener(UndoableEditListener l) {
        listenerList.add(UndoableEditListener.class, l);
    }

    /** Removes an UndoableEditListener. */
    public void removeUndoableEditListener(UndoableEditListener l) {
        listenerList.remove(UndoableEditListener.class, l);
    }

    /** Notify all listeners that have registered interest for
     * notification on this event type.
     *
     * @see EventListenerList
     */
    protected void fireUndoableEditHappened() {
        Object[] listeners = listenerList.getListenerList();
        // The event carries currentEntry's edit, so this must run before currentEntry is cleared;
        // end() relies on that order.
        UndoableEditEvent event = new UndoableEditEvent(this, currentEntry.getCompoundEdit());

        // Process the listeners last to first
        for(int i = listeners.length - 2 ; i >= 0 ; i-=2) {
            if (listeners[i] == UndoableEditListener.class) {
                ((UndoableEditListener)listeners[i+1]).undoableEditHappened(event);
            }
        }
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int l) {
        limit = l;
        // Lowering the limit drops the oldest entries from the front and kills them. The redo list
        // is left as is.
        while (undoList.size() > l) {
            Entry entry = undoList.remove(0);
            CompoundEdit edit = entry.getCompoundEdit();
            edit.die();
        }
    }

    /**
     * Mutations between start() and end() are grouped into one compound edit. Calling start()
     * again before end() drops the open entry.
     */
    public void start(String name) {
        end = false;
        ExtendedCompoundEdit compoundEdit = new ExtendedCompoundEdit();
        currentEntry = new Entry(name, compoundEdit);
    }

    public void end() {
        // Calling end() without start(), or twice, does nothing.
        if (end) return;
        end = true;
        ExtendedCompoundEdit compoundEdit = (ExtendedCompoundEdit)currentEntry.getCompoundEdit();
        compoundEdit.end();
        // The redo list is cleared before the event, so listeners see canRedo() false. Empty
        // groups are not recorded, keep the redo list and fire no event.
        if (compoundEdit.size() > 0) { // check if has something
            redoList.clear();
            undoList.add(currentEntry);
            fireUndoableEditHappened();
        }
        currentEntry = null;
        // Oldest entries go first. With limit 100 and 101 entries, entry 0 is removed and killed.
        while (undoList.size() > limit) {
            Entry entry = undoList.remove(0);
            CompoundEdit edit = entry.getCompoundEdit();
            edit.die();
        }
    }

    /**
     * Drops the open group. Mutations already applied to the DOM stay and are not undone.
     */
    public void cancel() {
        end = true;
        currentEntry = null;
    }

    public void discardAllEdits() {
        undoList.clear();
        redoList.clear();
        end = true;
        inProgress = false;
    }

    public boolean canUndo() {
        return !undoList.isEmpty();
    }

    public boolean canRedo() {
        return !redoList.isEmpty();
    }

    /**
     * inProgress stops the DOM listener from recording the mutations that undo itself causes;
     * finally resets it even if undo throws.
     */
    public synchronized void undo() throws CannotUndoException {

        if (!canUndo()) {
            throw new CannotUndoException();
        }

        inProgress = true;
        try {
            // The newest entry sits at the end of the list.
            Entry entry = undoList.remove(undoList.size() - 1);
            CompoundEdit edit = entry.getCompoundEdit();
            edit.undo();
            redoList.add(entry);
        } finally {
            inProgress = false;
        }
    }

    public synchronized void redo() throws CannotRedoException {

        if (!canRedo()) {
            throw new CannotRedoException();
        }

        inProgress = true;
        try {
            Entry entry = redoList.remove(redoList.size() - 1);
            CompoundEdit edit = entry.getCompoundEdit();
            edit.redo();
            undoList.add(entry);
        } finally {
            inProgress = false;
        }
    }

    /**
     * Sets the <code>SVGDocument</code> on which to
     * observe mutation.
     *
     * @param doc the <code>SVGDocument</code>
     */
    public void setSVGDocument(SVGDocument doc) {
        // Moves the listener from the old root element to the new one; null only detaches.
        SVGDocument old = document;
        if (old != null) {
            removeDOMEventListener((EventTarget)old.getDocumentElement());
        }

        document = doc;
        if (document != null) {
            addDOMEventListener((EventTarget)document.getDocumentElement());
        }

    }

    public synchronized String getUndoOrRedoPresentationName() {
        if (end) {
            return getUndoPresentationName();
        }
        return getRedoPresentationName();
    }

    public synchronized String getUndoPresentationName() {
        // Returns a description of the undoable form of this edit.
        if (canUndo()) {
            Entry entry = undoList.get(undoList.size() - 1);
            return entry.getName();
        }

        // An empty string is returned when there is nothing to undo.
        return  "";
    }

    public synchronized String getRedoPresentationName() {
        // Returns a description of the redoable form of this edit.
        if (canRedo()) {
            Entry entry = redoList.get(redoList.size() - 1);
            return entry.getName();
        }

        return  "";
    }

    /**
     * Add the DOM event listener
     *
     * @param et the <code>EventTarget</code> on which the listeners are
     * placed
     *
     * @see #removeDOMEventListener(org.w3c.dom.events.EventTarget)
     */
    protected void addDOMEventListener(EventTarget et) {
        // Registered on the root element in the bubbling phase (useCapture false). These mutation
        // events bubble, so changes anywhere below the root reach the listener.
        et.addEventListener("DOMAttrModified", domListener, false);
        et.addEventListener("DOMNodeInserted", domListener, false);
        et.addEventListener("DOMNodeRemoved", domListener, false);
        et.addEventListener("DOMCharacterDataModified", domListener, false);
    }


    /**
     * Remove the DOM event listener
     *
     * @param et the <code>EventTarget</code>
     *
     * @see #addDOMEventListener(org.w3c.dom.events.EventTarget) 
     */
    protected void removeDOMEventListener(EventTarget et) {
        // The types and capture flag must match addDOMEventListener, or the listener stays
        // attached.
        et.removeEventListener("DOMAttrModified", domListener, false);
        et.removeEventListener("DOMNodeInserted", domListener, false);
        et.removeEventListener("DOMNodeRemoved", domListener, false);
        et.removeEventListener("DOMCharacterDataModified", domListener, false);
    }


    /**
     * DOM Node Event handler
     *
     * @param evt DOM Event
     */
    protected void domNodeHandleEvent(Event evt) {
        // This check comes first. Outside start()/end() currentEntry is null, so it also guards
        // the use of currentEntry below.
        if (end) return;        // don't record normal flow event

        // Skip the event if it is generated by the undo/redo operation
        if (inProgress) return;

        // The cast holds because only mutation event types are registered.
        MutationEvent me = (MutationEvent)evt;
        EventTarget et = me.getTarget();

        DOMUndoableEdit edit = new DOMUndoableEdit(me.getType(), (Node)et, me.getRelatedNode(),
            me.getPrevValue(), me.getNewValue(), me.getAttrName(), me.getAttrChange());

        CompoundEdit compoundEdit = currentEntry.getCompoundEdit();
        compoundEdit.addEdit(edit);
    }


    /**
     * An entry pairs a display name with the compound edit holding its mutations.
     */
    public class Entry {
        
        private String name;

        /** the name short version considering white space */
        private String shortName;

        private CompoundEdit edit;
        
        public Entry(String name, CompoundEdit edit) {
            this.name = name;
            this.edit = edit;

            if (name != null) {
                int i = name.indexOf(' ');
                // Example: "Move Element" gives "Move...  ". "Move" or "Move " gives name + two
                // spaces. A null name leaves shortName null.
                if (i != -1 && i < (name.length() - 1)) {
                    shortName = name.substring(0, i) + "...  ";
                } else {
                    shortName = name + "  ";
                }
            }
        }

        public String getName() {
            return name;
        }

        @Deprecated
        public String getShortName() {
            return shortName;
        }

        public CompoundEdit getCompoundEdit() {
            return edit;
        }
    }

    /**
     * Exposes the edit count through CompoundEdit's protected edits vector, which end() uses to
     * skip empty groups.
     */
    public class ExtendedCompoundEdit extends CompoundEdit {

        public ExtendedCompoundEdit() { }

        public int size() {
            return this.edits.size();
        }
        
    }
}
