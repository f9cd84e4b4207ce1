/*
 * Collects user feedback and mails it with log files attached. The public entry onCancel3 first
 * makes sure storage permission is held, then shows a dialog whose two buttons both pass the typed
 * text to the listener and call packLogsInBackground. That method shows a progress dialog and, on
 * a worker thread, copies a fresh backup into debug.log, then posts logCopiedWhat to handler. The
 * handler closes the progress and calls sendFeedback, which builds a multi-attachment send intent
 * and ends with release. feedbackText, activity and progressDialog are shared by the dialog, the
 * worker and the handler; once release has nulled activity, the handler no longer sends.
 */
package com.dralavia.periodcalendar.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.crash.CrashHelper;
import com.dralavia.periodcalendar.crash.CrashLogger;
import com.dralavia.periodcalendar.permission.PermissionCallback;
import com.dralavia.periodcalendar.permission.PermissionHelper;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.AppUtils;
import com.dralavia.periodcalendar.util.BackupTask;
import com.dralavia.periodcalendar.util.DeviceInfo;
import com.dralavia.periodcalendar.util.FileUtil;
import com.dralavia.periodcalendar.util.ToastUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Feedback 弹框
 */
public class FeedbackSender {
    /**
     * May be null; every call on it is guarded.
     */
    private FeedbackListener listener;
    /**
     * Code the worker posts and the handler switches on; being final with a constant initializer
     * makes it usable as a case label.
     */
    private final int logCopiedWhat = 1;
    /**
     * Nulled by release, after which the handler skips sending, so one instance serves one
     * feedback round.
     */
    private BaseActivity activity;
    /**
     * Written on the main thread by the dialog buttons before the worker starts, and read by the
     * handler after the copy finishes.
     */
    private String feedbackText = "";
    /**
     * Used as the analytics page and passed to sendFeedback as category, so it also becomes the
     * mail subject unless it is empty.
     */
    private String pageName;
    /**
     * Created in packLogsInBackground and closed and nulled by dismissProgress.
     */
    private ProgressDialog progressDialog;

    /**
     * @param activity 当前页面的activity
     * @param listener 当前页面的监听实现
     * @param pageName 页面名 (埋点及邮件标题使用)
     */
    public FeedbackSender(BaseActivity activity, FeedbackListener listener, String pageName) {
        this.activity = activity;
        this.listener = listener;
        this.pageName = pageName;
    }

    /**
     * 检查存储权限，获取权限后显示反馈弹框。
     */
    public void onCancel3() {

        // Without storage permission, an analytics event is logged and the permission is
        // requested; the dialog opens only through the callback.
        if (!PermissionHelper.getInstance().hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            AnalyticsTracker.getInstance().sendEventByRegion(activity, pageName, "权限弹框","请求-storage" , null);

            PermissionHelper.getInstance().requestStoragePermission(activity, new PermissionCallback() {
                @Override
                public void onRetry() {
                    showFeedbackDialog();
                    AnalyticsTracker.getInstance().sendEventByRegion(activity, pageName, "权限弹框","获取-storage" , null);
                }

                @Override
                public void onResult(boolean granted) {
                    // On refusal the same callback is handed to a second request with code 10001,
                    // so each further refusal asks again; on grant only an event is sent here and
                    // no dialog is opened.
                    if (!granted) {
                        AnalyticsTracker.getInstance().sendEventByRegion(activity, pageName, "权限弹框","拒绝1-storage" , null);

                        PermissionHelper.getInstance().requestPermission(activity, 10001, this);

                    } else {
                        AnalyticsTracker.getInstance().sendEventByRegion(activity, pageName, "权限弹框","拒绝2-storage" , null);
                    }

                }
            });
        } else {
            // Permission already held, so the dialog opens at once.
            this.showFeedbackDialog();
        }

    }

