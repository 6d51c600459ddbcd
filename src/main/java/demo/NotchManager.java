package demo;

import android.app.Activity;
import android.os.Build;

public class NotchManager {

    /** True when the activity's display has a cutout (API 29 and up). */
    public static boolean getScreenType(Activity activity) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && activity.getWindowManager().getDefaultDisplay().getCutout() != null;
    }
}
