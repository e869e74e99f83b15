/*
 * Shows an SVG document as editable XML text and pushes edited text back to a VectorCanvas.
 * setVectorCanvas writes the canvas document into the editor and selects the text of the first
 * selected node; parseText rebuilds an SVGDocument from the text with Batik; apply hands that
 * document to the canvas. A document listener sets the modified flag, and only a finished load or
 * a successful apply clears it. Find and replace go through FindPane and ReplacePane, whose
 * VALUE_PROPERTY changes are routed to the search and replace methods here. Each command is an
 * EditorAction that dispatches on its action command string.
 */
package renmevan.sketsa.xmleditor;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.TextAction;

import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.io.NodeRange;
import renmevan.sketsa.io.SVGWriter;
import renmevan.swing.statusbar.StatusBar;
import renmevan.swing.statusbar.StatusBarItem;
import renmevan.swing.text.xml.XMLDocument;
import renmevan.swing.util.MenuFactory;

import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.Node;
import org.w3c.dom.svg.SVGDocument;

/**
 * A pane that contains XML/SVG Source Editor
 */
public class SourceEditorPane extends JPanel {
    
    /**
     * Each command string is used three ways: as the key in initActions' map, as the EditorAction
     * name, and as the value actionPerformed compares against, ignoring case.
     */
    private final static String PARSE_ACTION_COMMAND = "Parse";
    private final static String APPLY_ACTION_COMMAND = "Apply";
    private final static String UNDO_ACTION_COMMAND = "Undo";
    private final static String REDO_ACTION_COMMAND = "Redo";
    private final static String CUT_ACTION_COMMAND = "Cut";
    private final static String COPY_ACTION_COMMAND = "Copy";
    private final static String PASTE_ACTION_COMMAND = "Paste";
    private final static String FIND_ACTION_COMMAND = "Find";
    private final static String FIND_NEXT_ACTION_COMMAND = "FindNext";
    private final static String REPLACE_ACTION_COMMAND = "Replace";
    private final static String GOTO_ACTION_COMMAND = "Goto";
    private final static String SHOW_LINE_NUMBER_ACTION_COMMAND = "LineNumber";
    
    /**
     * Supplies dialog titles and messages, and is handed to MenuFactory to configure the actions
     * and build the popup.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle("renmevan.sketsa.xmleditor.SourceEditorPane");
    /**
     * Null until setVectorCanvas runs; parseText and apply dereference it, so they must not run
     * before then.
     */
    private VectorCanvas canvas;
    private StatusBar statusBar;
    /**
     * True once any document event fires after the last load or successful apply;
     * SourceEditorWindow reads it when closing.
     */
    private boolean modified;
    
    private FindPane findPane;
    private ReplacePane replacePane;
    /**
     * findHistory is shared by both dialogs: find() and replace() each pass it in and store
     * whatever list the dialog returns.
     */
    private List<String> findHistory;
    private List<String> replaceHistory;
    /**
     * Built in initActions; the constructor's mouse listener shows it on a popup trigger.
     */
    private JPopupMenu popup;
    private LineNumber lineNumber;

