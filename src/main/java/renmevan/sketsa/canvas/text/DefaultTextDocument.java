/*
 * Edits the SVG text element behind a Batik TextNode by character offset. Each operation reads the
 * node's AttributedCharacterIterator, whose TEXT_COMPOUND_ID attribute holds a SoftReference to
 * the DOM node that produced each run, and getTextNode maps an offset to the Text node holding
 * that run. Inserts, removals, new lines and attribute changes rewrite whole run texts, split runs
 * into new tspan children or drop children. They do this between start and end calls on the
 * canvas's undo manager, with end in a finally block. normalizeNode then merges adjacent Text
 * siblings, and once the undo step is closed the matching insert, remove or change event is fired.
 * The inherited element field names the text being edited, and remove sets it to null when no
 * characters are left.
 */
package renmevan.sketsa.canvas.text;

import java.lang.ref.SoftReference;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.text.BadLocationException;

import renmevan.sketsa.canvas.event.TextEvent;
import renmevan.sketsa.undo.DOMUndoManager;
import renmevan.sketsa.util.DOMUtilities;

import org.apache.batik.gvt.TextNode;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.ViewCSS;
import org.w3c.dom.svg.SVGDocument;
import org.w3c.dom.svg.SVGLength;
import org.w3c.dom.svg.SVGStylable;
import org.w3c.dom.svg.SVGTSpanElement;
import org.w3c.dom.svg.SVGTextContentElement;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

public class DefaultTextDocument extends TextDocument {
    /**
     * Normalize svg text nodes
     * Merge consecutive text child node
     */
    private void normalizeNode(Node aNode) {
        // Only text nodes are visited, and the DOM node iterator stays valid while siblings it has
        // already passed are removed from the tree.
        DocumentTraversal traversal = (DocumentTraversal) aNode.getOwnerDocument();
        NodeIterator iter = traversal.createNodeIterator(aNode, NodeFilter.SHOW_TEXT, null, false);
        Node node = iter.nextNode();
        while (node != null) {
            if (node instanceof Text) {
                Text textNode = (Text) node;
                Node prevSibling = node.getPreviousSibling();
                if (prevSibling != null) {
                    // Each Text absorbs the Text just before it, so a chain carries forward: for
                    // siblings "a","b","c", the second becomes "ab" and the first is removed, then
                    // the third becomes "abc" and the second is removed.
                    if (prevSibling.getNodeType() == Node.TEXT_NODE &&
                         prevSibling.getParentNode().equals(textNode.getParentNode())) {
                        StringBuilder sb = new StringBuilder();
                        // Both halves are joined as they are, so whitespace at the seam is kept.
                        sb.append(prevSibling.getNodeValue());
                        sb.append(textNode.getNodeValue());
                        textNode.replaceData(0, textNode.getLength(), sb.toString());
                        Node parentNode = prevSibling.getParentNode();
                        if (parentNode != null) {
                            parentNode.removeChild(prevSibling);
                        }
                    }
                }
            }
            node = iter.nextNode();
        }
    }


    /**
     * Removes empty child node from one of element parents
     * The value of <code>node</code> cannot be <code>null</code>
     */
    private void removeEmptyNode(Node node) {
        // Climbs from node until it reaches the ancestor whose parent is element and removes that
        // whole child, so a Text inside a tspan takes its tspan with it, while a Text directly
        // under element is removed alone; if element is not an ancestor the loop runs out at the
        // root and nothing is removed.
        Node parentNode = node.getParentNode();
        while (parentNode != null) {
            if (element.equals(parentNode)) {
                parentNode.removeChild(node);
                break;
            }
            node = parentNode;
            parentNode = node.getParentNode();
        }
    }
        
