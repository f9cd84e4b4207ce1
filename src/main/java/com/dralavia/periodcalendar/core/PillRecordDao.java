package com.dralavia.periodcalendar.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dralavia.periodcalendar.model_compat.AlertSetting;
import com.dralavia.periodcalendar.notification.PillCacheManager;
import com.dralavia.periodcalendar.pill.Pill;
import com.dralavia.periodcalendar.pill.PillBirthControl;
import com.dralavia.periodcalendar.pill.PillInjection;
import com.dralavia.periodcalendar.pill.PillPatch;
import com.dralavia.periodcalendar.pill.PillVRing;
import com.dralavia.periodcalendar.pill.PillRecord;
import com.dralavia.periodcalendar.util.AnalyticsTracker;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * DAO of PC_PILL.db: the pills of each user (table pill) and their day records (table
 * pill_record). Every method opens and closes its own PillDatabaseHelper and only logs errors.
 * AppSettings.PillDao holds the shared instance; getPills(context, uid) keeps the list it returns,
 * so callers may add to it and write it back with savePills.
 */
public class PillRecordDao {

    private ArrayList<Pill> pills = new ArrayList<>();

    /**
     * The pill with this id, or null when there is none. With reminderOnly it is null too when the
     * pill's reminder is not on (notification switch other than 1).
     */
    public Pill getPill(Context context, long id, boolean reminderOnly) {
        ArrayList<Pill> list = queryPills(context, "_id=?" + (reminderOnly ? " AND notification_switch=1" : ""),
                new String[]{String.valueOf(id)});
        return list.size() > 0 ? list.get(0) : null;
    }

    /**
     * The user's pills, discarded ones (notification switch 2) left out. The list is kept for
     * savePills.
     */
    public ArrayList<Pill> getPills(Context context, long uid) {
        pills = getPills(context, uid, false);
        return pills;
    }

    /**
     * The user's pills in insertion order; with reminderOnly only those whose reminder is on.
     */
    public ArrayList<Pill> getPills(Context context, long uid, boolean reminderOnly) {
        return queryPills(context, "uid=? AND " + (reminderOnly ? "notification_switch=1" : "notification_switch<>2"),
                new String[]{String.valueOf(uid)});
    }

    /**
     * Writes back every pill of the list the last getPills(context, uid) returned; new pills (id 0)
     * are inserted.
     */
    public void savePills(Context context) {
        for (int i = 0; i < pills.size(); i++) {
            writePill(context, pills.get(i));
        }
        PillCacheManager.getInstance().refreshPillCache(context, true);
    }

    /**
     * Writes the pill's row (a pill with id 0 is inserted and gets its new id), then reschedules
     * the pill alarms so a changed reminder takes effect today.
     */
    public void updatePill(Context context, Pill pill) {
        writePill(context, pill);
        PillCacheManager.getInstance().refreshPillCache(context, true);
    }

