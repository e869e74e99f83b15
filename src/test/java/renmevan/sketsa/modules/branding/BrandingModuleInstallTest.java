package renmevan.sketsa.modules.branding;

import static org.junit.Assert.*;
import static renmevan.sketsa.loaders.EditorTestSupport.*;

import renmevan.sketsa.registration.ReminderDialog;
import renmevan.sketsa.windows.toolbox.ToolboxTopComponent;

import org.junit.Test;
import org.openide.windows.TopComponent;

/**
 * The start of the module as far as a unit test reaches (the platform start itself needs the
 * application): the unregistered copy shows the reminder once the UI is ready, then the open
 * toolbox is made active.
 */
public class BrandingModuleInstallTest {

    @Test
    public void restoredShowsTheReminderThenActivatesTheToolbox() throws Exception {
        // An array, so the lambda run on the EDT can fill it.
        final TopComponent[] tcs = new TopComponent[2];
        onEDT(() -> {
            tcs[0] = new ToolboxTopComponent();
            tcs[0].open();
            // another window is active at start
            tcs[1] = new TopComponent();
            tcs[1].open();
            // Another window is already active, so an active toolbox afterwards comes from
            // restored.
            tcs[1].requestActive();
            new BrandingModuleInstall().restored();
        });
        ReminderDialog reminder = showing(ReminderDialog.class);
        // The reminder is answered before the activation is checked.
        click(button(reminder, "Evaluate Software"));
        waitFor(() -> TopComponent.getRegistry().getActivated() == tcs[0]);
        // restored also sets the build number property.
        assertNotNull(System.getProperty("sketsa.buildnumber"));
        onEDT(() -> {
            tcs[0].close();
            tcs[1].close();
        });
    }
}