    /**
     * Returns text node at offset from an AttributedCharacterIterator
     */    
    protected Text getTextNode(AttributedCharacterIterator aci,
                               int offset) throws BadLocationException {

        Text text = null;
        
        // The end index itself passes this check, but callers that are at the end pass offset-1
        // instead.
        if (offset > aci.getEndIndex()) {
            throw new BadLocationException("offset > endIndex", offset);
        }

        aci.setIndex(offset);
        Node node = null;
        try {
            // The attribute is a SoftReference to the DOM node behind this run; a missing
            // attribute makes the get call throw, which is caught and yields null, and a cleared
            // reference gives a null node, which also ends in null below.
            node = (Node) ((SoftReference) aci.getAttribute(TEXT_COMPOUND_ID)).get();
        } catch (Exception ex) {
            return text;
        }

        int runStart = aci.getRunStart(TEXT_COMPOUND_ID);
        
        // The run comes from a child such as a tspan, whose first child is taken as the run's
        // Text.
        if (!element.equals(node)) {
            if (node != null) {
                text = (Text) node.getFirstChild();
            }
            return text;
        }

        // The run comes from Text lying directly in the text element. Past the start, that Text is
        // the next sibling of the node behind the preceding character: for
        // <text>ab<tspan>cd</tspan>ef</text> and offset 4, the run starts at 4, character 3 comes
        // from the tspan, and its next sibling is "ef". This moves the iterator, so callers that
        // keep using aci set its index again first.
        if (runStart > 0) {
            aci.setIndex(runStart -  1); // move to previous index
            Node prevNode = (Node) ((SoftReference) aci.getAttribute(TEXT_COMPOUND_ID)).get();
            node = prevNode.getNextSibling();
            if (node instanceof Text) {
                text = (Text) node;
            } 
            return text;
        } else {
            // return the first child of this node
            text = (Text) node.getFirstChild();
            return text;
        }
        
    }

    /**
     * Insert string at index specified by <code>offset</code>
     * @param offset the offset into the text at which the content is inserted
     * @param str the string to insert
     * @exception BadLocationException Thrown if the <code>offset</code> is invalid
     */
    @Override
    public void insertString(int offset, String str) throws BadLocationException {
        // Offsets count characters as the TextNode laid them out for element.
        TextNode textNode = (TextNode) canvas.getModel().getGraphicsNode(element);
        AttributedCharacterIterator aci = textNode.getAttributedCharacterIterator();

        if (offset > aci.getEndIndex()) {
            throw new BadLocationException(str, offset);
        }

        // At the end index there is no character to read, so the last character's run is used and
        // the string is appended to that run.
        if (offset == aci.getEndIndex()) {
            aci.setIndex(offset - 1);
        } else {
            aci.setIndex(offset);
        }

        int runStart = aci.getRunStart(TEXT_COMPOUND_ID);
        int runLimit = aci.getRunLimit(TEXT_COMPOUND_ID);
        int endIndex = aci.getEndIndex();

        StringBuilder sb = new StringBuilder();
        // sb receives the run's full text, and the whole run is written back into one Text node
        // below, so that node has to hold exactly this run.
        for (int i = runStart; i < runLimit; i++) {
            sb.append(aci.setIndex(i));
        }
        
        Text text = null;
        if (offset == endIndex) {
            text = getTextNode(aci, offset-1);
        } else {
            text = getTextNode(aci, offset);
        }
        

        // if text is null something went wrong
        if (text == null) {
            throw new BadLocationException(str, offset);
        }

        // Example: for a run "Hello" spanning 0 to 5, offset 5 and str "!", the run is read at
        // index 4, offset-runStart is 5, and sb becomes "Hello!".
        sb.insert(offset-runStart, str);
        
        DOMUndoManager undoManager = canvas.getUndoManager();
        undoManager.start("Insert Text");
        try {
            // update
            Element parent = (Element) text.getParentNode();
            // xml:space="preserve" stops SVG whitespace handling from trimming or collapsing
            // spaces, so an inserted space is kept as its own character.
            if (!parent.getAttributeNS("http://www.w3.org/XML/1998/namespace", "space").equals("preserve")) {
                parent.setAttributeNS("http://www.w3.org/XML/1998/namespace",
                         "xml:space", "preserve");
            }
            text.replaceData(0, text.getLength(), sb.toString());
            // Merging adjacent Text siblings keeps each run in a single Text node, which the
            // offset-to-node mapping relies on.
            normalizeNode(element);
        } finally {
            undoManager.end();
        }

        // Fired after the undo step has closed, with the inserted length as the event length.
        TextEvent evt = new TextEvent(offset, str.length(), 1);
        this.fireInsertUpdate(evt);

    }

