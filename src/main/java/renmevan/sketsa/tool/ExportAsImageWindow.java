/*
 * Dialog that renders a rectangular area of an SVG document into a PNG or JPEG file of a chosen
 * pixel size. setSVGDocument and setArea must be called before Export; setArea also fills the
 * width and height fields. Export validates the fields and builds a separate rendering tree from a
 * copy of the document. It scales the area to the requested size and writes the result with
 * ImageIO. Any failure is shown in a message box and the dialog stays open; success disposes it.
 */
package renmevan.sketsa.tool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import renmevan.sketsa.util.DataTypeUtilities;
import renmevan.sketsa.util.IOUtilities;

import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.dom.util.DOMUtilities;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.gvt.renderer.StaticRenderer;
import org.w3c.dom.Document;
import org.w3c.dom.svg.SVGDocument;

/**
 * Dialog to export an area of an SVG document as a PNG or JPEG image of a chosen size.
 */
public class ExportAsImageWindow extends JDialog {
    /**
     * Labels, messages and the title come from the bundle with the same name as this class.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle("renmevan.sketsa.tool.ExportAsImageWindow");

    /** image formats, in the order of the format combo */
    private static final String[] FORMATS = {"PNG", "JPEG"};

    private SVGDocument svgDocument;
    private Rectangle2D area;

    /**
     * The selected index serves two purposes: index 1 selects JPEG handling, and FORMATS at that
     * index is the format name given to ImageIO.
     */
    JComboBox<String> formatCombo = new JComboBox<>(FORMATS);
    JTextField widthField = new JTextField(8);
    JTextField heightField = new JTextField(8);
    JTextField fileField = new JTextField(24);

