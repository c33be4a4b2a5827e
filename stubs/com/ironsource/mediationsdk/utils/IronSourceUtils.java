/* Stand-in for the IronSource ad network SDK (not served, not rebuilt): device facts. */
package com.ironsource.mediationsdk.utils;

import android.content.Context;
import android.content.res.Configuration;

public class IronSourceUtils {

    /** "Tablet" on a large or larger screen, else "Phone". */
    public static String getDeviceType(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "Tablet" : "Phone";
    }
}
