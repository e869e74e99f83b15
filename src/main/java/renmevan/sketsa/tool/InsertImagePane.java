package renmevan.sketsa.tool;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.undo.DOMUndoManager;
import renmevan.sketsa.util.IOUtilities;

import org.apache.batik.util.SVGConstants;
import org.apache.batik.util.XMLConstants;
import org.w3c.dom.Element;

/**
 * Pane to choose an image file, linked or embedded, and insert it into the document as an
 * &lt;image&gt; element.
 */
public class InsertImagePane extends JPanel {
    /**
     * Every user-visible string comes from this bundle, so each key used below must exist in it.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle("renmevan.sketsa.tool.InsertImagePane");

    JTextField fileField = new JTextField(24);
    /**
     * The two radios share one ButtonGroup, so exactly one is selected; link is the default.
     */
    JRadioButton linkRadio = new JRadioButton(bundle.getString("CTL_Link.Text"), true);
    JRadioButton embedRadio = new JRadioButton(bundle.getString("CTL_Embed.Text"));

    /** Creates new InsertImagePane */
    public InsertImagePane() {
        super(new GridBagLayout());
        JButton browseButton = new JButton(bundle.getString("CTL_Browse.Text"));
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // the shared chooser is reconfigured on every use
                JFileChooser fc = IOUtilities.getFileChooser();
                // Another user of the shared chooser may have left its own filters in place, so
                // they are cleared before the image filter is added.
                fc.resetChoosableFileFilters();
                fc.setAcceptAllFileFilterUsed(true);
                // Drops any file view left on the shared chooser so image files show with the
                // default look.
                fc.setFileView(null);
                fc.setFileFilter(new FileNameExtensionFilter(bundle.getString("CTL_ImageFiles.Text"), "png", "jpg", "jpeg", "gif"));
                fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                if (fc.showOpenDialog(InsertImagePane.this) == JFileChooser.APPROVE_OPTION) {
                    fileField.setText(fc.getSelectedFile().getPath());
                    IOUtilities.setUserDir(fc.getSelectedFile());
                }
            }
        });
        ButtonGroup group = new ButtonGroup();
        group.add(linkRadio);
        group.add(embedRadio);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(6, 12, 0, 6);
        add(new JLabel(bundle.getString("CTL_File.Text")), gbc);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        add(fileField, gbc);
        gbc.weightx = 0;
        gbc.insets = new Insets(6, 0, 0, 12);
        add(browseButton, gbc);

        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.anchor = GridBagConstraints.WEST;
        add(linkRadio, gbc);
        add(embedRadio, gbc);
    }

    /**
     * Shows the dialog, again after each error, until an image is inserted or the user cancels.
     * @param owner the owner of the dialog
     * @param canvas the canvas to insert into
     * @param bounds the bounds of the image in document coordinates, or null for the image's own
     * size at the origin
     */
    public static void showDialog(Component owner, VectorCanvas canvas, Rectangle bounds) {
        // One pane serves every round of the loop, so after an error the typed path and the link
        // or embed choice are still there.
        InsertImagePane pane = new InsertImagePane();
        String title = bundle.getString("CTL_Title");
        // Only OK runs the insertion. Cancel or closing the dialog ends the loop without changing
        // the document.
        while (JOptionPane.showConfirmDialog(owner, pane, title, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            try {
                pane.insertImage(canvas, bounds);
                return;
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(owner, ex.getMessage(), title, JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Appends the &lt;image&gt; element to the root in one undo step and refreshes the canvas.
     * @throws Exception with a message for the user when no readable image file is chosen
     */
    void insertImage(VectorCanvas canvas, Rectangle bounds) throws Exception {
        // Surrounding blanks are ignored, so a field holding only spaces counts as empty.
        String path = fileField.getText().trim();
        if (path.length() == 0) {
            throw new Exception(bundle.getString("MSG_NoFile.Text"));
        }
        File file = new File(path);
        BufferedImage image = null;
        try {
            // ImageIO returns null when no installed reader accepts the file. Both that and an
            // IOException end in the same "not an image" message.
            image = ImageIO.read(file);
        } catch (IOException ex) { /* reported below */ }
        if (image == null) {
            throw new Exception(MessageFormat.format(bundle.getString("MSG_NotImage.Text"), path));
        }

        // without bounds, or with empty ones (a click of the image tool), the image's own size
        Rectangle r = new Rectangle(image.getWidth(), image.getHeight());
        if (bounds != null) {
            // Example: for a click at (10,20), bounds are (10,20,0,0), so a 64x48 image is placed
            // at (10,20) as 64x48. For a drag of (10,20,100,50), the image is placed at the same
            // point and stretched to 100x50.
            r.setLocation(bounds.getLocation());
            if (!bounds.isEmpty()) {
                r.setSize(bounds.getSize());
            }
        }

        String href;
        if (embedRadio.isSelected()) {
            // The file is read a second time as raw bytes, so the embedded data keeps its own
            // encoding rather than being re-encoded. The media type comes from the file name's
            // extension only.
            href = "data:" + URLConnection.guessContentTypeFromName(file.getName()) + ";base64,"
                + Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()));
        } else {
            // A linked image stores an absolute file: URI, so the file has to stay at that path
            // for the image to show.
            href = file.toURI().toString();
        }

        // The element is created by the canvas document so it can be appended to that document's
        // model.
        Element element = canvas.getSVGDocument().createElementNS(SVGConstants.SVG_NAMESPACE_URI, SVGConstants.SVG_IMAGE_TAG);
        element.setAttributeNS(null, SVGConstants.SVG_X_ATTRIBUTE, Integer.toString(r.x));
        element.setAttributeNS(null, SVGConstants.SVG_Y_ATTRIBUTE, Integer.toString(r.y));
        element.setAttributeNS(null, SVGConstants.SVG_WIDTH_ATTRIBUTE, Integer.toString(r.width));
        element.setAttributeNS(null, SVGConstants.SVG_HEIGHT_ATTRIBUTE, Integer.toString(r.height));
        // The qualified name carries the xlink prefix under the XLink namespace, as SVG image
        // references need.
        element.setAttributeNS(XMLConstants.XLINK_NAMESPACE_URI, XMLConstants.XLINK_HREF_QNAME, href);

        // Every check and file read happens before start, so a failure above never leaves an undo
        // step open.
        DOMUndoManager undoManager = canvas.getUndoManager();
        undoManager.start("Insert Image");
        // The image is appended last, so it is painted on top of everything else.
        canvas.getModel().appendChild(element);
        undoManager.end();
        canvas.refresh();
    }
}
