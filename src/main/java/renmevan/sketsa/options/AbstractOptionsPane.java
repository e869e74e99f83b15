package renmevan.sketsa.options;

import javax.swing.JPanel;

/**
 * Base class of the options pages: refreshOptions copies the current option values into the
 * page's controls, and applyChanges writes the controls back to the options.
 */
public abstract class AbstractOptionsPane extends JPanel {

    /** Creates a new instance of AbstractOptionsPane */
    public AbstractOptionsPane() {
        // Keeps the JPanel defaults; subclasses set their own layout.
        super();
    }

    /** Reads the current option values into the controls. */
    public abstract void refreshOptions();

    /** Writes the values of the controls to the options. */
    public abstract void applyChanges();
}
