package renmevan.sketsa.canvas.text;

import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import renmevan.sketsa.canvas.VectorCanvas;

import org.apache.batik.gvt.TextNode;
import org.w3c.dom.svg.SVGTextElement;

/**
 * Abstract class for text editor
 *
 */
public abstract class TextEditor
{
    /** Current handled canvas */
    protected VectorCanvas canvas;
    
    /** The text node */
    protected TextNode textNode;
    
    /** The text editing caret */
    protected TextCaret caret;
    
    /** The underlying text handled by this document */
    protected TextDocument document;
    
    /** A flag whether the editor is active or not */
    protected boolean editable;    
    
    /** Default constructor */
    public TextEditor()
    {        
    }
    
    /** Called to cause a paint to happen */
    public void paint(Graphics2D g2d)
    {
        // Nothing is drawn while not editing, so a stopped caret leaves no marks.
        if (isEditable() == false) return;
        
        caret.paint(g2d);
    }
        
    /** Sets the canvas */
    public void setVectorCanvas(VectorCanvas canvas)
    {
        // The canvas is assigned before stopEdit, which uses it to clear the selection.
        this.canvas = canvas;
        document.setVectorCanvas(canvas);  
        // Switching canvas always ends any edit in progress.
        stopEdit();
    }
    
    /** Stop editing the current text element. */
    public abstract void stopEdit();
    
    /** To start editing. */
    public abstract void startEdit();

    /** To indicate that the editor has a text element to be edited */
    public void setSVGTextElement(SVGTextElement element)
    {
        // This only chooses the element; startEdit must still be called to build the caret and
        // bounds.
        document.setSVGTextElement(element);
    }
    
    /** Get the text document */
    public TextDocument getDocument()
    {
        return document;
    }
    
    /** Get the caret */
    public TextCaret getCaret()
    {
        return caret;
    }
        
    /** Returns the editable flag */
    public boolean isEditable()
    {
        return editable;
    }
    
    
    /** Invoked when a key has been pressed */
    public void keyPressed(KeyEvent evt) {}
    
    /** Invoked when a key has been released */
    public void keyReleased(KeyEvent evt) {}
    
    /** Invoked when a key has been typed */
    public void keyTyped(KeyEvent evt) {}
    
    /** Invoked when the mouse button has been clicked (pressed and released) */
    public void mouseClicked(MouseEvent evt) {}
        
    /** Invoked when the mouse enters the wind of component */
    public void mouseEntered(MouseEvent evt) {}
        
    /** Invoked when the mouse exits the wind of component */
    public void mouseExited(MouseEvent evt) {}
    
    /** Invoked when the mouse button is pressed */
    public void mousePressed(MouseEvent evt) {}

    /** 
      * Invoked when the mouse button has been released.
      */    
    public void mouseReleased(MouseEvent evt) {}
    
    /** 
      * Invoked when the mouse button has been moved (without any button being pressed ).
      */    
    public void mouseMoved(MouseEvent evt) {}
    
    /** 
      * Invoked when the mouse is dragged.
      */    
    public void mouseDragged(MouseEvent evt) {}    
}
