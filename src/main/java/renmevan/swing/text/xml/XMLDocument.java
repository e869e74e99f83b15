package renmevan.swing.text.xml;

import java.awt.Color;
import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

import javax.swing.event.UndoableEditEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.undo.CompoundEdit;

/**
 * A styled document holding XML text. After every change the whole text is scanned and each
 * part gets the style of its syntax name: default, xml_declaration, doctype, comment, element,
 * character_data, attribute_name, attribute_value or cdata. A syntax without a style keeps
 * plain attributes.
 * <p>
 * The restyling of a change is part of that change's undoable edit, so undo gives back the
 * text together with its colours.
 */
public class XMLDocument extends DefaultStyledDocument {
    
    /**
     * Syntax names without an entry here are styled with empty attributes.
     */
    private Map<String, AttributeSet> styleMap = new HashMap<String, AttributeSet>();
    
    /** Collects the edits of one change and its restyling, null outside a change */
    private CompoundEdit edit;
    
    /** Creates a new empty XMLDocument */
    public XMLDocument() {
    }
    
    /**
     * Sets the font and foreground of the syntax names, and restyles the text.
     * @param fontMap the font of each syntax name
     * @param foregroundMap the foreground of each syntax name
     */
    public void setSyntaxStyles(Map<String, Font> fontMap, Map<String, Color> foregroundMap) {
        // Only names in the font map get a style, and a foreground without a font is ignored.
        // Names missing from the new maps keep their earlier style.
        for (String syntaxName : fontMap.keySet()) {
            Font font = fontMap.get(syntaxName);
            SimpleAttributeSet style = new SimpleAttributeSet();
            StyleConstants.setFontFamily(style, font.getFamily());
            StyleConstants.setFontSize(style, font.getSize());
            StyleConstants.setBold(style, font.isBold());
            StyleConstants.setItalic(style, font.isItalic());
            if (foregroundMap.get(syntaxName) != null) {
                StyleConstants.setForeground(style, foregroundMap.get(syntaxName));
            }
            styleMap.put(syntaxName, style);
        }
        
        beginEdit();
        try {
            // The restyling is one edit of its own, so undoing it brings back the old colours in
            // one step.
            restyle();
        } finally {
            endEdit();
        }
    }
    
