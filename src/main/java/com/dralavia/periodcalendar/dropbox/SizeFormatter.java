/*
 * Formats a byte count as kilobytes to one decimal place, e.g. 1536 gives "1.5 KB".
 */
package com.dralavia.periodcalendar.dropbox;

public class SizeFormatter {

    public static String formatSize(long numBytes) {
        return String.format("%.1f KB", (float) numBytes / 1024);
    }

}
