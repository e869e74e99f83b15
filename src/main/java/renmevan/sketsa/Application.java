package renmevan.sketsa;

/**
 * The product constants: name, version and build number.
 */
public final class Application {
    
    /** The build number; its first 8 characters are the build date, yyyyMMdd */
    private static final String BUILD_NUMBER = "200801150100";
    /**
     * Application has only static members; the private constructor keeps it from being
     * instantiated.
     */
    private static final String VERSION = "4.5";
    private static final String FULL_NAME = "Sketsa SVG Editor";
    
    private Application() {
    }
    
    /**
     * Return true for a beta build. This is a release build, so its registration check stays in
     * force.
     */
    public static boolean isBeta() {
        // A constant false, so every caller takes the release path.
        return false;
    }
    
    public static String getBuildNumber() {
        return BUILD_NUMBER;
    }
    
    public static String getVersion() {
        return VERSION;
    }
    
    public static String getFullName() {
        return FULL_NAME;
    }
}
