/*
 * Tests that the toolbox builds one toggle button per entry of the Sketsa/Toolbox/Items config
 * folder, that clicking each button puts that button's tool on the canvas of an open editor, and
 * that the toolbox still opens, empty, when the folder is missing. The toolbox is built on the
 * event thread through the shared editor test support, and tearDown closes the editors each test
 * opened.
 */
package renmevan.sketsa.windows.toolbox;

import static org.junit.Assert.*;
import static renmevan.sketsa.loaders.EditorTestSupport.*;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JToggleButton;

import renmevan.sketsa.canvas.VectorCanvas;

import org.junit.After;
import org.junit.Test;
import org.openide.filesystems.FileLock;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;

public class ToolboxTopComponentTest {

    @After
    public void tearDown() throws Exception {
        // Closes any editor a test opened, so the next test starts with none.
        closeEditors();
    }

    @Test
    public void buttonOfEachItemSetsItsToolOnTheActiveCanvas() throws Exception {
        // A one-element array lets the lambda run by onEDT hand the new component back to the test
        // thread.
        final ToolboxTopComponent[] toolbox = new ToolboxTopComponent[1];
        onEDT(() -> toolbox[0] = new ToolboxTopComponent());
        // The editor is opened only after the toolbox exists, so the buttons are checked against a
        // canvas opened later than they were built.
        VectorCanvas canvas = open(write("toolbox.svg", SVG)).getVectorCanvas();

        List<JToggleButton> buttons = new ArrayList<JToggleButton>();
        for (Component c : toolbox[0].getComponents()) {
            // The cast fails with ClassCastException if the toolbox holds any child that is not a
            // toggle button.
            buttons.add((JToggleButton) c);
        }
        assertEquals(FileUtil.getConfigRoot().getFileObject("Sketsa/Toolbox/Items").getChildren().length, buttons.size());
        for (JToggleButton button : buttons) {
            AbstractToolAction action = (AbstractToolAction) button.getAction();
            onEDT(() -> button.doClick());
            // The action name is the failure message, so a failing assertion names the item whose
            // tool did not reach the canvas; assertSame demands the very same tool instance.
            assertSame(action.getName(), action.getTool(), canvas.getTool());
        }
    }

    @Test
    public void toolboxOpensWithoutItsItemsFolder() throws Exception {
        FileObject items = FileUtil.getConfigFile("Sketsa/Toolbox/Items");
        // Renaming the folder makes the Items path resolve to nothing while the toolbox is built.
        try (FileLock lock = items.lock()) {
            items.rename(lock, "MovedItems", null);
        }
        try {
            final ToolboxTopComponent[] toolbox = new ToolboxTopComponent[1];
            onEDT(() -> toolbox[0] = new ToolboxTopComponent());
            assertEquals(0, toolbox[0].getComponentCount());
        } finally {
            // Runs in finally so the folder gets its name back even when the assertion fails, and
            // later tests still find the items.
            try (FileLock lock = items.lock()) {
                items.rename(lock, "Items", null);
            }
        }
    }
}
