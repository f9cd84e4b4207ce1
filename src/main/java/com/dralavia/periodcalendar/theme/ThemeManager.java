/*
 * Reads and writes the selected theme number in shared preferences under current_theme, and the
 * singleton caches it in memory after the first read.
 */
package com.dralavia.periodcalendar.theme;

import android.content.Context;

import com.dralavia.periodcalendar.core.AppSettings;

public class ThemeManager {
    private static ThemeManager instance;
    /**
     * -1 means nothing has been read yet; getTheme then loads from preferences with 1 as the
     * default.
     */
    private int cachedTheme = -1;

    private ThemeManager() {
    }

    public static synchronized ThemeManager getInstance() {
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }

    public static int loadTheme(Context context, int defaultTheme) {
        return AppSettings.getPreferences(context).getInt("current_theme", defaultTheme);
    }

    /**
     * commit writes synchronously. Calling this static method directly leaves the singleton's
     * cached value unchanged.
     */
    public static void saveTheme(Context context, int theme) {
        AppSettings.getPreferences(context).edit().putInt("current_theme", theme).commit();
    }

    public int getTheme(Context context) {
        if (cachedTheme == -1) {
            cachedTheme = loadTheme(context, 1);
        }
        return cachedTheme;
    }

    public void setTheme(Context context, int theme) {
        cachedTheme = theme;
        saveTheme(context, theme);
    }
}
