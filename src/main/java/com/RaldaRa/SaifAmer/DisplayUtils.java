package com.RaldaRa.SaifAmer;

import android.content.Context;
import android.content.res.Configuration;

public final class DisplayUtils {

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * The width of the screen in pixels in its current orientation.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