    /**
     * Feedback 弹框
     */
    private void showFeedbackDialog() {
        try {
            final Dialog dialog = new Dialog(activity, R.style.dialog);
            View view;
            view = LayoutInflater.from(activity).inflate(R.layout.dialog_feedback, null);
            final EditText feedbackInput = view.findViewById(R.id.feedback);
            Button cancel = view.findViewById(R.id.left);
            Button send = view.findViewById(R.id.right);
            dialog.setContentView(view);

            // Both buttons behave the same: read the text, notify the listener, dismiss, then pack
            // logs, so the left button also leads to a mail.
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Concatenating with an empty string turns the Editable into a String.
                    feedbackText = feedbackInput.getText() + "";

                    if (listener != null) {
                        listener.onFeedbackSubmitted(feedbackText);
                    }

                    dialog.dismiss();
                    packLogsInBackground(activity);
                }
            });

            send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    feedbackText = feedbackInput.getText() + "";

                    if (listener != null) {
                        listener.onFeedbackSubmitted(feedbackText);
                    }

                    dialog.dismiss();
                    packLogsInBackground(activity);
                }
            });

            // Back or outside-touch cancel only reports onCancel3 to the listener; no logs are
            // packed and no mail is sent.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (listener != null) {
                        listener.onCancel3();
                    }

                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            // Thrown when the activity window is no longer valid; it is reported instead of
            // crashing.
            CrashHelper.getInstance().reportException(activity, e);
        }
    }

    /**
     * 异步打包日志到 debug.log
     */
    private void packLogsInBackground(final Activity activity) {
        // With no usable activity, neither the progress dialog nor the worker thread is created.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        progressDialog = ProgressDialog.show(activity, null,
                activity.getString(R.string.loding));
        // Not cancelable, so the user waits until the handler dismisses it.
        progressDialog.setCancelable(false);
        final Activity activity2 = activity;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // 得到所有所需log的拷贝
                BackupTask backupTask = new BackupTask();

                // The returned path names the backup file that is copied into debug.log below.
                String destination = backupTask.createBackup(activity2, this, AppSettings.DateUtils, AppSettings.backupRepository, FileUtil.getBackupFolder(activity2), false);

                // 创建所需的log文件
                File d = new File(FileUtil.getDebugDir(activity2) + "/debug.log");
                FileInputStream src = null;  //源头
                FileOutputStream dst = null;  //目标
                // FileOutputStream truncates any old debug.log, and the copy proceeds in 4 KB
                // chunks until read returns -1.
                try {
                    if (!d.exists()) {
                        d.createNewFile();
                    }
                    src = new FileInputStream(new File(destination));
                    dst = new FileOutputStream(d);
                    byte[] buffer = new byte[1024 * 4];
                    int len;
                    while ((len = src.read(buffer)) != -1) {
                        dst.write(buffer, 0, len);
                    }
                    // 将缓存的bytes全部永久写入目标文件
                    dst.flush();
                    dst.close();
                    src.close();
                } catch (IOException e) {
                    // An IOException is only printed; the message below is still sent.
                    e.printStackTrace();
                } finally {
                    try {
                        if (dst != null) {
                            dst.flush();
                            dst.close();
                        }
                        if (src != null) {
                            src.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Posted whether or not the copy succeeded, so the mail goes out with whatever
                // debug.log holds.
                handler.sendEmptyMessage(logCopiedWhat);
            }
        });
        thread.start();
    }

    /**
     * 包装好debug.log后 弹出Email mail
     */
    public void sendFeedback(Context context, String category, String feedback) {
        CrashLogger.getInstance().appendLog(context, "send feedback");
        // 实例化 ArrayList 用来存放附件
        ArrayList<Uri> uris = new ArrayList<>();
        // 将相关的文件转为Uri对象,并放入ArrayList中
        String root_path = FileUtil.getDebugDir(context);
        // Six files are offered to addFileUri: three from the debug directory and three from the
        // log directory.
        FileUtil.addFileUri(context, uris, new File(root_path +
                "/debug.log"));
        FileUtil.addFileUri(context, uris, new File(root_path +
                "/Debug1.log"));
        FileUtil.addFileUri(context, uris, new File(root_path +
                "/Debug2.log"));

        // 放入崩溃日志与track日志
        String root_path_out = FileUtil.getLogDir(context);
        FileUtil.addFileUri(context, uris, new File(root_path_out +
                "/crash.log"));
        FileUtil.addFileUri(context, uris, new File(root_path_out +
                "/track.log"));
        FileUtil.addFileUri(context, uris, new File(root_path_out +
                "/crash_db.log"));
        // Body layout: the user's text, a blank line, a tip string, then app info and device info.
        StringBuffer content = new StringBuffer();
        content.append(feedback);
        content.append("\n\n");
        content.append(context.getString(R.string.feedback_mail_tip));
        content.append(DeviceInfo.getInstance(context).getAppInfo(context));
        content.append(DeviceInfo.getInstance(context).getDeviceInfo(context));

        try {

            // 用SEND_MULTIPLE是为了支持多个附件的发送
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("application/octet-stream");
            // 设置邮件收件人的地址
            intent.putExtra(Intent.EXTRA_EMAIL,
                    new String[]{"feedback@mail.example"});

            // A null or empty category falls back to the default feedback title.
            if (category == null || category.equals("")) {
                category = context.getString(R.string.feedback_title);
            }
            // 设置邮件的标题
            if (feedback != null) {
                // The subject gets a length prefix: for ja, ko, th and zh it is the character
                // count, so "你好" gives "(2)".
                String language = context.getResources().getConfiguration().locale.getLanguage();
                if (language.equals("ja") || language.equals("ko") || language.equals("th") || language.equals("zh")) {
                    int number = feedback.length();
                    category = "(" + number + ")" + category;
                } else {
                    if (feedback.equals("")) {
                        category = "(0)" + category;
                    } else {
                        // Other languages count words as spaces plus one, so "hello big world" has
                        // 2 spaces and gives "(3)"; empty text gives "(0)".
                        int spaceNumber = 0;
                        for (int i = 0; i < feedback.length(); i++) {
                            if (feedback.charAt(i) == ' ') {
                                spaceNumber++;
                            }
                        }
                        category = "(" + (spaceNumber + 1) + ")" + category;
                    }
                }
            }
            intent.putExtra(Intent.EXTRA_SUBJECT, category);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            // 设置发送的正文
            intent.putExtra(Intent.EXTRA_TEXT, content.toString());
            // On API 24 and above, the receiving app is granted read access to the attached URIs;
            // setFlags replaces any other flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // The Gmail app is targeted when installed; if it cannot handle the intent, the catch
            // below retries without a package.
            if (AppUtils.isGmailInstalled(context)) {
                intent.setPackage("com.google.android.gm");
            }
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                // 用SEND_MULTIPLE是为了支持多个附件的发送
                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("application/octet-stream");
                // 设置邮件收件人的地址
                intent.putExtra(Intent.EXTRA_EMAIL,
                        new String[]{"feedback@mail.example"});
                // 设置邮件的标题
                if (category != null && !category.equals("")) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, category);
                } else {
                    intent.putExtra(Intent.EXTRA_SUBJECT,
                            context.getString(R.string.feedback_title));
                }
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                // 设置发送的正文
                intent.putExtra(Intent.EXTRA_TEXT, content.toString());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                context.startActivity(intent);
            } catch (ActivityNotFoundException e1) {
                // Both attempts failed, so the user gets a toast and the exception is reported.
                ToastUtils.showToast(new WeakReference<>(context), context.getString(R.string.feedback_failed_tip),"显示toast/feedback失败");
                CrashHelper.getInstance().reportException(context, e1);
            }
        }

        // Runs after either path, so the progress closes and activity is cleared even when no mail
        // app was found.
        release();
    }

    private void release() {
        dismissProgress();
        activity = null;
    }

    /**
     * debug.log 生成后，在主线程关闭进度框并发送反馈邮件
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case logCopiedWhat:
                    dismissProgress();
                    try {
                        // Skips sending once release has cleared activity.
                        if (activity != null) {
                            sendFeedback(activity, pageName, feedbackText);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure inside sendFeedback still dismisses the progress and clears
                        // activity.
                        release();
                    }
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Wrapped in try because dismissing can throw when the window is gone; the field is nulled
     * only if the dialog was showing.
     */
    private void dismissProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Implemented by the calling page to receive the submitted text and the cancel event.
     */
    public interface FeedbackListener {
        void onFeedbackSubmitted(String feedback);

        /**
         * 当用户取消反馈弹框的时候，执行回调。
         */
        void onCancel3();
    }
}
