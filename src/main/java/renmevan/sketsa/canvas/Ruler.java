package renmevan.sketsa.canvas;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.event.MouseInputAdapter;

import renmevan.sketsa.options.CanvasOptions;

/**
 * Ruler for the canvas
 *
 */
public class Ruler extends JPanel {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    public static final int PX = 0;
    public static final int MM = 1;
    public static final int CM = 2;
    public static final int IN = 3;
    private static final int SIZE = 25;
    private int orientation; // horizontal or vertical
    private int unitType; // px, mm, cm, in etc
    private double unit;
    private double unitDPI;
    private double increment;
    private int tickCount;
    private double tickMarkZero; // the start position of the tick mark
    private VectorCanvas canvas;
    private JViewport viewport; // canvas viewport
    private double zoomFactor;
    private Rectangle2D view;
    private Point caret; // current mouse position
    private boolean caretVisible;

    /**
     * Constructs a new horizontal Ruler with unit in px (pixel)
     * @param canvas the canvas
     */
    public Ruler(VectorCanvas canvas) {
        // Delegates with HORIZONTAL orientation and PX units.
        this(canvas, HORIZONTAL, PX);
    }

    /**
     * Constructs a new Ruler
     *
     * @param canvas the canvas
     * @param orientation HORIZONTAL or VERTICAL
     * @param unitType PX, MM, CM or IN
     */
    public Ruler(VectorCanvas canvas, int orientation, int unitType) {
        this.canvas = canvas;
        this.orientation = orientation;
        this.unitType = unitType;
        this.caret = new Point();
        this.caretVisible = false;
        zoomFactor = 1.0;
        tickMarkZero = 0; // by default no translation

        // get the canvas real bounds
        view = (Rectangle) canvas.getBounds().clone();

        // set default font
        setFont(new Font("Monospaced", Font.PLAIN, 10));

        // set default background to white
        setBackground(Color.WHITE);

        // update increment and unit
        updateIncrementAndUnits();

        // add mouse motion listener
        canvas.addMouseMotionListener(new MouseInputAdapter() {

            // Moving or dragging over the canvas moves the caret mark on the ruler, so the ruler
            // follows the pointer even during a drag.
            @Override
            public void mouseMoved(MouseEvent evt) {
                canvasMouseMoved(evt);
            }

            @Override
            public void mouseDragged(MouseEvent evt) {
                canvasMouseDragged(evt);
            }
        });

        // add mouse listener
        canvas.addMouseListener(new MouseInputAdapter() {

            // Hides the caret once the pointer leaves the canvas.
            @Override
            public void mouseExited(MouseEvent evt) {
                canvasMouseExited(evt);
            }
        });

        // add component listener
        canvas.addComponentListener(new ComponentAdapter() {
            // A resize is where the zoom factor is read, so tick spacing follows zoom changes that
            // resize the canvas.
            public void componentResized(ComponentEvent evt) {
                canvasComponentResized(evt);
            }
        });

        // attach to canvas viewport
        Container parent = canvas.getParent();
        // Walks up to the nearest enclosing JScrollPane; the ruler draws only the part of the
        // canvas visible in that viewport.
        while (parent != null) {
            if (parent instanceof JScrollPane) {
                viewport = ((JScrollPane) parent).getViewport();
                break;
            }
            parent = parent.getParent();
        }
    }

    /**
     * Recalculates the unit and tick increment for the current unit type and zoom factor
     */
    protected void updateIncrementAndUnits() {
        // show the tick 10 parts per unit
        this.tickCount = 10;
        // Screen resolution is fixed at 96 dpi, so one inch is 96 px, one cm is about 37.8 px and
        // one mm is about 3.78 px.
        double dpi = 96.0;

        switch (unitType) {
            case IN:
                unit = dpi;
                unitDPI = dpi;
                // Below 100% zoom the unit grows so labels do not crowd. For example, at zoom 0.3
                // one label step spans 4 inches (384 px) of document space, which is about 115
                // screen px.
                if (zoomFactor < 1.0) {
                    if (zoomFactor >= 0.5) {
                        unit *= 2;
                    } else if (zoomFactor >= 0.25) {
                        unit *= 4;
                    } else if (zoomFactor >= 0.10) {
                        unit *= 10;
                    } else {
                        // Below 10% zoom, unit times zoom stays at one base unit on screen. For
                        // example, at zoom 0.05 the unit is 1920 px.
                        unit *= 1.0 / zoomFactor;
                    }
                }
                increment = unit / tickCount;
                break;
            case CM:
                // show the tick 10 parts per cm
                unit = dpi / 2.54;
                // unitDPI keeps the unscaled size of one unit so labels can be converted back to
                // whole units after unit has been enlarged.
                unitDPI = unit;
                if (zoomFactor < 1.0) {
                    if (zoomFactor >= 0.5) {
                        unit *= 2;
                    } else if (zoomFactor >= 0.25) {
                        unit *= 4;
                    } else if (zoomFactor >= 0.10) {
                        unit *= 10;
                    } else {
                        unit *= 1.0 / zoomFactor;
                    }
                }
                increment = unit / tickCount;
                break;
            case MM:
                // show the tick 10 parts per 10 mm
                unit = dpi / 25.4;
                unitDPI = unit;
                // Ten millimetres per labelled step, about 37.8 px at 100% zoom.
                unit *= 10;
                if (zoomFactor < 1.0) {
                    if (zoomFactor >= 0.5) {
                        unit *= 2;
                    } else if (zoomFactor >= 0.25) {
                        unit *= 4;
                    } else if (zoomFactor >= 0.10) {
                        unit *= 10;
                    } else {
                        unit *= 1.0 / zoomFactor;
                    }
                }
                increment = unit / tickCount;
                break;
            default: // PX
                // show the tick 10 parts per 50 px unit
                unit = 50;
                // Pixels need no conversion, so labels show the document pixel value directly.
                unitDPI = 1;

                // align with svg unit
                if (zoomFactor >= 9.0) {
                    unit *= (1.0 / zoomFactor);
                } else if (zoomFactor >= 4.0) {
                    unit = unit / 5.0;
                } else if (zoomFactor >= 3.0) {
                    unit = unit / 2.5;
                } else if (zoomFactor >= 2.0) {
                    unit = unit / 2.0;
                } else if (zoomFactor >= 1.0) {
                    // do nothing
                } else if (zoomFactor >= 0.5) {
                    unit *= 2;
                } else if (zoomFactor >= 0.25) {
                    unit *= 4;
                } else if (zoomFactor >= 0.10) {
                    unit *= 10;
                } else {
                    unit *= (1.0 / zoomFactor);
                }

                // Every branch splits one labelled unit into tickCount (10) ticks.
                increment = unit / tickCount;
        }
    }

