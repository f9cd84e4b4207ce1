// Stand-in for the ad library com.zjsoft.baseadlib, which is not served on Maven Central; only what the app calls.
package com.zjsoft.baseadlib.config;

import android.content.Context;

public class BaseRemoteConfig {

    /**
     * The remote parameters as a JSON object text. The stand-in fetches none, so it is empty and
     * every reader falls back to its default.
     */
    public static String getConfigJson(Context context) {
        return "";
    }
}
