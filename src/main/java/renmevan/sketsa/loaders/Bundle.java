package renmevan.sketsa.loaders;

import org.openide.util.NbBundle;

/** Helper class. Do not use. */
class Bundle {

    /**
     * Looks up the loader label from the bundle next to this class.
     */
    static String LBL_SVG_LOADER() {
        return NbBundle.getMessage(Bundle.class, "LBL_SVG_LOADER");
    }

    private Bundle() {}

}
