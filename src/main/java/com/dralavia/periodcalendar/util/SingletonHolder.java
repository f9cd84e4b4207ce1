/*
 * Creates one shared instance lazily on the first getInstance call; synchronization keeps
 * concurrent first calls from creating two.
 */
package com.dralavia.periodcalendar.util;

public class SingletonHolder {
    private SingletonHolder() {
    }

    public synchronized static SingletonHolder getInstance() {
        if (instance == null) instance = new SingletonHolder();
        return instance;
    }

    static private SingletonHolder instance = null;
}
