/*
 * A lazily created singleton that keeps weak references to the activities passed to add, so being
 * listed does not keep an activity alive.
 */
package com.dralavia.periodcalendar.manager;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Registry of open activities (ChoosePetActivity registers itself when not opened from main).
 */
public class ActivityCollector {
    private static ActivityCollector instance;
    private final ArrayList<WeakReference<Activity>> activities = new ArrayList<>();

    /**
     * Synchronized so that concurrent first calls create just one instance.
     */
    public static synchronized ActivityCollector getInstance() {
        if (instance == null) {
            instance = new ActivityCollector();
        }
        return instance;
    }

    public void add(Activity activity) {
        activities.add(new WeakReference<>(activity));
    }
}