    /**
     * Finds text from an offset on.
     * @param text the text to find
     * @param fromIndex the offset to start at
     * @param caseSensitive false to ignore case
     * @return the offset of the first match, or -1 if there is none
     * @throws BadLocationException never for a valid document
     */
    public int find(String text, int fromIndex, boolean caseSensitive) throws BadLocationException {
        String content = getText(0, getLength());
        // A negative start counts as 0. Searching "c" in "abc" from 0 gives 2, and from 3 gives
        // -1.
        for (int i = Math.max(fromIndex, 0); i + text.length() <= content.length(); i++) {
            if (content.regionMatches(!caseSensitive, i, text, 0, text.length())) {
                return i;
            }
        }
        return -1;
    }
    
    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        beginEdit();
        try {
            // The restyling runs after the change, so the scan sees the new text. Both end up in
            // one undoable edit.
            super.insertString(offs, str, a);
            restyle();
        } finally {
            endEdit();
        }
    }
    
    public void remove(int offs, int len) throws BadLocationException {
        beginEdit();
        try {
            super.remove(offs, len);
            restyle();
        } finally {
            endEdit();
        }
    }
    
    protected void fireUndoableEditUpdate(UndoableEditEvent e) {
        if (edit != null) {
            // During a change, the edits are held back and later sent as one.
            edit.addEdit(e.getEdit());
        } else {
            super.fireUndoableEditUpdate(e);
        }
    }
    
    private void beginEdit() {
        edit = new CompoundEdit();
    }
    
    /** Ends the collected edit and hands it to the undo listeners as one edit */
    private void endEdit() {
        CompoundEdit e = edit;
        // Cleared before firing, so an edit made by a listener starts a new compound edit instead
        // of joining this ended one.
        edit = null;
        e.end();
        // A change that added no significant edit, such as a restyle that changed nothing, is not
        // sent.
        if (e.isSignificant()) {
            super.fireUndoableEditUpdate(new UndoableEditEvent(this, e));
        }
    }
    
    /**
     * Scans the whole text and gives each part the style of its syntax. Unclosed comments,
     * sections and values run to the end of the text.
     */
    private void restyle() {
        String s;
        try {
            s = getText(0, getLength());
        } catch (BadLocationException ex) {
            return;
        }
        
        int n = s.length();
        int i = 0;
        // Every branch returns an offset past i, so the scan always moves forward. Every change
        // rescans the whole text.
        while (i < n) {
            if (s.charAt(i) != '<') {
                int end = s.indexOf('<', i);
                i = style(i, end < 0 ? n : end, "character_data");
            } else if (s.startsWith("<!--", i)) {
                // The "-->" search starts after "<!--", so "<!-->" is not closed by its own
                // dashes.
                i = style(i, end(s, "-->", i + 4), "comment");
            } else if (s.startsWith("<![CDATA[", i)) {
                // 9 is the length of "<![CDATA[".
                i = style(i, end(s, "]]>", i + 9), "cdata");
            } else if (s.startsWith("<?", i)) {
                i = style(i, end(s, "?>", i + 2), "xml_declaration");
            } else if (s.startsWith("<!", i)) {
                // a DOCTYPE, with its internal subset [...] if it has one
                int bracket = s.indexOf('[', i);
                int close = s.indexOf('>', i);
                // A "[" only counts if it comes before the first ">". For "<!DOCTYPE a [<!ENTITY x
                // "y">]>", the ">" inside the subset is skipped and the doctype ends at the ">"
                // after "]".
                if (bracket >= 0 && (close < 0 || bracket < close)) {
                    bracket = s.indexOf(']', bracket);
                    i = style(i, bracket < 0 ? n : end(s, ">", bracket), "doctype");
                } else {
                    i = style(i, end(s, ">", i), "doctype");
                }
            } else {
                i = styleTag(s, i);
            }
        }
    }
    
    /** Styles a start or end tag from its "<"; returns the offset after it */
    private int styleTag(String s, int i) {
        int n = s.length();
        int j = i + 1;
        // The "/" of an end tag belongs to the element run, so "</svg" is styled as 5 characters.
        if (j < n && s.charAt(j) == '/') {
            j++;
        }
        while (j < n && isNameChar(s.charAt(j))) {
            j++;
        }
        style(i, j, "element");
        
        while (j < n) {
            char c = s.charAt(j);
            if (c == '>') {
                return style(j, j + 1, "element");
            } else if (s.startsWith("/>", j)) {
                return style(j, j + 2, "element");
            } else if (c == '<') {
                // an unclosed tag ends where the next one starts
                return j;
            } else if (c == '"' || c == '\'') {
                int end = s.indexOf(c, j + 1);
                // An unclosed quote runs to the end of the text.
                j = style(j, end < 0 ? n : end + 1, "attribute_value");
            } else if (isNameChar(c)) {
                int k = j;
                while (k < n && isNameChar(s.charAt(k))) {
                    k++;
                }
                j = style(j, k, "attribute_name");
            } else {
                // whitespace, "=" and stray "/"
                int k = j;
                // Stops at every character the other branches handle. A stray "/" not followed by
                // ">" is still consumed, so j always moves on.
                while (k < n && !isNameChar(s.charAt(k)) && "<>\"'".indexOf(s.charAt(k)) < 0
                        && !s.startsWith("/>", k)) {
                    k++;
                }
                j = style(j, k, "default");
            }
        }
        // Reached the end of the text without a closing ">".
        return j;
    }
    
    private static boolean isNameChar(char c) {
        // Any character except whitespace and these delimiters counts, so names are not checked
        // against XML rules.
        return !Character.isWhitespace(c) && "<>/=\"'".indexOf(c) < 0;
    }
    
    /** Returns the offset after the token found from fromIndex on, or the text length */
    private static int end(String s, String token, int fromIndex) {
        int index = s.indexOf(token, fromIndex);
        // For example, end("a-->b", "-->", 0) returns 1 + 3 = 4.
        return index < 0 ? s.length() : index + token.length();
    }
    
    /**
     * Gives the range the style of the syntax name, unless a single run already has it.
     * @return the end offset
     */
    private int style(int start, int end, String syntaxName) {
        AttributeSet style = styleMap.get(syntaxName);
        if (style == null) {
            style = SimpleAttributeSet.EMPTY;
        }
        Element run = getCharacterElement(start);
        // A range already covered by one run with equal attributes is left alone, so unchanged
        // text makes no edit. Replacing drops the attributes the range had before.
        if (end > start && !(run.getEndOffset() >= end && run.getAttributes().isEqual(style))) {
            setCharacterAttributes(start, end - start, style, true);
        }
        return end;
    }
}
