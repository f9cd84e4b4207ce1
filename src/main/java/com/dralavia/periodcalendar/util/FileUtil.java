package com.dralavia.periodcalendar.util;

import android.content.Context;

import java.io.File;

public class FileUtil {

    /**
     * The folder of crash.log and track.log, in the app's external files when there is one, else
     * in its internal files. It is created when missing.
     */
    public static String getLogDir(Context context) {
        File dir = context.getExternalFilesDir("log");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "log");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
