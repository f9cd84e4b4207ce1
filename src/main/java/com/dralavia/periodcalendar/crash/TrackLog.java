/*
 * Keeps an append-only, human-readable trail of user actions in a file named track.log: period
 * edits, length settings, undo, error codes and screen entry. Each action method builds a short
 * English message, with dates formatted by AppSettings.DateUtils.formatDate, and hands it to
 * writeLog. writeLog adds a header whenever it changes, then a three-digit running counter and the
 * current tag before the message, and a timestamp after it. The counter, last header and tag live
 * in the single shared instance and in memory only, so they start over in each process.
 */
package com.dralavia.periodcalendar.crash;

import android.content.Context;

import com.dralavia.periodcalendar.core.AppSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TrackLog extends BaseLogger {
    private static TrackLog instance;
    /**
     * Count of entries built in this process; formatLineNumber increments it before formatting, so
     * the first entry is numbered 001.
     */
    private int lineNumber;
    /**
     * Header most recently written to the file; empty means none has been written in this process
     * yet.
     */
    private String lastHeader;
    /**
     * Placed before every message until the next logEnter call replaces it.
     */
    private String currentTag;

    private TrackLog() {
        lineNumber = 0;
        lastHeader = "";
        currentTag = "";
    }

    public static synchronized TrackLog getInstance() {
        if (instance == null) {
            instance = new TrackLog();
        }
        return instance;
    }

    public void addPeriod(Context context, long startDate, long endDate) {
        String message;
        // An end date of 0 means the period has no end yet, so only the start is logged.
        if (endDate == 0) {
            message = String.format("Add Period start %s", AppSettings.DateUtils.formatDate(startDate));
        } else {
            message = String.format("Add Period start %s end %s",
                AppSettings.DateUtils.formatDate(startDate),
                AppSettings.DateUtils.formatDate(endDate));
        }
        writeLog(context, message);
    }

    public void addPeriodEnd(Context context, long endDate) {
        String message = String.format("Add Period end %s",
            AppSettings.DateUtils.formatDate(endDate));
        writeLog(context, message);
    }

    public void deletePeriodStart(Context context, long startDate) {
        String message = String.format("Delete Period start %s",
            AppSettings.DateUtils.formatDate(startDate));
        writeLog(context, message);
    }

    public void deletePeriodEnd(Context context, long endDate) {
        String message = String.format("Delete Period end %s",
            AppSettings.DateUtils.formatDate(endDate));
        writeLog(context, message);
    }

    public void replacePeriod(Context context, long startDate, long endDate,
                           long newStartDate, long newEndDate) {
        String message = String.format("Replace Period start %s end %s with start %s end %s",
            AppSettings.DateUtils.formatDate(startDate),
            AppSettings.DateUtils.formatDate(endDate),
            AppSettings.DateUtils.formatDate(newStartDate),
            AppSettings.DateUtils.formatDate(newEndDate));
        writeLog(context, message);
    }

    public void updatePeriod(Context context, long startDate, long endDate,
                          long newStartDate, long newEndDate) {
        String message = String.format("Update Period start %s end %s to start %s end %s",
            AppSettings.DateUtils.formatDate(startDate),
            AppSettings.DateUtils.formatDate(endDate),
            AppSettings.DateUtils.formatDate(newStartDate),
            AppSettings.DateUtils.formatDate(newEndDate));
        writeLog(context, message);
    }

    public void setPeriodLength(Context context, int periodLength, boolean autoCalculate) {
        // The int is concatenated with "" to fill a %s placeholder; the boolean becomes ON or OFF.
        String message = String.format("Set period length %s average %s",
            periodLength + "", autoCalculate ? "ON" : "OFF");
        writeLog(context, message);
    }

    public void setCycleLength(Context context, int cycleLength, boolean autoCalculate, boolean isCustom) {
        String message = String.format("Set cycle length %s average %s ignore %s",
            cycleLength + "",
            autoCalculate ? "ON" : "OFF",
            isCustom ? "ON" : "OFF");
        writeLog(context, message);
    }

    public void setOvulationLength(Context context, int ovulationLength, boolean autoCalculate, int monthType) {
        String monthText = "";
        // Only monthType 0 and 1 map to a month count (1 and 3); any other value leaves it empty,
        // giving for example "set ovulation length 14 average ON  month".
        if (monthType == 0) {
            monthText = (1 + "") + "";
        } else if (monthType == 1) {
            monthText = (3 + "") + "";
        }
        String message = String.format("set ovulation length %s average %s %s month",
            ovulationLength + "",
            autoCalculate ? "ON" : "OFF",
            monthText);
        writeLog(context, message);
    }

    public void undo(Context context) {
        writeLog(context, "Undo");
    }

    public void logErrorCode(Context context, String errorCode) {
        writeLog(context, String.format("Error Code %s", errorCode));
    }

    public void logEnter(Context context, String tag) {
        // The tag stays in place for all later entries, including those from other action methods,
        // until logEnter is called again.
        currentTag = tag;
        writeLog(context, "进入");
    }

    public String getCurrentTag() {
        return currentTag;
    }

    /**
     * Synchronized so concurrent callers cannot interleave counter increments, header checks and
     * file appends. Exceptions, including a missing file, are printed and swallowed rather than
     * passed to the caller.
     */
    public synchronized void writeLog(Context context, String message) {
        FileOutputStream fileOutput = null;
        try {
            File logFile = getLogFile(context);
            String header = getHeader();
            String logEntry;

            // The header is written again whenever it differs from the last one written
            if (lastHeader.equals("")) {
                // For the first entry of the process the header always goes first. Every entry
                // begins with CRLF instead of ending with one.
                logEntry = "\r\n" + header + "\r\n" + formatLineNumber() + currentTag + message + "  " + getTimestamp();
                lastHeader = header;
            } else if (lastHeader.equals(header)) {
                logEntry = "\r\n" + formatLineNumber() + currentTag + message + "  " + getTimestamp();
            } else {
                logEntry = "\r\n" + header + "\r\n" + formatLineNumber() + currentTag + message + "  " + getTimestamp();
                lastHeader = header;
            }

            // Append mode keeps earlier entries; the finally block flushes and closes the stream
            // even if the write fails.
            fileOutput = new FileOutputStream(logFile, true);
            fileOutput.write(logEntry.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileOutput != null) {
                try {
                    fileOutput.flush();
                    fileOutput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Pads to three digits plus a space: 7 gives "007 ", 42 gives "042 ", 123 gives "123 "; from
     * 1000 on the number just grows wider.
     */
    private String formatLineNumber() {
        lineNumber++;
        if (lineNumber < 10) {
            return "00" + lineNumber + " ";
        } else if (lineNumber < 100) {
            return "0" + lineNumber + " ";
        } else {
            return lineNumber + " ";
        }
    }

    private File getLogFile(Context context) {
        return getFile(context, "track.log");
    }
}
