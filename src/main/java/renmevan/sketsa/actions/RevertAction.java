/*
 * Reverts the document behind the single selected node through that node's RevertCookie. When the
 * action is enabled follows the CookieAction rules set by cookieClasses and mode.
 */
package renmevan.sketsa.actions;

import java.util.logging.Level;
import java.util.logging.Logger;

import renmevan.sketsa.cookies.RevertCookie;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

/**
 * Action to revert the selected document through its <code>RevertCookie</code>
 */
public class RevertAction extends CookieAction {

    @Override
    protected Class<?>[] cookieClasses() {
        return new Class[]{RevertCookie.class};
    }

    @Override
    public void performAction(Node[] activatedNodes) {
        // Because mode requires exactly one node, only the first activated node is consulted. A
        // node without the cookie is ignored.
        RevertCookie cookie = activatedNodes[0].getCookie(RevertCookie.class);
        if (cookie == null) return;
        try {
            cookie.revert();
        } catch (Exception ex) {
            Logger logger = Logger.getLogger(getClass().getName());
            // Revert failures are logged as warnings and never shown to the user.
            logger.log(Level.WARNING, ex.getMessage(), ex);
        }
    }

    @Override
    protected int mode() {
        // The action is enabled only when exactly one selected node offers a RevertCookie.
        return CookieAction.MODE_EXACTLY_ONE;
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(RevertAction.class, "CTL_RevertAction");
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }
}
