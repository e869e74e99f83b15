/*
 * Adds a code-colouring page to the options dialog: the category reads its label and icon path
 * from the resource bundle beside GeneralOptionsCategory, and create() builds a new controller on
 * each call. Each controller owns one CodeColoringOptionsPane, refreshes it in update(), writes it
 * back in applyChanges(), and detects edits by listening for property events on the shared
 * CodeColoringOptions singleton.
 */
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
 * This Options Category provides settings that are related to code colouring.
 *
 */
public class CodeColoringOptionsCategory extends OptionsCategory {

    /**
     * NbBundle looks this key up in the bundle of GeneralOptionsCategory's package, so the key
     * must exist there.
     */
    private String categoryName = NbBundle.getMessage(GeneralOptionsCategory.class, "CTL_CodeColoringOptionsCategory");
    private Icon icon;

    /**
     * Creates a new instance of CodeColoringOptionsCategory.
     */
    public CodeColoringOptionsCategory() {
        String iconPath = NbBundle.getMessage(GeneralOptionsCategory.class, "ICON_CodeColoringOptionsCategory");
        // If the image cannot be loaded, the exception is swallowed and icon stays null, so
        // getIcon can return null.
        try {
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

    /**
     * Each call yields a fresh controller, and with it a fresh pane.
     */
    public OptionsPanelController create() {
        return new CodeColoringOptionsPanelController();
    }    
        
    /**
     * This class implements the controller for the panel.
     */
    class CodeColoringOptionsPanelController extends OptionsPanelController {
        private boolean changed;
        private CodeColoringOptionsPane optionsPane = new CodeColoringOptionsPane();

        /**
         * Constructs a new controller.
         * <P>Load property values into the form.</P>
         */
        public CodeColoringOptionsPanelController() {
            changed = false;

            Options opts = CodeColoringOptions.getInstance();
            // The listener is attached to the singleton, so a property change on it, whichever
            // code makes it, sets changed for this controller.
            opts.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    changed = true;
                }
            });
        }

        /**
         * Listeners passed here are ignored, so changes are visible only through isChanged().
         */
        public void addPropertyChangeListener(PropertyChangeListener l) {
        }

        public void removePropertyChangeListener(PropertyChangeListener l) {
        }
        
        public HelpCtx getHelpCtx() {
            return null;
        }
            
        public void update() {
            optionsPane.refreshOptions();
        }
        
        public void applyChanges() {
            optionsPane.applyChanges();
            // Cleared after the pane writes back, so property events fired while the values are
            // applied do not leave the flag set.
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

        public JComponent getComponent(Lookup masterLookup) {
            // A new padded wrapper is built on each call around the same pane; since a Swing
            // component has only one parent, the pane ends up in the newest wrapper.
            JPanel pane = new JPanel(); 
            pane.setLayout(new BorderLayout());
            pane.add(optionsPane, BorderLayout.CENTER);
            pane.setBorder(new EmptyBorder(12, 12, 12, 12));
            return pane;
        }
        
    }        
}
