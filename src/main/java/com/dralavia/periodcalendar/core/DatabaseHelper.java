package com.dralavia.periodcalendar.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app database PC.db with the tables DatabaseUtils reads and writes: period (one row per
 * period start), note (one row per day record) and user. Each temp1 column holds a JSON text with
 * the row's extra fields (PeriodCompat.toDetailString, NoteCompat.getTempJson, UserCompat pwdType).
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        super(context, "PC.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // menses_start in ms; menses_length in days (negative = end not confirmed); period_length
        // is the cycle length in days; pregnancy 0/1.
        db.execSQL("CREATE TABLE IF NOT EXISTS period (_id INTEGER PRIMARY KEY AUTOINCREMENT, menses_start INTEGER,"
                + " menses_length INTEGER, period_length INTEGER, uid INTEGER, pregnancy INTEGER, temp1 TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS note (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER, date INTEGER,"
                + " intimate INTEGER, note TEXT, pill TEXT, temperature REAL, weight REAL, symptoms TEXT, moods TEXT,"
                + " temp1 TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS user (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER, username TEXT,"
                + " password TEXT, email TEXT, question TEXT, answer TEXT, setting TEXT, temp1 TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
