package com.dralavia.periodcalendar.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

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

    /**
     * The folder of debug.log (the copy of the data attached to feedback mails), beside the logs.
     */
    public static String getDebugDir(Context context) {
        File dir = context.getExternalFilesDir("debug");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "debug");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * The app's folder on the shared storage ("PeriodCalendar"), so backups outlive a reinstall;
     * the app's internal files when no storage is mounted. Cloud downloads land here.
     */
    public static String getStoragePath(Context context) {
        File dir;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = new File(Environment.getExternalStorageDirectory(), "PeriodCalendar");
        } else {
            dir = context.getFilesDir();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /** The default folder of the .pc backups. */
    public static String getBackupFolder(Context context) {
        return makeDir(getStoragePath(context) + "/backup");
    }

    /** Automatic and pre-restore backups (*.auto.pc). */
    public static String getAutoBackupFolder(Context context) {
        return makeDir(getStoragePath(context) + "/auto_backup");
    }

    /** Downloads that are restored at once and need not be kept. */
    public static String getTempFolder(Context context) {
        return makeDir(context.getCacheDir().getAbsolutePath() + "/temp");
    }

    private static String makeDir(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return path;
    }

    /**
     * Files the safety backup made before a restore: it moves to the auto-backup folder as
     * *.auto.pc, where AutoRestore and RestoreTask.getAutoBackupFile look for it.
     */
    public static void handleAutoBackup(Context context, String path) {
        File from = new File(path);
        if (!from.exists()) {
            return;
        }
        String name = from.getName();
        if (!name.endsWith(".auto.pc")) {
            name = name.substring(0, name.length() - ".pc".length()) + ".auto.pc";
        }
        File to = new File(getAutoBackupFolder(context), name);
        if (from.renameTo(to)) {
            BackupTask.removeOldAutoBackups(to.getParentFile());
        }
    }

    /**
     * Adds a shareable Uri of file to uris when the file exists: a FileProvider Uri from Android 7
     * on, a file Uri before.
     */
    public static void addFileUri(Context context, ArrayList<Uri> uris, File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file));
        } else {
            uris.add(Uri.fromFile(file));
        }
    }

    /**
     * Looks for .pc files on the shared storage, depth folder levels deep. Returns folder path to
     * the paths of its backups, the app's backup folders first. Posts to handler: 5 when no storage
     * is mounted, 6 with the folder being read (obj), 7 with the number of files found there
     * (arg1).
     */
    public static LinkedHashMap<String, ArrayList<String>> scanBackupFiles(Context context, Handler handler, int depth) {
        LinkedHashMap<String, ArrayList<String>> folderMap = new LinkedHashMap<>();
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            handler.sendEmptyMessage(5);
            return folderMap;
        }
        scanFolder(new File(getBackupFolder(context)), handler, 0, folderMap);
        scanFolder(new File(getAutoBackupFolder(context)), handler, 0, folderMap);
        scanFolder(Environment.getExternalStorageDirectory(), handler, depth, folderMap);
        return folderMap;
    }

    private static void scanFolder(File folder, Handler handler, int depth, LinkedHashMap<String, ArrayList<String>> folderMap) {
        String folderPath = folder.getAbsolutePath();
        File[] files = folder.listFiles();
        if (files == null || folderMap.containsKey(folderPath)) {
            return;
        }
        Message progress = Message.obtain();
        progress.what = 6;
        progress.obj = folderPath;
        handler.sendMessage(progress);

        ArrayList<String> backups = new ArrayList<>();
        for (File f : files) {
            if (f.isFile() && f.getName().endsWith(".pc")) {
                backups.add(f.getAbsolutePath());
            }
        }
        if (backups.size() > 0) {
            folderMap.put(folderPath, backups);
            Message count = Message.obtain();
            count.what = 7;
            count.arg1 = backups.size();
            handler.sendMessage(count);
        }
        if (depth > 0) {
            for (File f : files) {
                if (f.isDirectory() && !f.isHidden()) {
                    scanFolder(f, handler, depth - 1, folderMap);
                }
            }
        }
    }
}
