/*
 * Manages one SVG document attached to an SVGDataObject through its whole life: opening it in a
 * CanvasTopComponent, saving, saving under a new name, reverting and closing. Opening posts an
 * SVGDocumentLoader to the RequestProcessor, which parses the file off the event thread with Batik
 * and then builds or refreshes the editor on the event queue. A property listener on the data
 * object adds or removes the save cookie as the modified flag changes, and renames the tab. Saving
 * writes UTF-8 text, gzipped for .svgz, then repoints the document URI, clears the modified flag
 * and records the file in the MRU list. Each lifecycle step fires an event through one static
 * listener registry that all instances share.
 */
package renmevan.sketsa.loaders;

import java.awt.EventQueue;
import java.beans.BeanInfo;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.cookies.RevertCookie;
import renmevan.sketsa.cookies.SVGEditorCookie;
import renmevan.sketsa.cookies.SaveAsCookie;
import renmevan.sketsa.io.DefaultFileFilter;
import renmevan.sketsa.io.SVGFileView;
import renmevan.sketsa.io.SVGWriter;
import renmevan.sketsa.loaders.event.SVGEditorSupportEvent;
import renmevan.sketsa.loaders.event.SVGEditorSupportListener;
import renmevan.sketsa.options.MRUFilesOptions;
import renmevan.sketsa.registration.RegistrationManager;
import renmevan.sketsa.util.IOUtilities;
import renmevan.sketsa.windows.canvas.CanvasTopComponent;

import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.util.XMLResourceDescriptor;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.UndoRedo;
import org.openide.cookies.CloseCookie;
import org.openide.cookies.EditCookie;
import org.openide.cookies.OpenCookie;
import org.openide.cookies.SaveCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.loaders.SaveAsCapable;
import org.openide.nodes.Node;
import org.openide.util.Cancellable;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.util.Utilities;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.svg.SVGDocument;

/**
 * An instance can be rebound by saveDocumentAs to the data object of the newly written file.
 * editorTC stays null until the first load reaches the event queue, so the getters below return
 * null before then.
 */
public class SVGEditorSupport implements OpenCookie, EditCookie, CloseCookie, SVGEditorCookie, SaveAsCapable, SaveAsCookie, PropertyChangeListener {
    
    /**
     * Every message, cookie and save method reads this field, so after saveDocumentAs replaces it
     * they all act on the new file.
     */
    protected SVGDataObject dataObject;
    /** TopComponent which displays SVG document */
    protected CanvasTopComponent editorTC;
    /** SaveCookie for the SVG document. Adding this Cookie to the SVGDataObject
     * causes "save" button to appear in the top component.
     */
    protected SaveCookie saveCookie = new SVGSaveCookie();
    /**
     * Added only once the document has a URI and removed on close; removeRevertCookie compares by
     * identity, so only this instance is ever removed.
     */
    protected RevertCookie revertCookie = new SVGRevertCookie();

    public SVGEditorSupport(SVGDataObject dataObject) {
        this.dataObject = dataObject;
    }
    
    @Override
    public VectorCanvas getVectorCanvas() {
        // Null until the loader has created the editor, so callers must handle a document that is
        // still loading.
        if (editorTC == null) return null;
        return editorTC.getVectorCanvas();
    }

    @Override
    public CanvasTopComponent getVectorCanvasTopComponent() {
        return getCanvasTopComponent();
    }

    @Override
    public CanvasTopComponent getCanvasTopComponent() {    	
        if (editorTC == null) return null;
        return editorTC;
    }

    @Override
    public UndoRedo getUndoRedo() {
        if (editorTC == null) return null;
        return editorTC.getUndoRedo();
    }
    
    /** Helper method to indicate the document is opened or not */
    public boolean isOpened() {
        // close() sets the data object invalid, so this turns false after a successful close; a
        // null data object counts as not opened.
        if (dataObject == null) return false;
        return dataObject.isValid();
    }
    
    public SVGDataObject getSVGDataObject() {
        return dataObject;
    }
    
    @Override
    public void saveAs() throws IOException {    
        saveDocumentAs();       
    }
    
    @Override
    public void saveAs(String path, boolean compress) throws IOException {
        saveDocument(path, compress);
    }
    
