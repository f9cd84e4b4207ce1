// Stand-in for the ad library com.zjsoft.baseadlib, which is not served on Maven Central; only what the app calls.
package com.zjsoft.baseadlib;

import android.content.Context;

public class AdLibUtils {

    /**
     * The library turns itself off only by its own remote switch, which the stand-in does not have.
     */
    public static boolean isDisabled(Context context) {
        return false;
    }
}
