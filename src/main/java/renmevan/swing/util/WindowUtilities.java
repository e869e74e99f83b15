package renmevan.swing.util;

import java.awt.Window;

/**
 * Window helpers.
 */
public class WindowUtilities {

    private WindowUtilities() {
    }

    /**
     * Places the window in the centre of the screen; call it after the window got its size
     * (e.g. after pack).
     * @param window the window
     */
    public static void centerWindow(Window window) {
        // A null component centres the window on the screen using its current size, which is why
        // the size must be set first.
        window.setLocationRelativeTo(null);
    }
}