    /**
     * @param folder Target file's directory
     * @param fileName Target file's name
     * @throws IOException
     */
    public void saveAs(FileObject folder, String fileName) throws IOException {
        // The path is the folder's path, the platform separator and the name: for example a folder
        // /tmp and the name a.svgz give /tmp/a.svgz, written gzipped. Unlike saveDocument(), this
        // overload neither checks registration nor fires a saved event.
        File file = FileUtil.toFile(folder);
        boolean compress = false;
        if(fileName.toLowerCase().endsWith("svgz")) {
            compress = true;
        }
        String path = file.toString() + File.separator + fileName;
        saveDocument(path, compress);
    }

    @Override
    public void open() {
        
        // A second open only brings the existing tab to the front instead of loading the file
        // again.
        if (editorTC != null) {
            editorTC.requestActive();
            return;
        }
        
        // The listener is registered before loading so that modified-flag changes reach
        // propertyChange. The loader removes it again if the user cancels a first open.
        dataObject.addPropertyChangeListener(this);        
        Runnable runnable = new SVGDocumentLoader();
        // Parsing runs on a RequestProcessor thread, so open returns before the editor exists.
        RequestProcessor.getDefault().post(runnable);
    }

    public void edit() {
        open();
    }
    
    public void revertDocument() {
        // The confirmation text carries the path from messageToolTip. Any answer other than Yes,
        // including closing the dialog, leaves the document unchanged.
        Object args[] = { messageToolTip() };
        String msg = MessageFormat.format(NbBundle.getMessage(SVGEditorSupport.class, "MSG_ConfirmRevert.Text"), args);
        Object choice = DialogDisplayer.getDefault().notify(new NotifyDescriptor.Confirmation(msg,
                NbBundle.getMessage(SVGEditorSupport.class, "MSG_ConfirmRevert.Title"),
                NotifyDescriptor.YES_NO_OPTION,
                NotifyDescriptor.QUESTION_MESSAGE));
        if (choice != NotifyDescriptor.YES_OPTION) return;
        
        // A reverting loader parses again from the document's current URI and reuses the existing
        // editorTC instead of opening a new tab.
        SVGDocumentLoader loader = new SVGDocumentLoader(true);
        RequestProcessor.getDefault().post(loader);
    }
    
    protected TopComponent createTopComponent() {
        
        // As a side effect the new component is stored in editorTC, which the getters, updateName
        // and the revert path rely on.
        editorTC = new CanvasTopComponent();
        editorTC.setIcon(dataObject.getNodeDelegate().getIcon(BeanInfo.ICON_COLOR_16x16));
        updateName(editorTC);        
        return editorTC;
    }

    protected String messageOpening() {
        return NbBundle.getMessage(DataObject.class, "CTL_ObjectOpen",
            dataObject.getPrimaryEntry().getFile().getNameExt(),
            FileUtil.getFileDisplayName(dataObject.getPrimaryEntry().getFile()));
    }

    protected String messageOpened() {
        return NbBundle.getMessage(DataObject.class, "CTL_ObjectOpened",
            dataObject.getPrimaryEntry().getFile().getNameExt(),
            FileUtil.getFileDisplayName(dataObject.getPrimaryEntry().getFile()));
    }

    protected String messageSave() {
        return NbBundle.getMessage(DataObject.class, "MSG_SaveFile",
            dataObject.getPrimaryEntry().getFile().getNameExt());
    }

    /**
     * Returns an empty name once the data object is invalid, so a closed tab shows no stale title.
     */
    protected String messageName() {
        if (!dataObject.isValid()) return ""; // NOI18N
        return annotateName(dataObject.getNodeDelegate().getDisplayName(), false, dataObject.isModified());
    }

    protected String messageHTMLName() {
        if (!dataObject.isValid()) return ""; // NOI18N
        return annotateName(dataObject.getNodeDelegate().getDisplayName(), true, dataObject.isModified());
    }

    /** Constructs a string to annotate an editor component display name or a tab text.
    * Performs additional actions (such as HTML formatting in case the object was modified).
    */
    protected String annotateName(String label, boolean html, boolean modified) {
        // The number picks a variant of the platform's LAB_EditorName message: 3 when unmodified
        // and writable, 0 when unmodified and read-only, 1 when modified and writable, 2 when
        // modified and read-only.
        if (!html) {
            int version = 3;
            if (modified) {
                if (!dataObject.getPrimaryFile().canWrite()) {
                    version = 2;
                }
                else
                    version = 1;
            } else {
                if (!dataObject.getPrimaryEntry().getFile().canWrite()) {
                    version = 0;
                }
            }
            return NbBundle.getMessage(
                               DataObject.class, "LAB_EditorName", new Integer(version), label);
        } else {
            // In the HTML form a modified document is shown in bold: for example "a.svg" becomes
            // <html><b>a.svg</b></html>.
            if (modified) {
                label = "<b>" + label + "</b>";
            }

            return "<html>" + label + "</html>"; // NOI18N
        }
    }

