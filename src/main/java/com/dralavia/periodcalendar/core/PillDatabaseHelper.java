package com.dralavia.periodcalendar.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The pill database PC_PILL.db, kept apart from PC.db. Table pill holds one row per medicine, with
 * the columns named as in Pill.toJson(); table pill_record holds the take, insert and remove
 * records of each pill. DatabaseUtils.replaceAllData empties both tables on a restore.
 */
public class PillDatabaseHelper extends SQLiteOpenHelper {

    public PillDatabaseHelper(Context context) {
        super(context, "PC_PILL.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS pill (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER,"
                + " name TEXT, classify INTEGER, date INTEGER, memo TEXT, pill_extension_json TEXT,"
                + " notification_switch INTEGER, start_date INTEGER, end_date INTEGER, pill_type INTEGER,"
                + " pill_type_json TEXT)");
        // status 1 = taken or ring inserted, -1 = ring removed; date is the note's day.
        db.execSQL("CREATE TABLE IF NOT EXISTS pill_record (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " pill_id INTEGER, status INTEGER, date INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
