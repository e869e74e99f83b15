package renmevan.sketsa.canvas.text;

import java.awt.Shape;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;

import renmevan.sketsa.canvas.event.TextAdapter;
import renmevan.sketsa.canvas.event.TextEvent;
import renmevan.sketsa.canvas.event.TextListener;

import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.gvt.TextNode;
import org.apache.batik.gvt.renderer.StrokingTextPainter;
import org.apache.batik.gvt.text.TextHit;
import org.apache.batik.gvt.text.TextSpanLayout;
import org.apache.batik.xml.XMLUtilities;
import org.w3c.dom.svg.SVGElement;

/**
 * Default implementation of text editor
 *
 */
public class DefaultTextEditor extends TextEditor
{
    /** The latest pointer position */
    private int newX, newY;
    
    /** The ununified text bounding box */
    private Rectangle2D bounds = new Rectangle2D.Double();
    
    /** The current SVG Text element being processed */
    private SVGElement currentElement;
    
    /** The last key code being pressed */
    private int keyCodePressed;    
    
    /** Creates a new instance of DefaultTextEditor */
    public DefaultTextEditor()
    {
        // The caret and document are created before listeners are attached so both callbacks can
        // be wired in the constructor; canvas and text node stay unset until setVectorCanvas and
        // startEdit.
        caret = new TextCaret();
        document = new DefaultTextDocument();
        
        // Document changes are routed back into this editor so each edit repaints the union of the
        // old and new text bounds.
        TextListener textListener = new TextAdapter()
        {
            public void changedUpdate(TextEvent evt)
            {
                DefaultTextEditor.this.textChangedUpdate(evt);
            }
            
            public void insertUpdate(TextEvent evt)
            {
                DefaultTextEditor.this.textInsertUpdate(evt);
            }
            
            public void removeUpdate(TextEvent evt)
            {
                DefaultTextEditor.this.textRemoveUpdate(evt);
            }
            
        };
        document.addTextListener(textListener);
        
        // Every caret move is forwarded so the canvas selection can follow the element under the
        // dot.
        CaretListener caretListener = new CaretListener()
        {
            public void caretUpdate(CaretEvent evt)
            {
                DefaultTextEditor.this.textCaretUpdate(evt);
            }
        };
        caret.addCaretListener(caretListener);
    }

    //**************************************************************************
    // -- Start of methods that require implementation --
    //**************************************************************************
    
    /** Stops text editing */
    public void stopEdit()
    {
        // The flag is cleared first, so paint and textChangedUpdate treat the editor as inactive
        // for the rest of this method.
        editable = false;        
        currentElement = null;
        caret.setVisible(false);
        
        // The element is read before setSVGTextElement(null) clears it, so the just-edited text
        // stays selected on the canvas.
        SVGElement elt = document.getSVGTextElement();
        
        // set selection
        List<SVGElement> list = new ArrayList<SVGElement>(1);
        if (elt != null)
        {
            list.add(elt);
        }
        // An empty list is passed when no element was being edited, which clears the canvas
        // selection.
        canvas.getCanvasSelection().setSelectionList(list);
        
        // clear the edited element
        setSVGTextElement(null);
    }
    
    /** Starts text editing */
    public void startEdit()
    {
        SVGElement element = document.getSVGTextElement();
        
        // The cast assumes the element maps to a TextNode; caret placement below needs that node.
        textNode = (TextNode) canvas.getModel().getGraphicsNode(element);
        
        // prepare and turn on the caret
        caret.prepareCaret(canvas, textNode, 0);
        caret.setVisible(true);
        
        editable = true;
        
        // we calculate the ununified text bounding box
        GraphicsNode gn = canvas.getModel().getGraphicsNode(element);
        
        if (gn != null)
        {
            AffineTransform at = gn.getGlobalTransform();
            Shape shape = gn.getBounds();
            shape = at.createTransformedShape(shape);
            bounds = shape.getBounds();
        }
    }
    
