/*
 * Hosts an SVG vector canvas in a NetBeans editor window, with optional rulers, an editable zoom
 * combo box, a two-slot status bar and a context menu built from the config filesystem. Zoom
 * changes flow from the combo box or Ctrl+wheel into the canvas; CanvasView records the old
 * transform, view rectangle and mouse point first, so the resize listener can scroll the viewport
 * afterwards and keep the same spot in view. The window's clipboard and delete actions run through
 * the canvas transfer handler, each inside one undoable edit of the canvas undo manager.
 */
package renmevan.sketsa.windows.canvas;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.LineBorder;
import javax.swing.event.MouseInputAdapter;

import renmevan.sketsa.canvas.Ruler;
import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.canvas.text.TextEditor;
import renmevan.sketsa.loaders.SVGDataObject;
import renmevan.sketsa.registration.RegistrationManager;
import renmevan.sketsa.undo.DOMUndoManager;
import renmevan.swing.statusbar.StatusBar;
import renmevan.swing.statusbar.StatusBarItem;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.actions.CopyAction;
import org.openide.actions.CutAction;
import org.openide.actions.DeleteAction;
import org.openide.actions.PasteAction;
import org.openide.awt.Actions;
import org.openide.awt.Mnemonics;
import org.openide.awt.UndoRedo;
import org.openide.cookies.CloseCookie;
import org.openide.cookies.InstanceCookie;
import org.openide.filesystems.FileAttributeEvent;
import org.openide.filesystems.FileChangeAdapter;
import org.openide.filesystems.FileChangeListener;
import org.openide.filesystems.FileEvent;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileRenameEvent;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataObject;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;
import org.openide.util.actions.BooleanStateAction;
import org.openide.util.actions.CallbackSystemAction;
import org.openide.util.actions.SystemAction;
import org.openide.util.lookup.Lookups;
import org.openide.windows.TopComponent;
import org.w3c.dom.svg.SVGDocument;

/**
 * VectorCanvas container. It also contain Ruler components.
 *
 */
public class CanvasTopComponent extends TopComponent {

    private static final String PREFERRED_ID = "CanvasTopComponent"; // NOI18N

    /**
     * Config-filesystem folder read by buildPopup: subfolders become submenus and file entries
     * become separators or action menu items.
     */
    private static final String POPUP_FOLDER_NAME = "Sketsa/Canvas/Popup"; // NOI18N

    /**
     * Lookup path searched by createTextEditor for TextEditorFactory instances; the first one
     * found builds the canvas text editor.
     */
    private static final String XML_TEXT_EDITOR_FOLDER_NAME = "Sketsa/Canvas/XMLTextEditor"; // NOI18N

    /**
     * Stays null until setSVGDataObject is called; componentActivated checks for null, but
     * canClose and the document listener use it without a check.
     */
    private SVGDataObject data;

    // we use composition here
	private VectorCanvas canvas;

    // document bound undoredo
    private CanvasUndoRedo undoRedo;

    // Canvas scrollpane
    private JScrollPane scrollPane;

	/**
	 * Only recorded by setRulerVisible and reported by isRulerVisible; the headers themselves are
	 * what show or hide the rulers.
	 */
	private boolean rulerVisible;

	private Ruler horizontalRuler;
	private Ruler verticalRuler;
	/**
	 * Current ruler unit, shared by both rulers and the corner button label, and stepped by
	 * getNextUnitType.
	 */
	private int unitType = Ruler.PX;
	private JButton unitButton;

    // Zoom ComboBox
    private JComboBox zoomCombo;
    /**
     * Set while the resize listener writes the formatted zoom into the combo, so
     * zoomComboItemStateChanged does not apply that value back to the canvas.
     */
    private boolean zoomComboInAction = false;

	private StatusBar statusBar;

    // curent mouse point
    private Point mousePoint;

    // curent mouse point relative to the canvas
    private Point canvasPoint;

    private JPopupMenu popupMenu;

    /**
     * Cleared by the popup folder listener on any change in that folder; showPopup then rebuilds
     * the menu before showing it.
     */
    private boolean popupMenuValid = false;

    // marks the popup menu stale; removed from the shared folder when the editor is disposed
    private FileChangeListener popupFolderListener;

    // view transform before canvas resized
    private AffineTransform lastCanvasAt;
    /**
     * Stays null until the first zoom change, and the resize listener only repositions the
     * viewport once it is set.
     */
    private Rectangle lastViewRect;
    /**
     * Canvas-pixel point the view should stay fixed on after a zoom, or null to keep the view
     * centre instead.
     */
    private Point lastCanvasPoint;

	public CanvasTopComponent() {

        // Runs the protected initializeCustom from the constructor, so the whole component tree
        // and every listener exist before setSVGDataObject is called.
        initializeCustom();
	}

