package renmevan.sketsa.io;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * Writes a document as indented XML. Elements holding only elements get one child per line,
 * indented; whitespace-only text between them is left out. Elements holding text (or
 * xml:space="preserve") have their content written exactly as it is, with nothing added.
 * Namespace declarations missing for an element or attribute prefix, e.g. xmlns:xlink for
 * xlink:href, are added where the prefix is first used.
 * The writer is not flushed or closed.
 */
public class SVGWriter {
    
    /**
     * One step of indentation per level of nesting.
     */
    private static final String INDENT = "    ";
    /**
     * The same on every platform: text components keep "\n" only, so the offsets of a
     * NodeRange stay right in the text of an editor.
     */
    private static final String NEWLINE = "\n";
    private static final String XML_NAMESPACE_URI = "http://www.w3.org/XML/1998/namespace";
    private static final String XMLNS_NAMESPACE_URI = "http://www.w3.org/2000/xmlns/";
    
    private Writer writer;
    private NodeRange nodeRange;
    /** The number of characters written so far */
    private long index = 0;
    
    private SVGWriter(Writer writer, NodeRange nodeRange) {
        this.writer = writer;
        this.nodeRange = nodeRange;
    }
    
    /** Writes the document
     * @param doc the document
     * @param writer the writer
     * @throws IOException if writing fails
     */
    public static void write(Document doc, Writer writer) throws IOException {
        write(doc, writer, null);
    }
    
    /** Writes the document, and records in the nodeRange where its node was written
     * @param doc the document
     * @param writer the writer
     * @param nodeRange the range to fill, or null
     * @throws IOException if writing fails
     */
    public static void write(Document doc, Writer writer, NodeRange nodeRange) throws IOException {
        SVGWriter svgWriter = new SVGWriter(writer, nodeRange);
        // The declaration names UTF-8, so the writer passed in has to encode UTF-8.
        svgWriter.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"); // NOI18N
        for (Node node = doc.getFirstChild(); node != null; node = node.getNextSibling()) {
            svgWriter.print(NEWLINE);
            // Each top level node starts on its own line at no indentation, with no namespaces in
            // scope.
            svgWriter.writeNode(node, "", new HashMap<String, String>());
        }
        svgWriter.print(NEWLINE);
    }
    
    private void print(String str) throws IOException {
        writer.write(str);
        // Every character goes out through print, so that index and the NodeRange offsets stay
        // exact.
        index += str.length();
    }
    
    /**
     * @param indent the indentation of the node's line, or null inside text content
     * @param namespaces the namespace URIs in scope by prefix, "" for the default namespace
     */
    private void writeNode(Node node, String indent, Map<String, String> namespaces) throws IOException {
        // This is an identity test, so only that very node is recorded, not an equal one.
        boolean inRange = nodeRange != null && nodeRange.getNode() == node;
        if (inRange) {
            nodeRange.setStartIndex(index);
        }
        
        switch (node.getNodeType()) {
            case Node.ELEMENT_NODE:
                writeElement((Element)node, indent, namespaces);
                break;
            case Node.TEXT_NODE:
                print(escape(node.getNodeValue(), false));
                break;
            case Node.CDATA_SECTION_NODE:
                // "]]>" can not be inside a CDATA section, so the section is split there
                print("<![CDATA[" + node.getNodeValue().replace("]]>", "]]]]><![CDATA[>") + "]]>");
                break;
            case Node.COMMENT_NODE:
                print("<!--" + node.getNodeValue() + "-->");
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                ProcessingInstruction pi = (ProcessingInstruction)node;
                String data = pi.getData();
                // With empty data there is no trailing space: "<?target?>".
                print("<?" + pi.getTarget() + (data == null || data.length() == 0 ? "" : " " + data) + "?>");
                break;
            case Node.ENTITY_REFERENCE_NODE:
                print("&" + node.getNodeName() + ";");
                break;
            case Node.DOCUMENT_TYPE_NODE:
                writeDocumentType((DocumentType)node);
                break;
            default:
                // Other node types write nothing.
                break;
        }
        
        if (inRange) {
            nodeRange.setEndIndex(index);
        }
    }
    
