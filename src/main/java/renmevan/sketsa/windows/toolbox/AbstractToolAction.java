package renmevan.sketsa.windows.toolbox;

import java.awt.event.ActionEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.canvas.tool.Tool;
import renmevan.sketsa.cookies.SVGEditorCookie;

import org.openide.util.HelpCtx;
import org.openide.util.actions.BooleanStateAction;

/**
 * Each Tool implementation must extends this class.
 * It is similar to AbstractAction but specific for Tools.
 */
public abstract class AbstractToolAction extends BooleanStateAction {

    protected SVGEditorCookie editorCookie;
    protected Tool tool;
    /** Creates a new instance of AbstractToolAction */
    public AbstractToolAction() {
        super();
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }
    
    /**
     * Set the SVGEditorCookie this Action respond to.
     * 
     * @param editorCookie the matched SVGEditorCookie
     */
    public void setSVGEditorCookie(SVGEditorCookie editorCookie) {
        // The old cookie is captured first so its canvas can be cleared after the new one is
        // stored.
        SVGEditorCookie oldEditorCookie = this.editorCookie;
        this.editorCookie = editorCookie;
        // clear the tool of the previous editor cookie's canvas
        if (oldEditorCookie != null) {
            VectorCanvas canvas = oldEditorCookie.getVectorCanvas();
            canvas.setTool(null);
        } else {
            if (tool != null) {
                tool.endTool();
            }
        }
    }
    
    /**
     * Override this if your Tool need further initializing or
     * if you want to pass parameters to your Tool.
     * 
     * @return Tool
     */
    protected Tool getTool() {
        return tool;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // Without an editor there is no canvas, so the action does nothing.
        if (editorCookie == null) return;
        // Subclasses must assign tool before the action is used; a missing tool is logged and
        // skipped rather than clearing the canvas.
        if (tool == null) {
            Logger logger = Logger.getLogger(this.getClass().getName());
            logger.log(Level.WARNING, "Tool can't be null");
            return;
        }
        VectorCanvas canvas = editorCookie.getVectorCanvas();
        canvas.setTool(tool);
    }

}
