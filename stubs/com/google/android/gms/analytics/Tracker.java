// Stand-in for Google Analytics v4 (play-services-analytics-impl), which is not served on Maven Central; only what the app calls.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.Random;

/**
 * With no analytics server, a hit that passes the sample rate is written to the system log.
 */
public class Tracker {
    private static final Random RANDOM = new Random();
    private final String trackingId;
    private String screenName;
    private double sampleRate = 100.0;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void setSampleRate(double sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void send(Map<String, String> params) {
        if (RANDOM.nextDouble() * 100.0 >= sampleRate) {
            return;
        }
        Log.d("GAv4", trackingId + " " + screenName + " " + params);
    }
}