    /**
     * Creates new form SourceEditorPane
     */
    public SourceEditorPane() {
        // Must run first, because it creates xmlTextEditor, toolBar, scrollPane and statusBarPane,
        // which the rest of the constructor uses.
        initComponents();
        
        // Default
        this.modified = false;
        
        // Add status bar to statusBarPane
        this.statusBar = new StatusBar();
        // caret position
        StatusBarItem statusBarItem = new StatusBarItem(" ", 100, 0);
        // Item order matters: editorCaretUpdate writes "line:col" into item 0, so this caret item
        // must be added first.
        statusBar.addItem(statusBarItem);
        // insertion mode
        statusBarItem = new StatusBarItem("INS", 40, 0);
        statusBar.addItem(statusBarItem);
        
        // tooltip for the status bar pane
        statusBarItem = new StatusBarItem(" ", 150, 2);
        statusBar.addItem(statusBarItem);
        this.statusBarPane.add(statusBar, BorderLayout.CENTER);
        
        // add some listener for updating status bar
        xmlTextEditor.addCaretListener(new CaretListener() {
            public void caretUpdate(CaretEvent evt) {
                editorCaretUpdate(evt);
            }
        });
        
        // setText also fires these events, so loading text sets modified; setVectorCanvas clears
        // it again afterwards.
        Document doc = xmlTextEditor.getDocument();
        doc.addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                // Any of the three event kinds marks the text as modified; nothing in this
                // listener clears the flag.
                modified = true;
            }
            public void insertUpdate(DocumentEvent e) {
                modified = true;
            }
            public void removeUpdate(DocumentEvent e) {
                modified = true;
            }
        });
        
        // Find Pane
        final PropertyChangeListener findListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                findPropertyChange(evt);
            }
        };
        // The dialogs are created once and reused, so their find text and options persist between
        // openings.
        this.findPane = new FindPane();
        findPane.addPropertyChangeListener(findListener);
        
        // Replace Pane
        final PropertyChangeListener replaceListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                replacePropertyChange(evt);
            }
        };
        this.replacePane = new ReplacePane();
        replacePane.addPropertyChangeListener(replaceListener);
        
        // Runs after both panes exist and before the mouse listener below, which needs popup to be
        // set.
        initActions();
        
        // popup menu listener
        xmlTextEditor.addMouseListener(new MouseInputAdapter() {
            public void mousePressed(MouseEvent evt) {
                if (evt.isPopupTrigger()) {
                    showPopup(evt);
                }
            }
            public void mouseReleased(MouseEvent evt) {
                if (evt.isPopupTrigger()) {
                    showPopup(evt);
                }
            }
            
            private void showPopup(MouseEvent evt) {
                popup.show(evt.getComponent(), evt.getX(), evt.getY());
            } 
        });
        
        // create LineNumber, and show the line number
        lineNumber = new LineNumber(xmlTextEditor);
        // Line numbers start visible; the toggle action flips this through isShowLineNumber.
        showLineNumber(true);
    }
    
    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        toolBar = new javax.swing.JToolBar();
        scrollPane = new javax.swing.JScrollPane();
        // The field is declared as JEditorPane but holds an XMLTextEditor; undo, redo and gotoLine
        // cast it back, and the search methods cast its document to XMLDocument.
        xmlTextEditor = new XMLTextEditor();
        statusBarPane = new javax.swing.JPanel();

        setLayout(new java.awt.BorderLayout());

        toolBar.setRollover(true);
        toolBar.setFocusable(false);
        add(toolBar, java.awt.BorderLayout.NORTH);

        scrollPane.setAutoscrolls(true);
        // The scroll pane's row header is where showLineNumber later attaches or removes the
        // line-number component.
        scrollPane.setViewportView(xmlTextEditor);

        add(scrollPane, java.awt.BorderLayout.CENTER);

        statusBarPane.setFocusable(false);
        statusBarPane.setLayout(new java.awt.BorderLayout());
        add(statusBarPane, java.awt.BorderLayout.SOUTH);

    }

    /**
     * Builds one EditorAction per command, then uses the same map for the toolbar, the popup and
     * the key bindings.
     */
    private void initActions() {

        // actionMap
        Map<String, Action> actionMap = new HashMap<String, Action>();
        actionMap.put(PARSE_ACTION_COMMAND, new EditorAction(PARSE_ACTION_COMMAND));
        actionMap.put(APPLY_ACTION_COMMAND, new EditorAction(APPLY_ACTION_COMMAND));
        actionMap.put(UNDO_ACTION_COMMAND, new EditorAction(UNDO_ACTION_COMMAND));
        actionMap.put(REDO_ACTION_COMMAND, new EditorAction(REDO_ACTION_COMMAND));
        actionMap.put(CUT_ACTION_COMMAND, new EditorAction(CUT_ACTION_COMMAND));
        actionMap.put(COPY_ACTION_COMMAND, new EditorAction(COPY_ACTION_COMMAND));
        actionMap.put(PASTE_ACTION_COMMAND, new EditorAction(PASTE_ACTION_COMMAND));
        actionMap.put(FIND_ACTION_COMMAND, new EditorAction(FIND_ACTION_COMMAND));
        actionMap.put(FIND_NEXT_ACTION_COMMAND, new EditorAction(FIND_NEXT_ACTION_COMMAND));
        actionMap.put(REPLACE_ACTION_COMMAND, new EditorAction(REPLACE_ACTION_COMMAND));
        actionMap.put(GOTO_ACTION_COMMAND, new EditorAction(GOTO_ACTION_COMMAND));
        actionMap.put(SHOW_LINE_NUMBER_ACTION_COMMAND, new EditorAction(SHOW_LINE_NUMBER_ACTION_COMMAND));
        
        // configure action map for MenuFactory
        MenuFactory.configureActionMap(bundle, actionMap);
        
        // toolbar button
        toolBar.add(createToolBarButton(actionMap.get(PARSE_ACTION_COMMAND)));
        toolBar.add(createToolBarButton(actionMap.get(APPLY_ACTION_COMMAND)));
        toolBar.addSeparator();
        toolBar.add(createToolBarButton(actionMap.get(UNDO_ACTION_COMMAND)));
        toolBar.add(createToolBarButton(actionMap.get(REDO_ACTION_COMMAND)));
        toolBar.addSeparator();
        toolBar.add(createToolBarButton(actionMap.get(CUT_ACTION_COMMAND)));
        toolBar.add(createToolBarButton(actionMap.get(COPY_ACTION_COMMAND)));
        toolBar.add(createToolBarButton(actionMap.get(PASTE_ACTION_COMMAND)));
        toolBar.addSeparator();
        toolBar.add(createToolBarButton(actionMap.get(FIND_ACTION_COMMAND)));
        toolBar.add(createToolBarButton(actionMap.get(FIND_NEXT_ACTION_COMMAND)));
        toolBar.add(createToolBarButton(actionMap.get(REPLACE_ACTION_COMMAND)));
        toolBar.add(createToolBarButton(actionMap.get(GOTO_ACTION_COMMAND)));
        toolBar.addSeparator();
        toolBar.add(createToolBarButton(actionMap.get(SHOW_LINE_NUMBER_ACTION_COMMAND)));
        
        // popup menu
        popup = MenuFactory.createPopupMenu(bundle, actionMap, "PopupMenu");
        
        // add accelerator key
        InputMap inputMap = xmlTextEditor.getInputMap();
        Action action = actionMap.get(PARSE_ACTION_COMMAND);
        inputMap.put((KeyStroke)(action.getValue(Action.ACCELERATOR_KEY)), action);
                
        action = actionMap.get(APPLY_ACTION_COMMAND);
        inputMap.put((KeyStroke)(action.getValue(Action.ACCELERATOR_KEY)), action);
                
        action = actionMap.get(UNDO_ACTION_COMMAND);
        inputMap.put((KeyStroke)(action.getValue(Action.ACCELERATOR_KEY)), action);
                
        action = actionMap.get(REDO_ACTION_COMMAND);
        inputMap.put((KeyStroke)(action.getValue(Action.ACCELERATOR_KEY)), action);
        
        action = actionMap.get(CUT_ACTION_COMMAND);
        inputMap.put((KeyStroke)(action.getValue(Action.ACCELERATOR_KEY)), action);
                
        action = actionMap.get(COPY_ACTION_COMMAND);
        inputMap.put((KeyStroke)(action.getValue(Action.ACCELERATOR_KEY)), action);
                
        action = actionMap.get(PASTE_ACTION_COMMAND);
        inputMap.put((KeyStroke)(action.getValue(Action.ACCELERATOR_KEY)), action);                
                
        action = actionMap.get(FIND_ACTION_COMMAND);
        inputMap.put((KeyStroke)(action.getValue(Action.ACCELERATOR_KEY)), action);                      
                
        action = actionMap.get(FIND_NEXT_ACTION_COMMAND);
        inputMap.put((KeyStroke)(action.getValue(Action.ACCELERATOR_KEY)), action);                         
                
        action = actionMap.get(REPLACE_ACTION_COMMAND);
        inputMap.put((KeyStroke)(action.getValue(Action.ACCELERATOR_KEY)), action);                        
        
        action = actionMap.get(GOTO_ACTION_COMMAND);
        inputMap.put((KeyStroke)(action.getValue(Action.ACCELERATOR_KEY)), action);
    }
    
    /** Create toolBar button */
    private AbstractButton createToolBarButton(Action action) {
        AbstractButton button;
        // An action with a selected state becomes a toggle button, such as the line-number action;
        // all others become plain buttons.
        if (action.getValue(Action.SELECTED_KEY) == null) {
            button = new JButton(action);
        } else {
            button = new JToggleButton(action);
            // Unboxing requires the SELECTED_KEY value to be a Boolean.
            boolean selected = (Boolean)action.getValue(Action.SELECTED_KEY);
            button.setSelected(selected);
        }
        
        // The text is cleared after construction, because the Action constructor copied the name
        // into it; the button then shows only what the action supplies besides text.
        button.setText("");
        button.setFocusable(false);
        button.setMargin(new Insets(0, 0, 0, 0));
        return button;
    }
    
    public void setVectorCanvas(VectorCanvas canvas) {
        this.canvas = canvas;
        SVGDocument doc = canvas.getSVGDocument();

        try {
            NodeRange nodeRange = null;
            
            // Only the first selected node is used. With no selection, nodeRange stays null and
            // the whole document is written with the caret at the start.
            List list = canvas.getCanvasSelection().getSelectionList();
            if (list.size() > 0) {
                nodeRange = new NodeRange((Node)list.get(0));
            }
            
            StringWriter writer = new StringWriter();
            BufferedWriter bw = new BufferedWriter(writer);
            // nodeRange's start and end indexes are read after this write, as character offsets
            // into the written text.
            SVGWriter.write(doc, bw, nodeRange);
            // Flushing before reading the StringWriter's buffer makes sure all buffered characters
            // have reached it.
            bw.flush();
            bw.close();

            // setText fires document events, which set modified; it is reset below once loading
            // finishes.
            this.xmlTextEditor.setText(writer.getBuffer().toString());
            
            if (nodeRange == null) {
                this.xmlTextEditor.setCaretPosition(0);
            } else {
                Caret caret = this.xmlTextEditor.getCaret();
                
                int startIndex = (int)nodeRange.getStartIndex();
                int endIndex = (int)nodeRange.getEndIndex();
                
                // it could be negative, which is invalid value for BadLoc.
                startIndex = startIndex > 0 ? startIndex : 0;
                // An end of zero or less collapses to the start. For example, start 120 and end -1
                // give 120 and 120, which places the caret with no selection; start -5 and end 40
                // give 0 and 40.
                endIndex = endIndex > 0 ? endIndex : startIndex;
                
                // setDot places the mark at the start and moveDot extends to the end, so the
                // node's text is selected and the caret ends after it.
                caret.setDot(startIndex);
                caret.moveDot(endIndex);
            }
            
            // set the modified flag to false
            this.modified = false;
            
        } catch (IOException ex) {
            // On a write failure, modified is not reset and the error message is shown in a
            // dialog.
            JOptionPane.showMessageDialog(this, ex.getMessage(), bundle.getString("MSG_GenericError.Title"), JOptionPane.ERROR_MESSAGE);
        }
    }
    
    public boolean isModified() {
        return modified;
    }
    
    /**
     * Parses the current editor text into a new SVGDocument and returns null on failure. It uses
     * the canvas document's URL as the document URI, and changes neither the canvas nor the
     * modified flag.
     */
    public SVGDocument parseText() {
        SVGDocument doc = null;
        String uri = this.canvas.getSVGDocument().getURL();
        StringReader reader = new StringReader(this.xmlTextEditor.getText());
        
        try {
            String parser = XMLResourceDescriptor.getXMLParserClassName();
            SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(parser);
            doc = factory.createSVGDocument(uri, reader);
        } catch (OutOfMemoryError ex) {
            doc = null;
            Logger logger = Logger.getLogger(this.getClass().getName());
            logger.log(Level.WARNING, ex.getMessage(), ex);
            return doc;
        } catch (Exception ex) {
            doc = null;
            String msg = ex.getMessage();
            JOptionPane.showMessageDialog(this, msg, bundle.getString("MSG_SyntaxError.Title"), JOptionPane.ERROR_MESSAGE);
            return doc;
        } finally {
            // Runs on the early returns too, so the reader is closed on every path.
            reader.close();
        }
        
        return doc;
    }
    
    /**
     * Returns the applied document, or null if parsing failed or the canvas rejected it. The
     * closing prompt in SourceEditorWindow treats null as "do not close".
     */
    public SVGDocument apply() {
        SVGDocument newDoc = parseText();
        
        if (newDoc != null) {
            // apply the new document to the SVG Canvas
            try {
                canvas.setSVGDocument(newDoc);
                
                // set the modified flag to false
                this.modified = false;
                                
            } catch (Exception ex) {
                newDoc = null;
                // A canvas failure leaves the text marked as modified, so the edits still count as
                // unapplied.
                this.modified = true;
                JOptionPane.showMessageDialog(this, ex.getMessage(), bundle.getString("MSG_SyntaxError.Title"), JOptionPane.ERROR_MESSAGE);
            }
        }
        
        return newDoc;
    }
    
    /**
     * Lends the shared history to the dialog and keeps the list the dialog returns.
     */
    protected void find() {
        findPane.setFindTextHistory(findHistory);
        findPane.showDialog(this);
        findHistory = findPane.getFindTextHistory();
    }
    
    /**
     * After a hit the caret sits at the match end, as set below, so repeated calls move forward
     * through the matches.
     */
    protected void findNext() {
        findNext(xmlTextEditor.getCaretPosition());
    }
    
    protected void findNext(int fromIndex) {
        String text = findPane.getFindText();
        // With no find text yet, the find dialog is opened instead, deferred with invokeLater so
        // it runs after the current event finishes.
        if (text == null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    find();
                }
            });
            return;
        }
        
        Map<String, Object> optionMap = findPane.getOptionMap();
        // Unboxing needs the option map to hold a Boolean under this key.
        boolean caseSensitive = (Boolean)optionMap.get(FindPane.CASE_SENSITIVE_OPTION);
        
        int offset = -1;
        try {
            offset = ((XMLDocument)xmlTextEditor.getDocument()).find(text, fromIndex, caseSensitive);
            
            // if not found, then search from top
            if (offset == -1 && fromIndex > 0) {
                offset = ((XMLDocument)xmlTextEditor.getDocument()).find(text, 0, caseSensitive);
            }
        } catch (BadLocationException ex) {
            offset = -1;
        }
        
        // When nothing is found, the selection is left unchanged and no message is shown.
        if (offset != -1) {
            xmlTextEditor.setCaretPosition(offset);
            // The match is selected with the mark at its start and the caret at its end.
            xmlTextEditor.moveCaretPosition(offset + text.length());
        }
    }
    
    protected void replace() {
        String selected = xmlTextEditor.getSelectedText();
        // Collapses any selection to the caret, keeping its position but dropping the mark.
        if (selected != null) {
            int pos = xmlTextEditor.getCaretPosition();
            xmlTextEditor.setCaretPosition(pos);
        }
          
        replacePane.setFindTextHistory(findHistory);
        replacePane.setReplaceTextHistory(replaceHistory);
        replacePane.showDialog(this);
        findHistory = replacePane.getFindTextHistory();
        replaceHistory = replacePane.getReplaceTextHistory();
    }

    protected void replaceFindNext() {
        replaceFindNext(xmlTextEditor.getCaretPosition());
    }
    
    protected void replaceFindNext(int fromIndex) {
        // The search logic matches findNext, but the text and case option come from ReplacePane;
        // the option is still read with FindPane's key.
        String text = replacePane.getFindText();
        // No find text has been entered yet, so the dialog is opened instead, as findNext does.
        if (text == null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    replace();
                }
            });
            return;
        }
        
        Map<String, Object> optionMap = replacePane.getOptionMap();
        boolean caseSensitive = (Boolean)optionMap.get(FindPane.CASE_SENSITIVE_OPTION);

        int offset = -1;
        try {
            offset = ((XMLDocument)xmlTextEditor.getDocument()).find(text, fromIndex, caseSensitive);

            // if not found, then search from top
            if (offset == -1 && fromIndex > 0) {
                offset = ((XMLDocument)xmlTextEditor.getDocument()).find(text, 0, caseSensitive);
            }
        } catch (BadLocationException ex) {
            offset = -1;
        }
        
        if (offset != -1) {
            xmlTextEditor.setCaretPosition(offset);
            xmlTextEditor.moveCaretPosition(offset + text.length());
        }
    }
    
    /**
     * Replaces whatever is selected, then searches on from the caret, which sits after the
     * inserted text. With nothing selected, the first call only finds and selects a match; the
     * next call replaces it.
     */
    protected void replaceNext() {
        String selected = xmlTextEditor.getSelectedText();
        String replaceText = replacePane.getReplaceText();

        if (selected != null) {
            xmlTextEditor.replaceSelection(replaceText);
        }
        
        replaceFindNext();
    }

    protected void replaceAll() {
        String findText = replacePane.getFindText();
        String replaceText = replacePane.getReplaceText();
        
        Map<String, Object> optionMap = replacePane.getOptionMap();
        boolean caseSensitive = (Boolean)optionMap.get(FindPane.CASE_SENSITIVE_OPTION);

        // match the find text literally, as find next does
        if (findText != null) {
            // Pattern.quote turns the text into a literal; for example, a.b becomes \Qa.b\E, so
            // the dot matches only a dot.
            findText = Pattern.quote(findText);
        }
        if (replaceText != null) {
            // quoteReplacement escapes $ and \ so that the replacement is inserted as typed and
            // not read as group references.
            replaceText = Matcher.quoteReplacement(replaceText);
        }

        // (?iu) is enabling case-insensitive
        if (!caseSensitive) {
            // The flags prefix applies to the whole quoted pattern; u makes case folding
            // Unicode-aware. For example, the pattern becomes (?iu)\Qa.b\E.
            findText = "(?iu)" + findText;
        }
        
        // The caret offset is saved because setText replaces the whole text, which also sets
        // modified through the listener.
        int pos = xmlTextEditor.getCaretPosition();
        String newText = xmlTextEditor.getText();
        newText = newText.replaceAll(findText, replaceText);
        xmlTextEditor.setText(newText);
        
        // The old offset is restored only if it is still inside the new, possibly shorter, text;
        // an offset equal to the new length is not restored.
        if (pos < xmlTextEditor.getDocument().getLength()) {
            xmlTextEditor.setCaretPosition(pos);
        }
    }

    /**
     * Reads a 1-based line number. The editor takes 0-based lines, so input 12 calls gotoLine(11).
     */
    protected void gotoLine() {
        String inputValue = JOptionPane.showInputDialog(this,
            bundle.getString("CTL_GoToLine.Text"), bundle.getString("CTL_GoToLine.Title"), JOptionPane.QUESTION_MESSAGE);
        int line = -1;
        
        try {
            // Cancelling the dialog gives null, and parseInt throws NumberFormatException for null
            // or non-numeric text; the line then stays -1 and nothing happens.
            line = Integer.parseInt(inputValue);
        } catch (NumberFormatException nfe) { }
        
        // Zero and negative numbers are ignored as well.
        if (line > 0) {
            ((XMLTextEditor)xmlTextEditor).gotoLine(line-1);
        }

    }
    
    /**
     * Attaches lineNumber as the row header view, or clears the view to hide it.
     */
    protected void showLineNumber(boolean show) {
        if (show) {
            scrollPane.setRowHeaderView(lineNumber);
        } else {
            scrollPane.setRowHeaderView(null);
        }
    }
    
    protected boolean isShowLineNumber() {
        JViewport vp = scrollPane.getRowHeader();
        if (vp == null) {
            return false;
        }
        
        // setRowHeaderView(null) leaves the row header viewport in place but empty, so the check
        // counts components instead of testing only for null.
        return vp.getComponentCount() > 0;
    }
   
    /**
     * Stores the caller's list reference; find() and replace() later swap in whatever list the
     * dialogs return.
     */
    public void setFindTextHistory(List<String> history) {
        this.findHistory = history;
    }
    
    public void setReplaceTextHistory(List<String> history) {
        this.replaceHistory = history;
    }
    
    public List<String> getFindTextHistory() {
        return findHistory;
    }
    
    public List<String> getReplaceTextHistory() {
        return replaceHistory;
    }
    
    /**
     * Handler for the caret movement edit event
     * @param e the caret event
     */
    private void editorCaretUpdate(CaretEvent e) {
        // Taking the larger of dot and mark reports the end of a selection. For example, in
        // "ab\ncd" at offset 4 the line index is 1 and that line starts at 3, giving column 1;
        // after the increments this shows "2:2".
        int offset = Math.max(e.getDot(), e.getMark());
        Element element = xmlTextEditor.getDocument().getDefaultRootElement();
        int line = element.getElementIndex(offset);
        int col = offset - element.getElement(line).getStartOffset();
        line++; col++;
        statusBar.getItem(0).setText(line + ":" + col);
    }
    
    private void findPropertyChange(PropertyChangeEvent e) {
        String prop = e.getPropertyName();
        // Only VALUE_PROPERTY changes act; other property changes from the pane are ignored.
        if (!prop.equals(FindPane.VALUE_PROPERTY)) {
            return;
        }
        
        int value = (Integer)e.getNewValue();
        // Value 0 is the find-next choice; other values do nothing here.
        if (value == 0) {
            findNext();
        }
    }
    
    private void replacePropertyChange(PropertyChangeEvent e) {
        String prop = e.getPropertyName();
        if (!prop.equals(FindPane.VALUE_PROPERTY)) {
            return;
        }
        
        // 0 finds the next match, 1 replaces the selection and finds again, 2 replaces all; any
        // other value is ignored.
        int value = (Integer)e.getNewValue();
        if (value == 0) {
            replaceFindNext();
        } else if (value == 1) {
            replaceNext();
        } else if (value == 2) {
            replaceAll();
        }
    }    

    /** TextAction that runs the editor command named by its action command */
    private class EditorAction extends TextAction {
        
        public EditorAction(String name) {
            super(name);
            // Setting ACTION_COMMAND_KEY gives buttons and key bindings the same command string,
            // which actionPerformed reads from the event.
            putValue(Action.ACTION_COMMAND_KEY, name);
        }
        
        /** The operation to perform when this action is triggered. */
        public void actionPerformed(ActionEvent evt) {
            // Unrecognized commands fall through every branch and do nothing.
            String command = evt.getActionCommand();
            
            if (command.equalsIgnoreCase(PARSE_ACTION_COMMAND)) {
                // The result is discarded, so Parse only checks the text and reports errors; the
                // canvas is left unchanged.
                parseText();
            } else if (command.equalsIgnoreCase(APPLY_ACTION_COMMAND)) {
                apply();
            } else if (command.equalsIgnoreCase(CUT_ACTION_COMMAND)) {
                xmlTextEditor.cut();
            } else if (command.equalsIgnoreCase(COPY_ACTION_COMMAND)) {
                xmlTextEditor.copy();
            } else if (command.equalsIgnoreCase(PASTE_ACTION_COMMAND)) {
                xmlTextEditor.paste();
            } else if (command.equalsIgnoreCase(UNDO_ACTION_COMMAND)) {
                ((XMLTextEditor)xmlTextEditor).undo();
            } else if (command.equalsIgnoreCase(REDO_ACTION_COMMAND)) {
                ((XMLTextEditor)xmlTextEditor).redo();
            } else if (command.equalsIgnoreCase(FIND_ACTION_COMMAND)) {
                find();
            } else if (command.equalsIgnoreCase(FIND_NEXT_ACTION_COMMAND)) {
                findNext();
            } else if (command.equalsIgnoreCase(REPLACE_ACTION_COMMAND)) {
                replace();
            } else if (command.equalsIgnoreCase(GOTO_ACTION_COMMAND)) {
                gotoLine();
            } else if (command.equalsIgnoreCase(SHOW_LINE_NUMBER_ACTION_COMMAND)) {
                // Flips the current state, which is read from the scroll pane rather than stored
                // in a field.
                showLineNumber(!isShowLineNumber());
            }
        }
    }
    
    // Variables declaration
    private javax.swing.JScrollPane scrollPane;
    private javax.swing.JPanel statusBarPane;
    private javax.swing.JToolBar toolBar;
    /**
     * At runtime this holds the XMLTextEditor created in initComponents.
     */
    private javax.swing.JEditorPane xmlTextEditor;
    
}
