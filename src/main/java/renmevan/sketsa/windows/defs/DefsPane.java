/*
 * Lists the reusable SVG definitions of the current canvas document (filters, linear and radial
 * gradients, patterns, markers) in a table, and lets the user add, edit, refresh and remove them.
 * setVectorCanvas binds the pane to a canvas, moves the DOM mutation listener from the old
 * document's root to the new one, and refills the table. Mutations whose target is a definition
 * element queue a refresh on the Swing event thread. Toolbar buttons and popup items all route
 * through buttonActionPerformed by action command. Additions and removals are bracketed by the
 * canvas undo manager, and editing opens a properties pane chosen by element type.
 */
package renmevan.sketsa.windows.defs;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.undo.DOMUndoManager;
import renmevan.sketsa.windows.defs.filter.FilterProperties;
import renmevan.sketsa.windows.defs.gradient.LinearGradientProperties;
import renmevan.sketsa.windows.defs.gradient.RadialGradientProperties;
import renmevan.sketsa.windows.defs.marker.MarkerProperties;
import renmevan.sketsa.windows.defs.pattern.PatternProperties;
import renmevan.swing.dialog.DialogESC;
import renmevan.swing.util.WindowUtilities;

import org.apache.batik.util.SVGConstants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.svg.SVGDefsElement;
import org.w3c.dom.svg.SVGDescElement;
import org.w3c.dom.svg.SVGDocument;
import org.w3c.dom.svg.SVGElement;
import org.w3c.dom.svg.SVGFilterElement;
import org.w3c.dom.svg.SVGLinearGradientElement;
import org.w3c.dom.svg.SVGMarkerElement;
import org.w3c.dom.svg.SVGPatternElement;
import org.w3c.dom.svg.SVGRadialGradientElement;

/**
 * Defs panel.
 *
 */
public class DefsPane extends JPanel {
    /** Action to Add Definition. */
    private static final String ADD_ACTION = "add";
    
    /** Action to Edit Definition. */
    private static final String EDIT_ACTION = "edit";
    
    /** Action to Refresh Definition. */
    private static final String REFRESH_ACTION = "refresh";
    
    /** Action to Remove Definition. */
    private static final String REMOVE_ACTION = "remove";
    
    /**
     * Popup commands; the menu items set the same literal strings as their action commands, so
     * both sides must change together or dispatch silently ignores the item.
     */
    private static final String ADD_LINEAR_GRADIENT_ACTION = "addLinearGradient";
    
    private static final String ADD_RADIAL_GRADIENT_ACTION = "addRadialGradient";
    
    private static final String ADD_FILTER_ACTION = "addFilter";
    
    /**
     * Loaded once for the class and used for the labels, tooltips, dialog titles and messages of
     * the pane.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle("renmevan.sketsa.windows.defs.DefsPane");
    
    /**
     * Canvas whose undo manager records additions and removals and which is handed to each
     * properties pane; null until setVectorCanvas is given one.
     */
    private VectorCanvas canvas;
    
    /**
     * Document the pane currently listens to; while null, refresh and the remove and add commands
     * return without doing anything.
     */
    private SVGDocument svgDocument;
    
    /** Listen for changes on the document. */
    protected EventListener domListener;
    
    private JButton addButton;
    private JButton editButton;
    private JPopupMenu popupMenu;
    private JButton refreshButton;
    private JButton removeButton;
    private JTable resourceTable;
    private JScrollPane scrollPane;
    
