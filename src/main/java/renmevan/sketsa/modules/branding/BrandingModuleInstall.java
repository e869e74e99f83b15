/*
 * Runs when the module is restored: it publishes the build number and version as system
 * properties, calls IOUtilities.setUserDir with null, and registers a JPEG reader with Batik. The
 * rest waits in a callback that runs once the window system's UI is ready: it shows a beta notice
 * or a registration reminder, then activates the toolbox window if one is open.
 */
package renmevan.sketsa.modules.branding;

import java.util.Iterator;
import java.util.Set;

import renmevan.sketsa.Application;
import renmevan.sketsa.registration.RegistrationManager;
import renmevan.sketsa.util.IOUtilities;
import renmevan.sketsa.windows.toolbox.ToolboxTopComponent;

import org.apache.batik.ext.awt.image.codec.imageio.ImageIOJPEGRegistryEntry;
import org.apache.batik.ext.awt.image.spi.ImageTagRegistry;

import org.openide.modules.ModuleInstall;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

public class BrandingModuleInstall extends ModuleInstall {

    public BrandingModuleInstall() {
    }

    @Override
    public void restored() {
        super.restored();
        // Later code can then read the build details with System.getProperty.
        System.setProperty("sketsa.buildnumber", Application.getBuildNumber());
        System.setProperty("sketsa.version", Application.getVersion());

        IOUtilities.setUserDir(null);

        // JPEG images are read through javax.imageio, ahead of batik-codec's own decoder, which
        // needs the com.sun.image.codec.jpeg classes that Java no longer has.
        ImageTagRegistry.getRegistry().register(new ImageIOJPEGRegistryEntry() {
            @Override
            public float getPriority() {
                // This value sets where the entry falls in the registry's priority order among
                // JPEG readers.
                return 999;
            }
        });

        // show registration notice once the UI is ready
        WindowManager.getDefault().invokeWhenUIReady(new Runnable() {
            @Override
            public void run()
            {
                // A beta build gets only the beta notice and never the reminder.
                if (Application.isBeta()) {
                    RegistrationManager.getInstance().showBetaNotice();
                } else {
                    RegistrationManager.getInstance().showReminder();
                }
                // activate the toolbox if it is opened
                Set set = WindowManager.getDefault().getRegistry().getOpened();
                // The loop keeps the first opened ToolboxTopComponent it finds, and tc stays null
                // when there is none.
                TopComponent tc = null;
                for (Iterator it = set.iterator(); it.hasNext();) {
                    TopComponent opened = (TopComponent) it.next();
                    if (opened instanceof ToolboxTopComponent) {
                        tc = opened;
                        break;
                    }
                }
                if (tc != null) {
                    tc.requestActive();
                }
            }
        });
    }
}
