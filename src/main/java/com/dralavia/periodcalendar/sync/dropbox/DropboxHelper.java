package com.dralavia.periodcalendar.sync.dropbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.d;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.crash.CrashHelper;

/**
 * Holds the Dropbox client built from the access token stored in app preferences. clientV2 stays
 * null until a token is available.
 */
public class DropboxHelper {
    private Context context;
    private final d requestConfig = d
            .a("PeriodCalendar")
            .a(com.dropbox.core.http.b.c)
            .a();
    private com.dropbox.core.v2.a clientV2;

    public DropboxHelper(Context context) {
        this.context = context;
        try {
            String accessToken = getSavedToken();
            if (accessToken != null) {
                clientV2 = new com.dropbox.core.v2.a(requestConfig, accessToken);
            }
        } catch (java.lang.Error e) {
            CrashHelper.getInstance().reportException(context, e);
        } catch (Exception e) {
            CrashHelper.getInstance().reportException(context, e);
        }
    }

    public void startAuth() {
        try {
            com.dropbox.core.android.a.a(context, "YOUR_DROPBOX_APP_KEY");
        } catch (Exception e) {
            CrashHelper.getInstance().reportException(context, e);
        }
    }

    public com.dropbox.core.v2.a getClient() {
        return clientV2;
    }

    /**
     * 是否已经连接dropbox
     */
    public boolean hasAccessToken() {
        // An empty stored token counts as not linked, because clearToken writes "" rather than
        // removing the key.
        if (hasSavedToken()) {
            return true;
        }
        return false;
    }

    public void unlink() {
        // Only the stored token is cleared. A client already held by this instance stays set.
        clearToken();
    }

    public boolean finishAuth() {
        String accessToken = com.dropbox.core.android.a.a();
        if (accessToken != null) {
            try {
                // The client is built before the token is saved, so a construction failure leaves
                // no token stored. saveDisplayName also needs clientV2 assigned first.
                clientV2 = new com.dropbox.core.v2.a(requestConfig, accessToken);
                saveToken(accessToken);
                saveDisplayName();
                return true;
            } catch (IllegalStateException e) {
                CrashHelper.getInstance().reportException(context, e);
                return false;
            }
        }
        return false;
    }

    public void saveToken(String token) {
        SharedPreferences.Editor editor = AppSettings.getPreferences(context).edit();
        editor.putString("DB_ACCESS_TOKEN", token);
        // commit() writes synchronously, so the token can be read as soon as this returns.
        editor.commit();
    }

    public void clearToken() {
        saveToken("");
    }


    public void saveDisplayName() {
        try {
            if (clientV2 != null) {
                // Makes a network call on the calling thread. On failure the exception is reported
                // and DROPBOX_NAME keeps its previous value.
                String name = clientV2.b().a().a().a();
                Log.e("display name", name + "");
                SharedPreferences.Editor editor = AppSettings.getPreferences(context).edit();
                editor.putString("DROPBOX_NAME", name);
                editor.commit();
            }
        } catch (IllegalArgumentException e) {
            CrashHelper.getInstance().reportException(context, e);
        } catch (DbxException e) {
            CrashHelper.getInstance().reportException(context, e);
        }
    }

    public String getDisplayName() {
        return AppSettings.getPreferences(context).getString("DROPBOX_NAME", "");
    }

    private String getSavedToken() {
        return AppSettings.getPreferences(context).getString("DB_ACCESS_TOKEN", "");
    }

    private boolean hasSavedToken() {
        return !getSavedToken().equals("");
    }

}
