/*
 * Restores the app's data from a backup file. restore opens a path and hands the stream to
 * restoreFromStream, which checks the header, writes the embedded database bytes to files, and
 * confirms those files hold the expected tables. It then reads periods, notes and users from the
 * copy through DatabaseUtils, replaces the live data, and copies the pill tables into the pill
 * database. findLatestBackup and getAutoBackupFile choose candidate files by newest modification
 * time. Every object read passes through BackupInputStream.
 */
package com.dralavia.periodcalendar.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.DatabaseUtils;
import com.dralavia.periodcalendar.core.PillDatabaseHelper;
import com.dralavia.periodcalendar.crash.CrashLogger;
import com.dralavia.periodcalendar.model_compat.NoteCompat;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.model_compat.UserCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;

/**
 * Reads a backup file written by BackupTask and replaces the periods, notes, users and pills with
 * its content. Results: 0 done, 1 the backup needs a newer app, 2 not a backup (wrong format),
 * 3 read-only storage, 4 no space, 5 no file / file system damaged, -1 unknown.
 */
public class RestoreTask {

    /** The newest backup the user made in the backup folder, null when there is none. */
    public String findLatestBackup(Context context) {
        File newest = null;
        File[] files = new File(FileUtil.getBackupFolder(context)).listFiles();
        if (files != null) {
            for (File f : files) {
                // Only user-made backups count here: a name ending in .auto.pc also ends in .pc,
                // so it has to be excluded explicitly. The strict > keeps the first file met when
                // two files share a modification time, and listFiles gives no fixed order.
                if (f.isFile() && f.getName().endsWith(".pc") && !f.getName().endsWith(".auto.pc")
                        && (newest == null || f.lastModified() > newest.lastModified())) {
                    newest = f;
                }
            }
        }
        return newest == null ? null : newest.getAbsolutePath();
    }

