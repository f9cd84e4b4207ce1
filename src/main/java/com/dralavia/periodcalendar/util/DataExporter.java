/*
 * Writes a CSV file with two tables separated by a blank line. The first has one row per period
 * from the in-memory AppSettings.periods list. The second has one row per note from a single
 * database query over all dates, with symptom and mood ids turned into localized names from the
 * icon providers. Text fields are quoted by csv(), while numbers are written bare. On any
 * exception the error is logged, null is returned and message 20 is not sent.
 */
package com.dralavia.periodcalendar.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.CycleCalculator;
import com.dralavia.periodcalendar.core.DatabaseUtils;
import com.dralavia.periodcalendar.model_compat.NoteCompat;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.view.MoodIconProvider;
import com.dralavia.periodcalendar.view.SymptomIconProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * "Export to doctor": writes the current user's periods and day notes into a CSV file that the
 * settings screen then shares by intent. Progress goes to the handler as what 4 (arg1 = percent),
 * and what 20 when the work is done.
 */
public class DataExporter {

    /**
     * Returns the path of the written file.
     */
    public String export(Context context, CycleCalculator calculator, DatabaseUtils database, Locale locale, Handler handler) {
        // The file name is fixed and FileOutputStream truncates the file, so each export replaces
        // the previous one.
        File file = new File(FileUtil.getStoragePath(context), "PeriodCalendar_History.csv");
        Writer writer = null;
        try {
            // The encoding is set to UTF-8 explicitly, so notes and names in any language are
            // written the same way whatever the platform default is.
            writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            // periods, newest first: start, bleeding days (|stored length| + 1; a stored length is
            // negative until the end is confirmed), cycle length
            writer.write("Period start,Period days,Cycle days,Pregnancy\n");
            ArrayList<PeriodCompat> periods = new ArrayList<>(AppSettings.periods);
            for (PeriodCompat period : periods) {
                // A stored length of -4 or 4 both give 5 bleeding days in this column.
                writer.write(csv(calculator.formatDate(context, period.getMenses_start(), locale)) + ","
                        + (Math.abs(period.getMenses_length()) + 1) + ","
                        + period.getPeriod_length() + ","
                        + (period.isPregnancy() ? "yes" : "") + "\n");
            }
            // The period table always counts as the first 10 percent, however many periods there
            // are.
            postProgress(handler, 10);

            LinkedHashMap<Integer, HashMap<String, Integer>> symptomNames = new SymptomIconProvider(context).getIcons();
            LinkedHashMap<Integer, HashMap<String, Integer>> moodNames = new MoodIconProvider(context).getIcons();
            // The range 0 to Long.MAX_VALUE covers every date. Rows follow the map's iteration
            // order, which a HashMap does not tie to the date.
            ArrayList<NoteCompat> notes = new ArrayList<>(database.getNotesByDay(context, 0, Long.MAX_VALUE).values());
            writer.write("\nDate,Note,Intercourse,Temperature,Weight,Symptoms,Moods,Pills\n");
            int size = notes.size();
            for (int i = 0; i < size; i++) {
                NoteCompat note = notes.get(i);
                // A temperature or weight of 0 or less is written as an empty cell.
                writer.write(csv(calculator.formatDate(context, note.getDate(), locale)) + ","
                        + csv(note.getNote()) + ","
                        + (note.isIntimate() ? "yes" : "") + ","
                        + (note.getTemperature() > 0 ? String.valueOf(note.getTemperature()) : "") + ","
                        + (note.getWeight() > 0 ? String.valueOf(note.getWeight()) : "") + ","
                        + csv(symptoms(context, note.getSymptoms(), symptomNames)) + ","
                        + csv(moods(context, note.getMoods(), moodNames)) + ","
                        + csv(note.getPills()) + "\n");
                // The notes fill the remaining 90 percent. With 4 notes, the first row posts 10 +
                // 90/4 = 32 and the last posts 100. With no notes the loop never runs, so size is
                // never used as a divisor.
                postProgress(handler, 10 + (i + 1) * 90 / size);
            }
            writer.flush();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(context, "DataExporter", 0, e, "");
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Message 20 is sent only after the file was written and closed without an exception.
        if (handler != null) {
            handler.sendEmptyMessage(20);
        }
        return file.getAbsolutePath();
    }

    private void postProgress(Handler handler, int percent) {
        if (handler != null) {
            Message msg = Message.obtain();
            msg.what = 4;
            msg.arg1 = percent;
            handler.sendMessage(msg);
        }
    }

    /**
     * "id:level#id:level" to "name (level) name (level)".
     */
    private String symptoms(Context context, String value, LinkedHashMap<Integer, HashMap<String, Integer>> names) {
        // Example: "3:2#5" becomes "Name3 (2) Name5". Ids with no name are dropped together with
        // their level, and a level is copied as it stands.
        StringBuilder sb = new StringBuilder();
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        for (String part : value.split("#")) {
            String[] pair = part.split(":");
            String name = name(context, pair[0], names);
            if (name.length() > 0) {
                sb.append(sb.length() > 0 ? " " : "").append(name);
                if (pair.length > 1) {
                    sb.append(" (").append(pair[1]).append(")");
                }
            }
        }
        return sb.toString();
    }

    /**
     * "#id,id" to "name name".
     */
    private String moods(Context context, String value, LinkedHashMap<Integer, HashMap<String, Integer>> names) {
        StringBuilder sb = new StringBuilder();
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        // Every "#" is removed before splitting on commas, so "#1,4" gives the ids "1" and "4".
        for (String id : value.replace("#", "").split(",")) {
            String name = name(context, id, names);
            if (name.length() > 0) {
                sb.append(sb.length() > 0 ? " " : "").append(name);
            }
        }
        return sb.toString();
    }

    private String name(Context context, String id, LinkedHashMap<Integer, HashMap<String, Integer>> names) {
        try {
            // The id is trimmed and parsed as an int. Its "name" entry is a string resource id,
            // and an unknown id or one without a name yields "".
            HashMap<String, Integer> item = names.get(Integer.parseInt(id.trim()));
            if (item != null && item.get("name") != null) {
                return context.getString(item.get("name"));
            }
        } catch (NumberFormatException e) {
            // empty or malformed entry
        }
        return "";
    }

    private String csv(String value) {
        if (value == null) {
            return "";
        }
        // Wrapping the value in quotes and doubling inner quotes keeps commas, quotes and line
        // breaks inside one field. For example, say "hi" becomes "say ""hi""". A null value gives
        // an empty, unquoted cell.
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }
}