    private void writePill(Context context, Pill pill) {
        PillDatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;
        try {
            ContentValues values = new ContentValues();
            JSONObject row = pill.toJson();
            Iterator<String> keys = row.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = row.get(key);
                if (key.equals("_id")) {
                    continue;
                }
                if (value instanceof Number) {
                    values.put(key, ((Number) value).longValue());
                } else {
                    values.put(key, String.valueOf(value));
                }
            }
            dbHelper = new PillDatabaseHelper(context);
            db = dbHelper.getWritableDatabase();
            if (pill.getId() == 0) {
                pill.setId(db.insert("pill", null, values));
            } else {
                db.update("pill", values, "_id=?", new String[]{String.valueOf(pill.getId())});
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(context, "PillRecordDao", 0, e, "");
            e.printStackTrace();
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
     * Stores the birth-control settings in the pill's JSON and writes the pill.
     */
    public void savePill(Context context, PillBirthControl pillBirthControl) {
        pillBirthControl.getPill().loadFromJson(context, pillBirthControl.toTypeJson());
        updatePill(context, pillBirthControl.getPill());
    }

    /**
     * Stores the injection settings in the pill's JSON and writes the pill.
     */
    public void savePill(Context context, PillInjection pillInjection) {
        pillInjection.getPill().loadFromJson(context, pillInjection.toTypeJson());
        updatePill(context, pillInjection.getPill());
    }

    /**
     * Stores the ring settings in the pill's JSON and writes the pill.
     */
    public void savePill(Context context, PillVRing pillVRing) {
        pillVRing.getPill().loadFromJson(context, pillVRing.toTypeJson());
        updatePill(context, pillVRing.getPill());
    }

    /**
     * Stores the patch settings in the pill's JSON and writes the pill.
     */
    public void savePill(Context context, PillPatch pillPatch) {
        pillPatch.getPill().loadFromJson(context, pillPatch.toTypeJson());
        updatePill(context, pillPatch.getPill());
    }

    public void updatePillName(Context context, String name, long id) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        updateRow(context, values, id);
        for (int i = 0; i < pills.size(); i++) {
            if (pills.get(i).getId() == id) {
                pills.get(i).setName(name);
            }
        }
    }

    /**
     * Sets the notification switch: 0 reminder off, 1 on, 2 discarded.
     */
    public void setPillStatus(Context context, long id, int status) {
        ContentValues values = new ContentValues();
        values.put("notification_switch", status);
        updateRow(context, values, id);
        for (int i = 0; i < pills.size(); i++) {
            if (pills.get(i).getId() == id) {
                pills.get(i).setNotificationSwitch(status);
            }
        }
    }

    /**
     * Deletes the pill and its records.
     */
    public void deletePill(Context context, long id) {
        PillDatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;
        try {
            dbHelper = new PillDatabaseHelper(context);
            db = dbHelper.getWritableDatabase();
            db.delete("pill", "_id=?", new String[]{String.valueOf(id)});
            db.delete("pill_record", "pill_id=?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(context, "PillRecordDao", 1, e, "");
            e.printStackTrace();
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
     * The alert setting a new pill starts with: the default sound and vibration.
     */
    public AlertSetting createAlertSetting(Context context, Pill pill) {
        return new AlertSetting(context, true);
    }

    /**
     * The pill's records, by date, newest first when newestFirst is true.
     */
    public ArrayList<PillRecord> getRecords(Context context, long pillId, boolean newestFirst) {
        ArrayList<PillRecord> records = new ArrayList<>();
        PillDatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;
        Cursor cur = null;
        try {
            dbHelper = new PillDatabaseHelper(context);
            db = dbHelper.getReadableDatabase();
            cur = db.query("pill_record", null, "pill_id=?", new String[]{String.valueOf(pillId)}, null, null,
                    newestFirst ? "date desc" : "date asc");
            while (cur.moveToNext()) {
                PillRecord record = new PillRecord();
                record.setPillId(cur.getLong(cur.getColumnIndex("pill_id")));
                record.setStatus(cur.getInt(cur.getColumnIndex("status")));
                record.setDate(cur.getLong(cur.getColumnIndex("date")));
                records.add(record);
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(context, "PillRecordDao", 2, e, "");
            e.printStackTrace();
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
        return records;
    }

    /**
     * Records the pill as taken (or the ring as inserted or removed) on the record's date,
     * replacing an earlier record of that day.
     */
    public void recordTaken(Context context, PillRecord record) {
        recordSkipped(context, record);
        PillDatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;
        try {
            ContentValues values = new ContentValues();
            values.put("pill_id", record.getPillId());
            values.put("status", record.getStatus());
            values.put("date", record.getDate());
            dbHelper = new PillDatabaseHelper(context);
            db = dbHelper.getWritableDatabase();
            db.insert("pill_record", null, values);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(context, "PillRecordDao", 3, e, "");
            e.printStackTrace();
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
     * Undoes a take: removes the pill's record of the record's date.
     */
    public void recordSkipped(Context context, PillRecord record) {
        PillDatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;
        try {
            dbHelper = new PillDatabaseHelper(context);
            db = dbHelper.getWritableDatabase();
            db.delete("pill_record", "pill_id=? AND date=?",
                    new String[]{String.valueOf(record.getPillId()), String.valueOf(record.getDate())});
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(context, "PillRecordDao", 4, e, "");
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
            if (dbHelper != null) {
                dbHelper.close();
            }
        }
    }

    private void updateRow(Context context, ContentValues values, long id) {
        PillDatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;
        try {
            dbHelper = new PillDatabaseHelper(context);
            db = dbHelper.getWritableDatabase();
            db.update("pill", values, "_id=?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(context, "PillRecordDao", 5, e, "");
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
            if (dbHelper != null) {
                dbHelper.close();
            }
        }
    }

    private ArrayList<Pill> queryPills(Context context, String selection, String[] selectionArgs) {
        ArrayList<Pill> list = new ArrayList<>();
        PillDatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;
        Cursor cur = null;
        try {
            dbHelper = new PillDatabaseHelper(context);
            db = dbHelper.getReadableDatabase();
            cur = db.query("pill", null, selection, selectionArgs, null, null, "_id asc");
            while (cur.moveToNext()) {
                Pill pill = new Pill();
                pill.setId(cur.getLong(cur.getColumnIndex("_id")));
                pill.setUid(cur.getLong(cur.getColumnIndex("uid")));
                pill.setName(cur.getString(cur.getColumnIndex("name")));
                pill.setClassify(cur.getInt(cur.getColumnIndex("classify")));
                pill.setDate(cur.getLong(cur.getColumnIndex("date")));
                pill.setMemo(cur.getString(cur.getColumnIndex("memo")));
                pill.setExtensionJson(cur.getString(cur.getColumnIndex("pill_extension_json")));
                pill.setNotificationSwitch(cur.getInt(cur.getColumnIndex("notification_switch")));
                pill.setStartDate(cur.getLong(cur.getColumnIndex("start_date")));
                pill.setEndDate(cur.getLong(cur.getColumnIndex("end_date")));
                pill.setPillType(cur.getInt(cur.getColumnIndex("pill_type")));
                // Last, because an empty JSON gives a new pill its defaults (start today, the
                // current time, the default alert setting).
                pill.loadFromJson(context, cur.getString(cur.getColumnIndex("pill_type_json")));
                list.add(pill);
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(context, "PillRecordDao", 6, e, "");
            e.printStackTrace();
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
        return list;
    }
}
