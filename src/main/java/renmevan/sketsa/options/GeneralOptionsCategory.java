package renmevan.sketsa.options;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.netbeans.spi.options.OptionsCategory;
import org.netbeans.spi.options.OptionsPanelController;
import org.openide.util.HelpCtx;
import org.openide.util.ImageUtilities;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;

/**
 * This Options Category provides the general settings: canvas, undo and the default size of new
 * documents.
 *
 */
public class GeneralOptionsCategory extends OptionsCategory {

    private String categoryName = NbBundle.getMessage(GeneralOptionsCategory.class, "CTL_GeneralOptionsCategory");
    private Icon icon;

    /**
     * Creates a new instance of GeneralOptionsCategory.
     */
    public GeneralOptionsCategory() {
        String iconPath = NbBundle.getMessage(GeneralOptionsCategory.class, "ICON_GeneralOptionsCategory");
        try {
            // Any failure to load leaves icon null, and getIcon then returns null instead of
            // failing.
            this.icon  = new ImageIcon(ImageUtilities.loadImage(iconPath, true));
        } catch (Exception ex) {
            // no icon
        }
    }

    /**
     * Gets the category name.
     *
     * @return The category name
     */
    public String getCategoryName() {
        return this.categoryName;
    }

    /**
     * Gets title text.
     *
     * @return The title
     */
    public String getTitle() {
        return this.getCategoryName();
    }

    /**
     * Gets the icon.
     *
     * @return The category icon
     */
    public Icon getIcon() {
        return this.icon;
    }

    public OptionsPanelController create() {
        return new GeneralOptionsPanelController();
    }

    /**
     * This class implements the controller for the panel.
     */
    class GeneralOptionsPanelController extends OptionsPanelController {
        private boolean changed;
        /**
         * One pane per controller, reused across getComponent calls.
         */
        private GeneralOptionsPane optionsPane = new GeneralOptionsPane();

        /**
         * Constructs a new controller.
         */
        public GeneralOptionsPanelController() {
            changed = false;

            // The page writes both the canvas and the general options; a change to either marks
            // this controller changed.
            PropertyChangeListener listener = new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    changed = true;
                }
            };
            // The listener is added to both singletons for the controller's lifetime and is not
            // removed here.
            Options opts = CanvasOptions.getInstance();
            opts.addPropertyChangeListener(listener);
            opts = GeneralOptions.getInstance();
            opts.addPropertyChangeListener(listener);
        }

        /**
         * Listeners from the options dialog are not kept, so the dialog is not told of changes
         * through this controller.
         */
        public void addPropertyChangeListener(PropertyChangeListener l) {
        }

        public void removePropertyChangeListener(PropertyChangeListener l) {
        }

        public HelpCtx getHelpCtx() {
            return null;
        }

        /**
         * Reloads the pane's fields from the current option values.
         */
        public void update() {
            optionsPane.refreshOptions();
        }

        /**
         * Cleared after the pane applies its values, so any flag set while the pane writes them is
         * dropped.
         */
        public void applyChanges() {
            optionsPane.applyChanges();
            changed = false;
        }

        public void cancel() {
        }

        public boolean isValid() {
            return true;
        }

        public boolean isChanged() {
            return changed;
        }

        /**
         * Each call builds a new wrapper around the same pane, so the pane moves into the latest
         * wrapper.
         */
        public JComponent getComponent(Lookup masterLookup) {
            JPanel pane = new JPanel();
            pane.setLayout(new BorderLayout());
            pane.add(optionsPane, BorderLayout.CENTER);
            pane.setBorder(new EmptyBorder(12, 12, 12, 12));
            return pane;
        }

    }
}
