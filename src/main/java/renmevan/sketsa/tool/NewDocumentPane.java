package renmevan.sketsa.tool;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import renmevan.sketsa.options.GeneralOptions;
import renmevan.sketsa.util.DataTypeUtilities;

import org.apache.batik.dom.svg.SVGDOMImplementation;
import org.apache.batik.util.SVGConstants;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGDocument;

/**
 * Pane asking the width and height of a new SVG document. The fields start with the default
 * size of the General options.
 */
public class NewDocumentPane extends JPanel {
    private static ResourceBundle bundle = ResourceBundle.getBundle("renmevan.sketsa.tool.NewDocumentPane");

    JTextField widthField = new JTextField(12);
    JTextField heightField = new JTextField(12);

    /** Width and height as checked by validateValue */
    private float width;
    private float height;

    /** Creates new NewDocumentPane */
    public NewDocumentPane() {
        super(new GridBagLayout());
        GeneralOptions opts = GeneralOptions.getInstance();
        // Float.toString writes whole sizes with a fraction, e.g. 800 becomes "800.0".
        widthField.setText(Float.toString(opts.getDefaultSVGWidth()));
        heightField.setText(Float.toString(opts.getDefaultSVGHeight()));

        addRow(0, bundle.getString("CTL_Width.Text"), widthField);
        addRow(1, bundle.getString("CTL_Height.Text"), heightField);
    }

    private void addRow(int row, String label, JTextField field) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = row;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(6, 12, 6, 12);
        add(new JLabel(label), gbc);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        add(field, gbc);
    }

    public String getTitle() {
        return bundle.getString("CTL_Title");
    }

    /**
     * Checks the fields; both must be numbers greater than 0.
     * @throws Exception with a message for the user if a value is not valid
     */
    public void validateValue() throws Exception {
        // This must run before createSVGDocument, which otherwise writes the initial 0 sizes. The
        // width is checked first, so when both values are invalid only the width message is shown.
        width = parseSize(widthField.getText(), "MSG_InvalidWidth.Text");
        height = parseSize(heightField.getText(), "MSG_InvalidHeight.Text");
    }

    private float parseSize(String text, String msgKey) throws Exception {
        float f;
        try {
            f = DataTypeUtilities.validateNumber(text).floatValue();
        } catch (Exception ex) {
            // Text that does not parse becomes 0, so it gets the same message as a value that is
            // not positive.
            f = 0;
        }
        // !(f > 0) also refuses NaN
        if (!(f > 0) || Float.isInfinite(f)) {
            throw new Exception(bundle.getString(msgKey));
        }
        return f;
    }

    /**
     * Creates an empty SVG document with the size checked by validateValue.
     */
    public SVGDocument createSVGDocument() {
        DOMImplementation impl = SVGDOMImplementation.getDOMImplementation();
        // The document has only an empty svg root, sized below in user units without a unit
        // suffix.
        SVGDocument doc = (SVGDocument)impl.createDocument(SVGConstants.SVG_NAMESPACE_URI, SVGConstants.SVG_SVG_TAG, null);
        Element root = doc.getDocumentElement();
        root.setAttributeNS(null, SVGConstants.SVG_WIDTH_ATTRIBUTE, Float.toString(width));
        root.setAttributeNS(null, SVGConstants.SVG_HEIGHT_ATTRIBUTE, Float.toString(height));
        return doc;
    }
}
