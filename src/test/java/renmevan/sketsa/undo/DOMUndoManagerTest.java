/*
 * Records four kinds of DOM change in one undo group: a plain attribute, a namespaced attribute,
 * an insert and a removal. It compares serialized text to check that one undo restores the exact
 * original and one redo the exact edited state. It then checks that starting a new group after an
 * undo empties the redo list before undoable-edit listeners are told.
 */
package renmevan.sketsa.undo;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.batik.dom.AbstractDocument;
import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.util.XMLResourceDescriptor;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGDocument;

import renmevan.sketsa.io.SVGWriter;

public class DOMUndoManagerTest {
    
    /**
     * States are compared as SVGWriter output, so prefixes, attribute values and child order all
     * count.
     */
    private static String text(SVGDocument doc) throws Exception {
        StringWriter writer = new StringWriter();
        SVGWriter.write(doc, writer);
        return writer.toString();
    }
    
    @Test
    public void testUndoRedoAttributeInsertRemove() throws Exception {
        SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName());
        SVGDocument doc = factory.createSVGDocument("file:/test.svg", new StringReader(
                "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">"
                + "<rect id=\"r\" x=\"1\"/><use id=\"u\" xlink:href=\"#r\"/><circle id=\"c\"/></svg>"));
        ((AbstractDocument)doc).setEventsEnabled(true); // as a dynamic canvas does
        Element root = doc.getDocumentElement();
        String before = text(doc);
        
        DOMUndoManager undoManager = new DOMUndoManager();
        undoManager.setSVGDocument(doc);
        undoManager.start("Edit");
        Element rect = doc.getElementById("r");
        rect.setAttributeNS(null, "x", "2");
        // a namespaced attribute must come back with its prefix
        doc.getElementById("u").setAttributeNS("http://www.w3.org/1999/xlink", "xlink:href", "#c");
        root.insertBefore(doc.createElementNS("http://www.w3.org/2000/svg", "g"), doc.getElementById("c"));
        root.removeChild(rect);
        undoManager.end();
        String after = text(doc);
        
        undoManager.undo();
        // One undo reverts all four changes, so the group is a single edit.
        assertEquals(before, text(doc));
        undoManager.redo();
        assertEquals(after, text(doc));
        
        // a new edit drops the redo list before its listeners hear of it
        undoManager.undo();
        List<Boolean> redoable = new ArrayList<Boolean>();
        // The listener is added only after the undo, so its single entry comes from the new edit;
        // it records canRedo at the moment of notification.
        undoManager.addUndoableEditListener(e -> redoable.add(undoManager.canRedo()));
        undoManager.start("Edit");
        root.setAttributeNS(null, "width", "10");
        undoManager.end();
        assertEquals("[false]", redoable.toString());
    }
}
