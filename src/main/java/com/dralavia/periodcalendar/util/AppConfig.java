package com.dralavia.periodcalendar.util;

/**
 * Error codes shown to the user ("Error code : N") and sent with the "ErrorCode" events. A shown
 * code is the sum of a kind (what went wrong) and the screen it happened on, so support can tell
 * both from one number. The screen values are passed as message_id to the shared period dialogs.
 */
public class AppConfig {
    private static AppConfig instance;

    // Screens, passed to the shared dialogs as message_id.
    public int baseCode = 1;            // CalendarActivity (also the base of the period length setting)
    public int locale = 2;              // ReportActivity, ReportPeriodAdapter
    public int noteLocale = 3;          // ReportActivity, add a period by date
    public int cycleSetting = 4;        // LogFragment
    public int periodTag = 5;           // EntryAdapter
    public int mergeTag = 6;            // EntryAdapter, merge two periods
    public int periodLength = 7;        // calendar fragments, ClassicEntryFragment
    public int cycleLength = 8;         // ClassicEntryFragment; end before start in the calendar fragments
    public int defaultPeriodLength = 9; // PeriodEditActivity
    public int dialogTheme = 10;        // activity/EntryActivity date picker
    public int datePickerMode = 11;     // EntryActivity date picker
    public int datePickerOption = 12;   // TimeLineActivity date picker
    public int weekStartDay = 13;       // PregnancyOptionsActivity date picker
    public int maxDate = 14;            // InjectionSetDaysActivity date picker
    public int lowMemoryLevel = 15;     // AdActivity, low memory at start

    // Kinds, added to a screen.
    public int periodExistCode = 100;   // the period already exists
    public int shortPeriodCode = 200;   // two periods too close
    public int subCode = 300;           // period end before its start
    public int periodTagSuffix = 400;   // period start in the future
    public int errorOffsetD = 500;      // storage full

    // Screens with their own kinds.
    public int errorCodeBase = 600;     // new user setup
    public int cycleErrorOffset = 1;    // cycle too short
    public int periodErrorOffset = 2;   // period too long
    public int baseErrorCode = 700;     // cycle length setting
    public int errorCodeOffset = 1;     // cycle too short
    public int codeOffset = 800;        // period too long in the period length setting
    public int errorBase = 900;         // pregnancy edit
    public int errorOffsetA = 1;
    public int errorOffsetB = 2;
    public int errorOffsetC = 3;

    // Codes shown on their own.
    public int errorCode = 1000;

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    private AppConfig() {
    }
}
