package renmevan.sketsa.cookies;

import org.openide.nodes.Node;

/**
 * Cookie to revert a document to its saved state.
 */
public interface RevertCookie extends Node.Cookie {
    
    /**
     * Restores the saved state, dropping the changes made since.
     */
    public void revert();
}
