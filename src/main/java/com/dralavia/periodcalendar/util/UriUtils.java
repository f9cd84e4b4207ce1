/*
 * Looks up the file-system path behind a content Uri by querying its _data column through the
 * ContentResolver.
 */
package com.dralavia.periodcalendar.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class UriUtils {
    public static String getPathFromUri(Context context, Uri uri) {
        // Returned unchanged when the query gives no cursor or no row, or when something is
        // thrown. Exceptions are logged with code 0 and Errors with code 1.
        String path = "";
        Cursor cursor = null;
        try {
            String[] dataColumn = new String[]{"_data"};
            cursor = context.getContentResolver().query(uri, dataColumn, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(context, "UriParseUtils", 0, e, "");
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
            AnalyticsTracker.getInstance().logError(context, "UriParseUtils", 1, e, "");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return path;
    }
}