    /** 
     * This method is doing hit test on the character on the painted text.
     *
     * @param x the x pointer position
     * @param y the y pointer position
     * @return The TextHit otherwise null if not found
     */    
    private TextHit hitTestChar(double x, double y)
    {        
       
        double [] srcPts = new double[2];
        double [] dstPts = new double[2];
        
        srcPts[0] = x;
        srcPts[1] = y;
        
        // Pointer coordinates are in component space, while text layouts are in user space, so the
        // point goes through the inverse canvas transform first.
        AffineTransform at = canvas.getTransform(true);

        try
        {
            // If the transform cannot be inverted, the forward transform is used unchanged and the
            // point is left unconverted.
            at = at.createInverse();
        }
        catch (NoninvertibleTransformException e)
        {
        }
                
        at.transform(srcPts, 0, dstPts, 0, 1);
        
        x = dstPts[0];
        y = dstPts[1];
                
        List textRuns = textNode.getTextRuns();
        
        // The first run whose layout bounds contain the point wins; a hit that lies outside its
        // run's bounds is ignored.
        for (int i=0; i < textRuns.size(); i++)
        {
            StrokingTextPainter.TextRun textRun = (StrokingTextPainter.TextRun)
                                                    textRuns.get(i);
            TextSpanLayout layout = textRun.getLayout();
            TextHit textHit = layout.hitTestChar((float) x, (float) y);
            
            if (textHit != null && layout != null)
            {
                Rectangle2D lBounds = layout.getBounds2D();
                
                if (lBounds != null)
                {
                    if (layout.getBounds2D().contains(x, y) == true)
                    {
                        return textHit;
                    }
                }
                // if it has null layout bound then it has an invalid text
            }
        }
        
        return null;
    }
    
    /** The caret position of a hit, after the last character on the trailing half of its glyph */
    private int getDot(TextHit textHit)
    {
        int index = textHit.getCharIndex();
        if (!textHit.isLeadingEdge() && index == document.getLength() - 1)
        {
            index++;
        }
        return index;
    }
    
    /** Invoked when a key has been pressed */
    public void keyPressed(KeyEvent evt)
    {
        // Consumed so the canvas does not also treat the key as a shortcut; the code is kept for
        // keyTyped.
        evt.consume();
        this.keyCodePressed = evt.getKeyCode();
    }
    
    /** Invoked when a key has been released */
    public void keyReleased(KeyEvent evt)
    {
        evt.consume();
        
        int keyCode = evt.getKeyCode();
        int modifiers = evt.getModifiersEx();
        
        if (keyCode == KeyEvent.VK_RIGHT || keyCode == KeyEvent.VK_KP_RIGHT)
        {
            // Only a plain Shift extends the selection; Shift together with any other modifier
            // moves the caret and drops the selection.
            if (modifiers == InputEvent.SHIFT_DOWN_MASK)
            {
                caret.moveDot(caret.getDot() + 1);
            }
            else
            {
                caret.setDot(caret.getDot() + 1);
            }
        }
        else if (keyCode == KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_KP_LEFT)
        {
            if (modifiers == InputEvent.SHIFT_DOWN_MASK)
            {
                caret.moveDot(caret.getDot() - 1);
            }
            else
            {
                caret.setDot(caret.getDot() - 1);
            }
        }
        else if (keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_KP_UP ||
                keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_KP_DOWN)
        {
            // up and down are ignored
        }
        else if (keyCode == KeyEvent.VK_DELETE)
        {
            int dot, mark, swap, len;
            
            dot = caret.getDot();
            mark = caret.getMark();
            try
            {
                if (dot == mark) // no selection, delete forward
                {
                    // With no selection, one character after the dot is removed; at the end of the
                    // text the document may throw, which is silently ignored.
                    document.remove(dot, 1);
                }
                else // delete selection
                {
                    // Dot and mark are ordered so remove always gets a start offset and a
                    // non-negative length; e.g. dot 7, mark 3 removes 4 characters from 3.
                    if (dot > mark)
                    {
                        swap = mark;
                        mark = dot;
                        dot = swap;
                    }
                    len = mark - dot;
                    document.remove(dot, len);
                }
                caret.setDot(dot);
            }
            catch (BadLocationException ex)
            {
            }
           
        }
        else if (keyCode == KeyEvent.VK_BACK_SPACE)
        {
            int dot, mark, swap, len, length;
            
            dot = caret.getDot();
            mark = caret.getMark();

            length = document.getLength();
            
            try
            {
                if (mark == dot) // no selection, delete back
                {
                    // The dot is moved to the character before the caret, clamped to the document
                    // length and to 0; e.g. dot 5 removes index 4, dot 0 removes nothing.
                    dot = dot > length ? length : dot - 1;
                    len = dot < 0 ? 0 : 1;
                    dot = dot < 0 ? 0 : dot;
                    document.remove(dot, len);
                }
                else // delete selection
                {
                    if (dot > mark)
                    {
                        swap = mark;
                        mark = dot;
                        dot = swap;
                    }
                    len = mark - dot;
                    document.remove(dot, len);
                }
                caret.setDot(dot);
            }
            catch (BadLocationException ex)
            {
            }
            
        }
        else if (keyCode == KeyEvent.VK_ENTER)
        {
            int dot;
            dot = caret.getDot();
            try
            {
                // The caret is set back to the same offset after the line break is inserted.
                document.insertNewLine(dot);
                caret.setDot(dot);
            }
            catch (BadLocationException ex)
            {
            }
        }        
        
    }
    
