package renmevan.sketsa.canvas.tool;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import renmevan.sketsa.canvas.CanvasUtilities;
import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.canvas.text.TextEditor;

import org.w3c.dom.svg.SVGTextElement;

/**
 * The tool for in place text editing. It is set by the CanvasSelection on a
 * double click on a text, starts the TextEditor of the canvas on that text and
 * hands it the mouse and key events. When the editing stops (e.g. a click
 * outside the text) the previous tool is set again.
 */
public class TextTool extends AbstractTool {
    
    private VectorCanvas canvas;
    
    /** the tool to return to when the editing stops */
    private Tool previousTool;
    
    public TextTool() {
    }
    
    @Override
    public void setVectorCanvas(VectorCanvas canvas) {
        this.canvas = canvas;
    }
    
    @Override
    public void startTool() {
        // The previous tool is remembered here so checkEditing can set it again when editing
        // stops.
        previousTool = canvas.getPreviousTool();
        canvas.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        fireMessageReceived(0, "Type to edit the text. Click outside the text to stop editing");
    }
    
    @Override
    public void endTool() {
        // dispose() of the canvas may end a tool that is already detached
        if (canvas == null) {
            return;
        }
        TextEditor te = canvas.getTextEditor();
        if (te.isEditable()) {
            te.stopEdit();
        }
        canvas.repaint();
    }
    
    /**
     * Sets the previous tool again once the editor is not editing anymore
     * @return true if still editing
     */
    private boolean checkEditing() {
        if (canvas.getTextEditor().isEditable()) {
            return true;
        }
        canvas.setTool(previousTool);
        return false;
    }
    
    /** Starts editing the text under the double click that set this tool */
    @Override
    public void mouseClicked(MouseEvent evt) {
        TextEditor te = canvas.getTextEditor();
        // Only a double click starts editing. While the editor is editing, clicks reach it through
        // mousePressed and mouseReleased.
        if (te.isEditable() || evt.getClickCount() != 2) {
            return;
        }
        SVGTextElement element = CanvasUtilities.getSVGTextElementAt(canvas, evt.getPoint());
        if (element != null) {
            te.setSVGTextElement(element);
            te.startEdit();
            canvas.repaint();
        }
        // With no text under the click, editing did not start, so the previous tool is set back at
        // once.
        checkEditing();
    }
    
    @Override
    public void mousePressed(MouseEvent evt) {
        // Editing may already have stopped since the last event, and then the press is not
        // forwarded.
        if (checkEditing()) {
            canvas.getTextEditor().mousePressed(evt);
            // the press that stops editing is a plain press of the tool set back
            if (!checkEditing() && previousTool != null) {
                previousTool.mousePressed(evt);
            }
        }
    }
    
    @Override
    public void mouseReleased(MouseEvent evt) {
        if (checkEditing()) {
            canvas.getTextEditor().mouseReleased(evt);
        }
    }
    
    @Override
    public void mouseDragged(MouseEvent evt) {
        if (checkEditing()) {
            canvas.getTextEditor().mouseDragged(evt);
        }
    }
    
    @Override
    public void keyPressed(KeyEvent evt) {
        if (checkEditing()) {
            canvas.getTextEditor().keyPressed(evt);
        }
    }
    
    @Override
    public void keyReleased(KeyEvent evt) {
        if (checkEditing()) {
            canvas.getTextEditor().keyReleased(evt);
            // The key may have ended editing, so the check runs again to hand back the tool
            // without waiting for the next event.
            checkEditing();
        }
    }
    
    @Override
    public void keyTyped(KeyEvent evt) {
        if (checkEditing()) {
            canvas.getTextEditor().keyTyped(evt);
            // Checked again for the same reason as in keyReleased.
            checkEditing();
        }
    }
}