    /**
     * Removes a portion of the text specifed by the interval
     * @param offset the offset from the beginning >= 0
     * @param len the number of characters to remove >= 0
     * @exception BadLocationException  the offset and length would overrun end of text
     */
    @Override
    public void remove(int offset, int len) throws BadLocationException {
        TextNode textNode = (TextNode) canvas.getModel().getGraphicsNode(element);
        AttributedCharacterIterator aci = textNode.getAttributedCharacterIterator();

        // Bounds are checked before the zero-length shortcut, so remove(end+1, 0) still throws
        // while remove(end, 0) does nothing.
        if (offset+len > aci.getEndIndex()) {
            throw new BadLocationException("offset + len > " + aci.getEndIndex(), offset);
        }
        
        if (len == 0) {
            return;
        }

        // Collects one Text for each run the range touches. The loop continues while li is zero,
        // so a range ending exactly on a run boundary also takes the next run: runs [0,5) and
        // [5,9) with offset 0 and len 5 collect both, and the second is later rewritten with its
        // own unchanged text. Collection stops once a run limit reaches the end index.
        List<Text> nodeList = new ArrayList<Text>();
        int li = len;
        int indexStart = (offset < aci.getEndIndex()) ? offset : offset-1;
        while (li >= 0) {
           aci.setIndex(indexStart);
           Node node = (Node) ((SoftReference) aci.getAttribute(TEXT_COMPOUND_ID)).get();
           int runStart = aci.getRunStart(TEXT_COMPOUND_ID);
           int runLimit = aci.getRunLimit(TEXT_COMPOUND_ID);

           Text textChild = getTextNode(aci, indexStart);
           nodeList.add(textChild);

           // li drops by the characters from indexStart to the run limit, and the next pass enters
           // the following run at its start.
           li -= runLimit-indexStart;
           indexStart = runLimit;
           if (indexStart >= aci.getEndIndex()) {
                break;
           }
        }

        // sbStart keeps the part of the first touched run that lies before offset.
        StringBuilder sbStart = new StringBuilder();
        aci.setIndex(offset);
        int runStart = aci.getRunStart(TEXT_COMPOUND_ID);
        int runLimit = aci.getRunLimit(TEXT_COMPOUND_ID);

        for (int i = runStart; i < offset; i++) {
            sbStart.append(aci.setIndex(i));
        }

        // sbEnd keeps the part of the last touched run from offset+len to its limit. Example: a
        // single run "Hello" with offset 1 and len 2 gives sbStart "H" and sbEnd "lo", and its
        // Text becomes "Hlo".
        StringBuilder sbEnd = new StringBuilder();
        aci.setIndex(offset+len);
        runStart = aci.getRunStart(TEXT_COMPOUND_ID);
        runLimit = aci.getRunLimit(TEXT_COMPOUND_ID);

        for (int i = offset+len; i < runLimit; i++) {
            sbEnd.append(aci.setIndex(i));
        }

        // Both lookups are made before any DOM change, while the iterator still matches the DOM.
        Text startText = getTextNode(aci, offset);
        Text endText = getTextNode(aci, offset+len);

        
        DOMUndoManager undoManager = canvas.getUndoManager();
        undoManager.start("Remove Text");

        try {
            // When one run is touched, both kept parts go back into its Text, and the child
            // holding that Text is removed if nothing is left.
            if (nodeList.size() == 1) {
                 startText.replaceData(0, startText.getLength(),
                             sbStart.toString()+sbEnd.toString());
                 if ((sbStart.length()+sbEnd.length()) <= 0) {
                     removeEmptyNode(startText);
                 }
            } else if (nodeList.size() == 2) {

                 // When two runs are touched, the first keeps sbStart and the second keeps sbEnd,
                 // and the child of either one is removed when its kept part is empty.
                 if (sbStart.length() <= 0) {
                     removeEmptyNode(startText);
                 } else {
                     startText.replaceData(0, startText.getLength(), sbStart.toString());
                 }

                 if (sbEnd.length() <= 0) {
                     removeEmptyNode(nodeList.get(nodeList.size()-1));
                 } else if (endText != null) {
                     endText.replaceData(0, endText.getLength(), sbEnd.toString());
                 }


            } else if (nodeList.size() > 2) {

                 // remove first
                 if (sbStart.length() <= 0) {
                     removeEmptyNode(startText);
                 } else {
                     startText.replaceData(0, startText.getLength(), sbStart.toString());
                 }

                 nodeList.remove(0);

                 // remove last
                 if (sbEnd.length() <= 0) {
                     removeEmptyNode(nodeList.get(nodeList.size()-1));
                 } else {
                     endText.replaceData(0, endText.getLength(), sbEnd.toString());
                 }
                 nodeList.remove(nodeList.size()-1);

                 // remove remaining node(s)
                 while (nodeList.size() > 0) {
                     Node node = nodeList.get(0);
                     nodeList.remove(0);
                     removeEmptyNode(node);
                 }
            }
            
            normalizeNode(element);

            SVGTextContentElement contentElement = (SVGTextContentElement) element;
            // With no characters left, the whole text element is taken out of its parent and the
            // element field is left null.
            if (contentElement.getNumberOfChars() <= 0) {
                Node parentNode = element.getParentNode();
                parentNode.removeChild(element);
                element = null;
            }
        } finally {
           undoManager.end();
        }

        TextEvent evt = new TextEvent(offset, len, 2);
        this.fireRemoveUpdate(evt);

    }

