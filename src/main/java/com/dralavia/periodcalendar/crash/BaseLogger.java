package com.dralavia.periodcalendar.crash;

import android.content.Context;

import com.dralavia.periodcalendar.util.FileUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shared parts of the log files: their place and the time stamps written into them.
 */
public class BaseLogger {

    protected File getFile(Context context, String name) {
        return new File(FileUtil.getLogDir(context), name);
    }

    /**
     * The day, written as a header line whenever it changes.
     */
    protected String getHeader() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
    }

    protected String getTimestamp() {
        return new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date());
    }

    protected String getDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
    }
}