    /** Creates new ExportAsImageWindow */
    public ExportAsImageWindow(Frame parent, boolean modal) {
        super(parent, modal);
        setTitle(bundle.getString("CTL_Title"));

        // The Browse button only fills the file field; the path is read again when Export is
        // pressed.
        JButton browseButton = new JButton(bundle.getString("CTL_Browse.Text"));
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // the shared chooser is reconfigured on every use
                JFileChooser fc = IOUtilities.getFileChooser();
                // The chooser may still carry filters, a file view or a selection mode from
                // another dialog, so all of them are reset first.
                fc.resetChoosableFileFilters();
                fc.setAcceptAllFileFilterUsed(true);
                fc.setFileView(null);
                fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                if (fc.showSaveDialog(ExportAsImageWindow.this) == JFileChooser.APPROVE_OPTION) {
                    fileField.setText(fc.getSelectedFile().getPath());
                    // The chosen file is recorded so later file dialogs can start near it.
                    IOUtilities.setUserDir(fc.getSelectedFile());
                }
            }
        });
        JButton exportButton = new JButton(bundle.getString("CTL_Export.Text"));
        exportButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                try {
                    // dispose is reached only when exportImage returns normally; any exception
                    // skips it and goes to the message box.
                    exportImage();
                    dispose();
                } catch (Exception ex) {
                    // the dialog stays open so the user can correct the values
                    JOptionPane.showMessageDialog(ExportAsImageWindow.this, ex.getMessage(),
                        getTitle(), JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        JButton cancelButton = new JButton(bundle.getString("CTL_Cancel.Text"));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        });

        JPanel fieldPane = new JPanel(new GridBagLayout());
        // Each row puts a label in the first column and the control after it; only the file row
        // has a Browse button in a third column.
        addRow(fieldPane, 0, "CTL_Format.Text", formatCombo, null);
        addRow(fieldPane, 1, "CTL_Width.Text", widthField, null);
        addRow(fieldPane, 2, "CTL_Height.Text", heightField, null);
        addRow(fieldPane, 3, "CTL_File.Text", fileField, browseButton);

        JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPane.add(exportButton);
        buttonPane.add(cancelButton);

        getContentPane().add(fieldPane, BorderLayout.CENTER);
        getContentPane().add(buttonPane, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(exportButton);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /**
     * gridx is left at RELATIVE, so the label, the field and the optional button follow each other
     * along the row. The field has weight 1 and the button weight 0, so extra width goes to the
     * field.
     */
    private void addRow(JPanel pane, int row, String labelKey, JComponent field, JComponent button) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = row;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(6, 12, 0, 6);
        pane.add(new JLabel(bundle.getString(labelKey)), gbc);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        pane.add(field, gbc);
        if (button != null) {
            gbc.weightx = 0;
            gbc.insets = new Insets(6, 0, 0, 12);
            pane.add(button, gbc);
        }
    }

    public void setSVGDocument(SVGDocument doc) {
        this.svgDocument = doc;
    }

    /** Sets the area of the document to export; its size is the default image size. */
    public void setArea(Rectangle2D area) {
        this.area = area;
        // Rounded up so a fractional area is not clipped; a width of 100.2 gives 101 pixels.
        widthField.setText(Integer.toString((int)Math.ceil(area.getWidth())));
        heightField.setText(Integer.toString((int)Math.ceil(area.getHeight())));
    }

    /**
     * Renders the area scaled to the width and height and writes it to the file.
     * @throws Exception with a message for the user on a bad value or a failed write
     */
    void exportImage() throws Exception {
        // Both sizes are checked before anything is rendered, so a bad value fails quickly with
        // its own message.
        int width = validateSize(widthField.getText(), "MSG_InvalidWidth.Text");
        int height = validateSize(heightField.getText(), "MSG_InvalidHeight.Text");
        String path = fileField.getText().trim();
        if (path.length() == 0) {
            throw new Exception(bundle.getString("MSG_NoFile.Text"));
        }
        boolean jpeg = formatCombo.getSelectedIndex() == 1;

        // build a static GVT tree of a copy, so the canvas' own bridge context is left alone
        Document doc = DOMUtilities.deepCloneDocument(svgDocument, svgDocument.getImplementation());
        doc.setDocumentURI(svgDocument.getDocumentURI()); // to resolve relative links
        // One context per export, always released in the finally block, even when building or
        // rendering throws.
        BridgeContext ctx = new BridgeContext(new UserAgentAdapter());
        BufferedImage image;
        try {
            GraphicsNode root = new GVTBuilder().build(ctx, doc);
            StaticRenderer renderer = new StaticRenderer();
            renderer.setTree(root);
            // The translate is applied to points before the scale, so (x, y) maps to ((x - areaX)
            // * sx, (y - areaY) * sy). With area x 50, width 200 and image width 400: sx is 2, x
            // 50 maps to 0 and x 250 maps to 400.
            AffineTransform at = AffineTransform.getScaleInstance(width / area.getWidth(), height / area.getHeight());
            at.translate(-area.getX(), -area.getY());
            renderer.setTransform(at);
            // The offscreen buffer is sized to the image, and the whole rectangle is repainted so
            // every pixel is rendered.
            renderer.updateOffScreen(width, height);
            renderer.repaint(new Rectangle(0, 0, width, height));

            // JPEG has no alpha: draw on white
            image = new BufferedImage(width, height, jpeg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = image.createGraphics();
            if (jpeg) {
                g2d.setColor(Color.WHITE);
                g2d.fillRect(0, 0, width, height);
            }
            // For PNG the rendered pixels keep their transparency; for JPEG they are composited
            // over the white fill.
            g2d.drawImage(renderer.getOffScreen(), 0, 0, null);
            g2d.dispose();
            renderer.dispose();
        } finally {
            ctx.dispose();
        }
        // ImageIO.write returns false when it has no writer for the image and format, and that is
        // reported as an exception.
        if (!ImageIO.write(image, FORMATS[formatCombo.getSelectedIndex()], new File(path))) {
            throw new Exception(bundle.getString("MSG_WriteFailed.Text"));
        }
    }

    private int validateSize(String text, String msgKey) throws Exception {
        // Any exception from parsing becomes 0. Text that is not a number, zero and a negative
        // value therefore all give the same message.
        int i;
        try {
            i = DataTypeUtilities.validateInteger(text).intValue();
        } catch (Exception ex) {
            i = 0;
        }
        if (i <= 0) {
            throw new Exception(bundle.getString(msgKey));
        }
        return i;
    }
}
