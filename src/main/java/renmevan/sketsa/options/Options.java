package renmevan.sketsa.options;

import java.beans.PropertyChangeListener;

/**
 * The common type of the option settings.
 */
public interface Options {
    
    /**
     * Lets callers watch any options class through this one type, as the options page controller
     * does.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener);
    
    public void removePropertyChangeListener(PropertyChangeListener listener);
}
