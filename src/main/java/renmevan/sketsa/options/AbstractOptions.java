package renmevan.sketsa.options;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.prefs.Preferences;

import org.openide.util.NbPreferences;

/**
 * Base class of the option settings. Each subclass sets nodeName in its constructor, before it
 * reads its values through getPreferences().
 */
public abstract class AbstractOptions implements Options {
    
    /** The name of the preferences node that holds the options */
    protected String nodeName;
    
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    
    /**
     * Return the preferences node named nodeName of this module
     *
     * @return the preferences node
     */
    protected Preferences getPreferences() {
        // Every subclass shares this module's preferences and differs only by nodeName, so
        // nodeName must be set before the first call.
        return NbPreferences.forModule(AbstractOptions.class).node(nodeName);
    }
    
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        // PropertyChangeSupport sends nothing when old and new are equal and not null.
        changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }
    
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }
    
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }
}
