/*
 * Turns exceptions caught in an activity into a bug-report flow. handleException formats the
 * exception and posts it as a message to the activity's Handler. showBugReportDialog lets the user
 * send the report, either back to the Handler for database-file errors or as an email built by
 * sendCrashEmail. SessionState.isDropboxSyncing is raised by the disk-full path and while the
 * dialog is open, and handleException ignores exceptions while it is set.
 */
package com.dralavia.periodcalendar.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.core.SessionState;
import com.dralavia.periodcalendar.dialog.ThemedAlertDialog;
import com.dralavia.periodcalendar.pro.R;

public class CrashReporter {
    /**
     * Builds text such as "java.io.IOException:boom" followed by one "at
     * Class.method(File.java:42)" line per stack frame; a null message prints as "null".
     */
    private static String buildStackTraceString(Exception e) {
        StringBuffer bf = new StringBuffer();
        StackTraceElement[] elements = e.getStackTrace();
        bf.append(e.getClass().getName() + ":" + e.getMessage());
        bf.append("\n");
        for (StackTraceElement element : elements) {
            bf.append("at " + element.getClassName() + "." + element.getMethodName() + "(" + element.getFileName() + ":" + element.getLineNumber() + ")" + "\n");
        }
        return "" + bf.toString();
    }


    /**
     * Drops the exception when there is no Handler, when the activity is no longer active, or when
     * the session flag is already set. A disk-full message sets both session flags and posts what
     * 128 with no payload; anything else posts what 127 carrying the formatted stack trace.
     */
    public static void handleException(BaseActivity activity, Handler myHandler, Exception e) {
        if (myHandler == null || !activity.isActive || SessionState.getInstance().isDropboxSyncing) {
            return;
        } else {
            // Prefixing with "" turns a null message into "null", so contains() never throws.
            String message = "" + e.getMessage();
            if (message.contains("database or disk is full")) {
                SessionState.getInstance().isDropboxSyncing = true;
                SessionState.getInstance().isBackupRunning = true;
                myHandler.sendEmptyMessage(128);
            } else {
                Message msg = Message.obtain();
                msg.what = 127;
                msg.obj = CrashReporter.buildStackTraceString(e);
                myHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Sends a plain-text email holding the device info and the given error text, with the app
     * version in the subject (empty if it can't be read). When Gmail is installed the intent is
     * pinned to it. If the pinned send finds no activity, the intent is rebuilt without a package
     * and tried once more; a second failure is only printed.
     */
    public static void sendCrashEmail(Context con, String sdcarderr) {
        String versionName = "";
        try {
            versionName = con.getPackageManager().getPackageInfo(con.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AnalyticsTracker.getInstance().logError(con, "CEHandler", 0, e, "");
            e.printStackTrace();
        }
        String url = "crashlog@mail.example";
        StringBuffer sb = new StringBuffer();
        sb.append(DeviceInfo.getInstance(con).getDeviceInfo(con));
        sb.append("\n");
        sb.append(sdcarderr);
        sb.append("\n");

        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_EMAIL,
                    new String[]{url});
            String subject = "Period Calendar Crash Log V" + versionName;
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
            if (AppUtils.isGmailInstalled(con)) {
                intent.setPackage("com.google.android.gm");
            }
            // NEW_TASK lets the send activity start from any Context, including a non-activity
            // one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            con.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AnalyticsTracker.getInstance().logError(con, "CEHandler", 1, e, "");
            e.printStackTrace();
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_EMAIL,
                    new String[]{url});
            String subject = "Period Calendar Crash Log V" + versionName;
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                con.startActivity(intent);
            } catch (ActivityNotFoundException e2) {
                e2.printStackTrace();
            }
        }
        AnalyticsTracker.getInstance().sendEvent(con, "数据库异常", "点击发送log", "", null);
        SessionState.getInstance().isRestoring = true;
    }


    /**
     * Raises isDropboxSyncing while the dialog is up, so handleException ignores further
     * exceptions; Send, cancel and a failure to build the dialog each clear it again. Send routes
     * database-file errors back to the Handler with doSendLog true and emails everything else.
     * Cancelling notifies the Handler only for database-file errors, with doSendLog false.
     */
    public static void showBugReportDialog(final Handler myHandler, final Activity con, final String crashText) {
        SessionState.getInstance().isDropboxSyncing = true;
        try {
            AnalyticsTracker.getInstance().sendEvent(con, "数据库异常", "提示发送bug report", "", null);
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(con);
            builder.setTitle(con.getString(R.string.bug_dialog_title));
            builder.setMessage(con.getString(R.string.bug_dialog_content));
            builder.setPositiveButton(con.getString(R.string.send), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SessionState.getInstance().isDropboxSyncing = false;

                    if (isDatabaseError(con, crashText)) {
                        sendCrashMessage(crashText, myHandler, true);
                    } else {
                        sendCrashEmail(con, crashText);
                    }

                    dialog.dismiss();
                }
            });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    SessionState.getInstance().isDropboxSyncing = false;
                    if (isDatabaseError(con, crashText)) {
                        sendCrashMessage(crashText, myHandler, false);
                    }
                }
            });
            builder.create();
            builder.show();

        } catch (Exception e) {
            SessionState.getInstance().isDropboxSyncing = false;
            AnalyticsTracker.getInstance().logError(con, "CEHandler", 2, e, "");
            e.printStackTrace();
        }

    }

    /**
     * Posts what 126 with the crash text under "exception" and the send choice under "doSendLog";
     * the Handler reads both from the message's Bundle.
     */
    private static void sendCrashMessage(String crashText, Handler myHandler, boolean sendLog) {
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("exception", crashText);
        bundle.putBoolean("doSendLog", sendLog);
        msg.setData(bundle);
        msg.what = 126;
        myHandler.sendMessage(msg);
    }

    /**
     * Plain substring match on five database-file failure phrases: text containing "database disk
     * image is malformed" returns true, while "disk full" returns false.
     */
    private static boolean isDatabaseError(Context con, String crashText) {
        return crashText.contains("unsupported file format") || crashText.contains("database disk image is malformed") || crashText.contains("file is encrypted or is not a database") || crashText.contains("unable to open database file") || crashText.contains("Could not open");
    }
}