    /** Invoked when a key has been typed */
    public void keyTyped(KeyEvent evt)
    {
        // when the existing typed key is DEL, backspace, ESC, ENTER (handled in keyReleased)
        if (keyCodePressed == KeyEvent.VK_DELETE || keyCodePressed == KeyEvent.VK_BACK_SPACE
                  || keyCodePressed == KeyEvent.VK_ESCAPE || keyCodePressed == KeyEvent.VK_ENTER)
        {
            return;
        }
        
        char keyChar = evt.getKeyChar();
        
        
        // we do not insert any character that do not comply with xml 
        if (XMLUtilities.isXMLCharacter(keyChar) == false)
        {
            return;
        }

        int dot, mark, len;
            
        dot = caret.getDot();
        mark = caret.getMark();
        
        try
        {
            if (dot > mark) // swap
            {
                int swap = mark;
                mark = dot;
                dot = swap;
            }
            
            len = mark - dot;
            
            // user explicitly replaced/inserted a character
            document.replace(dot, len, keyChar + "");
            // move the caret 1 step forward
            caret.setDot(dot + 1); 
            
        }
        catch (BadLocationException ex)
        {
        }        
       
    }    

    /** 
      * Invoked when the mouse button is pressed.
      *
      * This method places the caret at the hit character, or stops
      * editing when the pointer is outside the text.
      */
    public void mousePressed(MouseEvent evt)
    {
        if (!SwingUtilities.isLeftMouseButton(evt)) return;
        
        newX = evt.getX();
        newY = evt.getY();
        
        double [] srcPts = new double[2];
        double [] dstPts = new double[2];
        
        srcPts[0] = newX;
        srcPts[1] = newY;
        
        AffineTransform at = canvas.getTransform(true);
        try
        {
            at = at.createInverse();
        }
        catch (NoninvertibleTransformException ex)
        {
        }
        
        at.transform(srcPts, 0, dstPts, 0, 1);    
        
        // The press is tested against the text node bounds after the same inverse transform as
        // hitTestChar; a press outside them ends editing.
        Rectangle2D r = textNode.getBounds();
                
        if (r.contains(dstPts[0], dstPts[1]))
        {
            // The raw pointer position is passed, since hitTestChar applies the inverse transform
            // itself.
            TextHit textHit = hitTestChar(newX, newY);
            
            if (textHit != null)
            {
                caret.setDot(getDot(textHit));
            }            
        }
        else // pointer is outside the document range
        {
            stopEdit();
        }
    }
    
    /** 
      * Invoked when the mouse button has been released.
      *
      * This method moves the document caret to the nearest character
      * that approximately the closet position to the pointer
      */    
    public void mouseReleased(MouseEvent evt)
    {
        // only use left mouse button to add
        if (!SwingUtilities.isLeftMouseButton(evt)) return;
        
        newX = evt.getX();
        newY = evt.getY();
        
        if (editable == true)
        {
            TextHit textHit = hitTestChar(newX, newY);
            if (textHit != null)
            {
                // getDot never returns below 0, so this check always passes.
                if (caret.getDot() > -1) // is selecting
                {                       
                   caret.moveDot(getDot(textHit));
                }                
            }
        }        
    }