    protected String messageToolTip() {
        // Prefers the loaded document's URI, turned into a local path. Before loading, or when the
        // document has no URI, it falls back to the file's display name.
        SVGDocument doc = dataObject.getSVGDocument();
        if (doc == null) {
            return FileUtil.getFileDisplayName(dataObject.getPrimaryEntry().getFile());
        }
        String path = doc.getDocumentURI();
        if (path == null) {
            return FileUtil.getFileDisplayName(dataObject.getPrimaryEntry().getFile());
        }
        
        // If the URI cannot be turned into a file, the raw URI string is returned as it is.
        try {
            URI uri = new URI(path);
            path = Utilities.toFile(uri).toString();
        } catch (Exception ex) {
            ;
        }
        
        return path;
    }
    
    /** PropertyChangeListener */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only modified-flag changes from the current data object count. This matters after
        // saveDocumentAs swaps data objects, because events from the old one are then ignored.
        if (evt.getSource().equals(dataObject)) {
            if (DataObject.PROP_MODIFIED.equals(evt.getPropertyName())) {
                // Keeping the save cookie in the lookup in step with the modified flag is what
                // makes the Save action available.
                if (dataObject.isModified()){
                    addSaveCookie();
                }
                else {
                    removeSaveCookie();
                }
                updateName(editorTC);
            }
            
        }
    }
    
    /**
     * Refreshes the HTML title, the plain title and the tooltip together. It is called after
     * creation, on every modified change and after each save, since any of these can change the
     * annotation or the path.
     */
    protected void updateName(TopComponent component) {
       component.setHtmlDisplayName(messageHTMLName());
       component.setName(messageName());
       component.setToolTipText(messageToolTip());
    }
    
    protected void saveDocument() throws IOException {
        // The document's URI is the save target. A document that has never been saved has no URI
        // and is routed to Save As.
        String uriString = dataObject.getSVGDocument().getDocumentURI();
        
        // Document must be save once, use save as
        if (uriString == null) {
            saveDocumentAs();
            return;
        }
        
        // The registration check comes after the URI test, so a first save is checked once, inside
        // saveDocumentAs.
        if(!checkSave()) {
            return;
        }
        
        String path = null;
        try {
            // Turns the file: URI back into a platform path. A malformed URI becomes an
            // IOException, which canClose logs before cancelling the close.
            URI uri = new URI(uriString);
            path = Utilities.toFile(uri).toString();
        } catch (URISyntaxException ex) {
            throw new IOException("URISyntaxException"); // NOI18N
        }
        
        // Compression follows the file's current extension, so a .svgz file stays gzipped when
        // saved again.
        boolean compress = false;
        if(path.toLowerCase().endsWith(".svgz")) { //NOI18N
            compress = true;
        }
        saveDocument(path, compress);
        
        // The name refresh and the saved event come after the write, which has already cleared the
        // modified flag.
        updateName(editorTC);
        // fire document saved event
        SVGDocument doc = dataObject.getSVGDocument();
        SVGEditorSupportEvent evt = createEvent(doc, null, editorTC);
        getListenerRegistry().fireDocumentSaved(evt);
    }
    
    protected void saveDocumentAs() throws IOException {
        
        if(!checkSave()) {
            return;
        }
        
        // Both filters are added to the shared chooser on every call. The accept-all filter is
        // turned off so one of the two SVG filters is selected, with plain SVG as the default.
        JFileChooser fc = IOUtilities.getFileChooser();
        fc.setAcceptAllFileFilterUsed(false);
        
        DefaultFileFilter svgFilter = new DefaultFileFilter();
        svgFilter.addExtension("svg"); //NOI18N
        svgFilter.setDescription("SVG");
                
        DefaultFileFilter svgzFilter = new DefaultFileFilter();
        svgzFilter.addExtension("svgz"); //NOI18N
        svgzFilter.setDescription("SVG Compressed");
        
        fc.addChoosableFileFilter(svgFilter);
        fc.addChoosableFileFilter(svgzFilter);
        
        fc.setFileFilter(svgFilter);
        fc.setFileView(new SVGFileView());
        
        int choice = fc.showSaveDialog(WindowManager.getDefault().getMainWindow());
        
        if(choice != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = fc.getSelectedFile();
        IOUtilities.setUserDir(file);
        String path = file.toString();
        String lowerPath = path.toLowerCase();
        // The selected filter's extension is appended unless the name already ends with it. For
        // example "drawing" with the compressed filter becomes "drawing.svgz", while "drawing.svg"
        // with the compressed filter becomes "drawing.svg.svgz".
        if(fc.getFileFilter() == svgFilter) {
            if(!lowerPath.endsWith(".svg")) {
                path += ".svg";
            }
        }else if(fc.getFileFilter() == svgzFilter) {
            if(!lowerPath.endsWith(".svgz")) {
                path += ".svgz";
            }
        }else{
            if(!(lowerPath.endsWith(".svg") || lowerPath.endsWith(".svgz"))) {
                path += ".svg";
            }
        }
        
        // Compression is decided from the final path, after the extension has been appended.
        boolean compress = false;
        if(path.toLowerCase().endsWith(".svgz")) { //NOI18N
            compress = true;
        }
                        
        // Kept for the deferred cleanup below, because this.dataObject is rebound to the target
        // file's data object.
        SVGDataObject oldDataObject = dataObject;
        
        // Before we actually save, check if the target file is already open;
        // if it is, tell the user and abort
        SVGDocument doc = dataObject.getSVGDocument();
        
        DataObject dob = null;
        file = new File(path);
        try {
            // Any exception during this lookup leaves dob null, which is treated as the target
            // having no data object yet.
            dob = DataObject.find(FileUtil.toFileObject(file));
        } catch (Exception ex) { ; }
        if(dob != null) {
            // Refuses to write over a file that another editor has open, which shows as its data
            // object holding a loaded document. The cast expects the target's data object to be an
            // SVGDataObject.
            if(((SVGDataObject)dob).getSVGDocument() != null) { // opened document
                Object args[] = { file.getName() };
                String msg = MessageFormat.format(NbBundle.getMessage(SVGEditorSupport.class, "MSG_DocumentIsOpen.Text"), args); //NOI18N
                NotifyDescriptor nd = new NotifyDescriptor.Message(msg, NotifyDescriptor.ERROR_MESSAGE);
                DialogDisplayer.getDefault().notify(nd);
                return;
            }
        }
        
        // OK it is safe to save to file path
        saveDocument(path, compress);
        
        // After the write the file exists, so the lookup is tried again to get its data object.
        if(dob == null) {
            try {
                dob = DataObject.find(FileUtil.toFileObject(file));
            } catch (Exception ex) { ; }
        }

        // With no data object for the written file, the editor stays bound to the old one even
        // though the new file has been written.
        if(dob == null) return; // something goes wrong
                
        // dob is (should be) the new data object
        // NOTE: must do later as this method called from fileobject writelock context
        // and this section of the code require write lock too
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // close oldDataObject without fire close event
                oldDataObject.setSVGDocument(null);               
                oldDataObject.setEditorSupport(null); // unregister this editor support
                oldDataObject.removePropertyChangeListener(SVGEditorSupport.this);
                try {
                    oldDataObject.setValid(false);
                } catch (PropertyVetoException ex) { ; }
                oldDataObject.dispose();
            }
        });
        
        // set new data object
        this.dataObject = (SVGDataObject) dob;
        this.dataObject.setEditorSupport(this);
        this.dataObject.addPropertyChangeListener(this);

        // document's property has changed
        this.dataObject.setSVGDocument(doc);
        // saveDocument(path, compress) has just given the document a URI, so addRevertCookie adds
        // the cookie here.
        addRevertCookie(); // add revert cookie to newly open data object
        editorTC.setSVGDataObject(dataObject);
        
        editorTC.setActivatedNodes(new Node[] { this.dataObject.getNodeDelegate() });
            
        updateName(editorTC);
        // fire document saved event
        SVGEditorSupportEvent evt = createEvent(doc, null, editorTC);
        getListenerRegistry().fireDocumentSaved(evt);
    }

    protected void saveDocument(String path, boolean compress) throws IOException {
        
        // A null document or path is rejected before any file is created.
        SVGDocument doc = dataObject.getSVGDocument();
        
        if (doc == null || path == null) {
            throw new IllegalArgumentException("unable to save, parameter path is null"); // NOI18N
        }

        OutputStream outputStream = null;
        try {
            // The streams are chained as file, optional gzip, UTF-8 writer, then buffer. Flushing
            // the writer pushes the buffered text down, and closing outputStream, which points at
            // the gzip stream when compressing, writes the gzip trailer and closes the file.
            outputStream = new FileOutputStream(path);
            if(compress) {
                GZIPOutputStream gzip = new GZIPOutputStream(outputStream);
                outputStream = gzip;
            }
            OutputStreamWriter out = new OutputStreamWriter(outputStream, "UTF-8"); // NOI18N
            BufferedWriter writer = new BufferedWriter(out);
            SVGWriter.write(doc, writer);
            writer.flush();
        } finally {
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
        }
        // These steps run only after a successful write. Repointing the URI is how Save As changes
        // the target of later plain saves, and clearing the modified flag leads propertyChange to
        // remove the save cookie.
        File newFile = new File(path);
        String uri = newFile.toURI().toString();
        doc.setDocumentURI(uri);
        dataObject.setModified(false);
        
        // add file to MRU
        MRUFilesOptions opts = MRUFilesOptions.getInstance();
        opts.addFile(newFile.getAbsolutePath());
    }
    
    private boolean checkSave() {
        // Saving is only allowed with a valid registration
        return RegistrationManager.getInstance().checkRegistration();
    }
    
    protected void addSaveCookie() {
      // The lookup guard keeps the cookie from being added twice.
      if (dataObject.getLookup().lookup(SaveCookie.class) == null) {
        dataObject.addCookie(saveCookie);
        dataObject.setModified(true);
      }
    }
  
    protected void removeSaveCookie() {
        Node.Cookie cookie = dataObject.getLookup().lookup(SaveCookie.class);
        // Only this support's own cookie is removed; a SaveCookie that comes from elsewhere stays
        // in the lookup.
        if ((cookie != null) && cookie.equals(saveCookie)) {
            dataObject.removeCookie(saveCookie);
            dataObject.setModified(false);
        }
    }
    
    protected void addRevertCookie() {
        // Revert parses again from the document URI, so a document that has never been saved gets
        // no revert cookie.
        String uriString = dataObject.getSVGDocument().getDocumentURI();
        // Document must be save once
        if (uriString == null) {
            return;
        }
        
        if (dataObject.getLookup().lookup(RevertCookie.class) == null) {
            dataObject.addCookie(revertCookie);
        }
    }
    
    protected void removeRevertCookie() {
        Node.Cookie cookie = dataObject.getLookup().lookup(RevertCookie.class);
        if ((cookie != null) && cookie.equals(revertCookie)) {
            dataObject.removeCookie(revertCookie);
        }
    }

    /**
     * Checks whether the document is modified and if so displays dialog
     * with a question whether to save or not.
     *
     * @return <code>true</code> if the operation of closing the document can continue (true
     * also if document was saved before) or <code>false</code> when it should be cancelled.
     */
    protected boolean canClose() {
        
        // An unmodified document closes without any prompt.
        if (dataObject.isModified()) {
            Object choice = DialogDisplayer.getDefault().notify(new NotifyDescriptor.Confirmation(messageSave(),
                    NbBundle.getMessage(SVGEditorSupport.class, "MSG_ConfirmSave.Title"),
                    NotifyDescriptor.YES_NO_CANCEL_OPTION,
                    NotifyDescriptor.QUESTION_MESSAGE));
            if ((choice == NotifyDescriptor.CANCEL_OPTION) || (choice == NotifyDescriptor.CLOSED_OPTION)) {
                return false;
            }
            if (choice == NotifyDescriptor.YES_OPTION) {

                if(!checkSave()) {
                    return false;
                }
                try {
                    // Saves through whichever SaveCookie is in the lookup. For this support's
                    // cookie that runs saveDocument, which may open the Save As dialog.
                    SaveCookie cookie = dataObject.getLookup().lookup(SaveCookie.class);
                    cookie.save();
                    // A cancelled Save As (or a refused save) leaves the document modified, which
                    // cancels the close too.
                    if (dataObject.isModified()) {
                        return false;
                    }
                } catch (IOException ex) {
                    // A failed save is logged and cancels the close, so the modified document
                    // stays open.
                    Logger logger = Logger.getLogger(this.getClass().getName());
                    logger.log(Level.WARNING, ex.getMessage(), ex);
                    return false;
                }
            }
        }
        
        return true;
    }

    /** Implementation of the CloseCookie interface. We have to ask the user
     * whether to save or not. If the editor is not modified this operation can
     * always finish successfully.
     */
    public boolean close() {
        
        // canClose may prompt and save first. The data object is invalidated before its document
        // is dropped, and a veto on invalidation keeps closed false and suppresses the closed
        // event.
        boolean closed = canClose();

        if (closed) {
            // The document is taken before setSVGDocument(null) so that the closed event can still
            // carry it.
            SVGDocument doc = dataObject.getSVGDocument();
            try {
                dataObject.setValid(false);
                dataObject.setSVGDocument(null);
                removeRevertCookie(); // remove revert cookie from data object
            } catch (PropertyVetoException ex) { 
                closed = false;
            }

            if (closed) {
                // fire document closed event
                SVGEditorSupportEvent evt = createEvent(doc, null, editorTC);
                getListenerRegistry().fireDocumentClosed(evt);
            }
            
        }
       return closed;
    }
    
    /**
     * Fires only a replaced event that carries both the new and the previous document; it is
     * package-private.
     */
    void replaceSVGDocument(SVGDocument doc, SVGDocument replacedDoc) {
        
        // fire document replaced event
        SVGEditorSupportEvent evt = createEvent(doc, replacedDoc, editorTC);
        getListenerRegistry().fireDocumentReplaced(evt);
    }
    
    /**
     * Runs on a worker thread: it takes the document the data object already holds or parses the
     * file, fires created or loaded, then hands over to openEditor on the event queue. Cancelling
     * works only until parsing ends, through canCancel and cancelled.
     */
    public class SVGDocumentLoader implements Runnable, Cancellable {
        
        private ProgressHandle handle;
        private boolean canCancel = true;
        private boolean cancelled = false;
        /**
         * Set by revertDocument. It forces a new parse even when a document is already held, and
         * makes openEditor reuse the existing editorTC.
         */
        private boolean revert = false; // this will be used to indicate revert to save condition
        
        public SVGDocumentLoader() {
            this(false);
        }
        
        public SVGDocumentLoader(boolean revert) {
            this.revert = revert;
        }
        
        @Override
        public void run() {
            
            boolean exceptionOccur = false;
            // The handle is given this loader, so the cancel action in the progress display calls
            // cancel().
            handle = ProgressHandleFactory.createHandle(
                NbBundle.getMessage(SVGEditorSupport.class, "MSG_LoadingDocument.Text"), this);
            handle.start();
            
            try {
                canCancel = true;
                
                // A document the data object already holds is announced as created and shown
                // without parsing. Otherwise, or when reverting, the file is parsed and announced
                // as loaded.
                SVGDocument doc = dataObject.getSVGDocument();
                
                // document already loaded
                if (doc != null && !revert) {
                    // fire document created event
                    SVGEditorSupportEvent evt = createEvent(doc, null, null);
                    getListenerRegistry().fireDocumentCreated(evt);
                } else {
                    doc = loadDocument();
                    if (doc != null) {
                        // fire document loaded event
                        SVGEditorSupportEvent evt = createEvent(doc, null, null);
                        getListenerRegistry().fireDocumentLoaded(evt);
                    }
                }
                canCancel = false; // too late we want to open the document
                // Cancelled while loading: no editor is built, and the next open loads again.
                if (cancelled) {
                    // A first open added the property listener in open(), so it is removed here. A
                    // revert keeps it because the editor stays open.
                    if (!revert) {
                        dataObject.removePropertyChangeListener(SVGEditorSupport.this);
                    }
                    handle.finish();
                    return;
                }
                // openEditor finishes the progress handle itself, on the event thread.
                openEditor(doc);
            } catch (Exception ex) {
                exceptionOccur = true;
                Logger logger = Logger.getLogger(this.getClass().getName());
                logger.log(Level.WARNING, ex.getMessage(), ex);
            } finally {
                // On failure the handle is finished on the event queue, the same place openEditor
                // finishes it after success.
                if(exceptionOccur) {
                    EventQueue.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            canCancel = true;
                            if(handle != null) {
                                handle.finish();
                            }
                            handle = null;
                        } 
                    });                    
                }
            }
        }
        
        @Override
        public boolean cancel() {
            // Records the request only while cancelling is still allowed. After parsing, cancel
            // returns false and loading goes on.
            cancelled = canCancel;
            return canCancel;
        }
        
        public SVGDocument loadDocument() throws IOException {
                        
            // A first open takes the URI from the primary file. A revert takes the held document's
            // URI, which is where it was last saved.
            SVGDocument existingDoc = dataObject.getSVGDocument();
            
            String uri = null;
            if(existingDoc == null) { // try holding file

                File file = FileUtil.toFile(dataObject.getPrimaryEntry().getFile());
                file = FileUtil.normalizeFile(file);
                uri = file.toURI().toString();

                // add file to MRU
                MRUFilesOptions opts = MRUFilesOptions.getInstance();
                // Only files opened for the first time are added to the MRU list here; reverts are
                // not.
                opts.addFile(file.getAbsolutePath());
            } else {
                uri = existingDoc.getDocumentURI();
            }
            
            // Batik's document factory is built with the XML parser class that Batik's resource
            // descriptor names.
            String parser = XMLResourceDescriptor.getXMLParserClassName();
            SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(parser);
            handle.progress("Parsing ..."); // NOI18N
            SVGDocument loadedDoc = factory.createSVGDocument(uri);
            
            
            // re-set every attribute value of the root element to normalize them
            Element svgRoot = loadedDoc.getDocumentElement();
            NamedNodeMap attrMap = svgRoot.getAttributes();
            // Each root attribute is written back with its own value. The loop adds and removes
            // nothing, so indexing by i stays valid.
            for (int i = 0; i < attrMap.getLength(); i++) {
                Attr attr = (Attr) attrMap.item(i);
                attr.setValue(attr.getValue());
            }
            
            // Looked up in the null namespace because SVG attributes carry no prefix. An existing
            // baseProfile is kept whatever its value.
            Attr  attr = svgRoot.getAttributeNodeNS(null, "baseProfile"); // NOI18N
            if (attr == null) {
                svgRoot.setAttributeNS(null, "baseProfile", "full"); // NOI18N
            }
            
            // Once the document is parsed, cancelling is no longer possible; run clears the flag
            // again after loading.
            canCancel = false;
            
            return loadedDoc;
        }
        
        public void openEditor(final SVGDocument doc) {
            
            // Swing components are created and changed on the event dispatch thread, so the rest
            // of opening is queued there. The finally block lets cancel be used again and finishes
            // the handle even when opening throws.
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        openEditorImpl();
                    } finally {
                        canCancel = true;
                        if(handle != null) {
                            handle.finish();
                        }
                        handle = null;
                    }
                }
                
                public void openEditorImpl() {
                    handle.progress("Rendering ..."); // NOI18N
                    // In the open branch this local refers to the same component that
                    // createTopComponent stores in the field.
                    CanvasTopComponent editorTC;
                    // A normal open builds a new tab and adds the revert cookie. A revert puts the
                    // new document into the existing canvas and clears the modified flag, which
                    // removes the save cookie.
                    if(!revert) {
                        editorTC = (CanvasTopComponent) createTopComponent();
                        editorTC.setSVGDataObject(dataObject);
                        editorTC.getVectorCanvas().setSVGDocument(doc);
                        editorTC.open();
                        editorTC.setActivatedNodes(new Node[] { dataObject.getNodeDelegate() });
                        addRevertCookie(); // add revert cookie to data object
                    }else{ // revert mode
                        editorTC = SVGEditorSupport.this.editorTC;
                        editorTC.getVectorCanvas().setSVGDocument(doc);
                        dataObject.setModified(false);
                        // fire document reverted event
                        SVGEditorSupportEvent evt = createEvent(doc, null, editorTC);
                        getListenerRegistry().fireDocumentReverted(evt);
                    }

                    // opened state
                    SVGEditorSupportEvent evt = createEvent(doc, null, editorTC);
                    getListenerRegistry().fireDocumentOpened(evt);

                    if (editorTC != null) {
                        editorTC.requestActive();
                    }else{
                        throw new RuntimeException("CanvasTopComponent is null"); // NOI18N
                    }
                }
            });
        }
    }
    
    /**
     * As an inner class, save reaches this support's current dataObject, even after Save As has
     * rebound it.
     */
    public class SVGSaveCookie implements SaveCookie {

      /**
       *  This is invoked when the Save button is clicked
       *
       * @throws IOException  if anything goes wrong
       */
      public void save() throws IOException {
        saveDocument();
      }

    }

    /**
     * Like the save cookie, revert goes through the enclosing support, which asks the user before
     * reloading.
     */
    public class SVGRevertCookie implements RevertCookie {
        
        @Override
        public void revert() {
            revertDocument();
        }
        
    }

    // Listener Support
    private static ListenerRegistry LISTENER_REGISTRY = new ListenerRegistry();

    /**
     * A single registry is shared by every editor support, so listeners receive events from every
     * open document.
     */
    public static ListenerRegistry getListenerRegistry() {
        return SVGEditorSupport.LISTENER_REGISTRY;
    }

    /**
     * @param doc the SVG Document
     * @param replacedDoc the previous SVG Document
     * @param tc the associated top component
     * @return new SVGEditorSupportEvent
     */
    SVGEditorSupportEvent createEvent(SVGDocument doc, SVGDocument replacedDoc, TopComponent tc) {
        // The source is always this support. replacedDoc is set only for replace events, and tc is
        // null for the created and loaded events fired before the editor exists.
        return new SVGEditorSupportEvent(this, doc, replacedDoc, tc);
    }

    /**
     * The private constructor makes the static instance the only registry.
     */
    public static final class ListenerRegistry {
        /**
         * EventListenerList stores its entries as class and listener pairs, which every fire
         * method walks.
         */
        private EventListenerList listenerList = new EventListenerList();

        private ListenerRegistry() {}

        public void addListener(SVGEditorSupportListener listener) {
            this.listenerList.add(SVGEditorSupportListener.class, listener);
        }

        public void removeListener(SVGEditorSupportListener listener) {
            this.listenerList.remove(SVGEditorSupportListener.class, listener);
        }

        private void fireDocumentCreated(SVGEditorSupportEvent evt) {
            Object[] listeners = this.listenerList.getListenerList();
            // Walks the pairs from the end, so the listener added last is told first. With A then
            // B added, the array is [cls, A, cls, B], and i takes 2 (B) and then 0 (A).
            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                if (listeners[i] == SVGEditorSupportListener.class) {
                    ((SVGEditorSupportListener) listeners[i + 1]).documentCreated(evt);
                }
            }
        }

        /**
         * Same reverse walk; called by the loader after a fresh parse.
         */
        private void fireDocumentLoaded(SVGEditorSupportEvent evt) {
            Object[] listeners = this.listenerList.getListenerList();
            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                if (listeners[i] == SVGEditorSupportListener.class) {
                    ((SVGEditorSupportListener) listeners[i + 1]).documentLoaded(evt);
                }
            }
        }

        /**
         * Called from the revert branch of openEditor, before the opened event.
         */
        private void fireDocumentReverted(SVGEditorSupportEvent evt) {
            Object[] listeners = this.listenerList.getListenerList();
            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                if (listeners[i] == SVGEditorSupportListener.class) {
                    ((SVGEditorSupportListener) listeners[i + 1]).documentReverted(evt);
                }
            }
        }

        /**
         * Called for both open and revert, on the event thread, after the editor shows the
         * document.
         */
        private void fireDocumentOpened(SVGEditorSupportEvent evt) {
            Object[] listeners = this.listenerList.getListenerList();
            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                if (listeners[i] == SVGEditorSupportListener.class) {
                    ((SVGEditorSupportListener) listeners[i + 1]).documentOpened(evt);
                }
            }
        }

        /**
         * Called after each save and Save As, once the modified flag has been cleared.
         */
        private void fireDocumentSaved(SVGEditorSupportEvent evt) {
            Object[] listeners = this.listenerList.getListenerList();
            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                if (listeners[i] == SVGEditorSupportListener.class) {
                    ((SVGEditorSupportListener) listeners[i + 1]).documentSaved(evt);
                }
            }
        }

        /**
         * Called only when close succeeds, carrying the document that was just released.
         */
        private void fireDocumentClosed(SVGEditorSupportEvent evt) {
            Object[] listeners = this.listenerList.getListenerList();
            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                if (listeners[i] == SVGEditorSupportListener.class) {
                    ((SVGEditorSupportListener) listeners[i + 1]).documentClosed(evt);
                }
            }
        }

        /**
         * Called only from replaceSVGDocument, with both documents in the event.
         */
        private void fireDocumentReplaced(SVGEditorSupportEvent evt) {
            Object[] listeners = this.listenerList.getListenerList();
            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                if (listeners[i] == SVGEditorSupportListener.class) {
                    ((SVGEditorSupportListener) listeners[i + 1]).documentReplaced(evt);
                }
            }
        }
    }

}