    /**
     * The newest automatic backup: in the auto-backup folder, else a *.auto file in the backup
     * folder; null when there is none.
     */
    public String getAutoBackupFile(Context context) {
        File newest = null;
        File[] files = new File(FileUtil.getAutoBackupFolder(context)).listFiles();
        if (files != null) {
            for (File f : files) {
                // Any regular file in this folder counts, whatever its extension.
                if (f.isFile() && (newest == null || f.lastModified() > newest.lastModified())) {
                    newest = f;
                }
            }
        }
        // This fallback runs only when the auto folder holds no file. ".auto" may sit anywhere in
        // the name, so both x.auto.pc and x.auto match.
        if (newest == null) {
            files = new File(FileUtil.getBackupFolder(context)).listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isFile() && f.getName().contains(".auto") && (newest == null || f.lastModified() > newest.lastModified())) {
                        newest = f;
                    }
                }
            }
        }
        return newest == null ? null : newest.getAbsolutePath();
    }

    public int restore(Context context, Runnable caller, DatabaseUtils database, String path) {
        // A null path, a missing path or a folder all give 5 before any stream is opened.
        if (path == null || !new File(path).isFile()) {
            return 5;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            // restoreFromStream leaves the stream open; the finally block below closes it whatever
            // the result.
            return restoreFromStream(context, caller, database, in, false);
        } catch (FileNotFoundException e) {
            CrashLogger.getInstance().appendLog(context, "restore failed: " + e.getMessage());
            return 5;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * @param save passed to DatabaseUtils.replaceAllData: keep the existing records when the
     *             settings ask for it
     */
    public int restoreFromStream(Context context, Runnable caller, DatabaseUtils database, InputStream is, boolean save) {
        byte[] periodDb;
        byte[] pillDb = null;
        try {
            // BackupInputStream makes any serialized class other than byte[] fail with
            // InvalidClassException, which is an IOException, so such a file yields 2.
            ObjectInputStream in = new BackupInputStream(new BufferedInputStream(is));
            int version = in.readInt();
            // New-format files start with the marker -1, followed by the backup format version and
            // the database version; any other first int means the legacy layout.
            if (version != -1) {
                // legacy file: one object, the bytes of PC.db
                Object data = in.readObject();
                if (!(data instanceof byte[])) {
                    return 2;
                }
                periodDb = (byte[]) data;
            } else {
                int backupVersion = in.readInt();
                int databaseVersion = in.readInt();
                // If either version is newer than what this app writes, the file came from a newer
                // app. For example, databaseVersion 9 against a local 8 returns 1 before any data
                // is touched.
                if (backupVersion > BackupTask.BACKUP_VERSION || databaseVersion > BackupTask.getDatabaseVersion(context)) {
                    return 1;
                }
                // An object of another type fails the cast and lands in the ClassCastException
                // branch as 2. pillDb stays null for legacy files, which later skips the pill
                // copy.
                periodDb = (byte[]) in.readObject();
                pillDb = (byte[]) in.readObject();
            }
        } catch (IOException e) {
            CrashLogger.getInstance().appendLog(context, "restore: not a backup: " + e);
            return 2;
        } catch (ClassNotFoundException | ClassCastException e) {
            CrashLogger.getInstance().appendLog(context, "restore: not a backup: " + e);
            return 2;
        }

        // The embedded databases are written out as files because SQLiteDatabase and the
        // DatabaseUtils queries read from a path, not from bytes.
        File backupDb = BackupTask.getBackupDatabaseFile(context);
        File backupPillDb = new File(context.getCacheDir(), "backup_PC_PILL.db");
        try {
            writeFile(backupDb, periodDb);
            if (pillDb != null) {
                writeFile(backupPillDb, pillDb);
            }
        } catch (IOException e) {
            CrashLogger.getInstance().appendLog(context, "restore failed: " + e.getMessage());
            String token = BackupTask.getErrorToken(e);
            // The token from BackupTask.getErrorToken is matched against errno names: no space
            // gives 4, read-only gives 3, a missing path gives 5, and anything else gives -1.
            if (token.equals("ENOSPC")) {
                return 4;
            } else if (token.equals("EROFS")) {
                return 3;
            } else if (token.equals("ENOENT")) {
                return 5;
            }
            return -1;
        }

        // a damaged database would make the queries below fall back to the app's own data
        if (!hasTable(backupDb.getAbsolutePath(), "period")) {
            return 2;
        }
        // Each query is pointed at the restored copy through this path.
        String path = backupDb.getAbsolutePath();
        ArrayList<PeriodCompat> periods = database.queryPeriods(context, null, path, true);
        ArrayList<NoteCompat> notes = database.queryNotesWithFallback(context, null, "", path, true);
        ArrayList<UserCompat> users = database.getUsers(context, path, true);
        // This is taken before replaceAllData and is 0 when the backup has no users. It is used
        // further down only when no user is set yet.
        int firstUid = users.size() > 0 ? users.get(0).getUid() : 0;
        // When replaceAllData fails, nothing below runs, so the pill tables and the settings are
        // left as they were.
        if (!database.replaceAllData(context, periods, users, notes, save)) {
            return -1;
        }
        boolean pillsCopied = true;
        // Pills are copied only from new-format files, and not when save is set and
        // keepExistingPillData says to keep the current pills. The copy must also really hold a
        // pill table; otherwise the current pill data stays.
        if (pillDb != null && !(save && database.keepExistingPillData(context)) && hasTable(backupPillDb.getAbsolutePath(), "pill")) {
            try {
                copyPillTables(context, backupPillDb.getAbsolutePath());
            } catch (RuntimeException e) {
                CrashLogger.getInstance().appendLog(context, "restore failed: " + e.getMessage());
                pillsCopied = false;
            }
        }
        // The temporary pill copy is removed on every path that reaches here, whether it was
        // copied or not.
        backupPillDb.delete();

        // a restore on a fresh install also makes the restored user the current one
        if (AppSettings.getUserId(context) == -1) {
            // commit, unlike apply, writes synchronously before returning.
            AppSettings.getPreferences(context).edit().putInt("uid", firstUid).commit();
        }
        AppSettings.setDataChanged(context, true);
        AppSettings.loadPeriods(context);
        if (!pillsCopied) {
            return -1;
        }
        CrashLogger.getInstance().appendLog(context, "restore done");
        return 0;
    }

    private void writeFile(File file, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
            // sync forces the bytes to the storage device before SQLite opens the file. A failure
            // here becomes the IOException that is mapped to a result code.
            out.getFD().sync();
        } finally {
            out.close();
        }
    }

    private boolean hasTable(String path, String table) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
            // A query with limit 1 is enough: opening fails on a file that is not a database, and
            // the query fails on a missing table, and both give false. Only the table's presence
            // is checked, not its columns.
            cursor = db.query(table, null, null, null, null, null, null, "1");
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    /** Copies the rows of tables pill and pill_record, ids included, into the emptied PC_PILL.db. */
    private void copyPillTables(Context context, String path) {
        SQLiteDatabase from = null;
        PillDatabaseHelper helper = new PillDatabaseHelper(context);
        SQLiteDatabase to = null;
        try {
            from = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
            to = helper.getWritableDatabase();
            // Both tables are copied in one transaction. If a query or another call throws,
            // setTransactionSuccessful is skipped and endTransaction rolls the inserts back.
            to.beginTransaction();
            for (String table : new String[]{"pill", "pill_record"}) {
                // Columns are copied by name, so the target table needs columns with the same
                // names; id values are kept as they are.
                Cursor cursor = from.query(table, null, null, null, null, null, null);
                try {
                    while (cursor.moveToNext()) {
                        ContentValues values = new ContentValues();
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            String column = cursor.getColumnName(i);
                            // Each value keeps its SQLite storage type; FIELD_TYPE_NULL falls to
                            // default and is stored as null.
                            switch (cursor.getType(i)) {
                                case Cursor.FIELD_TYPE_INTEGER:
                                    values.put(column, cursor.getLong(i));
                                    break;
                                case Cursor.FIELD_TYPE_FLOAT:
                                    values.put(column, cursor.getDouble(i));
                                    break;
                                case Cursor.FIELD_TYPE_STRING:
                                    values.put(column, cursor.getString(i));
                                    break;
                                case Cursor.FIELD_TYPE_BLOB:
                                    values.put(column, cursor.getBlob(i));
                                    break;
                                default:
                                    values.putNull(column);
                                    break;
                            }
                        }
                        to.insert(table, null, values);
                    }
                } finally {
                    cursor.close();
                }
            }
            to.setTransactionSuccessful();
        } catch (Exception e) {
            // The error is logged here and rethrown unchecked so that restoreFromStream can count
            // the pills as not copied.
            AnalyticsTracker.getInstance().logError(context, "RestoreTask", 1, e, "");
            throw new RuntimeException(e);
        } finally {
            // inTransaction covers the case where getWritableDatabase or beginTransaction threw
            // before any transaction began.
            if (to != null && to.inTransaction()) {
                to.endTransaction();
            }
            if (from != null) {
                from.close();
            }
            helper.close();
        }
    }

    /** Reads the objects of a backup file, which are byte arrays only; any other class is refused. */
    public static class BackupInputStream extends ObjectInputStream {
        public BackupInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            // "[B" is the JVM's class name for byte[]. Arrays of any other element type are
            // refused as well, before any object is created.
            if (!desc.getName().equals("[B")) {
                throw new InvalidClassException(desc.getName(), "not part of a backup");
            }
            return super.resolveClass(desc);
        }
    }
}
