/*
 * Starts queued service intents one at a time, highest integer key first, from a map that callers
 * fill directly through the public intents field. getInstance lazily creates the single shared
 * instance, and both methods synchronize on the class or the instance so the map is read and
 * emptied under a lock.
 */
package com.dralavia.periodcalendar.service;

import android.content.Context;
import android.content.Intent;

import com.dralavia.periodcalendar.util.AnalyticsTracker;

import java.util.HashMap;

public class ServiceManager {
    private static ServiceManager instance;
    public HashMap<Integer, Intent> intents;

    private ServiceManager() {
        intents = new HashMap<>();
    }

    public synchronized static ServiceManager getInstance() {
        if (instance == null) {
            instance = new ServiceManager();
        }
        return instance;
    }

    /**
     * Scans for the largest key starting from -1, so only keys of 0 or more can be chosen. An
     * empty map, or one with only negative keys, returns false. The chosen entry is removed before
     * starting, and choosing key 6 also drops keys 5 and 4 unstarted. Any exception is logged and
     * gives false.
     */
    public synchronized boolean startNextService(Context context) {
        try {
            Integer key = -1;
            for (Integer i : intents.keySet()) {
                if (key < i) {
                    key = i;
                }
            }
            Intent intent = null;
            if (key != -1) {
                intent = intents.get(key);
                intents.remove(key);
                if (key == 6) {
                    intents.remove(5);
                    intents.remove(4);
                }
            }

            if (intent != null) {
                context.startService(intent);
                return true;
            }
            return false;
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(context, "ServiceManager", 0, e, "");
            e.printStackTrace();
        }
        return false;
    }
}
