package renmevan.sketsa.canvas.text;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;

import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.EventListenerList;

import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.canvas.event.TextCaretEvent;

import org.apache.batik.gvt.TextNode;
import org.apache.batik.gvt.text.Mark;

/**
 * This class is managing text editing caret (cursor) and the
 * text selection (marked area).
 * 
 *
 */
public class TextCaret
{
    /** The canvas */
    private VectorCanvas canvas;
    /** The text node */
    private TextNode textNode;
    /** The caret blinker */
    private Timer blinker;
    /** The blinking rate. Default to 500ms */
    private int blinkRate = 500;
    
    /** Current insertion position */
    private int dot;
    /** Current selection mark */
    private int mark;
    /** Anchor for the beginning of the selection */
    private Mark marker1;   
    /** Anchor for the end of the the selection */
    private Mark marker2;
    
    /** Caret rectangular shape */
    private Shape caretShape = new GeneralPath();
    /** Selection highlight shape, null means no selection is made */
    private Shape selectionHighlight;
    
    /** Caret fill color */
    private Color caretColor = Color.BLACK;
    /** Selection background color */
    private Color selectionBackground;
    
    /** Blink the caret */
    private boolean blinkVisible = false;
    
    /** Observers */
    private EventListenerList listenerList = new EventListenerList();
    
