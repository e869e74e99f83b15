/*
 * Parses one fixed two-rectangle SVG string into a new document on each call, and wraps such a
 * document in a new VectorCanvas, so each test edits its own copy.
 */
package renmevan.sketsa.tool;

import java.io.StringReader;

import renmevan.sketsa.canvas.VectorCanvas;

import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.svg.SVGDocument;

/** Documents and canvases shared by the dialog tests */
final class ToolTestSupport {

    /** 100 x 100: red left half, blue right half */
    static final String SVG =
        "<svg xmlns='http://www.w3.org/2000/svg' width='100' height='100'>"
        + "<rect id='red' x='0' y='0' width='50' height='100' fill='#ff0000'/>"
        + "<rect id='blue' x='50' y='0' width='50' height='100' fill='#0000ff'/>"
        + "</svg>";

    static SVGDocument createDocument() throws Exception {
        SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName());
        // The file URI only sets the document's location; the content comes from the string.
        return factory.createSVGDocument("file:/test.svg", new StringReader(SVG));
    }

    static VectorCanvas createCanvas() throws Exception {
        VectorCanvas canvas = new VectorCanvas();
        canvas.setSVGDocument(createDocument());
        return canvas;
    }
}