    @Override
    public void replace(int offset, int len, String str) throws BadLocationException {
        // Done as a removal followed by an insertion, each recorded as its own undo step. Removing
        // the whole text would remove the element, so then the string is inserted after it first.
        if (offset == 0 && len == getLength()) {
            // Example: replacing all of "abc" with "xy" first appends to get "abcxy", then removes
            // the first three characters, leaving "xy".
            insertString(len, str);
            remove(0, len);
            return;
        }
        remove(offset, len);
        insertString(offset, str);
    }

    /**
     * Inserts a new line as a new TSPAN element
     */
    @Override
    public void insertNewLine(int offset) throws BadLocationException {
        // Splits the run at offset: the part before stays in its Text, and the part after moves
        // into a new tspan that is placed after the run's node, at the element's x and one font
        // size lower.
        TextNode textNode = (TextNode) canvas.getModel().getGraphicsNode(element);
        AttributedCharacterIterator aci = textNode.getAttributedCharacterIterator();

        if (offset > aci.getEndIndex()) {
            throw new BadLocationException("", offset);
        }

        if (offset == aci.getEndIndex()) {
            aci.setIndex(offset - 1);
        } else {
            aci.setIndex(offset);
        }

        // node is the DOM node behind the run, either the text element itself or a child tspan,
        // and its attributes are copied to the new line.
        Node node = (Node) ((SoftReference) aci.getAttribute(TEXT_COMPOUND_ID)).get();

        int runStart = aci.getRunStart(TEXT_COMPOUND_ID);
        int runLimit = aci.getRunLimit(TEXT_COMPOUND_ID);

        StringBuilder sb = new StringBuilder();
        for (int i = runStart; i < runLimit; i++) {
            sb.append(aci.setIndex(i));
        }
        
        // Example: a run "Hello" starting at 0 with offset 2 gives split1 "He" and split2 "llo".
        // At the end of a run split2 is empty and becomes a single space, so the new tspan holds
        // one character.
        String split1 = sb.substring(0, offset-runStart);
        String split2 = sb.substring(offset-runStart);

        if (split2.length() == 0) {
            split2 = " ";
        }

        SVGDocument doc = (SVGDocument) element.getOwnerDocument();

        Text newText = doc.createTextNode(split2);
        Element tspan = doc.createElementNS("http://www.w3.org/2000/svg", "tspan");
        tspan.appendChild(newText);

        // Copying carries the run's styling over; id is then dropped so it is not repeated, and x,
        // y, dx and dy are dropped so the position can be set afresh below.
        NamedNodeMap nodeMap = node.getAttributes();
        for (int i = 0; i < nodeMap.getLength(); i++) {
            Attr attr = (Attr) nodeMap.item(i);
            tspan.setAttributeNode((Attr) attr.cloneNode(true)); 
        }

        tspan.removeAttributeNS(null, "id");
        tspan.removeAttributeNS(null, "x");
        tspan.removeAttributeNS(null, "y");
        tspan.removeAttributeNS(null, "dx");
        tspan.removeAttributeNS(null, "dy");

        // The new line starts at the first x value of the text element, not at the x of the tspan
        // in which the split happened.
        float x = element.getX().getBaseVal().getItem(0).getValue();
        ViewCSS viewCSS = (ViewCSS) element.getOwnerDocument().getDocumentElement();
        CSSStyleDeclaration computedStyle = viewCSS.getComputedStyle(element, null);
        String valueStr = computedStyle.getPropertyValue("font-size");
        
        // font-size may return in, cm, mm, etc. we need to normalize it to user unit
        SVGLength svgLength = element.getOwnerSVGElement().createSVGLength();
        // After conversion to a plain number the font size is in user units and becomes dy, so the
        // new line sits one font size below the previous one; a zero or negative result falls back
        // to 12.
        svgLength.setValueAsString(valueStr);
        svgLength.convertToSpecifiedUnits(SVGLength.SVG_LENGTHTYPE_NUMBER);
        float dy = svgLength.getValue();
        if (dy <= 0f) {
            dy = 12f;
        }

        tspan.setAttributeNS(null, "x", Float.toString(x));
        tspan.setAttributeNS(null, "dy", Float.toString(dy));

        Text text = null;
        // offset equals runLimit only at the end index, the one case where the iterator was placed
        // on offset-1 above.
        if (offset == runLimit) {
            text = getTextNode(aci, offset-1);
        } else {
            text = getTextNode(aci, offset);
        }
        
        // if text is null something went wrong
        if (text == null) {
            throw new BadLocationException("", offset);
        }

        DOMUndoManager undoManager = canvas.getUndoManager();
        undoManager.start("Insert Text");
        try {
            // replace current text and add the new node
            text.replaceData(0, text.getLength(), split1);

            // The tspan goes right after the Text when that Text sits directly in element, and
            // otherwise right after the tspan holding it. When split1 is empty, the old Text stays
            // in place with no characters.
            Node nextSibling = text.getNextSibling();
            if (!text.getParentNode().equals(element)) {
                nextSibling = text.getParentNode().getNextSibling();
            }

            if (nextSibling != null) {
                element.insertBefore(tspan, nextSibling);
            } else {
                element.appendChild(tspan);
            }

            normalizeNode(element);
        } finally {
            undoManager.end();
        }

        // Reported as a one-character insertion at offset.
        TextEvent evt = new TextEvent(offset, 1, 1);
        this.fireInsertUpdate(evt);

    }

