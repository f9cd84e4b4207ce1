/*
 * Stores and reads the app's periods, notes and users in SQLite, mapping rows to and from the
 * PeriodCompat, NoteCompat and UserCompat objects. Most methods open a fresh DatabaseHelper, or
 * for the restore-aware readers a database file at a given path, run one query or write, and close
 * the cursor, database and helper in a finally block. Most failures are caught rather than thrown:
 * they go to BaseActivity.handleException when the context is one, otherwise to AnalyticsTracker
 * with a per-method code, and the method returns its default or partial result. Successful writes
 * mostly set AppSettings' data-changed flag, and note writes involving ovulation tests refresh the
 * PeriodCacheManager cache. Several readers also derive period types or intercourse statistics
 * from the rows they read.
 */
package com.dralavia.periodcalendar.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.model_compat.NoteCompat;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.model_compat.UserCompat;
import com.dralavia.periodcalendar.notification.PeriodCacheManager;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.BackupTask;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import com.dralavia.periodcalendar.util.DeviceInfo;

/**
 * The class has no fields, so its synchronized methods lock only on the instance they are called
 * on; methods without the modifier and calls on other instances are not serialized against them.
 */
public class DatabaseUtils {
    /**
     * Delegates with no selection arguments. selection is raw SQL for the period table's WHERE
     * clause, and fixDBPath must be a non-null string because it is compared with equals.
     */
    public ArrayList<PeriodCompat> queryPeriods(Context context, String selection, String fixDBPath, boolean restore) {
        return queryPeriods(context, selection, null, fixDBPath, restore);
    }

    /** As above, with the ? of the selection bound to selectionArgs. */
    public synchronized ArrayList<PeriodCompat> queryPeriods(Context context, String selection, String[] selectionArgs, String fixDBPath, boolean restore) {
        // Rows come back ordered by menses_start descending. The result is a new list, filled row
        // by row, so a failure part way through can still leave earlier rows in it.
        ArrayList<PeriodCompat> periods = new ArrayList<>();

        SQLiteDatabase db = null;
        DatabaseHelper dbHelper = null;
        Cursor cur = null;
        try {
            // An empty string means the app database, opened through DatabaseHelper; any other
            // value is used as a file path and opened directly with openOrCreateDatabase, with no
            // helper created.
            if (!fixDBPath.equals("")) {
                db = SQLiteDatabase.openOrCreateDatabase(fixDBPath, null);
            } else {
                dbHelper = new DatabaseHelper(context);
                db = dbHelper.getReadableDatabase();
            }
            // Null columns fetch every column, and each value is then looked up by column name, so
            // the table's column order does not matter here.
            cur = db.query("period", null, selection, selectionArgs, null, null, "menses_start desc");
            if (cur != null) {
                while (cur.moveToNext()) {
                    long menses_start = cur.getLong(cur.getColumnIndex("menses_start"));
                    int menses_length = cur.getInt(cur.getColumnIndex("menses_length"));
                    int max_length = cur.getInt(cur.getColumnIndex("period_length"));
                    int uid = cur.getInt(cur.getColumnIndex("uid"));
                    // pregnancy is stored as an integer flag, and only the value 1 reads as true.
                    boolean isPregnancy = cur.getInt(cur.getColumnIndex("pregnancy")) == 1;
                    String temp1 = cur.getString(cur.getColumnIndex("temp1"));
                    PeriodCompat period = new PeriodCompat(menses_start, menses_length, max_length, uid, isPregnancy, temp1);
                    periods.add(period);
                }
            }
        } catch (Exception e) {
            // With the app database the error is reported. With a file path and restore set, the
            // partial list is discarded and the same query is rerun on the app database, so the
            // caller receives app data instead. With a path and restore false, nothing is reported
            // and the rows read before the failure are returned.
            e.printStackTrace();
            if (fixDBPath.equals("")) {
                if (context instanceof BaseActivity) {
                    ((BaseActivity) context).handleException(e);
                } else {
                    AnalyticsTracker.getInstance().logError(context, "DatabaseUtils", 0, e, DeviceInfo.getInstance(context).getInfo(context));
                }
            } else if (restore) {
                periods.clear();
                periods.addAll(queryPeriods(context, selection, selectionArgs, "", true));
            }
        } finally {
            // Closing runs cursor, then database, then helper; the helper stays null on the
            // file-path branch, so only the database is closed there.
            if (cur != null) {
                cur.close();
            }
            if (db != null) {
                db.close();
            }

            if (dbHelper != null) {
                dbHelper.close();
            }
        }

        return periods;
    }

    /**
     * Checks each period's start against fixed millisecond bounds. Starts inside the bounds may
     * only have their menses length corrected and written back; starts outside are collected and
     * passed to AppSettings.DateUtils.fixPeriod once the loop has finished, so fixPeriod never
     * runs while this list is being iterated.
     */
    public void repairPeriods(Context context, ArrayList<PeriodCompat> periods) {
        ArrayList<PeriodCompat> fixPeriods = new ArrayList<>();
        for (int i = 0; i < periods.size(); i++) {
            PeriodCompat period = periods.get(i);
            if (period.getMenses_start() >= 315550800000L && period.getMenses_start() <= 2524626000000L) {
                // Example: safe menses length -9 with period length 7 gives an absolute 9, which
                // exceeds 7, so the length is reset to the value
                // AppSettings.DateUtils.getPeriodLength returns and the row is updated; a length
                // of 5 is left alone.
                if (Math.abs(period.getSafeMensesLength(true)) > period.getPeriod_length()) {
                    //修正length
                    period.setMenses_length(AppSettings.DateUtils.getPeriodLength(context));
                    // updatePeriod locates the row by getStartTime within half a day, so this
                    // write only lands if the object's start time already matches its stored
                    // start.
                    updatePeriod(context, period);
                }
            } else {
                // Out-of-range starts are only gathered here; nothing is changed for them until
                // after the loop.
                fixPeriods.add(period);
            }
        }
        for (PeriodCompat p : fixPeriods) {
            AppSettings.DateUtils.fixPeriod(context, this, p);
        }
    }

    /**
     * Inserts one period row and returns true only when SQLite hands back a row id. The menses
     * length is stored as getMenses_length gives it, whereas updatePeriod and replaceAllData store
     * getSafeMensesLength(true).
     */
    public boolean insertPeriod(Context context, PeriodCompat period) {
        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;
        long id = -1;
        try {
            dbHelper = new DatabaseHelper(context);
            db = dbHelper.getWritableDatabase();
            ContentValues args = new ContentValues();
            // startTime is copied from menses_start before writing, since updatePeriod later
            // searches around startTime to find this row.
            period.setStartTime(period.getMenses_start());
            args.put("menses_start", period.getMenses_start());
            args.put("menses_length", period.getMenses_length());
            args.put("period_length", period.getPeriod_length());
            args.put("uid", period.getUid());
            args.put("pregnancy", period.isPregnancy() ? 1 : 0);
            args.put("temp1", period.toDetailString());
            id = db.insert("period", null, args);
            // Period lengths of 10 or less send an analytics event tagged with SessionState's
            // periodWriteSource and the length as text; this check runs whenever the insert call
            // returns, whatever id it gave.
            if (period.getPeriod_length() <= 10) {
                AnalyticsTracker.getInstance().sendEvent(context, "周期过短分析", SessionState.getInstance().periodWriteSource, period.getPeriod_length() + "", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).handleException(e);
            } else {
                AnalyticsTracker.getInstance().logError(context, "DatabaseUtils", 1, e, DeviceInfo.getInstance(context).getInfo(context));
            }
        } finally {
            if (db != null) {
                db.close();
            }

            if (dbHelper != null) {
                dbHelper.close();
            }
        }
        // -1 is both the initial value and SQLite's insert failure result, so a thrown exception
        // and a rejected insert both return false without setting the data-changed flag.
        if (id == -1) {
            return false;
        }
        // After a successful insert startTime again mirrors menses_start, matching what
        // updatePeriod does on success.
        period.setStartTime(period.getMenses_start());
        AppSettings.setDataChanged(context, true);
        return true;
    }

    /**
     * Rewrites the period row whose menses_start lies strictly within 12 hours either side of
     * period.getStartTime(), restricted to the uid from AppSettings.getUserId rather than
     * period.getUid(). Because the search uses startTime while the new values use menses_start, a
     * start date can be moved by changing menses_start while startTime still holds the old date.
     * Every row in the window is updated, and the method returns true when at least one changed.
     */
    public boolean updatePeriod(Context context, PeriodCompat period) {
        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;
        int row = 0;
        try {
            dbHelper = new DatabaseHelper(context);
            db = dbHelper.getWritableDatabase();
            ContentValues args = new ContentValues();
            args.put("menses_start", period.getMenses_start());
            // Unlike insertPeriod, the stored length comes from getSafeMensesLength(true).
            args.put("menses_length", period.getSafeMensesLength(true));
            args.put("period_length", period.getPeriod_length());
            args.put("uid", period.getUid());
            args.put("pregnancy", period.isPregnancy() ? 1 : 0);
            args.put("temp1", period.toDetailString());
            // 12 * 60 * 60 * 1000 is 43,200,000 in int arithmetic; with startTime T the window is
            // (T - 43,200,000, T + 43,200,000) milliseconds, written into the SQL text as literal
            // numbers.
            row = db.update("period", args, "menses_start"
                    + " > " + (period.getStartTime() - 12 * 60 * 60 * 1000) + " and " + "menses_start"
                    + " < " + (period.getStartTime() + 12 * 60 * 60 * 1000)
                    + " and " + "uid" + " = "
                    + AppSettings.getUserId(context), null);
            if (period.getPeriod_length() <= 10) {
                AnalyticsTracker.getInstance().sendEvent(context, "周期过短分析", SessionState.getInstance().periodWriteSource, period.getPeriod_length() + "", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).handleException(e);
            } else {
                AnalyticsTracker.getInstance().logError(context, "DatabaseUtils", 2, e, DeviceInfo.getInstance(context).getInfo(context));
            }
        } finally {
            if (db != null) {
                db.close();
            }

            if (dbHelper != null) {
                dbHelper.close();
            }
        }
        // row stays 0 after an exception or when nothing matched, so both return false and leave
        // startTime and the data-changed flag untouched.
        if (row == 0) {
            return false;
        }
        // Moving startTime to the new menses_start makes the next update search around the date
        // just written.
        period.setStartTime(period.getMenses_start());
        AppSettings.setDataChanged(context, true);
        return true;
    }

