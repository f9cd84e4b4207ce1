/*
 * Stores the Dropbox access token in app preferences and builds a DbxClientV2 from it. The
 * constructor creates a client only when a non-empty token is stored. authenticate starts the
 * OAuth flow, and finishAuthentication must run afterwards to take the token, create the client,
 * save the token and fetch the account display name. logout writes an empty token, which
 * isLoggedIn and later constructors treat as logged out, but the client field of an existing
 * instance stays set.
 */
package com.dralavia.periodcalendar.dropbox;

import android.content.Context;
import android.content.SharedPreferences;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dralavia.periodcalendar.core.AppSettings;

public class DropboxHelper {
    private Context context;
    /**
     * Every client this instance creates shares this config. The identifier string is sent to
     * Dropbox as the client identifier.
     */
    private final DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("PeriodCalendar")
            .withHttpRequestor(com.dropbox.core.http.StandardHttpRequestor.INSTANCE).build();
    private DbxClientV2 client;

    public DropboxHelper(Context context) {
        this.context = context;
        try {
            String accessToken = getStoredToken();
            if (accessToken != null && !accessToken.equals("")) {
                client = new DbxClientV2(requestConfig, accessToken);
            }
        } catch (Error e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void authenticate() {
        try {
            Auth.startOAuth2Authentication(context, "YOUR_DROPBOX_APP_KEY");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public DbxClientV2 getClient() {
        return client;
    }

    public boolean isLoggedIn() {
        if (hasStoredToken()) {
            return true;
        }
        return false;
    }

    public void logout() {
        clearToken();
    }

    public boolean finishAuthentication() {
        // Auth.getOAuth2Token returns null until the OAuth flow has completed, and in that case
        // this method returns false.
        String accessToken = Auth.getOAuth2Token();
        if (accessToken != null) {
            try {
                client = new DbxClientV2(requestConfig, accessToken);
                saveToken(accessToken);
                // This performs a blocking account request on the calling thread. Its Dropbox
                // errors are caught inside saveDisplayName, so login still returns true.
                saveDisplayName();
                return true;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    private String getStoredToken() {
        return AppSettings.getPreferences(context).getString("DB_ACCESS_TOKEN", "");
    }

    private boolean hasStoredToken() {
        // An empty string, which is also the default for a missing key, counts as having no token.
        return !getStoredToken().equals("");
    }

    public void saveToken(String token) {
        SharedPreferences.Editor editor = AppSettings.getPreferences(context).edit();
        editor.putString("DB_ACCESS_TOKEN", token);
        editor.commit();
    }

    public void clearToken() {
        // Writing "" instead of removing the key has the same effect for getStoredToken and
        // hasStoredToken.
        saveToken("");
    }

    public void saveDisplayName() {
        try {
            if (client != null) {
                String displayName = client.users().getCurrentAccount().getName().getDisplayName();
                android.util.Log.e("display name", displayName + "");
                SharedPreferences.Editor editor = AppSettings.getPreferences(context).edit();
                editor.putString("DROPBOX_NAME", displayName);
                editor.commit();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (DbxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" when no name has been saved.
     */
    public String getDisplayName() {
        return AppSettings.getPreferences(context).getString(
                "DROPBOX_NAME", "");
    }
}
