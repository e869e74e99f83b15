package renmevan.sketsa.xmleditor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;

/**
 * The row header of a text editor's scroll pane, painting the number of each line beside it.
 */
public class LineNumber extends JComponent {
    
    private static final int MARGIN = 4;
    
    private JTextComponent editor;
    
    /** Creates a new LineNumber
     * @param editor the editor whose lines are numbered
     */
    public LineNumber(JTextComponent editor) {
        this.editor = editor;
        setForeground(Color.GRAY);
        
        // the width follows the number of digits, the height the editor
        editor.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                update();
            }
            public void removeUpdate(DocumentEvent e) {
                update();
            }
            public void changedUpdate(DocumentEvent e) {
                update();
            }
        });
        editor.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                update();
            }
        });
    }
    
    private void update() {
        revalidate();
        repaint();
    }
    
    public Dimension getPreferredSize() {
        int lines = editor.getDocument().getDefaultRootElement().getElementCount();
        FontMetrics fm = getFontMetrics(editor.getFont());
        // The width fits the digits of the line count plus three margins. With 120 lines and
        // digits 7 px wide, that is 21 + 12 = 33 px. The height follows the editor, so the header
        // scrolls along with it.
        return new Dimension(fm.stringWidth(String.valueOf(lines)) + 3 * MARGIN, editor.getHeight());
    }
    
    protected void paintComponent(Graphics g) {
        Rectangle clip = g.getClipBounds();
        g.setColor(editor.getBackground());
        g.fillRect(clip.x, clip.y, clip.width, clip.height);
        g.setColor(getForeground());
        // Separator on the right edge, drawn only as tall as the area being repainted.
        g.drawLine(getWidth() - 1, clip.y, getWidth() - 1, clip.y + clip.height);
        
        g.setFont(editor.getFont());
        FontMetrics fm = g.getFontMetrics();
        Element root = editor.getDocument().getDefaultRootElement();
        // Only the lines between the top and bottom of the clip are painted, not the whole
        // document.
        int first = root.getElementIndex(editor.viewToModel2D(new Point(0, clip.y)));
        int last = root.getElementIndex(editor.viewToModel2D(new Point(0, clip.y + clip.height)));
        try {
            for (int line = first; line <= last; line++) {
                Rectangle2D r = editor.modelToView2D(root.getElement(line).getStartOffset());
                // There is no view position yet, so no further line can be placed.
                if (r == null) {
                    return;
                }
                // the number sits right-aligned on the bottom of the line's first row
                String number = String.valueOf(line + 1);
                // Baseline is the bottom of the row minus the descent, so descenders stay inside
                // the row.
                int y = (int)(r.getY() + r.getHeight()) - fm.getDescent();
                // The number ends two margins from the right edge. With the width from
                // getPreferredSize, the widest number leaves one margin on the left.
                g.drawString(number, getWidth() - 2 * MARGIN - fm.stringWidth(number), y);
            }
        } catch (BadLocationException ex) {
            // the lines are read from the document itself, so their offsets are valid
        }
    }
}
