/*
 * Holds the Dropbox link state: the OAuth access token in the app preferences, and a DbxClientV2
 * built from it. An empty saved token means unlinked, so unlink just overwrites it with "" and
 * isLoggedIn reads the preferences rather than the client. Linking takes two steps: startAuth
 * opens the Dropbox sign-in, and finishAuth afterwards picks up the token, saves it and stores the
 * account's display name. When AppSettings.getDropboxServer is set, getHost and getHttpRequestor
 * together send every request to that server instead.
 */
package com.dralavia.periodcalendar.sync.dropbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.crash.CrashHelper;

import java.io.IOException;

public class DropboxHelper {
    private Context context;
    private final DbxRequestConfig requestConfig;
    private final DbxHost host;
    private DbxClientV2 clientV2;

    public DropboxHelper(Context context) {
        this.context = context;
        requestConfig = DbxRequestConfig
                .newBuilder("PeriodCalendar")
                .withHttpRequestor(getHttpRequestor(context))
                .build();
        host = getHost(context);
        // A client is built only when a non-empty token was saved, so getClient returns null for
        // an unlinked account.
        try {
            String accessToken = getSavedToken();
            if (accessToken != null && !accessToken.equals("")) {
                clientV2 = new DbxClientV2(requestConfig, accessToken, host);
            }
        } catch (java.lang.Error e) {
            CrashHelper.getInstance().reportException(context, e);
        } catch (Exception e) {
            CrashHelper.getInstance().reportException(context, e);
        }
    }

    public void startAuth() {
        try {
            Auth.startOAuth2Authentication(context, "YOUR_DROPBOX_APP_KEY");
        } catch (Exception e) {
            CrashHelper.getInstance().reportException(context, e);
        }
    }

    public DbxClientV2 getClient() {
        return clientV2;
    }

    /**
     * 是否已经连接dropbox
     */
    public boolean isLoggedIn() {
        if (hasSavedToken()) {
            return true;
        }
        return false;
    }

    public void unlink() {
        // Only the stored token is cleared; a client already built in this instance keeps its old
        // token.
        clearToken();
    }

    public boolean finishAuth() {
        // Auth.getOAuth2Token returns null until the sign-in started by startAuth has completed,
        // so calling this too early returns false and changes nothing.
        String accessToken = Auth.getOAuth2Token();
        if (accessToken != null) {
            try {
                clientV2 = new DbxClientV2(requestConfig, accessToken, host);
                // The token is saved only after the client was built; saveDisplayName then uses
                // that client for a network call that fetches the account name.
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
        editor.commit();
    }

    public void clearToken() {
        saveToken("");
    }


    public void saveDisplayName() {
        try {
            if (clientV2 != null) {
                // A failure here is reported and leaves any earlier DROPBOX_NAME unchanged.
                String name = clientV2.users().getCurrentAccount().getName().getDisplayName();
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
        // Returns "" until saveDisplayName has succeeded once.
        return AppSettings.getPreferences(context).getString("DROPBOX_NAME", "");
    }

    private String getSavedToken() {
        return AppSettings.getPreferences(context).getString("DB_ACCESS_TOKEN", "");
    }

    private boolean hasSavedToken() {
        return !getSavedToken().equals("");
    }

    /**
     * The real Dropbox hosts, or, for a server set in AppSettings.getDropboxServer ("http://host:port",
     * a stand-in that answers for all four hosts), its host name.
     */
    private static DbxHost getHost(Context context) {
        String server = AppSettings.getDropboxServer(context);
        if (server.equals("")) {
            return DbxHost.DEFAULT;
        }
        String name = server.replaceFirst("^[a-z]+://", "").replaceFirst("[:/].*$", "");
        return new DbxHost(name, name, name, name);
    }

    /**
     * The SDK builds every URL as https://host/...; requests to a server set in
     * AppSettings.getDropboxServer go to that address (scheme and port) instead.
     */
    private static HttpRequestor getHttpRequestor(Context context) {
        final StandardHttpRequestor requestor = StandardHttpRequestor.INSTANCE;
        // Trailing slashes are removed so that joining the server with a path starting with "/"
        // does not double the slash.
        final String server = AppSettings.getDropboxServer(context).replaceFirst("/+$", "");
        if (server.equals("")) {
            return requestor;
        }
        return new HttpRequestor() {
            @Override
            public Response doGet(String url, Iterable<Header> headers) throws IOException {
                return requestor.doGet(toServer(url), headers);
            }

            @Override
            public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
                return requestor.startPost(toServer(url), headers);
            }

            @Override
            public Uploader startPostInStreamingMode(String url, Iterable<Header> headers) throws IOException {
                return requestor.startPostInStreamingMode(toServer(url), headers);
            }

            @Override
            public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
                return requestor.startPut(toServer(url), headers);
            }

            private String toServer(String url) {
                return server + url.replaceFirst("^https://[^/]+", "");
            }
        };
    }

}
