package com.dralavia.periodcalendar.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dralavia.periodcalendar.core.CycleCalculator;
import com.dralavia.periodcalendar.core.DatabaseHelper;
import com.dralavia.periodcalendar.core.DatabaseUtils;
import com.dralavia.periodcalendar.core.PillDatabaseHelper;
import com.dralavia.periodcalendar.crash.CrashLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Writes a backup file (.pc): a Java object stream of the int -1 (the current format; a legacy
 * file starts with another int and holds one object), the format version, the version of PC.db,
 * then the bytes of PC.db (periods, notes, users) and of PC_PILL.db (pills) as two byte arrays.
 * RestoreTask reads it back.
 */
public class BackupTask {
    static final int BACKUP_VERSION = 1;
    /** automatic and pre-restore backups kept in one folder */
    private static final int AUTO_BACKUP_COUNT = 5;

    /**
     * @param userBackup true for a backup the user asked for (PeriodCalendar_date.pc), false for
     *                   an automatic or safety backup (date.auto.pc; only the newest few are kept)
     * @return the path of the new file, or "ENOSPC", "ENOENT", "EROFS" or "UNKNOWN"
     */
    public String createBackup(Context context, Runnable caller, CycleCalculator dateUtil, DatabaseUtils database, String folder, boolean userBackup) {
        File dir = new File(folder);
        if (!dir.exists() && !dir.mkdirs()) {
            return dir.getParentFile() != null && dir.getParentFile().exists() ? "EROFS" : "ENOENT";
        }
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(dir, userBackup ? "PeriodCalendar_" + time + ".pc" : time + ".auto.pc");
        File temp = new File(dir, file.getName() + ".tmp");
        ObjectOutputStream out = null;
        try {
            byte[] periodDb = readDatabase(context, new DatabaseHelper(context), "PC.db");
            byte[] pillDb = readDatabase(context, new PillDatabaseHelper(context), "PC_PILL.db");

            out = new ObjectOutputStream(new FileOutputStream(temp));
            out.writeInt(-1);
            out.writeInt(BACKUP_VERSION);
            out.writeInt(getDatabaseVersion(context));
            out.writeObject(periodDb);
            out.writeObject(pillDb);
            out.flush();
            out.close();
            out = null;
            if (!temp.renameTo(file)) {
                temp.delete();
                return "UNKNOWN";
            }
        } catch (IOException e) {
            CrashLogger.getInstance().appendLog(context, "backup failed: " + e.getMessage());
            temp.delete();
            return getErrorToken(e);
        } catch (Exception e) {
            CrashLogger.getInstance().appendLog(context, "backup failed: " + e);
            temp.delete();
            return "UNKNOWN";
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!userBackup) {
            removeOldAutoBackups(dir);
        }
        return file.getAbsolutePath();
    }

    public boolean isBackupSucceeded(String result) {
        return result != null && !result.equals("ENOSPC") && !result.equals("ENOENT") && !result.equals("EROFS")
                && !result.equals("UNKNOWN") && new File(result).exists();
    }

    /**
     * The database of the backup restored last, unpacked by RestoreTask; "" when there is none.
     */
    public static String getBackupDatabasePath(Context context) {
        File file = getBackupDatabaseFile(context);
        return file.exists() ? file.getAbsolutePath() : "";
    }

    static File getBackupDatabaseFile(Context context) {
        return new File(context.getCacheDir(), "backup_PC.db");
    }

    /** The version of the app's PC.db, written to the header and checked on restore. */
    static int getDatabaseVersion(Context context) {
        DatabaseHelper helper = new DatabaseHelper(context);
        try {
            return helper.getReadableDatabase().getVersion();
        } finally {
            helper.close();
        }
    }

    /** "ENOSPC", "EROFS" or "ENOENT" from the errno in the message of e, else "UNKNOWN". */
    static String getErrorToken(IOException e) {
        String message = "" + e.getMessage();
        if (message.contains("ENOSPC")) {
            return "ENOSPC";
        } else if (message.contains("EROFS") || message.contains("EACCES")) {
            return "EROFS";
        } else if (message.contains("ENOENT")) {
            return "ENOENT";
        }
        return "UNKNOWN";
    }

    /** Deletes all but the newest AUTO_BACKUP_COUNT *.auto.pc files of folder. */
    static void removeOldAutoBackups(File folder) {
        File[] autoFiles = folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".auto.pc");
            }
        });
        if (autoFiles == null) {
            return;
        }
        Arrays.sort(autoFiles, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return Long.compare(f2.lastModified(), f1.lastModified());
            }
        });
        for (int i = AUTO_BACKUP_COUNT; i < autoFiles.length; i++) {
            autoFiles[i].delete();
        }
    }

    /**
     * The bytes of a database file, after its write-ahead log is written into it (the helper
     * creates the database when it is missing).
     */
    private byte[] readDatabase(Context context, SQLiteOpenHelper helper, String name) throws IOException {
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            Cursor cursor = db.rawQuery("PRAGMA wal_checkpoint(FULL)", null);
            cursor.moveToFirst();
            cursor.close();
        } finally {
            helper.close();
        }
        InputStream in = new FileInputStream(context.getDatabasePath(name));
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }
}
