package renmevan.sketsa.canvas.text;

import java.lang.ref.SoftReference;
import java.text.AttributedCharacterIterator;
import java.util.Map;

import javax.swing.event.EventListenerList;
import javax.swing.text.BadLocationException;

import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.canvas.event.TextEvent;
import renmevan.sketsa.canvas.event.TextListener;

import org.apache.batik.gvt.TextNode;
import org.apache.batik.gvt.text.GVTAttributedCharacterIterator;
import org.w3c.dom.svg.SVGElement;
import org.w3c.dom.svg.SVGTextElement;

/**
 * The text of an SVG text element, seen as a sequence of characters. The
 * offsets are those of the AttributedCharacterIterator of the rendered TextNode.
 */
public abstract class TextDocument {
    
    /** The attribute that holds a SoftReference to the element of a character run */
    protected static final AttributedCharacterIterator.Attribute TEXT_COMPOUND_ID = 
            GVTAttributedCharacterIterator.TextAttribute.TEXT_COMPOUND_ID;
    
    /** The canvas */
    protected VectorCanvas canvas;
    
    /** The text element being edited, null when not editing */
    protected SVGTextElement element;
    
    /** A list of event listener */
    private EventListenerList listenerList = new EventListenerList();
    
    public TextDocument() {
    }
    
    public void setVectorCanvas(VectorCanvas canvas) {
        this.canvas = canvas;
    }
    
    /**
     * Sets the text element to be edited
     * @param element the SVGTextElement or null
     */
    public void setSVGTextElement(SVGTextElement element) {
        this.element = element;
    }
    
    public SVGTextElement getSVGTextElement() {
        return element;
    }
    
    /** Returns the character iterator of the rendered text */
    private AttributedCharacterIterator getIterator() {
        // The element must be set, and it must be rendered as a TextNode. Otherwise the cast or
        // the call fails.
        TextNode textNode = (TextNode) canvas.getModel().getGraphicsNode(element);
        return textNode.getAttributedCharacterIterator();
    }
    
    /**
     * Returns the number of characters of the text
     * @return the length
     */
    public int getLength() {
        AttributedCharacterIterator aci = getIterator();
        // The count comes from the rendered text, so it follows the layout of the element, not its
        // DOM text length.
        return aci.getEndIndex() - aci.getBeginIndex();
    }
    
    /**
     * Returns the element (text or tspan) that holds the character at offset.
     * The offset at the end of the text gives the element of the last character.
     * @param offset the character offset
     * @return the SVGElement or null
     */
    public SVGElement getSVGElement(int offset) {
        if (element == null) {
            return null;
        }
        AttributedCharacterIterator aci = getIterator();
        // A caret after the last character maps to that character's element. On empty text, the
        // decremented offset falls below the begin index, and null is returned.
        if (offset == aci.getEndIndex()) {
            offset--;
        }
        if (offset < aci.getBeginIndex() || offset >= aci.getEndIndex()) {
            return null;
        }
        aci.setIndex(offset);
        SoftReference ref = (SoftReference) aci.getAttribute(TEXT_COMPOUND_ID);
        if (ref == null) {
            return null;
        }
        // The reference is soft, so the element may already have been cleared, and then null is
        // returned.
        return (SVGElement) ref.get();
    }
    
    public void addTextListener(TextListener listener) {
        listenerList.add(TextListener.class, listener);
    }
    
    public void removeTextListener(TextListener listener) {
        listenerList.remove(TextListener.class, listener);
    }
    
    /** Notifies the listeners that text was inserted */
    protected void fireInsertUpdate(TextEvent evt) {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first
        for (int i = listeners.length-2; i >= 0; i-=2) {
            // EventListenerList stores pairs of class and listener; the even slots hold the class
            // and the odd slots the listener. Listeners are called from the last added to the
            // first.
            if (listeners[i] == TextListener.class) {
                ((TextListener)listeners[i+1]).insertUpdate(evt);
            }
        }
    }
    
    /** Notifies the listeners that text was removed */
    protected void fireRemoveUpdate(TextEvent evt) {
        // Same pair walk as fireInsertUpdate: last added listener first.
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length-2; i >= 0; i-=2) {
            if (listeners[i] == TextListener.class) {
                ((TextListener)listeners[i+1]).removeUpdate(evt);
            }
        }
    }
    
    /** Notifies the listeners that text attributes were changed */
    protected void fireChangedUpdate(TextEvent evt) {
        // Same pair walk as fireInsertUpdate: last added listener first.
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length-2; i >= 0; i-=2) {
            if (listeners[i] == TextListener.class) {
                ((TextListener)listeners[i+1]).changedUpdate(evt);
            }
        }
    }
    
    /**
     * Inserts a string at offset
     * @exception BadLocationException if the offset is invalid
     */
    public abstract void insertString(int offset, String str) throws BadLocationException;
    
    /**
     * Removes len characters from offset
     * @exception BadLocationException if the range is invalid
     */
    public abstract void remove(int offset, int len) throws BadLocationException;
    
    /**
     * Replaces len characters from offset with str
     * @exception BadLocationException if the range is invalid
     */
    public abstract void replace(int offset, int len, String str) throws BadLocationException;
    
    /**
     * Starts a new line at offset
     * @exception BadLocationException if the offset is invalid
     */
    public abstract void insertNewLine(int offset) throws BadLocationException;
    
    /**
     * Sets the style properties of a range of characters
     * @param attrMap property name to value
     * @exception BadLocationException if the range is invalid
     */
    public abstract void setCharacterAttributes(int offset, int length, Map<String, String> attrMap) 
            throws BadLocationException;
}