    /**
     * Draws the Ruler
     * @param g the graphics context
     */
    @Override
    public void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        // Copied so the adjustments below do not change the viewport's own rectangle.
        Rectangle drawHere = (Rectangle) viewport.getViewRect().clone();

        view.setRect(canvas.getBounds().getBounds2D());

        // adjust with the canvas insets
        Insets insets = canvas.getInsets();
        // Excludes the canvas insets so tick zero lines up with the drawing origin, not the
        // component edge.
        view.setRect(view.getX() + insets.left,
                     view.getY() + insets.top,
                     view.getWidth() - (insets.left + insets.right),
                     view.getHeight() - (insets.top + insets.bottom));


        double start;
        double end;

        if (orientation == HORIZONTAL) {
            // viewport wider than the canvas
            if (drawHere.getWidth() > view.getWidth()) {
                // adjust canvas x position to start from 0
                drawHere.setRect(drawHere.getX() - view.getX(),
                        drawHere.getY(),
                        drawHere.getWidth() + view.getX(),
                        drawHere.getHeight());
            }

            // set the correct tick mark start translation position
            tickMarkZero = view.getX();

            // set drawHere y and height for horizontal ruler
            drawHere.y = 0;
            drawHere.height = SIZE;

            start = drawHere.getX();
            end = drawHere.getX() + drawHere.getWidth();
        } else { // VERTICAL

            // viewport taller than the canvas
            if (drawHere.getHeight() > view.getHeight()) {
                // adjust canvas y position to start from 0
                drawHere.setRect(drawHere.getX(),
                        drawHere.getY() - view.getY(),
                        drawHere.getWidth(),
                        drawHere.getHeight() + view.getY());
            }

            // set the correct tick mark start translation position
            tickMarkZero = view.getY();

            // set drawHere x and width for vertical ruler
            drawHere.x = 0;
            drawHere.width = SIZE;

            start = drawHere.getY();
            end = drawHere.getY() + drawHere.getHeight();
        }

        g.setColor(getBackground());
        g.fillRect(drawHere.x, drawHere.y, drawHere.width, drawHere.height);
        g.setColor(Color.BLACK);
        g.setFont(getFont());

        // draw the ruler base line
        if (orientation == HORIZONTAL) {
            g.drawLine(drawHere.x, SIZE - 1, drawHere.x + drawHere.width, SIZE - 1);
        } else {
            g.drawLine(SIZE - 1, drawHere.y, SIZE - 1, drawHere.y + drawHere.height);
        }

        // get font metrics to obtain font line height
        FontMetrics fontMetrics = g.getFontMetrics();
        int fontHeight = fontMetrics.getHeight();
        int fontAscent = fontMetrics.getAscent();

        int tickLengthFull = SIZE;
        // Minor ticks stop short of the label row; even ticks are 2 px shorter still, so they
        // alternate visibly.
        int tickLengthOdd = SIZE - fontHeight;
        int tickLengthEven = tickLengthOdd - 2;

        // Converts the document-space increment into screen pixels at the current zoom.
        double tickIncrement = increment * zoomFactor;

        // Index of the tick nearest the start of the view; drawing starts at that tick's place, so
        // ticks, labels and long/short alternation stay on the grid when scrolled.
        double tick = (int) Math.round(start / tickIncrement);
        boolean odd = (tick % 2) == 0;

