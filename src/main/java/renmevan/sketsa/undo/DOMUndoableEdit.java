package renmevan.sketsa.undo;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * The undoable edit of one DOM mutation event, made by {@link DOMUndoManager}. The arguments
 * are those of the <code>MutationEvent</code>:
 * <ul>
 * <li>DOMAttrModified: target is the element, relatedNode the Attr;</li>
 * <li>DOMNodeInserted: target is the inserted node, relatedNode its parent;</li>
 * <li>DOMNodeRemoved: target is the node being removed, relatedNode its parent;</li>
 * <li>DOMCharacterDataModified: target is the character data node.</li>
 * </ul>
 * Undo and redo change the DOM back and forth, and fire mutation events again; the manager does
 * not record those. An attribute is set back under the name of its Attr (e.g. "xlink:href"),
 * not attrName: for setAttributeNS Batik gives only the local name there, which would drop the
 * prefix.
 */
public class DOMUndoableEdit extends AbstractUndoableEdit {
    
    private String type;
    private Node target;
    private Node relatedNode;
    private String prevValue;
    private String newValue;
    private short attrChange;
    /** The next sibling of the inserted or removed node, where it is put back */
    private Node nextSibling;
    
    /**
     * The attrName argument is not kept; the name is read from the Attr in relatedNode instead.
     * The edit has to be built while the event is being handled, when the node is still at the
     * place it is put back to.
     */
    public DOMUndoableEdit(String type, Node target, Node relatedNode, String prevValue,
            String newValue, String attrName, short attrChange) {
        this.type = type;
        this.target = target;
        this.relatedNode = relatedNode;
        this.prevValue = prevValue;
        this.newValue = newValue;
        this.attrChange = attrChange;
        // DOMNodeInserted fires after the insertion and DOMNodeRemoved before the removal, so
        // either way the node is still in place now
        this.nextSibling = target.getNextSibling();
    }
    
    @Override
    public void undo() throws CannotUndoException {
        // super.undo() throws CannotUndoException if the edit cannot be undone now, before the DOM
        // is touched.
        super.undo();
        if (type.equals("DOMAttrModified")) {
            // An added attribute is undone by removing it. A modified or removed one is undone by
            // setting prevValue back.
            if (attrChange == MutationEvent.ADDITION) {
                removeAttribute();
            } else {
                setAttribute(prevValue);
            }
        } else if (type.equals("DOMNodeInserted")) {
            relatedNode.removeChild(target);
        } else if (type.equals("DOMNodeRemoved")) {
            // A null nextSibling, meaning the node was the last child, makes insertBefore append
            // at the end.
            relatedNode.insertBefore(target, nextSibling);
        } else if (type.equals("DOMCharacterDataModified")) {
            target.setNodeValue(prevValue);
        }
    }
    
    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        if (type.equals("DOMAttrModified")) {
            // Redo mirrors undo: a removal removes the attribute again, and an addition or
            // modification sets newValue.
            if (attrChange == MutationEvent.REMOVAL) {
                removeAttribute();
            } else {
                setAttribute(newValue);
            }
        } else if (type.equals("DOMNodeInserted")) {
            relatedNode.insertBefore(target, nextSibling);
        } else if (type.equals("DOMNodeRemoved")) {
            relatedNode.removeChild(target);
        } else if (type.equals("DOMCharacterDataModified")) {
            target.setNodeValue(newValue);
        }
    }
    
    private void setAttribute(String value) {
        String ns = relatedNode.getNamespaceURI();
        if (ns == null) {
            ((Element)target).setAttribute(relatedNode.getNodeName(), value);
        } else {
            ((Element)target).setAttributeNS(ns, relatedNode.getNodeName(), value);
        }
    }
    
    private void removeAttribute() {
        // Without a namespace the qualified name is used. removeAttributeNS takes the local name,
        // while setAttributeNS above takes the qualified one.
        String ns = relatedNode.getNamespaceURI();
        if (ns == null) {
            ((Element)target).removeAttribute(relatedNode.getNodeName());
        } else {
            ((Element)target).removeAttributeNS(ns, relatedNode.getLocalName());
        }
    }
}