    /**
     * Changes the text attributes for a particular text range.
     */
    @Override
    public void setCharacterAttributes(int offset, int length,
                                       Map<String, String> attrMap)
                                       throws BadLocationException {

        // The event is fired only after the implementation returns and the undo step ends; if it
        // throws, no event is sent.
        DOMUndoManager undoManager = canvas.getUndoManager();
        undoManager.start("Change Text Attribute");
        try {
            setCharacterAttributesImpl(offset, length, attrMap);
        } finally {
            undoManager.end();
        }

        TextEvent evt = new TextEvent(offset, length, 0);
        this.fireChangedUpdate(evt);

    }

    /**
     * Changes the text attributes for a particular text range.
     */
    protected void setCharacterAttributesImpl(int offset, int length,
                                              Map<String, String> attrMap)
                                              throws BadLocationException {

        TextNode textNode = (TextNode) canvas.getModel().getGraphicsNode(element);
        AttributedCharacterIterator aci = textNode.getAttributedCharacterIterator();

        int len = length;
        int start = offset;
        int remain = len;
        if (offset+len > aci.getEndIndex()) {
            throw new BadLocationException("offset + len > " + aci.getEndIndex(), offset);
        }

        // Works run by run from offset: each pass handles the part of one run that lies inside the
        // range, then moves start to that run's limit.
        while (remain > 0) {

            aci.setIndex(start);

            int runStart = aci.getRunStart(TEXT_COMPOUND_ID);
            int runLimit = aci.getRunLimit(TEXT_COMPOUND_ID);

            Node node = (Node) ((SoftReference) aci.getAttribute(TEXT_COMPOUND_ID)).get();

            // When the range covers this run from its start to at least its limit, the properties
            // are set on the run's node without splitting; if that node is the text element, the
            // element itself receives them.
            if ((start == runStart) && ((start+remain) >= runLimit)) {
                // directly apply the attribute to the TSPAN
                SVGStylable stylable = (SVGStylable) node;

                for (String key : attrMap.keySet()) {
                    DOMUtilities.updateProperty(stylable, null, key, attrMap.get(key));
                }
            } else {
                // replace the element entirely

                StringBuilder sb = new StringBuilder();
                for (int i = runStart; i < runLimit; i++) {
                    sb.append(aci.setIndex(i));
                }

                // Example: for a run "Hello" from 0, offset 1 and length 2, end is 3, split1 is
                // "H", split2 is "el" and split3 is "lo"; tspan2 carries "el" with the new
                // properties, and tspan3 carries "lo" unchanged.
                int end = Math.min(start + remain, runLimit);
                String split1 = sb.substring(0, start-runStart);
                String split2 = sb.substring(start-runStart, end-runStart);
                String split3 = sb.substring(end-runStart);

                if (split2.length() == 0) {
                    split2 = null;
                }

                if (split3.length() == 0) {
                    split3 = null;
                }

                // get text child node
                Text text = null;
                if (start == runLimit) {
                    text = getTextNode(aci, start-1);
                } else {
                    text = getTextNode(aci, start);
                }


                SVGTSpanElement tspan2 = null;
                SVGTSpanElement tspan3 = null;

                SVGDocument doc = (SVGDocument) element.getOwnerDocument();
                if (split2 != null) {
                    tspan2 = (SVGTSpanElement) doc.createElementNS("http://www.w3.org/2000/svg", "tspan");
                    tspan2.appendChild(doc.createTextNode(split2));
                    // Attributes come from the Text's parent, which is the text element itself
                    // when the Text sits directly in it; id and positioning are dropped as in
                    // insertNewLine.
                    NamedNodeMap nodeMap = text.getParentNode().getAttributes();
                    for (int i = 0; i < nodeMap.getLength(); i++) {
                          Attr attr = (Attr) nodeMap.item(i);
                          tspan2.setAttributeNode((Attr) attr.cloneNode(true));
                    }

                    tspan2.removeAttributeNS(null, "id");
                    tspan2.removeAttributeNS(null, "x");
                    tspan2.removeAttributeNS(null, "y");
                    tspan2.removeAttributeNS(null, "dx");
                    tspan2.removeAttributeNS(null, "dy");

                    for (String key : attrMap.keySet()) {
                        DOMUtilities.updateProperty(tspan2, null, key, attrMap.get(key));
                    }
                }

                // tspan3 gets the same copied attributes but none of attrMap, so the rest of the
                // run keeps its old look.
                if (split3 != null) {
                    tspan3 = (SVGTSpanElement) doc.createElementNS("http://www.w3.org/2000/svg", "tspan");
                    tspan3.appendChild(doc.createTextNode(split3));
                    NamedNodeMap nodeMap = text.getParentNode().getAttributes();
                    for (int i = 0; i < nodeMap.getLength(); i++) {
                          Attr attr = (Attr) nodeMap.item(i);
                          tspan3.setAttributeNode((Attr) attr.cloneNode(true));
                    }

                    tspan3.removeAttributeNS(null, "id");
                    tspan3.removeAttributeNS(null, "x");
                    tspan3.removeAttributeNS(null, "y");
                    tspan3.removeAttributeNS(null, "dx");
                    tspan3.removeAttributeNS(null, "dy");
                }

                // Both new tspans go before the same next sibling, tspan2 first, so the document
                // order becomes split1, split2, split3.
                Node nextSibling = text.getNextSibling();
                if (!text.getParentNode().equals(element)) {
                    nextSibling = text.getParentNode().getNextSibling();
                }

                if (nextSibling != null) {
                    if (tspan2 != null) {
                        element.insertBefore(tspan2, nextSibling);
                    }
                    if (tspan3 != null) {
                        element.insertBefore(tspan3, nextSibling);
                    }
                } else {
                    if (tspan2 != null) {
                        element.appendChild(tspan2);
                    }
                    if (tspan3 != null) {
                        element.appendChild(tspan3);
                    }
                }

                // if no characters left remove current node
                if (split1.length() <= 0) {
                    removeEmptyNode(text);
                } else {
                    text.replaceData(0, text.getLength(), split1); // replace current
                }
            }

            // Continuing the example, remain becomes 2-(5-1) = -2 and the loop ends; a range
            // spanning several runs carries on at the next run's start.
            remain -= runLimit-start;
            start = runLimit;
        }

        normalizeNode(element);
        // Neighbouring tspans that ended up with identical styling are merged back together.
        cleanUpTextElement();
    }

