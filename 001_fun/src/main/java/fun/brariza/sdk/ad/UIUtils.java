/*
 * Turns the display's pixel sizes into dp by dividing by density, the same conversion
 * DsadManager.showMessage uses.
 */
package fun.brariza.sdk.ad;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen sizes in dp, the unit that express ad sizes are given in.
 */
public class UIUtils {

    public static float getScreenWidthDp(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // For example, 1080 px at density 3 gives 360 dp.
        return dm.widthPixels / dm.density;
    }

    /**
     * The screen's height in dp.
     */
    public static float getHeight(Context context) {
        // For example, 1920 px at density 3 gives 640 dp.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels / dm.density;
    }
}