        // paint tick marks
        for (double i = tick * tickIncrement; i < end; i += tickIncrement) {
            double shifted = i + tickMarkZero;
            int tickLength;
            String text;

            // Every tickCount-th tick is full length and labelled. For example, with IN at zoom 1,
            // tick 20 gives 20/10*96/96 = 2.
            if ((tick % tickCount) == 0) {
                tickLength = tickLengthFull;
                int label = (int) Math.round(tick / tickCount * unit / unitDPI);
                // Ticks before the origin show their distance without a minus sign.
                if (label < 0) {
                    label = 0 - label;
                }
                text = Integer.toString(label);
                // Resets the alternation so the tick after a label is always the even, shorter
                // one.
                odd = false;
            } else {
                if (odd) {
                    tickLength = tickLengthOdd;
                    odd = false;
                } else {
                    tickLength = tickLengthEven;
                    odd = true;
                }
                text = null;
            }

            tick++;

            // now draw tick
            int shiftedInt = (int) shifted;
            if (orientation == HORIZONTAL) {
                g.drawLine(shiftedInt, SIZE - 1, shiftedInt, SIZE - tickLength - 1);
                if (text != null) {
                    g.drawString(text, shiftedInt + 2, fontAscent);
                }
            } else {
                g.drawLine(SIZE - 1, shiftedInt, SIZE - tickLength - 1, shiftedInt);
                if (text != null) {
                    int pos = shiftedInt;
                    // vertical text
                    char[] chars = text.toCharArray();
                    for (int j=0; j<text.length(); j++) {
                        pos += fontAscent;
                        g.drawChars(chars, j, 1, 2, pos);
                    }
                }
            }
        }

        // draw caret if any
        if (caretVisible) {
            // draw caret
            g.setColor(CanvasOptions.getInstance().getSelectionColor());
            if (orientation == HORIZONTAL) {
                // The caret comes from canvas mouse coordinates, so it is shifted by the same
                // origin offset as the ticks.
                g2d.drawLine(caret.x + (int) Math.round(tickMarkZero), 1,
                             caret.x + (int) Math.round(tickMarkZero), SIZE -1);
            } else {
                g2d.drawLine(0, caret.y + (int) Math.round(tickMarkZero),
                             SIZE -1, caret.y + (int) Math.round(tickMarkZero));
            }
        }
    }

    /**
     * Set a preferred height for vertical ruler
     * @param ph the preferred height
     */
    public void setPreferredHeight(int ph) {
        setPreferredSize(new Dimension(SIZE, ph));
    }

    /**
     * Set a preferred width for horizontal ruler
     * @param pw the preferred width
     */
    public void setPreferredWidth(int pw) {
        setPreferredSize(new Dimension(pw, SIZE));
    }

    /**
     * Repaints the area around the caret
     */
    protected final synchronized void repaintCaret() {
        // Only the strip around the caret is repainted instead of the whole ruler.
        if (caret == null) {
            return;
        }

        if (!isVisible()) {
            return;
        }

        if (orientation == HORIZONTAL) {
            // floor here versus round in painting keeps the 2 px repaint strip covering the drawn
            // caret line.
            repaint(caret.x + (int) Math.floor(tickMarkZero), 2, 2, SIZE - 2);
        } else {
            repaint(2, caret.y + (int) Math.floor(tickMarkZero), SIZE - 2, 2);
        }
    }

    /**
     * Set the unit type for the Ruler
     * @param unitType PX, MM, CM or IN
     */
    public void setUnitType(int unitType) {
        this.unitType = unitType;
        // Tick spacing depends on the unit, so it is recalculated immediately; the next paint uses
        // the new values.
        updateIncrementAndUnits();
    }

    /**
     * Get the unit type for the Ruler
     * @return the unit type
     */
    public int getUnitType() {
        return unitType;
    }

    /**
     * Handles the canvas mouse moved event
     * @param evt
     */
    private void canvasMouseMoved(MouseEvent evt) {
        // The old caret strip is repainted while the caret is hidden, erasing it before the new
        // point is stored and shown.
        caretVisible = false;
        repaintCaret(); // get rid of the old caret position
        caret = evt.getPoint();
        caretVisible = true;
        repaintCaret();
    }

    /**
     * Handles the canvas mouse dragged event
     * @param evt
     */
    private void canvasMouseDragged(MouseEvent evt) {
        caretVisible = false;
        repaintCaret();
        caret = evt.getPoint();
        caretVisible = true;
        repaintCaret();
    }

    /**
     * Handles the canvas exited event
     * @param evt
     */
    private void canvasMouseExited(MouseEvent evt) {
        caretVisible = false;
        repaintCaret();
    }

    /**
     * Handles the canvas component resized change event
     * @param evt
     */
    private void canvasComponentResized(ComponentEvent evt) {

        AffineTransform at = canvas.getTransform(false); // canvas transform
        // Only the x scale is read; both rulers assume uniform zoom.
        zoomFactor = at.getScaleX();
        updateIncrementAndUnits();
        if (orientation == HORIZONTAL) {
            setPreferredWidth(canvas.getWidth());
        } else {
            setPreferredHeight(canvas.getHeight());
        }
        // The increment may have changed, so the whole ruler is repainted.
        repaint();// need to repaint because the increment may be changed
    }
}