    /**
     * This method is to compact/clean up the multiple TSPAN elements
     * currently we just check for consecutive TSPAN with the same attributes
     */
    private void cleanUpTextElement() {
        // Compares each child of element with its next sibling. A pair merges only when both are
        // tspans with equal style properties and equal other attributes.
        Node node = element.getFirstChild();
        Node sibling = null;
        while (node != null) {
            sibling = node.getNextSibling();
            if (sibling == null) {
                node = null;
                break;
            }
            
            boolean same = true;
            if (!(node instanceof SVGTSpanElement) || 
                !(sibling instanceof SVGTSpanElement)) {
                same = false;
            }

            if (same) {
                CSSStyleDeclaration cssStyle1 = ((SVGTSpanElement) node).getStyle();
                CSSStyleDeclaration cssStyle2 = ((SVGTSpanElement) sibling).getStyle();
                // The styles must hold the same number of properties, and each property of the
                // first must have an equal value in the second.
                if (cssStyle1.getLength() != cssStyle2.getLength()) same = false;
                if (same) {
                    for (int i = 0; i < cssStyle1.getLength(); i++) {
                        String property = cssStyle1.item(i);
                        if (!cssStyle1.getPropertyValue(property).equals(cssStyle2.getPropertyValue(property))) {
                            same = false;
                            break;
                        }
                    }
                }
            }

            NamedNodeMap nodeMap1 = null;
            NamedNodeMap nodeMap2 = null;

            // For a Text child, the attributes of its parent, the text element, are compared
            // instead.
            if (node instanceof Text) {
                 nodeMap1 = node.getParentNode().getAttributes();
            } else {
                 nodeMap1 = node.getAttributes();
            }

            if (sibling instanceof Text) {
                 nodeMap2 = sibling.getParentNode().getAttributes();
            } else {
                 nodeMap2 = sibling.getAttributes();
            }

            if (nodeMap1.getLength() != nodeMap2.getLength()) {
                same = false;
            }

            if (same) {
                for (int i = 0; i < nodeMap1.getLength(); i++) {
                    Attr attr1 = (Attr) nodeMap1.item(i);
                    // style was already compared property by property above.
                    if (attr1.getNodeName().equalsIgnoreCase("style")) {
                        continue;
                    }
                    Attr attr2 = (Attr) nodeMap2.getNamedItemNS(attr1.getNamespaceURI(), 
                                                                attr1.getNodeName());
                    if (attr2 == null) {
                        same = false;
                        break;
                    }

                    // If a dx or dy attribute on the first tspan also appears on the second, the
                    // pair is kept apart, so lines positioned by dy are not joined.
                    if (attr2.getNodeName().equalsIgnoreCase("dy") || attr2.getNodeName().equalsIgnoreCase("dx")) {
                        same = false;
                        break;
                    }

                    if (!attr1.getNodeValue().equals(attr2.getNodeValue())) {
                        same = false;
                        break;
                    }
                }
            }
        
            // The first tspan's text is prepended to the second and the first is removed. Moving
            // on to sibling lets a chain collapse into its last member: three alike tspans
            // "ab","cd","ef" end as one tspan holding "abcdef".
            if (same && node.getFirstChild() instanceof Text && sibling.getFirstChild() instanceof Text) {
                Text text1 = (Text) node.getFirstChild();
                Text text2 = (Text) sibling.getFirstChild();
                text2.insertData(0, text1.getData());
 
                Node parent = node.getParentNode();
                parent.removeChild(node);

            } 

            node = sibling;
        }

    }
}