    /**
     * Creates new Resource Management panel.
     */
    public DefsPane() {
        // initCustomComponents sets the selection mode on the table that initComponents creates,
        // so it must run second.
        initComponents();
        initCustomComponents();
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        // The popup holds the three add choices; the add button shows it rather than adding
        // anything itself.
        popupMenu = new JPopupMenu();
        JMenuItem jMenuItem1 = new JMenuItem();
        JMenuItem jMenuItem2 = new JMenuItem();
        JMenuItem jMenuItem3 = new JMenuItem();
        scrollPane = new JScrollPane();
        resourceTable = new JTable();
        JToolBar buttonBar = new JToolBar();
        addButton = new JButton();
        editButton = new JButton();
        refreshButton = new JButton();
        removeButton = new JButton();

        jMenuItem1.setText(bundle.getString("CTL_AddLinearGradient.Text"));
        // Must equal ADD_LINEAR_GRADIENT_ACTION for buttonActionPerformed to recognise the item.
        jMenuItem1.setActionCommand("addLinearGradient");
        jMenuItem1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonActionPerformed(evt);
            }
        });

        popupMenu.add(jMenuItem1);

        jMenuItem2.setText(bundle.getString("CTL_AddRadialGradient.Text"));
        jMenuItem2.setActionCommand("addRadialGradient");
        jMenuItem2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonActionPerformed(evt);
            }
        });

        popupMenu.add(jMenuItem2);

        jMenuItem3.setText(bundle.getString("CTL_AddFilter.Text"));
        jMenuItem3.setActionCommand("addFilter");
        jMenuItem3.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonActionPerformed(evt);
            }
        });

        popupMenu.add(jMenuItem3);

        setLayout(new BorderLayout());

        // Other methods cast the table model back to ResourceTableModel, so replacing it with
        // another model type breaks them.
        resourceTable.setModel(new ResourceTableModel());
        resourceTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                resourceTableMouseClicked(evt);
            }
        });

        scrollPane.setViewportView(resourceTable);

        add(scrollPane, BorderLayout.CENTER);

        buttonBar.setRollover(true);
        addButton.setIcon(new ImageIcon(getClass().getResource("/renmevan/sketsa/actions/new.png")));
        addButton.setToolTipText(bundle.getString("CTL_Add.Tooltip"));
        // These literal commands match ADD_ACTION, EDIT_ACTION, REFRESH_ACTION and REMOVE_ACTION.
        addButton.setActionCommand("add");
        addButton.setFocusPainted(false);
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonActionPerformed(evt);
            }
        });

        buttonBar.add(addButton);

        editButton.setIcon(new ImageIcon(getClass().getResource("/renmevan/sketsa/windows/domeditor/edit.png")));
        editButton.setToolTipText(bundle.getString("CTL_Edit.Tooltip"));
        editButton.setActionCommand("edit");
        editButton.setFocusPainted(false);
        editButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonActionPerformed(evt);
            }
        });

        buttonBar.add(editButton);

        refreshButton.setIcon(new ImageIcon(getClass().getResource("/renmevan/sketsa/windows/domeditor/refresh.png")));
        refreshButton.setToolTipText(bundle.getString("CTL_Refresh.Tooltip"));
        refreshButton.setActionCommand("refresh");
        refreshButton.setFocusPainted(false);
        refreshButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonActionPerformed(evt);
            }
        });

        buttonBar.add(refreshButton);

        removeButton.setIcon(new ImageIcon(getClass().getResource("/renmevan/sketsa/windows/domeditor/delete.png")));
        removeButton.setToolTipText(bundle.getString("CTL_Remove.Tooltip"));
        removeButton.setActionCommand("remove");
        removeButton.setFocusPainted(false);
        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonActionPerformed(evt);
            }
        });

        buttonBar.add(removeButton);

        add(buttonBar, BorderLayout.NORTH);

    }//GEN-END:initComponents

    private void resourceTableMouseClicked(MouseEvent evt) {//GEN-FIRST:event_resourceTableMouseClicked
        // Only double-clicks open the editor; single clicks just change the selection.
        if (evt.getClickCount() != 2) return;
        int index = resourceTable.getSelectedRow();
        // getSelectedRow gives -1 when nothing is selected.
        if (index < 0) return;
        
        ResourceTableModel model = (ResourceTableModel)resourceTable.getModel();
        Element element = model.getValueAt(index);
        editResource(element);        
    }//GEN-LAST:event_resourceTableMouseClicked

    private void buttonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_buttonActionPerformed
        // Commands are compared ignoring case.
        if (evt.getActionCommand().equalsIgnoreCase(ADD_ACTION)) {
            JComponent comp = (JComponent)evt.getSource();
            // Shows the popup at the button's right edge, top-aligned: x equals the button width
            // and y is 0, in button coordinates.
            popupMenu.show(comp, comp.getWidth(), 0);
        } else if (evt.getActionCommand().equalsIgnoreCase(EDIT_ACTION)) {
              // Edit needs only a selected row; with none it does nothing.
              int index = resourceTable.getSelectedRow();
              if (index < 0) return;
              
              ResourceTableModel model = (ResourceTableModel)resourceTable.getModel();
              Element element = model.getValueAt(index);
              editResource(element);
        } else if (evt.getActionCommand().equalsIgnoreCase(REFRESH_ACTION)) {
            refresh();
        } else if (evt.getActionCommand().equalsIgnoreCase(REMOVE_ACTION)) {
            // Remove and the three add commands need a document, because they use the canvas undo
            // manager and the document tree.
            if (svgDocument == null) return;
            
            removeResource();
        } else if (evt.getActionCommand().equalsIgnoreCase(ADD_LINEAR_GRADIENT_ACTION)) {
            if (svgDocument == null) return;
            addLinearGradient();
        } else if (evt.getActionCommand().equalsIgnoreCase(ADD_RADIAL_GRADIENT_ACTION)) {
            if (svgDocument == null) return;
            addRadialGradient();
        } else if (evt.getActionCommand().equalsIgnoreCase(ADD_FILTER_ACTION)) {
            if (svgDocument == null) return;
            addFilter();
        }
        
    }//GEN-LAST:event_buttonActionPerformed
    
    /**
     * Initialize custom components.
     */
    private void initCustomComponents() {
        // A single listener object is kept in a field so the same instance can later be detached
        // from the old document.
        domListener = new EventListener() {
          public void handleEvent(Event e) {
              domNodeHandleEvent(e);
          }
        };        
        // At most one row can be selected, so each edit or remove acts on exactly one element.
        resourceTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }
    
    /** 
     * Set the VectorCanvas.
     * @param canvas The VectorCanvas to associate with.
     */
    public void setVectorCanvas(VectorCanvas canvas) {
        this.canvas = canvas;
 
        SVGDocument document = null;
        if (canvas != null) {
            document = canvas.getSVGDocument();
        }
        
        if (document != null) {
          // Same document as before: the listener is already attached there, so only the table is
          // refilled.
          if (document.equals(svgDocument)) {
              refresh();
              return;
          }
        }

        SVGDocument old = this.svgDocument;
        // Detaches with the same event types, listener and capture flag used to attach, since
        // removal matches on all three.
        if (old != null) {
          EventTarget et = (EventTarget)old.getDocumentElement();
          et.removeEventListener("DOMAttrModified", domListener, false);
          et.removeEventListener("DOMNodeInsertedIntoDocument", 
                                  domListener, false);
          et.removeEventListener("DOMNodeRemovedFromDocument", 
                                 domListener, false);
        }
        // With a null canvas or document the field becomes null, and the refresh below returns
        // early, so the table keeps its previous rows.
        this.svgDocument = document;
        
        if (this.svgDocument != null) {
          EventTarget et = (EventTarget)this.svgDocument.getDocumentElement();
          // The listener sits on the root element in the non-capturing phase; events that reach
          // the root call domNodeHandleEvent.
          et.addEventListener("DOMAttrModified", domListener, false);
          et.addEventListener("DOMNodeInsertedIntoDocument", 
                                   domListener, false);
          et.addEventListener("DOMNodeRemovedFromDocument", 
                                domListener, false);
        }
        
        refresh();
    }
    
    /**
     * Refresh resource settings.
     */
    public void refresh() {
        // Without a document the table is left as it is.
        if (svgDocument == null) return;

        // Rows are grouped by type in this order: filters, linear gradients, radial gradients,
        // patterns, markers, each group in document order. getElementsByTagNameNS searches the
        // whole document, not only defs, so a document with a radialGradient before a filter still
        // lists the filter first.
        List<Node> list = new ArrayList<Node>();
        
        NodeList nodeList = svgDocument.getElementsByTagNameNS(SVGConstants.SVG_NAMESPACE_URI, SVGConstants.SVG_FILTER_TAG);
        list.addAll(nodeListToList(nodeList));
        
        nodeList = svgDocument.getElementsByTagNameNS(SVGConstants.SVG_NAMESPACE_URI, SVGConstants.SVG_LINEAR_GRADIENT_TAG);
        list.addAll(nodeListToList(nodeList));

        nodeList = svgDocument.getElementsByTagNameNS(SVGConstants.SVG_NAMESPACE_URI, SVGConstants.SVG_RADIAL_GRADIENT_TAG);
        list.addAll(nodeListToList(nodeList));
        
        nodeList = svgDocument.getElementsByTagNameNS(SVGConstants.SVG_NAMESPACE_URI, SVGConstants.SVG_PATTERN_TAG);
        list.addAll(nodeListToList(nodeList));

        nodeList = svgDocument.getElementsByTagNameNS(SVGConstants.SVG_NAMESPACE_URI, SVGConstants.SVG_MARKER_TAG);
        list.addAll(nodeListToList(nodeList));

        ((ResourceTableModel)resourceTable.getModel()).setData(list);
    }
    
    /**
     * Convert NodeList to List of Node.
     * @param nodeList The Node List.
     * @see java.util.List.
     * @return The list.
     */
    private List<Node> nodeListToList(NodeList nodeList) {
        // Copies the live NodeList into a plain list, so later DOM changes do not shift the rows
        // the table holds.
        List<Node> list = new ArrayList<Node>();
        for (int i=0; i<nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            list.add(node);            
        }
        return list;
    }

    /**
     * Remove Resource.
     */
    private void removeResource() {
        int index = resourceTable.getSelectedRow();
        if (index < 0) return;
        
        // A yes/no confirmation; choosing No or closing the dialog leaves the document untouched.
        int result = JOptionPane.showConfirmDialog(this, bundle.getString("MSG_ConfirmRemoveResource.Text"),
                           bundle.getString("MSG_ConfirmRemoveResource.Title"), JOptionPane.YES_NO_OPTION);
        if (result == JOptionPane.YES_OPTION) {
            ResourceTableModel model = (ResourceTableModel)resourceTable.getModel();
            Element element = model.getValueAt(index);
            // The element is removed from whatever its parent is, which need not be a defs
            // element, since refresh collects definitions from anywhere in the document.
            Node parentNode = element.getParentNode();
            
            DOMUndoManager undoManager = canvas.getUndoManager();
            // Bracketing the removal between start and end records it as one undo step labelled
            // "Remove resource".
            undoManager.start("Remove resource");
            parentNode.removeChild(element);
            undoManager.end();  

            // Refreshes at once; the mutation listener may queue further refreshes that run later
            // on the event thread.
            refresh();  
        }
    }
    
    /**
     * Add new Linear Gradient.
     */
    private void addLinearGradient() {
        // Finds or creates the defs element that receives the new gradient.
        Element defsElt = getFirstDefsElement();
        Document doc = defsElt.getOwnerDocument();
        
        SVGElement elt = (SVGElement)doc.createElementNS(SVGConstants.SVG_NAMESPACE_URI,
                                                         SVGConstants.SVG_LINEAR_GRADIENT_TAG);
        // The id is the prefix followed by the current time in milliseconds, for example grad1000
        // at 1000 ms.
        elt.setId("grad"+System.currentTimeMillis());
        
        DOMUndoManager undoManager = canvas.getUndoManager();        
        undoManager.start("Create Linear Gradient");
        defsElt.appendChild(elt);
        undoManager.end();
        
        // Opens the new, empty gradient in its properties pane straight away so the user can fill
        // it in.
        editResource(elt);
    }
    
    /**
     * Add new Radial Gradient.
     */
    private void addRadialGradient() {
        // Same steps as addLinearGradient, but for a radialGradient element.
        Element defsElt = getFirstDefsElement();
        Document doc = defsElt.getOwnerDocument();

        SVGElement elt = (SVGElement)doc.createElementNS(SVGConstants.SVG_NAMESPACE_URI,
                                                         SVGConstants.SVG_RADIAL_GRADIENT_TAG);
        elt.setId("grad"+System.currentTimeMillis());
        
        DOMUndoManager undoManager = canvas.getUndoManager();        
        undoManager.start("Create Radial Gradient");
        defsElt.appendChild(elt);
        undoManager.end();
        
        editResource(elt);
    }    

    /**
     * Add new Filter Effects.
     */
    private void addFilter() {
        Element defsElt = getFirstDefsElement();
        Document doc = defsElt.getOwnerDocument();
        
        SVGElement elt = (SVGElement)doc.createElementNS(SVGConstants.SVG_NAMESPACE_URI,
                                                         SVGConstants.SVG_FILTER_TAG);
        // Filters use the prefix fe instead of grad before the millisecond timestamp.
        elt.setId("fe"+System.currentTimeMillis());

        DOMUndoManager undoManager = canvas.getUndoManager();        
        undoManager.start("Create Filter Effects");
        defsElt.appendChild(elt);
        undoManager.end();
        
        editResource(elt);
    }    
        
    
    /**
     * Edit Resource.
     * @param element The element to edit.
     */
    private void editResource(Element element) {
        // A fresh dialog is made on each call and disposed when closed, so no pane outlives its
        // edit.
        JDialog dialog = DialogESC.createDialog(DefsPane.this, "Resource", true);
        dialog.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // The properties pane is chosen by the element's DOM interface. Each branch binds the
        // canvas and element to the pane, shows the dialog and, once setVisible returns, calls the
        // pane's updateVectorCanvas if the canvas undo manager has anything to undo.
        if (element instanceof SVGLinearGradientElement) {
            LinearGradientProperties pane = new LinearGradientProperties();
            pane.setVectorCanvas(canvas);
            pane.setSVGElement((SVGElement)element);
            dialog.setTitle(bundle.getString("CTL_LinearGradient.Title"));
            dialog.setContentPane(pane);
            dialog.pack();
            WindowUtilities.centerWindow(dialog);
            dialog.setVisible(true);
            if (canvas.getUndoManager().canUndo()) pane.updateVectorCanvas();
        } else if (element instanceof SVGRadialGradientElement) {
            RadialGradientProperties pane = new RadialGradientProperties();
            pane.setVectorCanvas(canvas);
            pane.setSVGElement((SVGElement)element);
            dialog.setTitle(bundle.getString("CTL_RadialGradient.Title"));
            dialog.setContentPane(pane);
            dialog.pack();
            WindowUtilities.centerWindow(dialog);
            dialog.setVisible(true); 
            if (canvas.getUndoManager().canUndo()) pane.updateVectorCanvas();
        }
        else if (element instanceof SVGFilterElement) {
            FilterProperties pane = new FilterProperties();
            pane.setVectorCanvas(canvas);
            pane.setSVGElement((SVGElement)element);
            dialog.setTitle(bundle.getString("CTL_FilterEffects.Title"));
            dialog.setContentPane(pane);
            dialog.pack();
            WindowUtilities.centerWindow(dialog);
            dialog.setVisible(true); 
            if (canvas.getUndoManager().canUndo()) pane.updateVectorCanvas();
        }
        else if (element instanceof SVGFilterElement) {
            PatternProperties pane = new PatternProperties();
            pane.setVectorCanvas(canvas);
            pane.setSVGElement((SVGElement)element);
            dialog.setTitle(bundle.getString("CTL_Pattern.Title"));
            dialog.setContentPane(pane);
            dialog.pack();
            WindowUtilities.centerWindow(dialog);
            dialog.setVisible(true); 
            if (canvas.getUndoManager().canUndo()) pane.updateVectorCanvas();            
        }
        else if (element instanceof SVGMarkerElement) {
            // Markers get a MarkerProperties pane, with the same sequence as the branches above.
            MarkerProperties pane = new MarkerProperties();
            pane.setVectorCanvas(canvas);
            pane.setSVGElement((SVGElement)element);
            dialog.setTitle(bundle.getString("CTL_Marker.Title"));
            dialog.setContentPane(pane);
            dialog.pack();
            WindowUtilities.centerWindow(dialog);
            dialog.setVisible(true); 
            if (canvas.getUndoManager().canUndo()) pane.updateVectorCanvas();            
        }
        else if (element instanceof SVGPatternElement) {
            // Pattern elements get a PatternProperties pane.
            PatternProperties pane = new PatternProperties();
            pane.setVectorCanvas(canvas);
            pane.setSVGElement((SVGElement)element);
            dialog.setTitle(bundle.getString("CTL_Pattern.Title"));
            dialog.setContentPane(pane);
            dialog.pack();
            WindowUtilities.centerWindow(dialog);
            dialog.setVisible(true); 
            if (canvas.getUndoManager().canUndo()) pane.updateVectorCanvas();            
        }
        else {
            // Any element type without a branch only gets an information message; nothing is
            // edited.
            JOptionPane.showMessageDialog(this, bundle.getString("MSG_UnknownResource.Text"), 
                                        bundle.getString("MSG_UnknownResource.Title"),
                                        JOptionPane.INFORMATION_MESSAGE);            
        }
    }
    
    /**
     * Get the first Defs Element. If no Defs Element is found,
     * create one, insert it as the first child of the root element
     * (after a leading 'desc' element, if any) and return it.
     * @return The Defs Element.
     */
    private Element getFirstDefsElement() {
        Element elt = null;
        
        // Only direct children of the root are scanned, and the first defs in child order wins; a
        // defs nested deeper is not found.
        SVGDocument doc = this.canvas.getSVGDocument();
        Element svgElt = doc.getDocumentElement();
        NodeList children = svgElt.getChildNodes();
        
        Node node;
        for (int i=0; i<children.getLength(); i++) {
            node = children.item(i);
            if (node instanceof SVGDefsElement) {
                elt = (Element)node;
                break;
            }
        }
        
        if (elt == null) {
            // Create defs element, we need to know where to insert
            
            Node sibling = svgElt.getFirstChild();           
            // Only the very first child node is tested for desc. With children [desc, g], the new
            // defs goes before g, giving [desc, defs, g]. With only [desc], or with no children,
            // sibling ends up null and defs is appended. If a text node precedes the desc, defs
            // goes before that text node.
            if (sibling instanceof SVGDescElement) {
                sibling = sibling.getNextSibling();
            }
            
            elt = doc.createElementNS(SVGConstants.SVG_NAMESPACE_URI,
                                             SVGConstants.SVG_DEFS_TAG);
            
            if (sibling == null) {
                svgElt.appendChild(elt);
            } else {
                svgElt.insertBefore(elt, sibling);
            }
        }
        
        return elt;
    }
   
    /**
     * Handle DOM mutation events on the document.
     * @param evt The Event.
     */
    private void domNodeHandleEvent(Event evt) {
        // The target is the mutated node, and only definition element types cause a refresh. For
        // example, an attribute change on a gradient's stop child has the stop as target and
        // triggers nothing.
        Node node = (Node)evt.getTarget();
        if (node instanceof SVGLinearGradientElement ||
            node instanceof SVGRadialGradientElement ||
            node instanceof SVGFilterElement ||
            node instanceof SVGPatternElement ||
            node instanceof SVGMarkerElement)
        {
          // Defers the refresh to the Swing event thread until after the mutation handling
          // returns; each matching event queues its own refresh.
          EventQueue.invokeLater(new Runnable() {
              public void run() {
                refresh();
              }
          });
        }
    }    
    
    /**
     * Table model over a list of Element rows, with one column for the tag name and one for the
     * id.
     */
    private class ResourceTableModel extends AbstractTableModel {
        private String[] columnNames = { "type", "id" };
        /**
         * Holds Element rows; setData replaces the reference rather than copying the list.
         */
        private List data = new ArrayList();

        public ResourceTableModel() {
            
        }
        
        public void setData(List list) {
            this.data = list;
            // Makes the table reread the row count and every cell after the list is swapped.
            fireTableDataChanged();
        }
        
        public String getColumnName(int col) {
            return columnNames[col];
        }
        
        public int getColumnCount() {
            return columnNames.length;
        }
        
        public int getRowCount() {
            return data.size();
        }
        
        public Object getValueAt(int rowIndex, int columnIndex) {
            Element element = (Element)data.get(rowIndex);
            if (columnIndex == 0) {
                return element.getNodeName();
            } else if (columnIndex == 1) {
                // The id column shows the element's id attribute.
                return element.getAttribute(SVGConstants.SVG_ID_ATTRIBUTE);
            }
            // Only two columns exist, so other indexes give null.
            return null;
        }
        
        /**
         * Returns the element behind a row; list.get throws for an index outside the current rows.
         */
        public Element getValueAt(int rowIndex) {
            return (Element)data.get(rowIndex);
        }
    }
}
