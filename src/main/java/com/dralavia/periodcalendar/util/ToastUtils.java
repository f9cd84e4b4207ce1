/*
 * Shows short toasts through one Toast kept in a static field, so a new message replaces the text
 * of that toast instead of queueing another.
 */
package com.dralavia.periodcalendar.util;

import android.content.Context;
import android.view.InflateException;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class ToastUtils {
    private static long lastShowTime;
    private static long currentTime;
    private static String lastMessage;
    protected static Toast currentToast;
    protected static Toast previousToast;

    /**
     * The first call creates the toast from the application context, so the shared toast holds no
     * activity reference; a cleared weak reference skips creation. Later calls set new text only
     * when the message differs from the last one, and show the same toast again.
     */
    public static void showToast(WeakReference<Context> weakContext, String message, String tag) {
        Context context = weakContext.get();
        if (currentToast == null) {
            if (context != null) {
                try {
                    currentToast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT);
                    currentToast.show();
                } catch (InflateException e) {
                    AnalyticsTracker.getInstance().logError(context, "ToastUtils", 0, e, "");
                    e.printStackTrace();
                }
                lastShowTime = System.currentTimeMillis();
            }
        } else {
            currentTime = System.currentTimeMillis();
            if (message.equals(lastMessage)) {
                long timeDiff = currentTime - lastShowTime;
                if (timeDiff > 0) {
                    currentToast.show();
                }
            } else {
                lastMessage = message;
                currentToast.setText(message);
                currentToast.show();
            }
        }
        lastShowTime = currentTime;
    }
}
