/*
 * Round-trips an SVG document through SVGWriter and checks both the written text and the offsets
 * it records. The source is parsed with Batik, then written out while a NodeRange tracks the g
 * element "a", and the output is parsed again. tree turns each document into a canonical string so
 * the two documents can be compared. The range's start and end indices must cut exactly that
 * element's markup out of the written text.
 */
package renmevan.sketsa.io;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.TreeSet;

import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.util.XMLResourceDescriptor;
import org.junit.Test;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.svg.SVGDocument;

import renmevan.sketsa.util.DOMUtilities;

public class SVGWriterTest {
    
    private static SVGDocument parse(String text) throws Exception {
        SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName());
        return factory.createSVGDocument("file:/test.svg", new StringReader(text));
    }
    
    /** The tree as text: names with namespaces, specified attributes sorted, and child nodes */
    private static String tree(Node node) {
        StringBuilder sb = new StringBuilder(node.getNodeType() + "{" + node.getNamespaceURI() + "}"
                + node.getNodeName() + "=" + node.getNodeValue());
        if (node instanceof Element) {
            // Sorting makes the dump independent of the order in which attributes appear in the
            // written markup.
            TreeSet<String> attrs = new TreeSet<String>();
            NamedNodeMap map = node.getAttributes();
            for (int i = 0; i < map.getLength(); i++) {
                Attr attr = (Attr)map.item(i);
                // Only specified attributes count, so defaults supplied by the parser do not enter
                // the dump.
                if (attr.getSpecified()) {
                    attrs.add("{" + attr.getNamespaceURI() + "}" + attr.getName() + "=" + attr.getValue());
                }
            }
            sb.append(attrs);
        }
        sb.append("(");
        // Children are visited in document order, so comments, CDATA and text must come back in
        // the same places.
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            sb.append(tree(child));
        }
        return sb.append(")").toString();
    }
    
    @Test
    public void testWriteParsesBackAndRangeCutsNode() throws Exception {
        SVGDocument doc = parse("<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">"
                + "<rect id=\"r\" width=\"5\" height=\"5\" title=\"a&quot;&lt;&amp;\"/><!-- note -->"
                + "<g id=\"a\"><use xlink:href=\"#r\"/></g>"
                + "<text xml:space=\"preserve\">  a <tspan>b</tspan> &amp; &lt;</text>"
                + "<style><![CDATA[ rect { fill: red } ]]></style></svg>");
        StringWriter writer = new StringWriter();
        // The writer fills in this range's character offsets as it writes the element.
        NodeRange range = new NodeRange(doc.getElementById("a"));
        SVGWriter.write(doc, writer, range);
        String text = writer.toString();
        
        SVGDocument copy = parse(text);
        DOMUtilities.normalizeDocument(copy); // drops the indentation
        assertEquals(tree(doc.getDocumentElement()), tree(copy.getDocumentElement()));
        // The expected text uses four spaces per nesting level: use sits at depth two and the
        // closing tag at depth one. The range starts at the tag itself, after its indentation.
        assertEquals("<g id=\"a\">\n        <use xlink:href=\"#r\"/>\n    </g>",
                text.substring((int)range.getStartIndex(), (int)range.getEndIndex()));
    }
}