	/**
	 * Initialize custom components.
	 */
	protected void initializeCustom() {
        // canvas
		canvas = new CanvasView(createTextEditor());
		canvas.setBackground(Color.WHITE);
		canvas.setBorder(new LineBorder(Color.BLACK, 1, false));
		// layout the components
		setLayout(new BorderLayout());
		// Scroll Pane
		JPanel pane = new JPanel();
		pane.setLayout(new GridBagLayout());
		// Default GridBagConstraints keep the canvas at its preferred size, centred in the pane,
		// when the viewport is larger than the canvas.
		pane.add(canvas, new GridBagConstraints());
        pane.setOpaque(false);
        // CanvasViewport paints the registration overlay above the canvas pane it scrolls.
        CanvasViewport vp = new CanvasViewport();
        vp.setView(pane);
		scrollPane = new JScrollPane();
		scrollPane.setViewport(vp);
		// Corner button in the scroll pane; each click steps the unit on both rulers and relabels
		// the button.
		unitButton = new JButton(this.unitTypeToString(unitType));
		unitButton.setFont(new Font("Monospaced", Font.PLAIN, 9)); // NOI18N
		unitButton.setMargin(new Insets(0, 0, 0, 0));
        unitButton.setFocusPainted(false);
        unitButton.setFocusable(false);
        unitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				unitType = getNextUnitType();
				horizontalRuler.setUnitType(unitType);
				verticalRuler.setUnitType(unitType);
				unitButton.setText(unitTypeToString(unitType));
				repaint();
			}
		});
		scrollPane.setCorner(JScrollPane.UPPER_LEFT_CORNER, unitButton);
		add(scrollPane, BorderLayout.CENTER);

        // Zoom ComboBox
        String[] zoomValues = {"900.00%", "800.00%", "600.00%", "500.00%", "400.00%",  // NOI18N
                    "300.00%", "200.00%", "150.00%", "100.00%", "66.67%",  // NOI18N
                    "50.00%", "33.33%", "25.00%", "16.67%", "12.50%", "6.25%", "4.44%"   // NOI18N
                    };
        // Entries run from largest to smallest zoom; the Ctrl+wheel handler depends on this order,
        // with a higher index meaning a smaller zoom.
        zoomCombo = new JComboBox(zoomValues);
        // The prototype fixes the width for values up to "999.99%", and the next two lines freeze
        // that preferred size so typed values cannot resize the box.
        zoomCombo.setPrototypeDisplayValue("999.99% "); // NOI18N
        Dimension dim = zoomCombo.getPreferredSize();
        zoomCombo.setPreferredSize(dim);
        zoomCombo.setMaximumRowCount(zoomValues.length);
        // Editable, so a user may type a zoom such as "175%" or "175"; zoomComboItemStateChanged
        // parses it.
        zoomCombo.setEditable(true);
        zoomCombo.addItemListener(new ItemListener() {
            public void itemStateChanged(final ItemEvent evt) {
                zoomComboItemStateChanged(evt);
            }
        });
        // Right-aligns list entries when the renderer is a JLabel, so the percent values line up.
        if (zoomCombo.getRenderer() instanceof JLabel) {
            JLabel rend = (JLabel) zoomCombo.getRenderer();
            rend.setHorizontalAlignment(SwingConstants.RIGHT);
        }

        // (-1, -1) marks the mouse as outside the canvas; CanvasView.setZoomFactor then centres on
        // the view instead of the mouse.
        mousePoint = new Point(-1, -1);
        canvasPoint = new Point(-1, -1);
		// Status bar
		statusBar = new StatusBar();
		// Slot 0 shows the mouse position in unzoomed canvas coordinates.
		StatusBarItem statusBarItem = new StatusBarItem(" ", 75, SwingConstants.CENTER);   // NOI18N
		statusBar.addItem(statusBarItem);
		// Slot 1 holds the free text set through setStatusText.
		statusBarItem = new StatusBarItem(" ", 200, SwingConstants.LEFT);   // NOI18N
		statusBar.addItem(statusBarItem);
        JPanel bottomPane = new JPanel();
        bottomPane.setLayout(new BorderLayout());
        bottomPane.add(zoomCombo, BorderLayout.WEST);
        bottomPane.add(statusBar, BorderLayout.CENTER);
		add(bottomPane, BorderLayout.SOUTH);

		rulerVisible = false;

        // Mouse Handler
        MouseInputAdapter mouseHandler = new MouseInputAdapter() {

            @Override
            public void mouseMoved(final MouseEvent evt) {
                canvasMouseMoved(evt);
            }

            @Override
            public void mouseDragged(final MouseEvent evt) {
                canvasMouseDragged(evt);
            }

            @Override
            public void mouseEntered(final MouseEvent evt) {
                // request active when entered
                // so user with scroll mouse does not need to click
                requestActive();
            }

			@Override
			public void mouseExited(final MouseEvent evt) {
				canvasMouseExited(evt);
			}
		};
		// One adapter serves both listener kinds: moves and drags update the position readout, and
		// enter and exit handle focus and clearing.
		canvas.addMouseMotionListener(mouseHandler);
        canvas.addMouseListener(mouseHandler);

        canvas.addComponentListener(new ComponentAdapter() {

            @Override
            public void componentResized(final ComponentEvent evt) {
                if (lastViewRect != null) {
                    // we used lastViewRect to preserved the view
                    // instead of canvas size, since canvas size
                    // would vary depending on devices object bound
                    // and this would affect zooming since canvas transform
                    // depends on devices object bound.
                    // lastViewRect is only set once the zoom has been changed.
                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {
                            canvasResized();
                        }
                    });
                }

                // we cannot set the scroll bar increment to zoomFactor times
                // since that would be a very large number
                // that will cause bar cursor reaches to the end immediately
                if (scrollPane != null) {
                    // The unit increment is one fiftieth of the canvas size, rounded up; for
                    // example, a 1001-pixel-wide canvas gives ceil(20.02) = 21 pixels per wheel
                    // unit.
                    int hInc = (int) Math.ceil(canvas.getWidth() / 50.0);
                    int vInc = (int) Math.ceil(canvas.getHeight() / 50.0);
                    scrollPane.getHorizontalScrollBar().setUnitIncrement(hInc);
                    scrollPane.getVerticalScrollBar().setUnitIncrement(vInc);
                }
                // update the zoom combobox value
                double zoom = canvas.getZoomFactor();
                // With pattern "#,###.00%", a zoom of 1.5 formats as "150.00%" and 0.6667 as
                // "66.67%", matching the entries in the list.
                NumberFormat nf = DecimalFormat.getPercentInstance();
                if (nf instanceof DecimalFormat) {
                    ((DecimalFormat) nf).applyPattern("#,###.00%"); // NOI18N
                }
                // The guard must wrap setSelectedItem, because that call fires the item listener
                // synchronously.
                zoomComboInAction = true;
                zoomCombo.setSelectedItem(nf.format(zoom));
                zoomComboInAction = false;
                repaint();
            }
		});

        // Each time the canvas document changes, it is handed back to the data object, so the file
        // model follows edits made on the canvas.
        canvas.addPropertyChangeListener(VectorCanvas.DOCUMENT_PROPERTY, new PropertyChangeListener() {
                    public void propertyChange(final PropertyChangeEvent evt) {
                        data.setSVGDocument(canvas.getSVGDocument(), true);
                    }
            }
        );

        // custom mouse wheel handler
        scrollPane.setWheelScrollingEnabled(false);
        scrollPane.addMouseWheelListener(new MouseWheelListener() {
            public void mouseWheelMoved(final MouseWheelEvent evt) {
                if (evt.getScrollType() != MouseWheelEvent.WHEEL_UNIT_SCROLL)  {
                    // we do not handle block scroll
                    return;
                }

                int modifiers = evt.getModifiersEx();
                if ((modifiers & InputEvent.CTRL_DOWN_MASK) == InputEvent.CTRL_DOWN_MASK) {
                    // ctrl + wheel = zoom
                    // in order to prevent moving down while we use ctrl + wheel
                    // we set the mouse wheel scrolling to false
                    int val = evt.getWheelRotation();
                    // Because the list is ordered from large to small, moving to a higher index
                    // zooms out.
                    if (val > 0) {
                        // zoom out
                        int index = zoomCombo.getSelectedIndex();
                        // Stops at the last and smallest entry; a typed value not in the list has
                        // index -1 and is left as it is, as when zooming in.
                        if (index >= 0 && index < (zoomCombo.getItemCount() - 1)) {
                            zoomCombo.setSelectedIndex(++index);
                        }
                    } else if (val < 0) {
                        // zoom in
                        int index = zoomCombo.getSelectedIndex();
                        // Index 0 is the largest zoom, so zooming in stops there; a typed value at
                        // index -1 is also left as it is.
                        if (index > 0) {
                            zoomCombo.setSelectedIndex(--index);
                        }
                    }

                } else if ((modifiers & InputEvent.SHIFT_DOWN_MASK) == InputEvent.SHIFT_DOWN_MASK) {
                    // shift + wheel = scroll left/right
                    JScrollBar hBar = scrollPane.getHorizontalScrollBar();
                    // Scroll distance is wheel units times the bar's unit increment; for example,
                    // 3 units with a 21-pixel increment moves 63 pixels, and negative units move
                    // left.
                    int totalScrollAmount = evt.getUnitsToScroll() * hBar.getUnitIncrement();
                    hBar.setValue(hBar.getValue() + totalScrollAmount);
                } else {
                    // scroll up/down
                    JScrollBar vBar = scrollPane.getVerticalScrollBar();
                    // Same calculation on the vertical bar; JScrollBar.setValue clamps the result
                    // to the bar's range.
                    int totalScrollAmount = evt.getUnitsToScroll() * vBar.getUnitIncrement();
                    vBar.setValue(vBar.getValue() + totalScrollAmount);
                }
            }
        });

        // customize the scrollpane and canvas actionmap
        ActionMap tcActionMap = this.getActionMap();
        // With the canvas map as parent, lookups on the window's action map fall through to the
        // canvas actions, including the four put below.
        ActionMap editorActionMap = canvas.getActionMap();
        // the canvas actionmap serves as parent of the TopComponent actionmap
        tcActionMap.setParent(editorActionMap);

        // Binds the key of the global Cut callback action to this window's own action, so the
        // platform Cut runs CanvasCutAction while this window is active; Copy, Paste and Delete
        // follow the same pattern.
        CallbackSystemAction callCutAction = SystemAction.get(CutAction.class);
        editorActionMap.put(callCutAction.getActionMapKey(), new CanvasCutAction());

        CallbackSystemAction callCopyAction = SystemAction.get(CopyAction.class);
        editorActionMap.put(callCopyAction.getActionMapKey(), new CanvasCopyAction());

        CallbackSystemAction callPasteAction = SystemAction.get(PasteAction.class);
        editorActionMap.put(callPasteAction.getActionMapKey(), new CanvasPasteAction());

        CallbackSystemAction callDeleteAction = SystemAction.get(DeleteAction.class);
        editorActionMap.put(callDeleteAction.getActionMapKey(), new CanvasDeleteAction());

		// The menu folder may not exist in the config filesystem; in that case there is neither a
		// folder listener nor a popup menu.
		FileObject fo = FileUtil.getConfigRoot().getFileObject(POPUP_FOLDER_NAME);
		if (fo != null) {
			// The listener is kept in a field so dispose can remove it from the shared folder;
			// each event only marks the menu stale.
			fo.addFileChangeListener(popupFolderListener = new FileChangeAdapter() {

				@Override
				public void fileFolderCreated(final FileEvent fe) {
					popupMenuValid = false;
				}

				@Override
				public void fileDataCreated(final FileEvent fe) {
					popupMenuValid = false;
				}

				@Override
				public void fileChanged(final FileEvent fe) {
					popupMenuValid = false;
				}

				@Override
				public void fileDeleted(final FileEvent fe) {
					popupMenuValid = false;
				}

				@Override
				public void fileRenamed(final FileRenameEvent fe) {
					popupMenuValid = false;
				}

				@Override
				public void fileAttributeChanged(final FileAttributeEvent fe) {
					popupMenuValid = false;
				}
			});
		}
		// Builds the menu once up front; after that it is rebuilt lazily at the next popup when
		// the folder has changed.
		if (fo != null) {
			this.createPopupMenu();
		}

		// Both press and release are checked because isPopupTrigger is true on a different one of
		// the two, depending on the platform.
		canvas.addMouseListener(new MouseInputAdapter() {

			@Override
			public void mousePressed(MouseEvent evt) {
				if (evt.isPopupTrigger()) {
					showPopup(evt);
				}
			}

			@Override
			public void mouseReleased(MouseEvent evt) {
				if (evt.isPopupTrigger()) {
					showPopup(evt);
				}
			}

			private void showPopup(MouseEvent evt) {
				// Rebuild here, not in the file listener, so the menu is only built when it is
				// about to be shown.
				if (popupMenuValid == false) {
					// current popupMenu invalidated
					// we create a new popupMenu
					createPopupMenu();
				}
				// createPopupMenu leaves popupMenu null when the folder is missing or produced no
				// items, and then nothing is shown.
				if (popupMenu == null) {
					return;
				}
				popupMenu.show(evt.getComponent(), evt.getX(), evt.getY());
			}
		});

	}

    /**
     * Create a new TextEditor instance.<br>
     * This implementation will look on {@code XML_TEXT_EDITOR_FOLDER_NAME}
     * folder for TextEditor instance.
     */
    protected TextEditor createTextEditor() {
        // Stays null when no factory is registered, and that null is what CanvasView receives.
        TextEditor textEditor = null;
        // find the TextEditorFactory implementation from System Filesystem
        // and use the first instance found
        for (TextEditorFactory instance : Lookups.forPath(XML_TEXT_EDITOR_FOLDER_NAME).lookupAll(TextEditorFactory.class)) {
            // Takes the first non-null factory in lookup order and stops, so any later factories
            // are ignored.
            if (instance != null) {
                textEditor = instance.createTextEditor();
                break;
            }
        }
        return textEditor;
    }

	protected void createPopupMenu() {
		// Marked valid before building, so a folder event fired during the build marks it stale
		// again for the next popup.
		popupMenuValid = true;
		FileObject fo = FileUtil.getConfigRoot().getFileObject(POPUP_FOLDER_NAME);
		if (fo == null) {
			popupMenu = null;
			return;
		}
		popupMenu = new JPopupMenu();
		buildPopup(fo, popupMenu);
		// An empty menu becomes null, so showPopup shows nothing instead of an empty popup.
		if (popupMenu.getComponentCount() <= 0) {
			// nothing to show
			popupMenu = null;
		}
	}

	/**
	 * Walks the folder's children in their DataFolder order and adds one entry per child to comp,
	 * recursing into subfolders.
	 */
	private void buildPopup(FileObject fo, JComponent comp) {
		DataFolder df = DataFolder.findFolder(fo);
		DataObject[] childs = df.getChildren();
		for (int i = 0; i < childs.length; i++) {
			DataObject dob = childs[i];
			// A subfolder becomes a submenu titled with its node display name; Mnemonics handles
			// an '&' marker in that name.
			if (dob.getPrimaryFile().isFolder()) {
				FileObject childFo = childs[i].getPrimaryFile();
				JMenu menu = new JMenu();
				Mnemonics.setLocalizedText(menu, dob.getNodeDelegate().getDisplayName());
				comp.add(menu);
				buildPopup(childFo, menu);
			} else {
				// Any exception while creating the instance, including a missing cookie, is logged
				// at WARNING and the entry is skipped.
				InstanceCookie ck = dob.getCookie(InstanceCookie.class);
				Object instanceObj;
				try {
					instanceObj = ck.instanceCreate();
				} catch (Exception ex) {
					instanceObj = null;
					Logger logger = Logger.getLogger(this.getClass().getName());
					logger.log(Level.WARNING, ex.getMessage(), ex);
				}
				if (instanceObj != null) {
					// BooleanStateAction is itself an Action, so it must be tested before the
					// plain Action branch to get its checkbox-style presenter; any other object
					// type is ignored.
					if (instanceObj instanceof JSeparator) {
						comp.add(new JSeparator());
					} else if (instanceObj instanceof BooleanStateAction) {
						comp.add(((BooleanStateAction) instanceObj).getMenuPresenter());
					} else if (instanceObj instanceof Action) {
						JMenuItem menuItem = new JMenuItem();
						Actions.connect(menuItem, (Action) instanceObj, true);
						comp.add(menuItem);
					}
				}
			}
		}
	}

	@Override
	public int getPersistenceType() {
		// The window is never stored with the window system, so it is not restored on restart.
		return TopComponent.PERSISTENCE_NEVER;
	}

	@Override
	public String preferredID() {
		return PREFERRED_ID;
	}

	@Override
	protected void componentActivated() {
		super.componentActivated();
        if (data != null) {
            // Publishing the data object's node as the activated node lets context-sensitive
            // global actions act on this document.
            setActivatedNodes(new Node[]{data.getNodeDelegate()});
        }
        // Gives the canvas keyboard focus whenever the window becomes active.
        canvas.requestFocusInWindow();
	}

    @Override
    public boolean canClose() {
        // The window closes only when the platform allows it and the data object's CloseCookie
        // also agrees to close.
        boolean b = super.canClose();
        if (b) {
            CloseCookie cookie = data.getCookie(CloseCookie.class);
            b = cookie.close();
        }
        return b;
    }

    @Override
	protected void componentClosed() {
		super.componentClosed();
        // Releases the canvas and the folder listener once the window has closed.
        dispose();
    }

    protected void dispose() {
        canvas.dispose();
        FileObject fo = FileUtil.getConfigRoot().getFileObject(POPUP_FOLDER_NAME);
        // The lookup is repeated because the listener was only added when the folder existed at
        // construction.
        if (fo != null) fo.removeFileChangeListener(popupFolderListener);
    }

    @Override
	public UndoRedo getUndoRedo() {
        // Before setSVGDataObject creates the document-bound undo manager, the TopComponent
        // default is returned.
        if (undoRedo == null) {
            return super.getUndoRedo();
        }
        return undoRedo;
    }

    /**
     * On the first call this builds the rulers, loads the document into the canvas and creates the
     * undo manager; later calls only replace the data reference.
     */
    public void setSVGDataObject(SVGDataObject data) {
        SVGDataObject old = this.data;
        this.data = data;
        // A non-null previous data object means setup has already run, so it is not repeated.
        if (old != null) {
            return;
        }
        // Rulers exist only after this first call, so setRulerVisible needs to follow it.
        horizontalRuler = new Ruler(canvas, Ruler.HORIZONTAL, unitType);
        verticalRuler = new Ruler(canvas, Ruler.VERTICAL, unitType);
        // A null document leaves the canvas without a document, but the undo manager is still
        // created.
        SVGDocument doc = data.getSVGDocument();
        if (doc != null) {
            canvas.setSVGDocument(doc);
        }
        // create document undoredo
        undoRedo = new CanvasUndoRedo(canvas);
    }

    public SVGDataObject getSVGDataObject() {
        return data;
    }

    public VectorCanvas getVectorCanvas() {
        return canvas;
    }

	public void refresh() {
        if (canvas != null) {
            // Refreshes the canvas contents, then repaints the whole window, including the rulers
            // and status bar.
            canvas.refresh();
        }
        this.repaint();
	}

	public void setStatusText(String text) {
		// Writes to slot 1, the wider left-aligned text slot of the status bar.
		statusBar.getItem(1).setText(text);
	}

	public void setRulerVisible(boolean rulerVisible) {
		this.rulerVisible = rulerVisible;
		if (rulerVisible) {
			scrollPane.setColumnHeaderView(horizontalRuler);
			scrollPane.setRowHeaderView(verticalRuler);
		} else {
			// Setting the headers to null removes the header viewports, so no empty header strip
			// is left.
			scrollPane.setColumnHeader(null);
			scrollPane.setRowHeader(null);
		}
		// revalidate is needed for the scroll pane to lay out the added or removed headers.
		scrollPane.revalidate();
	}

	public boolean isRulerVisible() {
		return rulerVisible;
	}

	JViewport getViewport() {
		return scrollPane.getViewport();
	}

	/**
	 * Cycles the unit backwards: PX goes to IN, then CM, then MM, then back to PX. Any value
	 * other than MM, CM or IN also goes to IN.
	 */
	private int getNextUnitType() {
		int nextUnitType;
		switch (unitType) {
			case Ruler.MM:
				nextUnitType = Ruler.PX;
				break;
			case Ruler.CM:
				nextUnitType = Ruler.MM;
				break;
			case Ruler.IN:
				nextUnitType = Ruler.CM;
				break;
			default:
				nextUnitType = Ruler.IN;
		}
		return nextUnitType;
	}

	/**
	 * Labels for the corner button; any unknown unit shows "px", matching the default branch of
	 * getNextUnitType.
	 */
	private String unitTypeToString(int unitType) {
		String str;
		switch (unitType) {
			case Ruler.MM:
				str = "mm";     // NOI18N
				break;
			case Ruler.CM:
				str = "cm";     // NOI18N
				break;
			case Ruler.IN:
				str = "in";     // NOI18N
				break;
			default:
				str = "px";     // NOI18N
		}
		return str;
	}

    /**
     * Divides by the zoom to get unzoomed canvas units, which Point.setLocation rounds to the
     * nearest int; for example, at zoom 3 the point (100, 50) becomes (33, 17).
     */
    private Point convertMousePoint(final Point src, final Point dst) {
        double zoom = canvas.getZoomFactor();
        dst.setLocation(src.getX() / zoom, src.getY() / zoom);
        return dst;
    }

	/**
	 * Records the raw mouse point for the zoom anchor and shows the converted point in status slot
	 * 0.
	 */
	private void canvasMouseMoved(MouseEvent evt) {
        // coordinate on the canvas
        mousePoint.setLocation(evt.getPoint());
        canvasPoint = convertMousePoint(evt.getPoint(), canvasPoint);
        statusBar.getItem(0).setText(Integer.toString(canvasPoint.x) + "," + Integer.toString(canvasPoint.y));
    }

    private void canvasMouseDragged(final MouseEvent evt) {
        mousePoint.setLocation(evt.getPoint());
        canvasPoint = convertMousePoint(evt.getPoint(), canvasPoint);
        statusBar.getItem(0).setText(Integer.toString(canvasPoint.x) + "," + Integer.toString(canvasPoint.y));
	}

	/**
	 * Resetting to (-1, -1) tells CanvasView.setZoomFactor that there is no mouse anchor, so a
	 * later zoom keeps the view centre.
	 */
	private void canvasMouseExited(MouseEvent evt) {
        mousePoint.setLocation(-1, -1);
		statusBar.getItem(0).setText(" ");  //NOI18N
	}

    /** Method that handles the change of selection in the drop list */
    private void zoomComboItemStateChanged(final ItemEvent evt) {

        if (zoomComboInAction) {
            // the combo value is being updated programmatically
            return;
        }

        // A change of selection fires DESELECTED for the old item and SELECTED for the new one;
        // only the second is handled, so zoom is applied once.
        if (evt.getStateChange() == ItemEvent.DESELECTED) {
            // we don't interested in deselected state change
            return;
        }

        // A value ending in "%" is parsed as a percent, so "150.00%" gives 1.5; a bare number such
        // as "150" is divided by 100, which also gives 1.5.
        String value = ((String) zoomCombo.getSelectedItem()).trim();
        boolean valid = true;
        double zoom = 1.0;
        if (value.endsWith("%")) { // NOI18N
            try {
                NumberFormat nf = NumberFormat.getPercentInstance();
                Number number = nf.parse(value);
                zoom = number.doubleValue();
            } catch (Exception ex) {
                valid = false;
            }
        } else {
            try {
                zoom = Double.parseDouble(value) / 100;
            } catch (Exception ex) {
                valid = false;
            }
        }
        // Zero or negative zoom counts as invalid and leads to the error dialog rather than
        // reaching the canvas.
        if (valid && zoom <= 0) {
            valid = false;
        }

        if (valid) {
            try {
                // Errors raised by the canvas while applying the zoom are logged at WARNING and
                // not shown to the user.
                canvas.setZoomFactor(zoom);
            } catch (Exception ex) {
                Logger logger = Logger.getLogger(this.getClass().getName());
                logger.log(Level.WARNING, ex.getMessage(), ex);
            }
        } else {
            // invalid zoom value
            String msg = NbBundle.getMessage(CanvasTopComponent.class, "MSG_InvalidZoomValue.Text");
            NotifyDescriptor nd = new NotifyDescriptor.Message(msg, NotifyDescriptor.ERROR_MESSAGE);
            DialogDisplayer.getDefault().notify(nd);
        }
    }

    /**
     * Runs after a zoom-driven resize to scroll so the anchor point, the mouse or the view centre,
     * keeps its offset from the view's top-left corner.
     */
    protected void canvasResized() {
        Rectangle view = new Rectangle(lastViewRect);
        AffineTransform at = new AffineTransform(lastCanvasAt);
        double zoom = canvas.getZoomFactor();
        Dimension canvasSize = canvas.getSize();
        // When the canvas is smaller than the view in both directions there is nothing to scroll,
        // so the viewport is left alone.
        if (canvasSize.getWidth() < view.getWidth()
                && canvasSize.getHeight() < view.getHeight()) {
            // view rectangle larger than canvas size
            // so there is no need reposition the viewport
            return;
        }

        double x = view.getX();
        double y = view.getY();

        double cx = view.getCenterX();
        double cy = view.getCenterY();

        if (lastCanvasPoint != null) {
            // view will be centered on this point
            // This means after zooming the view will be always centered
            // on the last canvas point.
            cx = lastCanvasPoint.getX();
            cy = lastCanvasPoint.getY();
        }

        // dx and dy are the anchor's offset inside the old view; for example, view x 100 and
        // anchor x 300 give dx = 200.
        double dx = cx - x;
        double dy = cy - y;
        // get the inverse of the last canvas transform
        try {
            // The inverse maps the anchor from old canvas pixels back to document space, and the
            // scale then maps it to new canvas pixels.
            at = at.createInverse();
        } catch (NoninvertibleTransformException ex) {
        }
        // get the canvas zoom transform instance
        at.preConcatenate(AffineTransform.getScaleInstance(zoom, zoom));
        // get canvas coordinate point
        double[] pts = new double[2];
        pts[0] = cx; // srcPts [ptSrcOff]
        pts[1] = cy; // srcPts [ptSrcOff + 1]
        // Continuing the example: with an old identity transform and a new zoom of 2, 300 maps to
        // 600, so the new view x is 600 - 200 = 400.
        at.transform(pts, 0, pts, 0, 1);
        x = pts[0] - dx;
        y = pts[1] - dy;
        // lastCanvasPoint is the same Point object as mousePoint, so this also moves mousePoint to
        // the transformed position.
        if (lastCanvasPoint != null) {
            lastCanvasPoint.setLocation(pts[0], pts[1]);
        }

        // If the coordinate is negative, scroll pane will readjust position
        // so a negative coordinate simply will not work
        // therefor we just ignore it.
        if (x > 0 && y > 0) {
            // Only strictly positive positions are applied, as the existing note says; revalidate
            // and repaint then show the new position.
            scrollPane.getViewport().setViewPosition(new java.awt.Point((int) x, (int) y));
            scrollPane.revalidate();
            scrollPane.repaint();
        }

    }

    /**
     * Viewport that paints the unregistered image over its content.
     */
    private class CanvasViewport extends JViewport {

        @Override
        public void paint(final Graphics g) {
            super.paint(g);
            // The overlay is painted after the normal contents, so it appears above the canvas.
            RegistrationManager.getInstance().paintUnregisteredImage(this, g);
        }
    }

    private class CanvasView extends VectorCanvas {

        public CanvasView(TextEditor textEditor) {
            super(textEditor);
        }

        /**
         * Records the pre-zoom state before delegating, because the resize that follows the zoom
         * reads these fields in canvasResized.
         */
        @Override
        public synchronized void setZoomFactor(final double zoomFactor) {
            // we need to keep the last transform before the canvas zoom
            // configured
            lastCanvasAt = this.getTransform();
            // The view rectangle is used instead of the canvas size, as the resize listener
            // explains.
            lastViewRect = scrollPane.getViewport().getViewRect();
            // view transform is change to new rendering transform
            // if we want to bind the view position we have to get the
            // current canvas point under mouse and transform it to the last
            // transform
            if (mousePoint.getX() > -1.0 && mousePoint.getY() > -1.0) {
                // This stores a reference to mousePoint, not a copy, so later mouse moves also
                // change the anchor.
                lastCanvasPoint = mousePoint;
            } else {
                lastCanvasPoint = null;
            }
            super.setZoomFactor(zoomFactor);
        }
    }

    /**
     * Custom CanvasCutAction.
     */
    public class CanvasCutAction extends AbstractAction {

        /**
         * Moves the selection to the system clipboard as one undoable edit named by the localized
         * cut label.
         */
        public void actionPerformed(ActionEvent evt) {

            TransferHandler th = canvas.getTransferHandler();
            DOMUndoManager undoManager = canvas.getUndoManager();
            // localized undo edit name
            String msg = NbBundle.getMessage(CanvasTopComponent.class, "CTL_CanvasCutAction");
            undoManager.start(msg);

            try {
                th.exportToClipboard(canvas, Toolkit.getDefaultToolkit().getSystemClipboard(), TransferHandler.MOVE);
            } catch (Exception ex) {
                // On failure the edit is cancelled and the message shown; the finally block still
                // calls end after cancel.
                undoManager.cancel();
                NotifyDescriptor nd = new NotifyDescriptor.Message(ex.getMessage(), NotifyDescriptor.ERROR_MESSAGE);
                DialogDisplayer.getDefault().notify(nd);
                return;
            } finally {
                undoManager.end();
            }
        }
    }

    /**
     * Custom CanvasCopyAction.
     */
    public class CanvasCopyAction extends AbstractAction {

        /**
         * Copying changes nothing in the document, so no undo edit is opened.
         */
        public void actionPerformed(ActionEvent evt) {

            TransferHandler th = canvas.getTransferHandler();
            try {
                th.exportToClipboard(canvas, Toolkit.getDefaultToolkit().getSystemClipboard(), TransferHandler.COPY);
            } catch (Exception ex) {
                NotifyDescriptor nd = new NotifyDescriptor.Message(ex.getMessage(), NotifyDescriptor.ERROR_MESSAGE);
                DialogDisplayer.getDefault().notify(nd);
                return;
            }
        }
    }

    /**
     * Custom CanvasPasteAction.
     */
    public class CanvasPasteAction extends AbstractAction {

        /**
         * Imports the system clipboard contents into the canvas as one undoable edit.
         */
        public void actionPerformed(ActionEvent evt) {

            TransferHandler th = canvas.getTransferHandler();
            DOMUndoManager undoManager = canvas.getUndoManager();
            // localized undo edit name
            String msg = NbBundle.getMessage(CanvasTopComponent.class, "CTL_CanvasPasteAction");
            undoManager.start(msg);

            try {
                th.importData(canvas, Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null));
            } catch (NullPointerException ex) {
                // Only a NullPointerException cancels the edit and shows the dialog; in every case
                // the finally block ends the edit.
                undoManager.cancel();
                NotifyDescriptor nd = new NotifyDescriptor.Message(ex.getMessage(), NotifyDescriptor.ERROR_MESSAGE);
                DialogDisplayer.getDefault().notify(nd);
                return;
            } finally {
                undoManager.end();
            }
        }
    }

    /**
     * Custom CanvasDeleteAction.
     */
    public class CanvasDeleteAction extends AbstractAction {

        public void actionPerformed(ActionEvent evt) {


            DOMUndoManager undoManager = canvas.getUndoManager();
            // localized undo edit name
            String msg = NbBundle.getMessage(CanvasTopComponent.class, "CTL_CanvasDeleteAction");
            undoManager.start(msg);

            try {
                // Removes the current selection inside the edit opened above, so a single undo
                // restores it.
                canvas.deleteSelection();
            } catch (NullPointerException ex) {
                undoManager.cancel();
                NotifyDescriptor nd = new NotifyDescriptor.Message(ex.getMessage(), NotifyDescriptor.ERROR_MESSAGE);
                DialogDisplayer.getDefault().notify(nd);
                return;
            } finally {
                undoManager.end();
            }
        }
    }

}
