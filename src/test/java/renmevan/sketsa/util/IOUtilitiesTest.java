/*
 * Checks that the file chooser from IOUtilities shows neither a selected file nor a typed name
 * after an earlier caller set one.
 */
package renmevan.sketsa.util;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JTextField;

import org.junit.Test;

public class IOUtilitiesTest {

    /**
     * Depth-first search for the first JTextField in the component tree, taken here as the
     * chooser's file-name field; it returns null when there is none.
     */
    private static JTextField nameField(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof JTextField) {
                return (JTextField) child;
            }
            if (child instanceof Container) {
                JTextField field = nameField((Container) child);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * The name chosen last time must not be offered again, e.g. as the Save As target of another
     * document
     */
    @Test
    public void fileChooserForgetsTheLastName() {
        IOUtilities.getFileChooser().setSelectedFile(new File("/tmp/last.svg"));
        JFileChooser fc = IOUtilities.getFileChooser();
        assertEquals(null, fc.getSelectedFile());
        assertEquals("", nameField(fc).getText());
    }
}
