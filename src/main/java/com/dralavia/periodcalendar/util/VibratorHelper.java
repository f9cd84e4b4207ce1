/*
 * Lazily fetches and caches the system Vibrator through a singleton, and pulses it for 30
 * milliseconds.
 */
package com.dralavia.periodcalendar.util;

import android.content.Context;
import android.os.Vibrator;

public class VibratorHelper {
    private static VibratorHelper instance;
    private Vibrator vibrator;

    private VibratorHelper() {
    }

    public static synchronized VibratorHelper getInstance() {
        if (instance == null) {
            instance = new VibratorHelper();
        }
        return instance;
    }

    public Vibrator getVibrator(Context context) {
        if (vibrator == null) {
            // "vibrator" is the value of Context.VIBRATOR_SERVICE. A non-null service is cached
            // and reused for later contexts, while a null result is looked up again on the next
            // call.
            vibrator = (Vibrator) context.getSystemService("vibrator");
        }
        return vibrator;
    }

    public void vibrate(Context context) {
        if (getVibrator(context) != null) {
            vibrator.vibrate(30);
        }
    }
}