    private void writeElement(Element element, String indent, Map<String, String> namespaces) throws IOException {
        StringBuilder sb = new StringBuilder("<").append(element.getTagName());
        // This is a copy, so declarations on this element reach only its descendants, never its
        // siblings.
        Map<String, String> scope = new HashMap<String, String>(namespaces);
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr)attrs.item(i);
            if (!attr.getSpecified()) {
                continue; // a default value (from the DTD or Batik), a parser adds it again
            }
            String name = attr.getName();
            if (name.equals("xmlns") || name.startsWith("xmlns:")) {
                // "xmlns" binds the default namespace (""); "xmlns:xlink" binds "xlink", from the
                // name after its first 6 characters.
                scope.put(name.length() > 5 ? name.substring(6) : "", attr.getValue());
            }
            sb.append(' ').append(name).append("=\"").append(escape(attr.getValue(), true)).append('"');
        }
        
        // This runs after all attributes are written, so explicit declarations are in scope and
        // are not repeated.
        declareNamespace(sb, scope, element.getPrefix(), element.getNamespaceURI());
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr)attrs.item(i);
            String ns = attr.getNamespaceURI();
            // The xmlns and xml namespaces are never declared. Unprefixed attributes have no
            // namespace and need no declaration.
            if (attr.getSpecified() && ns != null && attr.getPrefix() != null
                    && !ns.equals(XMLNS_NAMESPACE_URI) && !ns.equals(XML_NAMESPACE_URI)) {
                declareNamespace(sb, scope, attr.getPrefix(), ns);
            }
        }
        
        if (!element.hasChildNodes()) {
            // An element without children is self-closed, e.g. <rect .../>.
            print(sb.append("/>").toString());
            return;
        }
        print(sb.append(">").toString());
        
        // Content with text is written exactly, so is all content below it
        String childIndent = indent;
        // A null indent means an ancestor holds text. Its content is written exactly, and so is
        // everything below it.
        if (childIndent != null && !"preserve".equals(element.getAttributeNS(XML_NAMESPACE_URI, "space"))) {
            for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
                short type = child.getNodeType();
                // Whitespace-only text does not count, e.g. "\n  " trims to empty. CDATA and
                // entity references always count.
                if ((type == Node.TEXT_NODE && child.getNodeValue().trim().length() > 0)
                        || type == Node.CDATA_SECTION_NODE || type == Node.ENTITY_REFERENCE_NODE) {
                    childIndent = null;
                    break;
                }
            }
        } else {
            childIndent = null;
        }
        
        if (childIndent == null) {
            for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
                writeNode(child, null, scope);
            }
        } else {
            childIndent += INDENT;
            for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() == Node.TEXT_NODE) {
                    // Only whitespace text can reach this point. It is dropped and replaced by the
                    // writer's own line breaks.
                    continue; // only whitespace here
                }
                print(NEWLINE + childIndent);
                writeNode(child, childIndent, scope);
            }
            // The end tag goes on its own line at the element's own indentation.
            print(NEWLINE + indent);
        }
        print("</" + element.getTagName() + ">");
    }
    
    /**
     * Adds a declaration to the start tag in sb if the prefix is not bound to the namespace yet
     */
    private void declareNamespace(StringBuilder sb, Map<String, String> scope, String prefix, String namespaceURI) {
        // A null prefix means the default namespace. A null URI becomes "", which is written as
        // xmlns="" where needed.
        String key = (prefix == null) ? "" : prefix;
        String uri = (namespaceURI == null) ? "" : namespaceURI;
        String current = scope.get(key);
        // An absent binding counts as "", so an element in no namespace needs no declaration
        // unless a default namespace is in scope.
        if (!uri.equals(current == null ? "" : current)) {
            scope.put(key, uri);
            sb.append(key.length() == 0 ? " xmlns" : " xmlns:" + key);
            sb.append("=\"").append(escape(uri, true)).append('"');
        }
    }
    
    private void writeDocumentType(DocumentType docType) throws IOException {
        StringBuilder sb = new StringBuilder("<!DOCTYPE ").append(docType.getName());
        if (docType.getPublicId() != null) {
            sb.append(" PUBLIC \"").append(docType.getPublicId()).append("\" \"")
                    .append(docType.getSystemId()).append('"');
        } else if (docType.getSystemId() != null) {
            sb.append(" SYSTEM \"").append(docType.getSystemId()).append('"');
        }
        String subset = docType.getInternalSubset();
        // The internal subset is written as is, without escaping.
        if (subset != null && subset.length() > 0) {
            sb.append(" [").append(subset).append(']');
        }
        print(sb.append('>').toString());
    }
    
    /**
     * Escapes the markup characters. In an attribute value the quote and the whitespace
     * characters a parser would turn into spaces are escaped too.
     */
    private static String escape(String str, boolean attribute) {
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
                // ">" is escaped too, so "]]>" never shows up in text.
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                // Attribute values are always written in double quotes, so only there does the
                // quote need escaping.
                case '"': sb.append(attribute ? "&quot;" : "\""); break;
                case '\t': sb.append(attribute ? "&#9;" : "\t"); break;
                // A parser turns tab and newline in an attribute value into spaces, but character
                // references survive. Example: "a\tb" becomes "a&#9;b".
                case '\n': sb.append(attribute ? "&#10;" : "\n"); break;
                // "\r" is escaped everywhere, because a parser turns a raw CR into LF.
                case '\r': sb.append("&#13;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