    /**
     * Deletes the current user's period rows whose menses_start is strictly within one day of
     * time, twice updatePeriod's half-day window. Example: time T removes every row in (T -
     * 86,400,000, T + 86,400,000) milliseconds, so a start exactly 24 hours away survives.
     */
    public boolean deletePeriod(Context context, long time) {

        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;
        int row = 0;
        try {
            dbHelper = new DatabaseHelper(context);
            db = dbHelper.getWritableDatabase();
            // The user filter comes from AppSettings.getUserId, so only the active user's rows can
            // be removed by this call.
            row = db.delete("period", "menses_start"
                    + " > " + (time - 24 * 60 * 60 * 1000) + " and " + "menses_start"
                    + " < " + (time + 24 * 60 * 60 * 1000)
                    + " and " + "uid" + " = "
                    + AppSettings.getUserId(context), null);
        } catch (Exception e) {
            e.printStackTrace();
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).handleException(e);
            } else {
                AnalyticsTracker.getInstance().logError(context, "DatabaseUtils", 3, e, DeviceInfo.getInstance(context).getInfo(context));
            }
        } finally {
            if (db != null) {
                db.close();
            }

            if (dbHelper != null) {
                dbHelper.close();
            }
        }
        // Zero deleted rows, including after an exception, return false without setting the
        // data-changed flag.
        if (row == 0) {
            return false;
        }
        AppSettings.setDataChanged(context, true);
        return true;
    }

    /**
     * Builds raw SQL for the note table instead of using the query builder. The path and restore
     * arguments behave as in queryPeriods: a failing file path with restore set reruns the query
     * on the app database.
     */
    public synchronized ArrayList<NoteCompat> queryNotesWithFallback(Context context, String selection, String order, String fixDBPath, boolean restore) {
        ArrayList<NoteCompat> notes = new ArrayList<>();

        SQLiteDatabase db = null;
        DatabaseHelper dbHelper = null;
        Cursor cur = null;
        try {
            if (!fixDBPath.equals("")) {
                db = SQLiteDatabase.openOrCreateDatabase(fixDBPath, null);
            } else {
                dbHelper = new DatabaseHelper(context);
                db = dbHelper.getWritableDatabase();
            }

            // selection, when not empty, is appended after WHERE verbatim, so it must be complete
            // SQL with its values inline.
            String sql = "SELECT * FROM " + "note";

            if (selection != null && !selection.equals("")) {
                sql = sql + " WHERE " + selection;
            }

            // The fixed ORDER BY already ends in a space, so order is appended directly and must
            // continue the statement, for example " limit 20" gives SELECT * FROM note WHERE ...
            // ORDER BY date desc  limit 20.
            sql = sql + " ORDER BY " + "date" + " desc ";

            order += "";

            if (!order.equals("")) {
                sql = sql + order;
            }
            // rawQuery receives no bound arguments, so all values have to be in the text built
            // above.
            cur = db.rawQuery(sql, null);
            if (cur != null) {
                while (cur.moveToNext()) {
                    // _id becomes the note id that updateNote and deleteNote match on.
                    int iD = cur.getInt(cur.getColumnIndex("_id"));
                    int note_UID = cur.getInt(cur.getColumnIndex("uid"));
                    long date = cur.getLong(cur.getColumnIndex("date"));
                    boolean intimate = cur.getInt(cur.getColumnIndex("intimate")) == 1;
                    String note = cur.getString(cur.getColumnIndex("note"));
                    String pill = cur.getString(cur.getColumnIndex("pill"));
                    double temperature = cur.getDouble(cur.getColumnIndex("temperature"));
                    double weight = cur.getDouble(cur.getColumnIndex("weight"));
                    String symptoms = cur.getString(cur.getColumnIndex("symptoms"));
                    String moods = cur.getString(cur.getColumnIndex("moods"));
                    String temp1 = cur.getString(cur.getColumnIndex("temp1"));
                    NoteCompat n = new NoteCompat(iD, note_UID, date, intimate, note, pill, temperature, weight, symptoms, moods, temp1);
                    notes.add(n);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            if (fixDBPath.equals("")) {
                if (context instanceof BaseActivity) {
                    ((BaseActivity) context).handleException(e);
                } else {
                    AnalyticsTracker.getInstance().logError(context, "DatabaseUtils", 4, e, DeviceInfo.getInstance(context).getInfo(context));
                }
            } else if (restore) {
                notes.clear();
                // The retry passes an empty path, so it cannot fall back again; its own failure is
                // reported like any app-database error.
                notes.addAll(queryNotesWithFallback(context, selection, order, "", true));
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
            if (db != null) {
                db.close();
            }

            if (dbHelper != null) {
                dbHelper.close();
            }
        }

        return notes;
    }


    /**
     * Reads notes through the query builder with an optional raw WHERE selection, newest first.
     * There is no file path, no order suffix and no fallback; a failure returns whatever rows were
     * read before it.
     */
    public ArrayList<NoteCompat> queryNotes(Context context, String selection) {
        ArrayList<NoteCompat> notes = new ArrayList<NoteCompat>();

        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;
        Cursor cur = null;
        try {
            dbHelper = new DatabaseHelper(context);
            db = dbHelper.getReadableDatabase();
            // A null selection lets the builder omit the WHERE clause, so every user's notes are
            // returned.
            cur = db.query("note", null, selection, null, null, null, "date desc");
            if (cur != null) {
                while (cur.moveToNext()) {
                    int iD = cur.getInt(cur.getColumnIndex("_id"));
                    int note_UID = cur.getInt(cur.getColumnIndex("uid"));
                    long date = cur.getLong(cur.getColumnIndex("date"));
                    boolean intimate = cur.getInt(cur.getColumnIndex("intimate")) == 1;
                    String note = cur.getString(cur.getColumnIndex("note"));
                    String pill = cur.getString(cur.getColumnIndex("pill"));
                    double temperature = cur.getDouble(cur.getColumnIndex("temperature"));
                    double weight = cur.getDouble(cur.getColumnIndex("weight"));
                    String symptoms = cur.getString(cur.getColumnIndex("symptoms"));
                    String moods = cur.getString(cur.getColumnIndex("moods"));
                    String temp1 = cur.getString(cur.getColumnIndex("temp1"));
                    NoteCompat n = new NoteCompat(iD, note_UID, date, intimate, note, pill, temperature, weight, symptoms, moods, temp1);
                    notes.add(n);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).handleException(e);
            } else {
                AnalyticsTracker.getInstance().logError(context, "DatabaseUtils", 5, e, DeviceInfo.getInstance(context).getInfo(context));
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
            if (db != null) {
                db.close();
            }

            if (dbHelper != null) {
                dbHelper.close();
            }
        }

        return notes;
    }

    /**
     * Counts every note row of every user by running a full query and reading the cursor's row
     * count; returns 0 when the query throws or yields no cursor.
     */
    public long countNotes(Context context) {
        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;
        Cursor cur = null;
        try {
            dbHelper = new DatabaseHelper(context);
            db = dbHelper.getReadableDatabase();
            cur = db.query("note", null, null, null, null, null, "date desc");
            if (cur != null) {
                // Returning from inside try still runs the finally block, so cursor, database and
                // helper are all closed before the count reaches the caller.
                return cur.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).handleException(e);
            } else {
                AnalyticsTracker.getInstance().logError(context, "DatabaseUtils", 6, e, DeviceInfo.getInstance(context).getInfo(context));
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
            if (db != null) {
                db.close();
            }
            if (dbHelper != null) {
                dbHelper.close();
            }
        }

        return 0;
    }


    /**
     * 在加载一天的note数据时界面需要展示最近的一条数据
     */
    public synchronized NoteCompat findNoteByDate(Context context, long d, boolean test) {
        // Picks the note shown for the moment d: among the current user's notes within one day
        // either side of d, read in ascending date order, a note dated exactly d wins at once;
        // otherwise the earliest non-derived note later than d is kept. Notes before d are never
        // chosen, so the result is null when only earlier or derived notes exist. Example: notes
        // at d - 3h, d + 2h and d + 5h, none derived, return the one at d + 2h.
        NoteCompat n = null;

        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;
        Cursor cur = null;
        try {

            // test only changes which database is read; the matching rules below are the same for
            // both.
            if (test) {
                String path = BackupTask.getBackupDatabasePath(context);
                if (path.equals("")) {
                    dbHelper = new DatabaseHelper(context);
                    db = dbHelper.getReadableDatabase();
                } else {
                    // A non-empty path from BackupTask.getBackupDatabasePath is opened directly,
                    // so no helper is created and only the database is closed afterwards.
                    db = SQLiteDatabase.openOrCreateDatabase(path, null);
                }
            } else {
                dbHelper = new DatabaseHelper(context);
                db = dbHelper.getReadableDatabase();
            }
            // The window is (d - 86,400,000, d + 86,400,000) milliseconds with both ends excluded,
            // and the ascending order is what lets the first later note win below.
            cur = db.query("note", null, "date" + " > " + (d - 24 * 60 * 60 * 1000) + " and " + "date" + " < " + (d + 24 * 60 * 60 * 1000) + "  and " + "uid" + " = " + AppSettings.getUserId(context), null, null, null, "date" + " asc");

            if (cur != null) {
                while (cur.moveToNext()) {
                    int iD = cur.getInt(cur.getColumnIndex("_id"));
                    int note_UID = cur.getInt(cur.getColumnIndex("uid"));
                    long date = cur.getLong(cur.getColumnIndex("date"));
                    boolean intimate = cur.getInt(cur.getColumnIndex("intimate")) == 1;
                    String note = cur.getString(cur.getColumnIndex("note"));
                    String pill = cur.getString(cur.getColumnIndex("pill"));
                    double temperature = cur.getDouble(cur.getColumnIndex("temperature"));
                    double weight = cur.getDouble(cur.getColumnIndex("weight"));
                    String symptoms = cur.getString(cur.getColumnIndex("symptoms"));
                    String moods = cur.getString(cur.getColumnIndex("moods"));
                    String temp1 = cur.getString(cur.getColumnIndex("temp1"));
                    NoteCompat tempNote = new NoteCompat(iD, note_UID, date, intimate, note, pill, temperature, weight, symptoms, moods, temp1);
                    // An exact timestamp match ends the scan immediately and is returned even if
                    // it is derived.
                    if (d == tempNote.getDate()) {
                        n = tempNote;
                        break;
                    } else {
                        long temp = tempNote.getDate() - d;
                        // Exact equality was handled above, so temp >= 0 admits only later notes.
                        // With ascending rows, n.getDate() >= tempNote.getDate() is true only for
                        // an equal date, so a later-read note at the same instant replaces the
                        // kept one while any later instant does not.
                        if (temp >= 0 && ((!tempNote.isDerived()) && (n == null || n.getDate() >= tempNote.getDate()))) {
                            n = tempNote;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).handleException(e);
            } else {
                AnalyticsTracker.getInstance().logError(context, "DatabaseUtils", 7, e, DeviceInfo.getInstance(context).getInfo(context));
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
            if (db != null) {
                db.close();
            }
            if (dbHelper != null) {
                dbHelper.close();
            }
        }

        return n;
    }


    /**
     * On success the generated row id and the original date are copied into the note. The
     * notification cache is refreshed only for notes with an ovulation test result.
     */
    public boolean insertNote(Context context, NoteCompat note) {
        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;
        long id = -1;
        try {
            dbHelper = new DatabaseHelper(context);
            db = dbHelper.getWritableDatabase();
            // Every note column except _id is written, letting SQLite assign the id; updateNote
            // and replaceAllData write the same ten columns.
            ContentValues args = new ContentValues();
            args.put("uid", note.getUid());
            args.put("date", note.getDate());
            args.put("intimate", note.isIntimate() ? 1 : 0);
            args.put("note", note.getNote());
            args.put("pill", note.getPills());
            args.put("temperature", note.getTemperature());
            args.put("weight", note.getWeight());
            args.put("symptoms", note.getSymptoms());
            args.put("moods", note.getMoods());
            args.put("temp1", note.getTempJson());
            id = db.insert("note", null, args);
        } catch (Exception e) {
            e.printStackTrace();
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).handleException(e);
            } else {
                AnalyticsTracker.getInstance().logError(context, "DatabaseUtils", 9, e, DeviceInfo.getInstance(context).getInfo(context));
            }
        } finally {
            if (db != null) {
                db.close();
            }

            if (dbHelper != null) {
                dbHelper.close();
            }
        }
        // -1 covers both an exception and SQLite rejecting the row; the note object is left
        // unchanged in either case.
        if (id == -1) {
            return false;
        }

        // The id copied in is the long row id insert returned, and originalDate is set to the date
        // just stored.
        note.setId(id);
        note.setOriginalDate(note.getDate());
        if (note.getOvulationTestResult() != 0) {
            PeriodCacheManager.getInstance().refreshCache(context, true);
        }
        AppSettings.setDataChanged(context, true);
        return true;
    }

    /**
     * Rewrites all ten note columns of the row whose _id equals note.getId(), with uid taken from
     * the note itself rather than from AppSettings. A note whose id is not in the table updates
     * nothing and returns false.
     */
    public boolean updateNote(Context context, NoteCompat note) {
        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;
        int row = 0;
        try {
            dbHelper = new DatabaseHelper(context);
            db = dbHelper.getWritableDatabase();
            ContentValues args = new ContentValues();
            args.put("uid", note.getUid());
            args.put("date", note.getDate());
            args.put("intimate", note.isIntimate() ? 1 : 0);
            args.put("note", note.getNote());
            args.put("pill", note.getPills());
            args.put("temperature", note.getTemperature());
            args.put("weight", note.getWeight());
            args.put("symptoms", note.getSymptoms());
            args.put("moods", note.getMoods());
            args.put("temp1", note.getTempJson());
            // The id is written into the SQL text as a number; no selection arguments are used.
            row = db.update("note", args, "_id" +
                    " = " + note.getId(), null);
        } catch (Exception e) {
            e.printStackTrace();
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).handleException(e);
            } else {
                AnalyticsTracker.getInstance().logError(context, "DatabaseUtils", 10, e, DeviceInfo.getInstance(context).getInfo(context));
            }
        } finally {
            if (db != null) {
                db.close();
            }

            if (dbHelper != null) {
                dbHelper.close();
            }
        }
        // row stays 0 after an exception as well as when no row had that id, and both skip every
        // step below.
        if (row == 0) {
            return false;
        }

        // On success originalDate is set to the stored date, and only a nonzero ovulation test
        // result refreshes the period cache before the data-changed flag is set.
        note.setOriginalDate(note.getDate());
        if (note.getOvulationTestResult() != 0) {
            PeriodCacheManager.getInstance().refreshCache(context, true);
        }
        AppSettings.setDataChanged(context, true);
        return true;
    }

    /**
     * Deletes one note by _id alone, with no uid filter, and returns true when a row was removed.
     */
    public boolean deleteNote(Context context, long ID) {

        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;
        int row = 0;
        try {
            dbHelper = new DatabaseHelper(context);
            db = dbHelper.getWritableDatabase();
            row = db.delete("note", "_id"
                    + " = " + ID, null);
        } catch (Exception e) {
            e.printStackTrace();
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).handleException(e);
            } else {
                AnalyticsTracker.getInstance().logError(context, "DatabaseUtils", 11, e, DeviceInfo.getInstance(context).getInfo(context));
            }
        } finally {
            if (db != null) {
                db.close();
            }

            if (dbHelper != null) {
                dbHelper.close();
            }
        }
        if (row == 0) {
            return false;
        }

        // The method receives only the id and cannot look at the removed note's ovulation result,
        // so any successful delete refreshes the cache.
        PeriodCacheManager.getInstance().refreshCache(context, true);
        AppSettings.setDataChanged(context, true);
        return true;
    }

    /**
     * Tests whether the current user already has a period starting on the same calendar day as
     * period.getMenses_start(). The SQL narrows candidates to starts within 12 hours either side,
     * then each candidate is compared by its formatDate string. Example: a stored start 10 hours
     * earlier that falls on the previous day passes the SQL window but fails the string test.
     * Returns false on failure.
     */
    public boolean hasPeriodOnDay(Context context, PeriodCompat period) {
        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;
        Cursor cur = null;
        boolean has = false;
        try {
            dbHelper = new DatabaseHelper(context);
            db = dbHelper.getReadableDatabase();
            cur = db.query("period", null, "menses_start"
                    + " > " + (period.getMenses_start() - 12 * 60 * 60 * 1000) + " and "
                    + "menses_start" + " <  "
                    + (period.getMenses_start() + 12 * 60 * 60 * 1000)
                    + " and " + "uid" + "=" + AppSettings.getUserId(context), null, null, null, null);
            if (cur != null && cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    long ms = cur.getLong(cur.getColumnIndex("menses_start"));
                    // Comparing formatted strings ties the result to whatever day boundary
                    // AppSettings.DateUtils.formatDate applies, not to the 12-hour window.
                    if (AppSettings.DateUtils.formatDate(ms).equals(AppSettings.DateUtils.formatDate(period.getMenses_start()))) {
                        has = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).handleException(e);
            } else {
                AnalyticsTracker.getInstance().logError(context, "DatabaseUtils", 12, e, DeviceInfo.getInstance(context).getInfo(context));
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
            if (db != null) {
                db.close();
            }
            if (dbHelper != null) {
                dbHelper.close();
            }
        }

        return has;
    }

    /**
     * Maps each day string, as formatDate gives it, to one note among the current user's notes
     * with date in [start, end], both ends included by SQL between. Rows arrive in ascending date
     * order, and the LinkedHashMap keeps keys in that order of first appearance.
     */
    public synchronized LinkedHashMap<String, NoteCompat> getNotesByDay(Context context, long start, long end) {
        LinkedHashMap<String, NoteCompat> notes = new LinkedHashMap<String, NoteCompat>();

        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;
        Cursor cur = null;
        try {
            dbHelper = new DatabaseHelper(context);
            db = dbHelper.getReadableDatabase();
            // Notes from other users are excluded by the uid from AppSettings.getUserId.
            cur = db.query("note", null, "uid" + "=" + AppSettings.getUserId(context) + " and " + "date" + " between " + start + " and " + end, null, null, null, "date" + " asc");
            if (cur != null) {
                while (cur.moveToNext()) {
                    int iD = cur.getInt(cur.getColumnIndex("_id"));
                    int note_UID = cur.getInt(cur.getColumnIndex("uid"));
                    long date = cur.getLong(cur.getColumnIndex("date"));
                    boolean intimate = cur.getInt(cur.getColumnIndex("intimate")) == 1;
                    String note = cur.getString(cur.getColumnIndex("note"));
                    String pill = cur.getString(cur.getColumnIndex("pill"));
                    double temperature = cur.getDouble(cur.getColumnIndex("temperature"));
                    double weight = cur.getDouble(cur.getColumnIndex("weight"));
                    String symptoms = cur.getString(cur.getColumnIndex("symptoms"));
                    String moods = cur.getString(cur.getColumnIndex("moods"));
                    String temp1 = cur.getString(cur.getColumnIndex("temp1"));
                    NoteCompat n = new NoteCompat(iD, note_UID, date, intimate, note, pill, temperature, weight, symptoms, moods, temp1);
                    // The day key is parsed back into an instant, so timeCenter is whatever time
                    // parseDate assigns to that day string.
                    String key = AppSettings.DateUtils.formatDate(n.getDate());
                    long timeCenter = AppSettings.DateUtils.parseDate(key);
                    // Replacement needs a strictly smaller distance, so on a tie the note read
                    // first stays. Example: with timeCenter C, notes at C + 9h and then C + 2h
                    // leave the C + 2h note in the map; notes at C - 2h and C + 2h keep C - 2h.
                    if (notes.containsKey(key)) {
                        long diff1 = Math.abs(n.getDate() - timeCenter);
                        long diff2 = Math.abs(notes.get(key).getDate() - timeCenter);
                        // keep the note closest to the day's reference time
                        if (diff1 < diff2) {
                            notes.put(key, n);
                        }
                    } else {
                        notes.put(key, n);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).handleException(e);
            } else {
                AnalyticsTracker.getInstance().logError(context, "DatabaseUtils", 14, e, DeviceInfo.getInstance(context).getInfo(context));
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
            if (db != null) {
                db.close();
            }
            if (dbHelper != null) {
                dbHelper.close();
            }

        }

        return notes;
    }

    /**
     * Returns the current user's notes that carry an ovulation test result, reading only date and
     * temp1, so every other field keeps the defaults of NoteCompat's no-argument constructor.
     */
    public synchronized ArrayList<NoteCompat> getNotes(Context context, long start, long end) {
        ArrayList<NoteCompat> notes = new ArrayList<NoteCompat>();

        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;
        Cursor cur = null;
        try {
            dbHelper = new DatabaseHelper(context);
            db = dbHelper.getReadableDatabase();
            String selection = "";
            // Example: start 0 and end 0 leave the selection empty, so neither the date range nor
            // the non-empty temp1 test applies; start 0 with end E still applies between 0 and E,
            // because only both being zero skips it.
            if (start != 0 || end != 0) {
                selection += " and temp1 !='' and date between " + start + " and " + end;
            }
            // The added text starts with " and " because it is appended straight after the uid
            // condition.
            cur = db.query("note", new String[]{"date", "temp1"}, "uid" + "=" + AppSettings.getUserId(context) + selection, null, null, null, "date" + " asc");
            if (cur != null) {
                while (cur.moveToNext()) {
                    // Both date and originalDate are set from the same column, so the two agree on
                    // every returned note.
                    NoteCompat n = new NoteCompat();
                    n.setDate(cur.getLong(cur.getColumnIndex("date")));
                    n.setOriginalDate(cur.getLong(cur.getColumnIndex("date")));
                    n.setTempJson(cur.getString(cur.getColumnIndex("temp1")));
                    // Notes without an ovulation test result are dropped after parsing, so the result
                    // is a subset of the rows read.
                    if (n.getOvulationTestResult() != 0) {
                        notes.add(n);
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).handleException(e);
            } else {
                AnalyticsTracker.getInstance().logError(context, "DatabaseUtils", 15, e, DeviceInfo.getInstance(context).getInfo(context));
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
            if (db != null) {
                db.close();
            }
            if (dbHelper != null) {
                dbHelper.close();
            }
        }

        return notes;
    }

    /**
     * Overwrites the setting column of the current user's row in the app database or in the file
     * at fixDBPath. The updated row count is ignored, nothing is returned and the data-changed
     * flag is not set.
     */
    public synchronized void updateUserSetting(Context context, String setting, String fixDBPath, boolean restore) {
        SQLiteDatabase db = null;
        DatabaseHelper dbHelper = null;
        try {
            if (!fixDBPath.equals("")) {
                db = SQLiteDatabase.openOrCreateDatabase(fixDBPath, null);
            } else {
                dbHelper = new DatabaseHelper(context);
                db = dbHelper.getWritableDatabase();
            }

            ContentValues args = new ContentValues();
            args.put("setting", setting);
            // The uid comes from AppSettings, so the file at fixDBPath is updated for the user
            // currently active in the app.
            int uid = AppSettings.getUserId(context);
            db.update("user", args, "uid" +
                    "=" + uid, null);
        } catch (Exception e) {
            e.printStackTrace();
            if (fixDBPath.equals("")) {
                if (context instanceof BaseActivity) {
                    ((BaseActivity) context).handleException(e);
                } else {
                    AnalyticsTracker.getInstance().logError(context, "DatabaseUtils", 16, e, DeviceInfo.getInstance(context).getInfo(context));
                }
            } else if (restore) {
                // With a failing file path and restore set, the update is retried on the app
                // database; that retry passes an empty path, so it runs at most once.
                updateUserSetting(context, setting, "", true);
            }
        } finally {
            if (db != null) {
                db.close();
            }
            if (dbHelper != null) {
                dbHelper.close();
            }
        }
    }

    /**
     * Writes one user row with the uid supplied by the caller and returns true when insert gives a
     * row id, then marks the data as changed.
     */
    public boolean insertUser(Context context, UserCompat user) {
        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;
        long id = -1;
        try {
            dbHelper = new DatabaseHelper(context);
            db = dbHelper.getWritableDatabase();

            ContentValues args = new ContentValues();
            args.put("answer", user.getAnswer());
            args.put("email", user.getEmail());
            args.put("password", user.getPassword());
            args.put("question", user.getQuestion());
            args.put("username", user.getUsername());
            args.put("uid", user.getUid());
            args.put("setting", user.getSetting());
            // Failure of this insert, by exception or by -1, leaves id at -1 and returns false.
            id = db.insert("user", null, args);
        } catch (Exception e) {
            e.printStackTrace();
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).handleException(e);
            } else {
                AnalyticsTracker.getInstance().logError(context, "DatabaseUtils", 17, e, DeviceInfo.getInstance(context).getInfo(context));
            }
        } finally {
            if (db != null) {
                db.close();
            }

            if (dbHelper != null) {
                dbHelper.close();
            }

        }
        if (id == -1) {
            return false;
        }
        AppSettings.setDataChanged(context, true);
        return true;
    }

    /**
     * Applies caller-built ContentValues to every user row with the given uid, so the caller
     * decides which columns change; returns true when at least one row changed.
     */
    public boolean updateUser(Context context, ContentValues args, int uid) {
        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;
        int row = 0;
        try {
            dbHelper = new DatabaseHelper(context);
            db = dbHelper.getWritableDatabase();
            row = db.update("user", args, "uid" +
                    "=" + uid, null);
        } catch (Exception e) {
            e.printStackTrace();
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).handleException(e);
            } else {
                AnalyticsTracker.getInstance().logError(context, "DatabaseUtils", 18, e, DeviceInfo.getInstance(context).getInfo(context));
            }
        } finally {
            if (db != null) {
                db.close();
            }

            if (dbHelper != null) {
                dbHelper.close();
            }
        }
        if (row == 0) {
            return false;
        }
        AppSettings.setDataChanged(context, true);
        return true;
    }

    /**
     * Reads every user row ordered by uid ascending, from the app database or the file at
     * fixDBPath, with the same fallback to the app database on a failing path as queryPeriods.
     */
    public synchronized ArrayList<UserCompat> getUsers(Context context, String fixDBPath, boolean restore) {
        ArrayList<UserCompat> users = new ArrayList<UserCompat>();

        SQLiteDatabase db = null;
        DatabaseHelper dbHelper = null;
        Cursor cur = null;
        try {
            if (!fixDBPath.equals("")) {
                db = SQLiteDatabase.openOrCreateDatabase(fixDBPath, null);
            } else {
                dbHelper = new DatabaseHelper(context);
                db = dbHelper.getWritableDatabase();
            }
            cur = db.query("user", null, null, null, null, null, "uid" + " asc");
            if (cur != null) {
                while (cur.moveToNext()) {
                    // getColumnIndexOrThrow throws IllegalArgumentException for a missing column,
                    // which lands in the catch and, for a file path with restore set, triggers the
                    // fallback.
                    users.add(new UserCompat(cur.getInt(cur.getColumnIndexOrThrow("uid")),
                            cur.getString(cur.getColumnIndexOrThrow("username")),
                            cur.getString(cur.getColumnIndexOrThrow("email")),
                            cur.getString(cur.getColumnIndexOrThrow("password")),
                            cur.getString(cur.getColumnIndexOrThrow("question")),
                            cur.getString(cur.getColumnIndexOrThrow("answer")),
                            cur.getString(cur.getColumnIndexOrThrow("setting")),
                            cur.getString(cur.getColumnIndexOrThrow("temp1"))));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (fixDBPath.equals("")) {
                if (context instanceof BaseActivity) {
                    ((BaseActivity) context).handleException(e);
                } else {
                    AnalyticsTracker.getInstance().logError(context, "DatabaseUtils", 19, e, DeviceInfo.getInstance(context).getInfo(context));
                }
            } else if (restore) {
                users.clear();
                users.addAll(getUsers(context, "", true));
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
            if (db != null) {
                db.close();
            }

            if (dbHelper != null) {
                dbHelper.close();
            }
        }

        return users;
    }

    /**
     * Returns the user with the given uid, or null when none exists or the query fails.
     */
    public UserCompat getUser(Context context, int uid) {
        UserCompat user = null;

        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;
        Cursor cur = null;
        try {
            dbHelper = new DatabaseHelper(context);
            db = dbHelper.getReadableDatabase();
            cur = db.query("user", null, "uid" + "=" + uid, null, null, null, null);

            if (cur != null) {
                // If several rows share the uid, each one overwrites the previous, so the last row
                // read is returned.
                while (cur.moveToNext()) {
                    user = new UserCompat(cur.getInt(cur.getColumnIndexOrThrow("uid")),
                            cur.getString(cur.getColumnIndexOrThrow("username")),
                            cur.getString(cur.getColumnIndexOrThrow("email")),
                            cur.getString(cur.getColumnIndexOrThrow("password")),
                            cur.getString(cur.getColumnIndexOrThrow("question")),
                            cur.getString(cur.getColumnIndexOrThrow("answer")),
                            cur.getString(cur.getColumnIndexOrThrow("setting")),
                            cur.getString(cur.getColumnIndexOrThrow("temp1")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).handleException(e);
            } else {
                AnalyticsTracker.getInstance().logError(context, "DatabaseUtils", 20, e, DeviceInfo.getInstance(context).getInfo(context));
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
            if (db != null) {
                db.close();
            }

            if (dbHelper != null) {
                dbHelper.close();
            }
        }
        return user;
    }


    /**
     * Loads period, user and note lists into the app database in one transaction, then separately
     * clears the pill database unless told to keep it. With save false, or save true while
     * keep_existing_data is off, the three tables are emptied first so the lists replace them;
     * otherwise rows are appended. Each list is cleared once its rows are written, so the caller
     * gets them back empty. Returns false only when the main part throws; pill failures are logged
     * and ignored.
     */
    public boolean replaceAllData(Context context, ArrayList<PeriodCompat> periods, ArrayList<UserCompat> users, ArrayList<NoteCompat> notes, boolean save) {
        SQLiteOpenHelper dbHelper = null;
        SQLiteDatabase db = null;
        try {
            boolean saveDB = false;
            if (save) {
                // keepExistingData is consulted only when save is true, so save false always wipes
                // the tables before inserting.
                saveDB = keepExistingData(context);
            }
            dbHelper = new DatabaseHelper(context);
            db = dbHelper.getWritableDatabase();
            // The deletes and every insert share this transaction and commit together at
            // setTransactionSuccessful and endTransaction.
            db.beginTransaction();
            //region 周期表
            if (!saveDB) {
                db.delete("period", null, null);
            }
            // Periods are stored with getSafeMensesLength(true), the same column mapping
            // updatePeriod uses.
            for (PeriodCompat period : periods) {
                ContentValues args = new ContentValues();
                args.put("menses_start", period.getMenses_start());
                args.put("menses_length", period.getSafeMensesLength(true));
                args.put("period_length", period.getPeriod_length());
                args.put("uid", period.getUid());
                args.put("pregnancy", period.isPregnancy() ? 1 : 0);
                args.put("temp1", period.toDetailString());
                db.insert("period", null, args);
                args.clear();
            }
            //endregion 周期表
            periods.clear();

            //region 用户
            if (!saveDB) {
                db.delete("user", null, null);
            }
            // User rows carry their own uid values, so a restored user keeps the uid it had.
            for (UserCompat user : users) {
                ContentValues args = new ContentValues();
                args.put("uid", user.getUid());
                args.put("answer", user.getAnswer());
                args.put("email", user.getEmail());
                args.put("password", user.getPassword());
                args.put("question", user.getQuestion());
                args.put("setting", user.getSetting());
                args.put("username", user.getUsername());
                db.insert("user", null, args);
                args.clear();
            }
            //endregion 用户
            users.clear();

            //region 日记
            if (!saveDB) {
                db.delete("note", null, null);
            }
            // Notes are inserted without _id, so SQLite assigns new row ids to restored notes.
            for (NoteCompat note : notes) {
                ContentValues args = new ContentValues();
                args.put("uid", note.getUid());
                args.put("date", note.getDate());
                args.put("intimate", note.isIntimate() ? 1 : 0);
                args.put("note", note.getNote());
                args.put("pill", note.getPills());
                args.put("temperature", note.getTemperature());
                args.put("weight", note.getWeight());
                args.put("symptoms", note.getSymptoms());
                args.put("moods", note.getMoods());
                args.put("temp1", note.getTempJson());
                db.insert("note", null, args);
                args.clear();
            }
            //endregion 日记
            notes.clear();


            // The main database is committed and closed, and both locals are nulled, before the
            // pill work reuses the same variables; the outer finally then finds them null unless
            // the pill block has reassigned them.
            db.setTransactionSuccessful();
            db.endTransaction();
            if (db != null) {
                db.close();
                db = null;
            }
            dbHelper.close();

            dbHelper = null;

            // The pill step has its own catch for both Exception and Error, so a failure there
            // never reaches the outer catch or changes the returned true.
            try {
                boolean savePill = false;
                if (save) {
                    // With save true and keep_existing_pill_data on, the pill database is not
                    // opened; otherwise its pill and pill_record tables are both emptied in one
                    // transaction.
                    savePill = keepExistingPillData(context);
                }
                if (!savePill) {
                    // PillDatabaseHelper goes into the local declared as SQLiteOpenHelper, which
                    // is why that local uses the base type.
                    dbHelper = new PillDatabaseHelper(context);
                    db = dbHelper.getWritableDatabase();
                    db.beginTransaction();
                    db.delete("pill", null, null);
                    db.delete("pill_record", null, null);
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
            } catch (Exception e) {
                AnalyticsTracker.getInstance().logError(context, "DatabaseUtils", 21, e, "");
                e.printStackTrace();
            } catch (Error e) {
                AnalyticsTracker.getInstance().logError(context, "DatabaseUtils", 22, e, "");
                e.printStackTrace();
            } finally {

                if (db != null) {
                    db.close();
                    db = null;
                }
                if (dbHelper != null) {
                    dbHelper.close();
                    dbHelper = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).handleException(e);
            } else {
                AnalyticsTracker.getInstance().logError(context, "DatabaseUtils", 23, e, DeviceInfo.getInstance(context).getInfo(context));
            }
            // Only failures before the pill step reach here; by then some of the caller's lists
            // may already be cleared.
            return false;
        } finally {
            if (db != null) {
                db.close();
                db = null;
            }
            if (dbHelper != null) {
                dbHelper.close();
            }
        }
        return true;
    }

    /**
     * Removes the user's notes, periods and user row for uid in a single transaction; pill data is
     * not touched.
     */
    public boolean deleteUserData(Context context, int uid) {
        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;
        boolean result_delete = false;
        try {
            dbHelper = new DatabaseHelper(context);
            db = dbHelper.getWritableDatabase();
            // All three deletes commit together, and result_delete becomes true only after
            // endTransaction, so an exception at any step returns false and skips the data-changed
            // flag.
            db.beginTransaction();
            db.delete("note", "uid" + "=" + uid, null);
            db.delete("period", "uid" + "=" + uid, null);
            db.delete("user", "uid" + "=" + uid, null);
            db.setTransactionSuccessful();
            db.endTransaction();
            result_delete = true;

        } catch (Exception e) {
            e.printStackTrace();
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).handleException(e);
            } else {
                AnalyticsTracker.getInstance().logError(context, "DatabaseUtils", 24, e, DeviceInfo.getInstance(context).getInfo(context));
            }
            result_delete = false;
        } finally {
            if (db != null) {
                db.close();
            }
            if (dbHelper != null) {
                dbHelper.close();
            }

        }

        if (result_delete) {
            AppSettings.setDataChanged(context, true);
        }
        return result_delete;
    }

    /**
     * Finds user rows with uid 0 and, when there are two or more, deletes every one except the
     * last the cursor returned, by _id, in a second session. The query has no ORDER BY, so the
     * kept row is the last in SQLite's returned order. Example: rows with _id 4, 7 and 9 in that
     * order delete 4 and 7 and keep 9.
     */
    public void deleteOtherUsers(Context context) {
        ArrayList<Integer> temp = new ArrayList<>();

        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;
        Cursor cur = null;
        try {
            dbHelper = new DatabaseHelper(context);
            db = dbHelper.getReadableDatabase();
            cur = db.query("user", null, "uid" + "=0", null, null, null, null);
            // getCount() > 1 leaves a single uid-0 row alone, and no uid-0 rows means the id list
            // stays empty.
            if (cur != null && cur.getCount() > 1) {
                while (cur.moveToNext()) {
                    // isLast skips only the final cursor row, so exactly one uid-0 row remains.
                    if (!cur.isLast()) {
                        temp.add(cur.getInt(cur.getColumnIndexOrThrow("_id")));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).handleException(e);
            } else {
                AnalyticsTracker.getInstance().logError(context, "DatabaseUtils", 25, e, DeviceInfo.getInstance(context).getInfo(context));
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
            if (db != null) {
                db.close();
            }

            if (dbHelper != null) {
                dbHelper.close();
            }

        }

        // The read session is fully closed before a fresh helper opens a writable one; with an
        // empty id list this still opens and commits an empty transaction.
        dbHelper = null;
        db = null;
        try {
            dbHelper = new DatabaseHelper(context);
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            // If the read failed part way, only the ids gathered before the failure are deleted.
            for (int i : temp) {
                db.delete("user", "_id" + "=" + i, null);
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).handleException(e);
            } else {
                AnalyticsTracker.getInstance().logError(context, "DatabaseUtils", 26, e, DeviceInfo.getInstance(context).getInfo(context));
            }
        } finally {
            if (db != null) {
                db.close();
            }
            if (dbHelper != null) {
                dbHelper.close();
            }

        }
    }

    /**
     * Returns {earliest, latest} timestamps over all users' period starts and note dates, both 0
     * when neither table has rows. The period minimum and maximum seed the range, then the note
     * bounds widen it. Example: periods spanning 100..500 and notes spanning 50..700 give {50,
     * 700}; with no periods the note bounds 50..700 are taken directly.
     */
    public long[] getDataRange(Context context) {
        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;
        long[] range = new long[2];
        try {
            dbHelper = new DatabaseHelper(context);
            db = dbHelper.getWritableDatabase();
            // The two reads run inside a transaction on the writable database, committed after
            // both.
            db.beginTransaction();

            Cursor cur = db.query("period", new String[]{"min(" + "menses_start" + ")", "max(" + "menses_start" + ")"}, null, null, null, null, null);
            if (cur != null && cur.getCount() > 0) {
                // An aggregate over an empty table yields one row holding NULL, which getLong
                // reads as 0, so a 0 slot means no period rows.
                while (cur.moveToNext()) {
                    //会出现空数据
                    range[0] = cur.getLong(0);
                    range[1] = cur.getLong(1);
                }
            }
            if (cur != null)
                cur.close();

            cur = db.query("note", new String[]{"min(" + "date" + ")", "max(" + "date" + ")"}, null, null, null, null, null);
            if (cur != null && cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    long temp = cur.getLong(0);
                    long temp1 = cur.getLong(1);
                    // A nonzero period minimum is only lowered by a nonzero note minimum; a zero
                    // slot takes the note value as it is, even 0.
                    if (range[0] != 0) {
                        if (temp != 0 && temp < range[0])
                            range[0] = temp;
                    } else {
                        range[0] = temp;
                    }
                    // The maximum is raised whenever the note maximum is larger; a zero slot takes
                    // the note maximum directly.
                    if (range[1] != 0) {
                        if (temp1 > range[1])
                            range[1] = temp1;
                    } else {
                        range[1] = temp1;
                    }
                }
            }
            if (cur != null)
                cur.close();
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).handleException(e);
            } else {
                AnalyticsTracker.getInstance().logError(context, "DatabaseUtils", 27, e, DeviceInfo.getInstance(context).getInfo(context));
            }
        } finally {
            if (db != null) {
                db.close();
            }

            if (dbHelper != null) {
                dbHelper.close();
            }

        }
        return range;
    }

    /**
     * Deletes the whole app database file by its name through Context.deleteDatabase and returns
     * whether it was removed.
     */
    public boolean deletePeriodDatabase(Context con) {
        return con.deleteDatabase("PC.db");
    }

    /**
     * Deletes the pill database file the same way, independent of the app database.
     */
    public boolean deletePillDatabase(Context con) {
        return con.deleteDatabase("PC_PILL.db");
    }

    /**
     * Whether a restore through replaceAllData(..., true) appends to the period, user and note rows
     * instead of replacing them (preference "keep_existing_data", off by default).
     */
    public boolean keepExistingData(Context con) {
        return AppSettings.getPreferences(con).getBoolean("keep_existing_data", false);
    }

    /**
     * Whether such a restore leaves the pill database as it is (preference
     * "keep_existing_pill_data", off by default).
     */
    public boolean keepExistingPillData(Context con) {
        return AppSettings.getPreferences(con).getBoolean("keep_existing_pill_data", false);
    }

    /**
     * True only when both the period and note tables have no rows for any user. A non-empty period
     * table returns false at once without querying notes; the finally block still closes the
     * database. An exception leaves empty at true.
     */
    public boolean isDatabaseEmpty(Context con) {
        boolean empty = true;
        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;
        try {
            dbHelper = new DatabaseHelper(con);
            db = dbHelper.getReadableDatabase();

            Cursor c3 = db.query("period", new String[]{"_id"}, null, null, null, null, null, null);
            // A null cursor takes the else branch and also returns false.
            if (c3 != null && c3.getCount() == 0) {
                c3.close();
                c3 = null;

            } else {
                if (c3 != null) {
                    c3.close();
                }
                return false;
            }
            c3 = null;

            // The note table is checked only after the period table proved empty.
            Cursor c4 = db.query("note", new String[]{"_id"}, null, null, null, null, null, null);
            if (c4 != null && c4.getCount() > 0) {
                empty = false;

            }
            if (c4 != null) {
                c4.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (con instanceof BaseActivity) {
                ((BaseActivity) con).handleException(e);
            } else {
                AnalyticsTracker.getInstance().logError(con, "DatabaseUtils", 28, e, DeviceInfo.getInstance(con).getInfo(con));
            }
        } finally {
            if (db != null) {
                db.close();
            }
            if (dbHelper != null) {
                dbHelper.close();
            }

        }

        return empty;
    }


    /**
     * 搜索
     */
    public ArrayList<NoteCompat> searchNotes(Context context, String key, int pageCount, int pageNo) {
        // Returns one page of the current user's notes matching key, newest first, each tagged
        // with a period type. Text matching covers note and pill with the key as given, lowered
        // and uppered; localized labels widen it, so a key contained in a label selects a whole
        // category, and mood or symptom names containing it add their ids as patterns. Up to
        // pageCount + 1 notes are fetched, so a size above pageCount means rows remain past this
        // page.
        ArrayList<NoteCompat> notes = new ArrayList<NoteCompat>();

        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;
        Cursor cur = null;
        try {
            dbHelper = new DatabaseHelper(context);
            db = dbHelper.getReadableDatabase();
            StringBuffer sb = new StringBuffer();

            // quotes in the search text are doubled so they stay inside the SQL literals
            String safeKey = key.replace("'", "''");

            // The user filter is ANDed with one parenthesized OR group that is closed after every
            // clause has been added.
            sb.append("" + "uid" + "=" + AppSettings.getUserId(context) + " and ");
            // escape '/' makes slash the LIKE escape character, so a slash before % or _ in the
            // key matches that character literally; example: key 50/% matches the text 50%.
            sb.append("(" + "note" + " like '%" + safeKey + "%' " + "escape '/' or " + "note" + " like '%" + safeKey.toLowerCase() + "%' " + "escape '/' or " + "note" + " like '%" + safeKey.toUpperCase() + "%' " + "escape '/' or ");
            sb.append("" + "pill" + " like '%" + safeKey + "%' " + "escape '/' or " + "pill" + " like '%" + safeKey.toLowerCase() + "%' " + "escape '/' or " + "pill" + " like '%" + safeKey.toUpperCase() + "%' " + "escape '/'");

            String keyLower = key.toLowerCase();
            // Each label is lowercased and trimmed and tested for containing the lowercased key,
            // so a few letters of a label select its category. An empty key is contained in every
            // label, so every category clause is added and '%%' matches every non-null field.
            if (context.getResources().getString(R.string.notelist_ovulation_test).toLowerCase().trim().contains(keyLower)) {
                sb.append(" or " + "temp1" + " like '%ovulation_test%'");
            }
            if (context.getResources().getString(R.string.result_position).toLowerCase().trim().contains(keyLower)) {
                // These patterns look inside the JSON text stored in temp1: the positive label
                // adds rows whose ovulation_test value is 1 and the negative label rows whose
                // value is -1.
                sb.append(" or " + "temp1" + " like '%ovulation_test\":1%'");
            }
            if (context.getResources().getString(R.string.result_negative).toLowerCase().trim().contains(keyLower)) {
                sb.append(" or " + "temp1" + " like '%ovulation_test\":-1%'");
            }
            if (context.getResources().getString(R.string.notelist_pill).toLowerCase().trim().contains(keyLower)) {
                // The pill label matches any note with a non-empty pill column, whatever the pill
                // text says.
                sb.append(" or " + "pill" + " <> ''");
            }

            if (context.getResources().getString(R.string.notelist_note).toLowerCase().trim().contains(keyLower)) {
                sb.append(" or " + "note" + " <> ''");
            }

            if (context.getResources().getString(R.string.notelist_mood).toLowerCase().trim().contains(keyLower)) {
                // A moods value of just '#' counts as no mood, so it is excluded from the any-mood
                // clause.
                sb.append(" or (" + "moods" + " <> '' and " + "moods" + " <> '#')");
            }

            // getMoodMap supplies id-to-name pairs, and every mood whose name contains the key
            // adds its id patterns.
            LinkedHashMap<Integer, String> mLocMoodMap = AppSettings.DateUtils.getMoodMap(context, "");
            for (Integer moodId : mLocMoodMap.keySet()) {
                if (mLocMoodMap.get(moodId).toLowerCase().trim().contains(keyLower)) {
                    // The three patterns find the id followed by a comma inside the list, right
                    // after a leading '#', or at the very start. Example: mood id 3 matches
                    // '#3,5,', '1,3,' and '3,' but not '13,'.
                    sb.append(" or " + "moods" + " like '%," + moodId + ",%'");
                    sb.append(" or " + "moods" + " like '#" + moodId + ",%'");
                    sb.append(" or " + "moods" + " like '" + moodId + ",%'");
                }
            }

            if (context.getResources().getString(R.string.notelist_symptom).toLowerCase().trim().contains(keyLower)) {
                sb.append(" or " + "symptoms" + " <> ''");
            }

            LinkedHashMap<Integer, String> mLocSymptomMap = AppSettings.DateUtils.getSymptomMap(context, "");
            for (Integer sId : mLocSymptomMap.keySet()) {
                if (mLocSymptomMap.get(sId).toLowerCase().trim().contains(keyLower)) {
                    // Symptom ids are followed by a colon, at the start or after '#'. Example: id
                    // 2 matches '2:1' and '4:3#2:1' but not '12:1'.
                    sb.append(" or " + "symptoms" + " like '%#" + sId + ":%'");
                    sb.append(" or " + "symptoms" + " like '" + sId + ":%'");
                }
            }

            sb.append(")");

            System.out.println(sb.toString());
            // The order text carries LIMIT offset,count with pages numbered from 1: page 1 with
            // pageCount 20 gives limit 0,21, page 2 gives limit 20,21.
            cur = db.query("note", null, sb.toString(), null,
                    null, null, "date" + " desc limit " + (pageNo - 1) * pageCount + "," + (pageCount + 1));
            if (cur != null) {
                while (cur.moveToNext()) {
                    int iD = cur.getInt(cur.getColumnIndex("_id"));
                    int note_UID = cur.getInt(cur.getColumnIndex("uid"));
                    long date = cur.getLong(cur.getColumnIndex("date"));
                    boolean intimate = cur.getInt(cur.getColumnIndex("intimate")) == 1;
                    String note = cur.getString(cur.getColumnIndex("note"));
                    String pill = cur.getString(cur.getColumnIndex("pill"));
                    double temperature = cur.getDouble(cur.getColumnIndex("temperature"));
                    double weight = cur.getDouble(cur.getColumnIndex("weight"));
                    String symptoms = cur.getString(cur.getColumnIndex("symptoms"));
                    String moods = cur.getString(cur.getColumnIndex("moods"));
                    String temp1 = cur.getString(cur.getColumnIndex("temp1"));
                    NoteCompat n = new NoteCompat(iD, note_UID, date, intimate, note, pill, temperature, weight, symptoms, moods, temp1);
                    notes.add(n);
                }

                // Notes are in descending date order, so the last gives the lower and the first
                // the upper bound for loading the stored periods in one call.
                if (notes.size() > 0) {
                    ArrayList<PeriodCompat> periods = AppSettings.DateUtils.getPeriods(context, notes.get(notes.size() - 1).getDate(), notes.get(0).getDate());
                    for (NoteCompat n : notes) {
                        // Only notes whose period type is below 3 are retagged. Type 1 is set when
                        // the date lies within a stored period from its start to start plus the
                        // absolute length in days, both ends inclusive; example: start S with
                        // length 5 covers S through S plus 5 days.
                        if (n.getPeriodType() < 3) {
                            boolean in_real_period = false;
                            for (int i = 0; i < periods.size(); i++) {
                                long top = periods.get(i).getMenses_start();
                                long bottom = periods.get(i).getMenses_start() + Math.abs(periods.get(i).getSafeMensesLength(true)) * 24 * 60 * 60 * 1000;
                                if (n.getDate() >= top && n.getDate() <= bottom) {
                                    in_real_period = true;
                                    n.setPeriodType(1);
                                    break;
                                }
                            }
                            // Otherwise the prediction projects forward from the first entry of
                            // AppSettings.periods, and a note in a projected window gets type
                            // 2.
                            if (!in_real_period && AppSettings.periods.size() > 0) {
                                long normal = AppSettings.DateUtils.startOfDay(AppSettings.periods.get(0).getMenses_start());
                                long normal_menses_interval = AppSettings.periods.get(0).getPeriod_length() * 24 * 60 * 60 * 1000L;
                                int period_corr = AppSettings.DateUtils.getPeriodLength(context);

                                if (normal_menses_interval > 0 && n.getDate() >= normal + normal_menses_interval) {
                                    // Example: period_length 28 and period_corr 5 with a note 30
                                    // days after normal: 30 divided by 28 leaves one whole cycle,
                                    // so the window runs from day 28 to before day 28 + 6 = 34,
                                    // and day 30 gets type 2; day 40 is past day 34 and keeps its
                                    // type. Notes less than one interval after normal are never
                                    // tagged.
                                    long pre_menses_time = normal + ((n.getDate() - normal) / normal_menses_interval) * normal_menses_interval + (period_corr + 1) * 24 * 60 * 60 * 1000;
                                    if (n.getDate() < pre_menses_time) {
                                        n.setPeriodType(2);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).handleException(e);
            } else {
                AnalyticsTracker.getInstance().logError(context, "DatabaseUtils", 29, e, DeviceInfo.getInstance(context).getInfo(context));
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
            if (db != null) {
                db.close();
            }
            if (dbHelper != null) {
                dbHelper.close();
            }
        }

        return notes;
    }

    /**
     * Opens the app database readable and then writable, closing each, and returns false only when
     * an open throws with a message not containing "database is locked"; such failures are logged,
     * nothing goes to BaseActivity, and no exception leaves the method.
     */
    public boolean isDatabaseOk(Context context) {
        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;
        boolean pending = true;
        try {
            dbHelper = new DatabaseHelper(context);
            db = dbHelper.getReadableDatabase();
            if (db != null) {
                db.close();
                db = null;
            }
            // Both modes are opened on purpose, since a readable open alone can succeed where a
            // writable one cannot.
            db = dbHelper.getWritableDatabase();
            if (db != null) {
                db.close();
                db = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // a locked database still counts as usable
            if (!("" + e.getMessage()).contains("database is locked")) {
                AnalyticsTracker.getInstance().logError(context, "DatabaseUtils", 30, e, "");
                pending = false;
            }
        } finally {
            if (db != null) {
                db.close();
                db = null;
            }
            if (dbHelper != null) {
                dbHelper.close();
            }
        }
        return pending;
    }

    /**
     * True when the period table holds any row of any user; a failure leaves false.
     */
    public boolean hasPeriods(Context context) {
        boolean has = false;
        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;
        Cursor cur = null;
        try {
            dbHelper = new DatabaseHelper(context);
            db = dbHelper.getReadableDatabase();
            cur = db.query("period", null, null, null, null, null, null, null);
            if (cur != null && cur.getCount() > 0) {
                has = true;
            }
            // The cursor is closed and nulled inside try so the finally block does not close it a
            // second time.
            if (cur != null) {
                cur.close();
                cur = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).handleException(e);
            } else {
                AnalyticsTracker.getInstance().logError(context, "DatabaseUtils", 31, e, DeviceInfo.getInstance(context).getInfo(context));
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
            if (db != null) {
                db.close();
            }
            if (dbHelper != null) {
                dbHelper.close();
            }
        }
        return has;
    }

    /**
     * Returns one page of days with content, newest first, mixing period starts and notes. A paged
     * distinct union of qualifying note dates and the user's period starts fixes a time span; then
     * every period and qualifying note in that span is loaded, period starts become placeholder
     * notes with id -1 marked as period records, and a note with the same date replaces its
     * placeholder. The merged list is sorted descending and given period types as in searchNotes.
     */
    public ArrayList<NoteCompat> queryRecentRecords(Context context, int pageCount, int pageNo) {
        ArrayList<NoteCompat> notes = new ArrayList<NoteCompat>();

        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;
        Cursor cur = null;
        try {
            //1、拿到有数据的那些天
            String selection = "uid" + "=" + AppSettings.getUserId(context) + " and (";

            // A note qualifies when it has note text, a pill, ovulation test data, symptoms, moods
            // or the intimate flag; the same selection is reused for the second note query so both
            // passes agree.
            selection += "note" + " <> '" + "'";
            selection += " or " + "pill" + " <> '" + "'";
            selection += " or " + "temp1" + " like '%" + "ovulation_test" + "%'";
            selection += " or " + "symptoms" + " <> '" + "'";
            selection += " or " + "moods" + " <> '" + "'";
            selection += " or " + "intimate" + " = 1";
            selection += ")";
            dbHelper = new DatabaseHelper(context);
            db = dbHelper.getReadableDatabase();
            // distinct is true over the subquery, so a note and a period start at the very same
            // millisecond count once. The limit is offset,count with pageCount + 1 rows; example:
            // pageNo 2, pageCount 10 gives 10,11.
            cur = db.query(true, "(select " + "date" + " as 'time' from " + "note" + " where " + selection + " union all select " + "menses_start" + " as 'time' from " + "period" + " where " + "uid" + " = " + AppSettings.getUserId(context) + ")", null, null, null, null, null, "time desc", (pageNo - 1) * pageCount + "," + (pageCount + 1));
            ArrayList<Long> dates = new ArrayList<Long>();
            if (cur != null) {
                while (cur.moveToNext()) {
                    long date = cur.getLong(cur.getColumnIndex("time"));
                    dates.add(date);
                }
                cur.close();
                cur = null;
            }

            //2、获得该时段所有日记和经期
            if (dates.size() > 0) {
                // dates is descending, so its first entry is the span's upper end and its last the
                // lower end. Everything between them is loaded, so the final list is not capped at
                // pageCount + 1.
                long max = dates.get(0);
                long min = dates.get(dates.size() - 1);
                String[] columns = new String[]{"menses_start", "uid", "temp1"};
                String periodSelection = "uid" + "=" + AppSettings.getUserId(context) + " and " + "menses_start" + " >= " + min + " and " + "menses_start" + " <= " + max;
                cur = db.query("period", columns, periodSelection, null, null, null, "menses_start" + " desc");
                if (cur != null) {
                    while (cur.moveToNext()) {
                        String temp1 = cur.getString(cur.getColumnIndex("temp1"));
                        NoteCompat period_note = null;
                        // When temp1 holds JSON with a non-empty date_str, the placeholder takes
                        // the date parseDate gives for that string instead of the raw
                        // menses_start; invalid JSON is printed and the raw start is used.
                        if (temp1 != null && temp1.startsWith("{")) {
                            try {
                                JSONObject json = new JSONObject(temp1);
                                String date_str = json.optString("date_str", "");
                                if (!date_str.equals("")) {
                                    int uid = cur.getInt(cur.getColumnIndex("uid"));
                                    long date = AppSettings.DateUtils.parseDate(date_str);
                                    period_note = new NoteCompat(-1, uid, date, false, "", "", 0, 0, "", "", "");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Placeholders carry no content, id -1 and intimate false, so they can be
                        // told apart from stored notes, whose ids come from _id.
                        if (period_note == null) {
                            int uid = cur.getInt(cur.getColumnIndex("uid"));
                            long date = cur.getLong(cur.getColumnIndex("menses_start"));
                            period_note = new NoteCompat(-1, uid, date, false, "", "", 0, 0, "", "", "");
                        }
                        // The period-record flag is what marks these entries as period starts
                        // rather than notes in the returned list.
                        period_note.setPeriodRecord(true);
                        notes.add(period_note);
                    }

                    cur.close();
                    cur = null;
                }

                // The span bounds are inclusive, and the stored date column is filtered here even
                // though the date used for each note may come from date_str below.
                cur = db.query("note", null, selection + " and " + "date" + " >= " + min + " and " + "date" + " <= " + max, null, null, null, "date" + " desc");
                if (cur != null) {
                    while (cur.moveToNext()) {
                        long date = -1;
                        String temp1 = cur.getString(cur.getColumnIndex("temp1"));
                        // As for periods, a non-empty date_str in the JSON overrides the stored
                        // date, which only fills in when date is still -1.
                        if (temp1 != null && temp1.startsWith("{")) {
                            try {
                                JSONObject json = new JSONObject(temp1);
                                String date_str = json.optString("date_str", "");
                                if (!date_str.equals("")) {
                                    date = AppSettings.DateUtils.parseDate(date_str);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        if (date == -1) {
                            date = cur.getLong(cur.getColumnIndex("date"));
                        }

                        //排除同一天的经期note
                        NoteCompat period_note = null;
                        // A placeholder matches only with id -1 and exactly the same date value,
                        // and only the first match is removed. Example: a period and a note dated
                        // by the same date_str coincide and the placeholder is dropped, while a
                        // raw date a few milliseconds apart keeps both.
                        for (NoteCompat pn : notes) {
                            if (pn.getId() == -1 && pn.getDate() == date) {
                                period_note = pn;
                                break;
                            }
                        }
                        if (period_note != null) {
                            notes.remove(period_note);
                        }

                        int iD = cur.getInt(cur.getColumnIndex("_id"));
                        int note_UID = cur.getInt(cur.getColumnIndex("uid"));
                        boolean intimate = cur.getInt(cur.getColumnIndex("intimate")) == 1;
                        String note = cur.getString(cur.getColumnIndex("note"));
                        String pill = cur.getString(cur.getColumnIndex("pill"));
                        double temperature = cur.getDouble(cur.getColumnIndex("temperature"));
                        double weight = cur.getDouble(cur.getColumnIndex("weight"));
                        String symptoms = cur.getString(cur.getColumnIndex("symptoms"));
                        String moods = cur.getString(cur.getColumnIndex("moods"));
                        // The note is built with the possibly date_str-derived date, not the raw
                        // column value.
                        NoteCompat n = new NoteCompat(iD, note_UID, date, intimate, note, pill, temperature, weight, symptoms, moods, temp1);
                        notes.add(n);
                    }
                }

                // Sorts by date descending; Collections.sort is stable, so entries with equal
                // dates keep their insertion order, placeholders before notes.
                Collections.sort(notes, new Comparator<NoteCompat>() {
                    @Override
                    public int compare(NoteCompat p1, NoteCompat p2) {
                        if (p1.getDate() < p2.getDate()) {
                            return 1;
                        } else if (p1.getDate() > p2.getDate()) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }
                });

                if (notes.size() > 0) {
                    // The same period typing as in searchNotes runs over the merged list,
                    // placeholders included.
                    ArrayList<PeriodCompat> periods = AppSettings.DateUtils.getPeriods(context, notes.get(notes.size() - 1).getDate(), notes.get(0).getDate());
                    for (NoteCompat n : notes) {
                        if (n.getPeriodType() < 3) {
                            boolean in_real_period = false;
                            for (int i = 0; i < periods.size(); i++) {
                                long top = periods.get(i).getMenses_start();
                                long bottom = periods.get(i).getMenses_start() + Math.abs(periods.get(i).getSafeMensesLength(true)) * 24 * 60 * 60 * 1000;
                                if (n.getDate() >= top && n.getDate() <= bottom) {
                                    in_real_period = true;
                                    n.setPeriodType(1);
                                    break;
                                }
                            }
                            if (!in_real_period && AppSettings.periods.size() > 0) {
                                long normal = AppSettings.DateUtils.startOfDay(AppSettings.periods.get(0).getMenses_start());
                                long normal_menses_interval = AppSettings.periods.get(0).getPeriod_length() * 24 * 60 * 60 * 1000L;
                                int period_corr = AppSettings.DateUtils.getPeriodLength(context);

                                if (normal_menses_interval > 0 && n.getDate() >= normal + normal_menses_interval) {
                                    long pre_menses_time = normal + ((n.getDate() - normal) / normal_menses_interval) * normal_menses_interval + (period_corr + 1) * 24 * 60 * 60 * 1000;
                                    if (n.getDate() < pre_menses_time) {
                                        n.setPeriodType(2);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).handleException(e);
            } else {
                AnalyticsTracker.getInstance().logError(context, "DatabaseUtils", 32, e, DeviceInfo.getInstance(context).getInfo(context));
            }
        } finally {
            if (cur != null) {
                cur.close();
                cur = null;
            }

            if (db != null) {
                db.close();
            }

            if (dbHelper != null) {
                dbHelper.close();
            }
        }

        return notes;
    }


    /**
     * Returns [count, total] from the current user's notes dated up to now in ascending order.
     * Counting starts at the first note whose organsm value is 1 or 2, which adds to total and,
     * for 2, to count; after that total counts intimate notes and count counts organsm 2 notes
     * whatever the intimate flag. Example: notes (0, intimate), (1, intimate), (2, intimate), (2,
     * not intimate) give count 2, total 2. A failure resets both to 0.
     */
    public synchronized ArrayList<Integer> getIntercourseCounts(Context context) {
        ArrayList<Integer> stats = new ArrayList<Integer>();
        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;
        Cursor cur = null;
        int count = 0;
        int total = 0;
        try {
            dbHelper = new DatabaseHelper(context);
            db = dbHelper.getReadableDatabase();
            // Only date, intimate and temp1 are read, and notes dated after the current time are
            // excluded.
            cur = db.query("note", new String[]{"date", "intimate", "temp1"}, "uid" + " = " + AppSettings.getUserId(context) + " and " + "date" + " <= " + System.currentTimeMillis(), null, null, null, "date" + " asc");
            if (cur != null) {
                // counting starts at the first record with an organsm value of 1 or 2
                boolean temp_get_earliest = false;
                while (cur.moveToNext()) {
                    long date = cur.getLong(cur.getColumnIndex("date"));
                    boolean intimate = cur.getInt(cur.getColumnIndex("intimate")) == 1;
                    String note_temp = cur.getString(cur.getColumnIndex("temp1"));

                    int organism_tester = 0;
                    // A null, empty or "null" temp1 counts as organsm 0; invalid JSON is logged
                    // and also leaves 0.
                    if (note_temp != null && !(note_temp.equals("") || note_temp.equals("null"))) {
                        try {
                            JSONObject obj = new JSONObject(note_temp);
                            organism_tester = obj.optInt("organsm", 0);
                        } catch (JSONException e) {
                            AnalyticsTracker.getInstance().logError(context, "DatabaseUtils", 33, e, "");
                            e.printStackTrace();
                        }
                    }

                    // Once started, total follows the intimate flag while count follows organsm 2
                    // on its own.
                    if (temp_get_earliest) {
                        if (intimate) {
                            total++;
                        }
                        if (organism_tester == 2) {
                            count++;
                        }
                    } else if (organism_tester == 2 || organism_tester == 1) {
                        if (organism_tester == 2) {
                            count++;
                        }
                        total++;
                        System.out.println("=getOrgPercent=" + AppSettings.DateUtils.formatDate(date));
                        temp_get_earliest = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).handleException(e);
            } else {
                AnalyticsTracker.getInstance().logError(context, "DatabaseUtils", 34, e, DeviceInfo.getInstance(context).getInfo(context));
            }
            count = 0;
            total = 0;
        } finally {
            if (cur != null) {
                cur.close();
            }

            if (db != null) {
                db.close();
            }
            if (dbHelper != null) {
                dbHelper.close();
            }
        }

        stats.add(count);
        stats.add(total);

        System.out.println("=getOrgPercent=count=" + count);
        System.out.println("=getOrgPercent=total=" + total);

        return stats;
    }


    /**
     * Returns [accurate_per_day, accurate_org], each an average gap in days or -1 when nothing
     * qualifies. Over the current user's notes up to now, four spans run from a first qualifying
     * intimate note to today: any intimate note, intimate with organsm 2, and both again limited
     * to the last 30 days. Each span's gap is its day count divided by the qualifying notes from
     * that first one on, rounded half up.
     */
    public synchronized ArrayList<Integer> getIntercourseFrequency(Context context) {
        ArrayList<Integer> stats = new ArrayList<Integer>();
        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;
        Cursor cur = null;
        int dayTotal = 0;
        int dayCounter = 0;
        int dayTotal_org = 0;
        int dayCounter_org = 0;
        int dayTotal_30 = 0;
        int dayCounter_30 = 0;
        int dayTotal_org_30 = 0;
        int dayCounter_org_30 = 0;
        try {
            ArrayList<Integer> organismList = new ArrayList<Integer>();

            dbHelper = new DatabaseHelper(context);
            db = dbHelper.getReadableDatabase();

            // temp_time marks the start of the 30-day window that the two recent measures use.
            long temp_time = AppSettings.DateUtils.addDays(System.currentTimeMillis(), -30);
            cur = db.query("note", new String[]{"date", "intimate", "temp1"}, "uid" + " = " + AppSettings.getUserId(context) + " and " + "date" + " <= " + System.currentTimeMillis(), null, null, null, "date" + " asc");
            if (cur != null) {
                boolean temp_get_earliest = false;
                boolean temp_get_earliest_org = false;
                boolean temp_get_earliest_30 = false;
                boolean temp_get_earliest_org_30 = false;
                while (cur.moveToNext()) {
                    long date = cur.getLong(cur.getColumnIndex("date"));
                    boolean intimate = cur.getInt(cur.getColumnIndex("intimate")) == 1;
                    String note_temp = cur.getString(cur.getColumnIndex("temp1"));

                    int organism_tester = 0;
                    if (note_temp != null && !(note_temp.equals("") || note_temp.equals("null"))) {
                        try {
                            JSONObject obj = new JSONObject(note_temp);
                            organism_tester = obj.optInt("organsm", 0);
                        } catch (JSONException e) {
                            AnalyticsTracker.getInstance().logError(context, "DatabaseUtils", 35, e, "");
                            e.printStackTrace();
                        }
                    }

                    // Notes without the intimate flag are skipped by all four measures, whatever
                    // their organsm value.
                    if (intimate) {
                        // days from the first matching record until now
                        if (!temp_get_earliest) {
                            // Each span counts days inclusively; example: if daysBetween gives 9
                            // for the first intimate note, the span is 10 days.
                            dayTotal = AppSettings.DateUtils.daysBetween(date, System.currentTimeMillis()) + 1;
                            temp_get_earliest = true;
                        }
                        if (!temp_get_earliest_org && organism_tester == 2) {
                            dayTotal_org = AppSettings.DateUtils.daysBetween(date, System.currentTimeMillis()) + 1;
                            temp_get_earliest_org = true;
                        }
                        if (!temp_get_earliest_30 && date >= temp_time) {
                            dayTotal_30 = AppSettings.DateUtils.daysBetween(date, System.currentTimeMillis()) + 1;
                            temp_get_earliest_30 = true;
                        }
                        if (!temp_get_earliest_org_30 && date >= temp_time && organism_tester == 2) {
                            dayTotal_org_30 = AppSettings.DateUtils.daysBetween(date, System.currentTimeMillis()) + 1;
                            temp_get_earliest_org_30 = true;
                        }

                        // number of matching records since then
                        if (temp_get_earliest) {
                            dayCounter++;
                        }
                        if (temp_get_earliest_org && organism_tester == 2) {
                            dayCounter_org++;
                        }
                        if (temp_get_earliest_30) {
                            dayCounter_30++;
                        }
                        if (temp_get_earliest_org_30 && organism_tester == 2) {
                            dayCounter_org_30++;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).handleException(e);
            } else {
                AnalyticsTracker.getInstance().logError(context, "DatabaseUtils", 36, e, DeviceInfo.getInstance(context).getInfo(context));
            }
            // On failure the all-time counters are zeroed, which makes both all-time results -1.
            dayCounter = 0;
            dayCounter_org = 0;
            dayTotal = 0;
            dayTotal_org = 0;
        } finally {
            if (cur != null) {
                cur.close();
            }

            if (db != null) {
                db.close();
            }
            if (dbHelper != null) {
                dbHelper.close();
            }
        }


        //intimate
        int accurate_per_day = -1;
        if (dayCounter != 0) {
            // Example: a span of 10 days over 4 notes is 2.5 as a float, which rounds half up to
            // 3.
            accurate_per_day = new BigDecimal((float) dayTotal / (float) dayCounter).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
        }
        int recent_per_day = -1;
        if (dayCounter_30 != 0) {
            // A single note in the last 30 days gives a fixed 30 instead of its span divided by 1.
            if (dayCounter_30 == 1) {
                recent_per_day = 30;
            } else {
                recent_per_day = new BigDecimal((float) dayTotal_30 / (float) dayCounter_30).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            }
        }
        if (accurate_per_day != -1) {
            if (recent_per_day != -1) {
                // The all-time gap is capped by the recent one: all-time 12 with recent 4 gives 4,
                // while all-time 3 with recent 30 keeps 3.
                if (accurate_per_day > recent_per_day) {
                    accurate_per_day = recent_per_day;
                }
            }
        }


        //organsm
        int accurate_org = -1;
        // The organsm gap follows the same rules, including the fixed 30 for a single recent note
        // and the cap by the recent value.
        if (dayCounter_org != 0) {
            accurate_org = new BigDecimal((float) dayTotal_org / (float) dayCounter_org).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
        }
        int recent_org = -1;
        if (dayCounter_org_30 != 0) {
            if (dayCounter_org_30 == 1) {
                recent_org = 30;
            } else {
                recent_org = new BigDecimal((float) dayTotal_org_30 / (float) dayCounter_org_30).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            }
        }
        if (accurate_org != -1) {
            if (recent_org != -1) {
                if (accurate_org > recent_org) {
                    accurate_org = recent_org;
                }
            }
        }

        // Callers read index 0 as the intercourse gap and index 1 as the organsm gap.
        stats.add(accurate_per_day);
        stats.add(accurate_org);

        return stats;
    }


}
