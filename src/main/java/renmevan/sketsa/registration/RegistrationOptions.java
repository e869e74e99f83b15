/*
 * Holds the registration name, serial, build number and two timestamps in a preferences node.
 * Every value is loaded once in the constructor of an eagerly created shared instance. Each setter
 * writes through to the node at once, and only the name and build number setters fire property
 * change events. The timestamps record when the evaluation period started and when registration
 * succeeded, with -1 meaning never stored.
 */
package renmevan.sketsa.registration;

import java.util.prefs.Preferences;

import renmevan.sketsa.Application;
import renmevan.sketsa.options.AbstractOptions;

public final class RegistrationOptions extends AbstractOptions {
    
    /** unregistered name */
    public static final String UNREGISTERED_NAME = "Unregistered";
    
    // property names
    /** user name property */
    private static final String REGISTRATION_NAME_PROPERTY = "registration_name";
    /** serial number property */
    private static final String SERIAL_NUMBER_PROPERTY = "serial_number";
    /** Build number property */
    private static final String BUILD_NUMBER_PROPERTY = "build_number";
    /** Millis property */
    private static final String MILLIS_PROPERTY = "millis";
    /** checked property */
    private static final String CHECKED_PROPERTY = "checked";    

    /** Shared instance */
    private static RegistrationOptions instance = new RegistrationOptions();
    
    /** Return default instance */
    public static RegistrationOptions getInstance() {
        return instance;
    }
    
    // Fields
    private String name;
    private String serialNumber;
    private String buildNumber;
    private long millis;
    private long checked;

    
    /**
     * Creates a new instance of RegistrationOptions
     */
    protected RegistrationOptions() {
        // Assigned before getPreferences() is first called below.
        nodeName = "registration"; // Options node Name
        // retrieve the preferences
        Preferences prefs = getPreferences();
        name = prefs.get(REGISTRATION_NAME_PROPERTY, UNREGISTERED_NAME);
        // A missing serial stays null, which RegistrationManager.isValid treats as unregistered.
        serialNumber = prefs.get(SERIAL_NUMBER_PROPERTY, null);
        buildNumber = prefs.get(BUILD_NUMBER_PROPERTY, null);
        millis = prefs.getLong(MILLIS_PROPERTY, -1);
        checked = prefs.getLong(CHECKED_PROPERTY, -1);
    }

    void setRegistrationName(String name) {
        String old = this.name;
        this.name = name;
        getPreferences().put(REGISTRATION_NAME_PROPERTY, name);
        firePropertyChange(REGISTRATION_NAME_PROPERTY, old, name);
    }

    public String getRegistrationName() {
        return name;
    }
    
    void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        // Preferences.put rejects a null value, so clearing the serial removes the key instead.
        if (serialNumber != null) {
            getPreferences().put(SERIAL_NUMBER_PROPERTY, serialNumber);
        } else {
            getPreferences().remove(SERIAL_NUMBER_PROPERTY);
        }
        
    }
    
    public String getSerialNumber() {
        return serialNumber;
    }

    void setBuildNumber(String buildNumber) {
        String old = this.buildNumber;
        this.buildNumber = buildNumber;
        getPreferences().put(BUILD_NUMBER_PROPERTY, buildNumber);
        firePropertyChange(BUILD_NUMBER_PROPERTY, old, buildNumber);
    }

    public String getBuildNumber() {
        return buildNumber;
    }

    long getMillis() {
        return millis;
    }
    
    /**
     * Without forcing, the start time is reset only when the stored build number differs from the
     * running one, or when the stored time is negative or later than now. A null first-run build
     * number counts as different. On first launch a stored -1 becomes the current time, and the
     * reset records the current build so the next call keeps that time.
     */
    void updateMillis(boolean forceUpdate) {
        
        long current = System.currentTimeMillis();
        if (!forceUpdate) {
            if (!Application.getBuildNumber().equalsIgnoreCase(buildNumber)) {
                forceUpdate = true;
            }
            if (millis > current || millis < 0) {
                forceUpdate = true;
            }
        }

        if (forceUpdate) {
            millis = current;
            getPreferences().putLong(MILLIS_PROPERTY, millis);
            setBuildNumber(Application.getBuildNumber());
        }
    }
    
    long getChecked() {
        return checked;
    }
    
    /**
     * Records the moment of a successful registration for RegistrationManager.getElapsedChecked.
     */
    void updateChecked() {
        long current = System.currentTimeMillis();
        checked = current;
        getPreferences().putLong(CHECKED_PROPERTY, checked);
    }    
    
}
