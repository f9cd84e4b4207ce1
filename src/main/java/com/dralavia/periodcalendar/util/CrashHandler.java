/*
 * Handles uncaught exceptions by bumping a counter in the ANR preferences, logging the throwable
 * to analytics, saving and sending a crash report, and flagging analytics-library
 * SecurityExceptions. It then passes the throwable on to the handler that was the default when
 * this object was constructed.
 */
package com.dralavia.periodcalendar.util;

import android.content.Context;

import com.dralavia.periodcalendar.crash.CrashLogger;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;

    public CrashHandler(Context context) {
        this.context = context;
        // Whichever handler is the default at construction time receives each throwable last.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        int errorCount = AnrPrefs.getAnrTracker(context);

        // Values below 1000 are raised to 1000, and from there each crash adds one: stored 0
        // becomes 1000, and 1000 becomes 1001. The reported ErrorCount is the previous stored
        // value plus one.
        int newCount = errorCount >= 1000 ? errorCount + 1 : 1000;
        AnrPrefs.setAnrTracker(context, newCount);

        AnalyticsTracker.getInstance().logError(context, "UCEHandler", 0, throwable, "ErrorCount: " + (errorCount + 1));

        String reportId = CrashLogger.getInstance().saveException(context, throwable, true);
        CrashLogger.getInstance().sendReport(context, reportId + "\nErrorCount: " + (errorCount + 1), false);

        StackTraceElement[] stackTrace = throwable.getStackTrace();
        String className = "";
        if (throwable.getClass() != null) {
            className = className + throwable.getClass().getName();
        }

        if (className.equals("java.lang.RuntimeException")) {
            String message = "" + throwable.getMessage();
            if (!message.contains("android.view.InflateException")) {
                message.contains("android.content.res.Resources$NotFoundException");
            }
        } else if (!className.equals("android.content.res.Resources$NotFoundException")
                && !className.equals("android.view.InflateException")
                && className.equals("java.lang.SecurityException")) {
            // Flag Google Analytics failures
            for (StackTraceElement element : stackTrace) {
                // Reached only for java.lang.SecurityException; any frame from the
                // com.google.android.gms.analytics package sets the GA error flag.
                String elementName = "" + element.getClassName();
                if (elementName.contains("com.google.android.gms.analytics")) {
                    AnalyticsTracker.getInstance().setGaError(context, true);
                }
            }
        }

        defaultHandler.uncaughtException(thread, throwable);
    }
}
