/*
 * Sets the comment style's family, style, size and colour through the pane's controls, applies
 * them, and reads them back from the CodeColoringOptions singleton.
 */
package renmevan.sketsa.options;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Font;

import org.junit.Test;

public class CodeColoringOptionsPaneTest {

    @Test
    public void applyChangesWritesSyntaxFontAndColor() {
        CodeColoringOptionsPane pane = new CodeColoringOptionsPane();
        pane.refreshOptions();

        CodeColoringOptionsPane.SyntaxControls comment = pane.controlsMap.get("comment");
        comment.familyCombo.setSelectedItem(Font.SERIF);
        // The index is the Font style value itself, 3 for bold italic, so the combo's items must
        // follow the order of the Font constants.
        comment.styleCombo.setSelectedIndex(Font.BOLD | Font.ITALIC);
        comment.sizeSpinner.setValue(20);
        comment.colorButton.setColor(Color.ORANGE);
        pane.applyChanges();

        CodeColoringOptions opts = CodeColoringOptions.getInstance();
        assertEquals(new Font(Font.SERIF, Font.BOLD | Font.ITALIC, 20), opts.getSyntaxFont("comment"));
        assertEquals(Color.ORANGE, opts.getSyntaxForeground("comment"));
    }
}
