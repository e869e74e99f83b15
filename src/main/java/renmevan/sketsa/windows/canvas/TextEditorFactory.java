package renmevan.sketsa.windows.canvas;

import renmevan.sketsa.canvas.text.DefaultTextEditor;
import renmevan.sketsa.canvas.text.TextEditor;

/**
 * Factory class for TextEditor interface.
 *
 */
public class TextEditorFactory {
    
    /**
     * Creates a new TextEditor instance.
     * @return Returns a new TextEditor instance.
     */
    public TextEditor createTextEditor() {
        // Every call returns a fresh DefaultTextEditor; instances are never shared between
        // callers.
        return new DefaultTextEditor();
    }

}
