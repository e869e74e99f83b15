package renmevan.sketsa.util;

import java.util.ArrayList;
import java.util.List;

/**
 * To create the list of zoom value
 * 
 */
public class ZoomUtilities
{
    /**
     * Must stay sorted ascending: the zoom in and zoom out searches rely on that order. The list
     * is public and mutable.
     */
    public final static List<Double> ZOOM_LIST = new ArrayList<Double>();

    static {
       ZOOM_LIST.add(0.0444);
       ZOOM_LIST.add(0.0625);
       ZOOM_LIST.add(0.1250);
       ZOOM_LIST.add(0.1667);
       ZOOM_LIST.add(0.2500);
       ZOOM_LIST.add(0.3333);
       ZOOM_LIST.add(0.5000);
       ZOOM_LIST.add(0.6667);
       ZOOM_LIST.add(1.0000);
       ZOOM_LIST.add(1.5000);
       ZOOM_LIST.add(2.0000);
       ZOOM_LIST.add(3.0000);
       ZOOM_LIST.add(4.0000);
       ZOOM_LIST.add(6.0000);       
       ZOOM_LIST.add(8.0000);
       ZOOM_LIST.add(9.0000);
    }

    private ZoomUtilities() {
        throw new Error("ZoomUtilities is a utility class for static methods");
    }

    /**
     * Obtain the next zoom value to increase to
     * @param zoomFactor the current zoom factor
     * @return the next zoom factor for zoom in
     */
    public static double getNextZoomIn(double zoomFactor) {
        // At or above the largest step the factor is returned unchanged, so zoom in stops there.
        if (zoomFactor >= ZOOM_LIST.get(ZOOM_LIST.size()-1)) {
            return zoomFactor;
        }
        
        double val = 1;
        for (int i = 0; i < ZOOM_LIST.size(); i++) {
            val = ZOOM_LIST.get(i);
            // Returns the first step strictly greater, so a factor between steps snaps up to the
            // next step, e.g. 0.7 goes to 1.0.
            if (val > zoomFactor) { // find the closest next 
                break;
            }
        }

        return val;
    }
    
    /**
     * Obtain the next zoom value to decrease to
     * @param zoomFactor the current zoom factor
     * @return the next zoom factor for zoom out
     */
    public static double getNextZoomOut(double zoomFactor) {
        // At or below the smallest step the factor is returned unchanged.
        if (zoomFactor <= ZOOM_LIST.get(0)) {
            return zoomFactor;
        }
        
        double val = 1;
        for (int i = ZOOM_LIST.size()-1; i >= 0; i--) {
            val = ZOOM_LIST.get(i);
            // Searches from the top for the first step strictly smaller, so 0.7 goes to 0.6667.
            if (val < zoomFactor) { // find the closest next 
                break;
            }
        }
        
        return val;
    }
}