    /** 
      * Invoked when the mouse is dragged.
      */    
    public void mouseDragged(MouseEvent evt)
    {
        // only use left mouse button to add
        if (!SwingUtilities.isLeftMouseButton(evt)) return;
        
        newX = evt.getX();
        newY = evt.getY();
        
        TextHit textHit = hitTestChar(newX, newY);
       
        if (textHit != null)
        {
            if (caret.getDot() > -1) // is selecting
            {                
                // The index plus one makes the character under the pointer fall inside the
                // selection while dragging.
                caret.moveDot(textHit.getCharIndex() + 1);            
            } 
        }
       
    }
    
    private void textInsertUpdate(TextEvent evt)
    {    
        Rectangle2D newBounds = bounds;
        SVGElement elt = document.getSVGTextElement();
        GraphicsNode gn = canvas.getModel().getGraphicsNode(elt);
        
        if (gn != null)
        {
            AffineTransform at = gn.getGlobalTransform();
            Shape shape = gn.getBounds();
            if (shape != null)
            {
                shape = at.createTransformedShape(shape);
                newBounds = shape.getBounds();
            }
            else
            { // when empty the visual does not paint and hence it has null bound
                // An empty text paints nothing and has null bounds, so the last known bounds are
                // reused.
                newBounds = bounds.getBounds2D();
            }
        }
        
        // The union of the old and new bounds is refreshed so both erased and newly drawn glyphs
        // repaint; bounds then tracks only the new extent.
        Rectangle2D.union(bounds, newBounds, bounds);        
        canvas.refresh(bounds);
        bounds = newBounds;
    }
    
    private void textRemoveUpdate(TextEvent evt)
    {
        Rectangle2D newBounds = bounds;
        SVGElement elt = document.getSVGTextElement();
        GraphicsNode gn = canvas.getModel().getGraphicsNode(elt);
        if (gn != null)
        {
            AffineTransform at = gn.getGlobalTransform();
            Shape shape = gn.getBounds();
            if (shape != null)
            {
                shape = at.createTransformedShape(shape);
                newBounds = shape.getBounds();
            }
        }
        Rectangle2D.union(bounds, newBounds, bounds);
        canvas.refresh(bounds);
        bounds = newBounds;
        
        // Once the element is gone the editor ends editing; the old bounds have already been
        // repainted above.
        if (elt == null) // no more text, stop editing
        {            
            stopEdit();
            return;
        }        
    }
    
    private void textChangedUpdate(TextEvent evt)
    {  
        if (isEditable() == true)
        {
            // set the markers so the caret will show
            int dot = evt.getOffset();
            int mark = evt.getOffset() + evt.getLength();
            int iTemp;
            
            // Dot and mark are swapped so the mark sits at the end of the changed range and the
            // dot moves back to its start, highlighting the whole changed span.
            iTemp = dot;
            dot = mark;
            mark = iTemp;

            caret.setDot(mark);
            caret.moveDot(dot);
        }
        
        Rectangle2D newBounds = bounds;
        SVGElement elt = document.getSVGTextElement();
        GraphicsNode gn = canvas.getModel().getGraphicsNode(elt);
        if (gn != null)
        {
            AffineTransform at = gn.getGlobalTransform();
            Shape shape = gn.getBounds();
            // Unlike insert and remove there is no null check on the bounds here.
            shape = at.createTransformedShape(shape);
            newBounds = shape.getBounds();
        }

        Rectangle2D.union(bounds, newBounds, bounds);
        canvas.refresh(bounds);
        bounds = newBounds;
    }
    
    private void textCaretUpdate(CaretEvent evt)
    {
        SVGElement oldElement = currentElement;
        
        int pos = evt.getDot();
        
        // The caret offset is mapped to the SVG element holding that character; a null result
        // keeps the previous selection.
        currentElement = document.getSVGElement(pos);
        
        if (currentElement == null)
            return;
        
        // check if current element equals to explicitly declared old element
        if (currentElement.equals(oldElement))
            return;
        
        // update selection to the current SVG element
        List<SVGElement> list = new ArrayList<SVGElement>(1);
        list.add(currentElement);
        canvas.getCanvasSelection().setSelectionList(list);        
    }
}