    /** Creates a new instance of TextCaret */
    public TextCaret()
    {
        // Each tick flips blinkVisible and repaints the caret area, so the caret shows and hides in
        // turn.
        blinker = new Timer(blinkRate, new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                blinkVisible = !blinkVisible;
                repaint();
            }
        });
        
        Color col = UIManager.getColor("textHighlight");
        if (col != null)
        {
            // The look-and-feel highlight color is used at half alpha (128) so the text stays
            // readable under the selection.
            selectionBackground = new Color(col.getRed(), col.getGreen(), col.getBlue(), 128);
        }
        else
        {
            selectionBackground = new Color(100, 100, 255, 100);
        }
    }
    
    /** A convenient method to repaint caret */
    protected final synchronized void repaint()
    {
        if (canvas != null)
        {
            AffineTransform at;
                        
            try
            {
                // If the canvas transform cannot be read, the repaint is skipped.
                at = canvas.getTransform();
            }
            catch (Exception ex)
            {
                return;
            }
                        
            Shape shape = at.createTransformedShape(caretShape);
            Rectangle2D rect = shape.getBounds2D();
            // The area is widened by 2 pixels on each side so antialiased edges are also
            // repainted.
            canvas.repaint((int)rect.getX() - 2, (int)rect.getY() - 2, 
                    ((int)rect.getWidth()) + 4, ((int)rect.getHeight()) + 4);
        }
    }
    
    
    /**
     * Called to cause a paint to happen.  
     */
    protected synchronized void damage(Rectangle2D r)
    {
        if (r != null)
        {
            // The same 2-pixel padding as repaint; r is used as given, in component space.
            canvas.repaint((int)r.getX() - 2, (int)r.getY() - 2, 
                    ((int)r.getWidth()) + 4, ((int)r.getHeight()) + 4);
        }
    }
    
    
    /** Paint caret or selection on a given Graphics environment */
    public void paint(Graphics2D g2d)
    {
        Paint oldPaint = g2d.getPaint();
        Stroke oldStroke = g2d.getStroke();
        Object oldAntiAlias = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        AffineTransform at = canvas.getTransform();
        
        // paint selection, stored already in component space
        if (dot != mark && selectionHighlight != null)
        {
            g2d.setPaint(selectionBackground);
            g2d.fill(selectionHighlight);            
        }
              
        // paint caret
        if (blinkVisible == true)
        {
            Shape shape = at.createTransformedShape(caretShape);
            g2d.setPaint(caretColor);
            g2d.fill(shape);
        }
                        
        // The graphics state is restored so the canvas painting that follows is not affected.
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntiAlias);
        g2d.setPaint(oldPaint);
        g2d.setStroke(oldStroke);
    } 
    
    /**
     * Adds a CaretListener.
     */
    public void addCaretListener(CaretListener listener)
    {
        listenerList.add(CaretListener.class, listener);
    }

    /**
     * Removes a CaretListener.
     */
    public void removeCaretListener(CaretListener listener)
    {
        listenerList.remove(CaretListener.class, listener);
    }
    
    /**
     * Called when the caret position is updated.
     */
    protected void fireCaretUpdate()
    {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // The event holds the clamped dot and mark from after the update.
        CaretEvent event = new TextCaretEvent(this, dot, mark);
        // Process the listeners last to first, notifying those
        // that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == CaretListener.class)
            {
                ((CaretListener) listeners[i + 1]).caretUpdate(event);
            }
        }
    }
    
    
    
    /**
     * Prepares the caret for installation into a text node.
     */
    public void prepareCaret(VectorCanvas canvas, TextNode textNode, int dot)
    {
        // The canvas and node are stored before setDot, which needs both of them.
        this.canvas = canvas;
        this.textNode = textNode;
        setDot(dot);
    }
    
    /**
     * Starts or stops the caret blinking.
     */
    public void setVisible(boolean visible)
    {
        if (visible == true)
        {
            blinker.start();
        }
        else
        {
            blinker.stop();
            // The caret is forced hidden and its area repainted so no caret is left on screen
            // after the timer stops.
            blinkVisible = false;
            repaint();
        }
    }
    
    /**
     * Sets the caret position. This also sets the insertion position.
     */
    public void setDot(int dot)
    {
        // The position is clamped first; setting the dot also resets the mark, which removes any
        // selection.
        dot = setCaretPosition(dot);
        this.dot = dot;
        mark = dot;
        // disable selection
        Shape oldSelectionHighlight = selectionHighlight;
        selectionHighlight = null;
        if (oldSelectionHighlight != null)
        {
            damage(oldSelectionHighlight.getBounds2D());
        }
        
        fireCaretUpdate();
    }

    /**
     * Moves the caret position, extending the selection from the mark.
     */
    public void moveDot(int dot)
    {        
        dot = setCaretPosition(dot);
        this.dot = dot;
        Shape oldSelectionHighlight = selectionHighlight;
        
        if (dot != mark)
        {
            // The anchors are placed on the first and the last selected character, whichever way
            // the selection runs, since getMarkerForChar marks a character rather than a gap.
            marker1 = textNode.getMarkerForChar(Math.min(dot, mark), true);
            marker2 = textNode.getMarkerForChar(Math.max(dot, mark) - 1, false);
            // set the selection, and get marked area shape
            textNode.setSelection(marker1, marker2);
            Shape shape = textNode.getHighlightShape();        
            AffineTransform at = canvas.getTransform();        
            // The highlight is stored in component space, as damage and paint use it.
            selectionHighlight = at.createTransformedShape(shape);
        }
        else // disable selection highlight
        {
            selectionHighlight = null;
        }        
        
        if (oldSelectionHighlight != null)
        {
            // The old highlight area is repainted so a shrinking selection leaves no remains.
            damage(oldSelectionHighlight.getBounds2D());
        }
        
        fireCaretUpdate();
    }

    /**
     * Gets the caret position.
     */
    public int getDot()
    {
        // Negative positions are reported as 0, so callers never see a negative offset.
        if (dot < 0)
            return 0;
        else
            return dot;
    }

    /**
     * Sets the selection mark.
     */
    @Deprecated
    public void setMark(int mark)
    {
        this.mark = mark;
    }

    /**
     * Gets the selection mark
     */
    public int getMark()
    {
        if (mark < 0)
            return 0;
        else
            return mark;
    }
    
    /** Set the caret position */
    protected int setCaretPosition(int dot)
    {        
        // With no text to iterate over, the position is 0 and the caret shape is left unchanged.
        AttributedCharacterIterator aci = textNode.getAttributedCharacterIterator();

        // if there isn't anything to edit just return.
        if (aci == null)
            return 0;

        if (dot < 0)
        {
            dot = 0;
        }
        else if (dot > aci.getEndIndex())
        {
            dot = aci.getEndIndex();
        }

        // damage the region so it will repaint anything obscured by the
        // caret.
        Rectangle2D oldR = canvas.getTransform().createTransformedShape(caretShape).getBounds2D();
        caretShape = createCaretShape(dot);
            
        // damage the region so it will repaint the caret.
        this.repaint();
        // damage in the past so that if we are erasing a caret
        // that is in the past we fix that rendering.
        this.damage(oldR.getBounds2D());
       
        return dot;
    }
    
    /** Creates the caret shape */
    private Shape createCaretShape(int dot)
    {
        // after the last character the caret stands right of the last glyph
        int last = textNode.getAttributedCharacterIterator().getEndIndex() - 1;
        Mark cMarker1 = textNode.getMarkerForChar(Math.min(dot, last), true);
        Mark cMarker2 = textNode.getMarkerForChar(Math.min(dot, last), false);
        // This reuses the node's selection to get the caret shape, so it overwrites any selection
        // set on the node; moveDot sets the selection again afterwards.
        textNode.setSelection(cMarker1, cMarker2);
        Shape shape = textNode.getHighlightShape();
        if (dot > last)
        {
            shape = AffineTransform.getTranslateInstance(shape.getBounds2D().getWidth(), 0).createTransformedShape(shape);
        }
        
        return shape;
    }
    
}
