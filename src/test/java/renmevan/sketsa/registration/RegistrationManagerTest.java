/*
 * Checks that registering with a made-up serial fails and leaves the copy unregistered.
 */
package renmevan.sketsa.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class RegistrationManagerTest {
    
    @Test
    public void testMadeUpSerialIsRefused() {
        RegistrationManager manager = RegistrationManager.getInstance();
        // register reports the refusal by returning false rather than throwing.
        assertFalse(manager.register("x", "bogus"));
        // getElapsedChecked is -1 only while unregistered
        assertEquals(-1, manager.getElapsedChecked());
    }
}
