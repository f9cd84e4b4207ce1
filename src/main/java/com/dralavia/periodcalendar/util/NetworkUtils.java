/*
 * Provides three static network helpers: a connectivity check, a text download and an image
 * download. getHttpContent calls isNetworkAvailable first and returns an empty string, without
 * opening a connection, when nothing is connected; getBitmapFromWeb skips that check. Both
 * downloads catch every Exception and Error, print it, close their streams in finally, and report
 * failure through their return value instead of throwing.
 */
package com.dralavia.periodcalendar.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Utility class for network operations.
 */
public class NetworkUtils {

    /**
     * Check if any network is currently available.
     */
    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(Context context) {
        try {
            // One connected network in the list is enough. A missing service, a null list or an
            // exception all lead to false.
            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                NetworkInfo[] info = connectivity.getAllNetworkInfo();
                if (info != null) {
                    for (int i = 0; i < info.length; i++) {
                        if (info[i] != null && info[i].isConnected()) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Fetch text content from a URL over HTTP.
     */
    public static String getHttpContent(Context context, final String url) {
        if (!isNetworkAvailable(context)) {
            return "";
        }

        System.out.println("==getHttpContent==" + url);

        StringBuffer stringBuffer = new StringBuffer();
        HttpURLConnection httpConnection = null;
        BufferedReader bufReader = null;
        InputStreamReader insReader = null;
        try {
            URL urlll = new URL(url);
            httpConnection = (HttpURLConnection) urlll
                    .openConnection();
            // Connect and read each time out after 10 seconds; a timeout lands in the catch below
            // and yields an empty string.
            httpConnection.setConnectTimeout(10000);
            httpConnection.setReadTimeout(10000);
            httpConnection.setDoOutput(false);
            httpConnection.setDoInput(true);

            int code = httpConnection.getResponseCode();
            // A status other than 200 is not treated as an error: nothing is read, and the empty
            // buffer comes back as an empty string.
            if (HttpURLConnection.HTTP_OK == code) {
                insReader = new InputStreamReader(
                        httpConnection.getInputStream());

                bufReader = new BufferedReader(insReader, 8192);

                String line;
                // readLine strips line terminators, so lines are joined with no separator: two
                // lines "a" and "b" come back as "ab".
                while ((line = bufReader.readLine()) != null)
                    stringBuffer.append(line);
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
            // Returning here still runs the finally block, so the readers are closed and the
            // connection is disconnected.
            return "";
        } catch (final Error e) {
            e.printStackTrace();
            return "";
        } finally {
            try {
                if (bufReader != null) {
                    bufReader.close();
                }
                if (insReader != null) {
                    insReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (httpConnection != null)
                httpConnection.disconnect();
        }
        return stringBuffer.toString();
    }

    /**
     * Download a bitmap image from a URL.
     */
    public static Bitmap getBitmapFromWeb(final String url) {
        System.out.println("==getBitmapFromWeb==" + url);
        Bitmap bitmap = null;
        InputStream is = null;
        try {
            URL url1 = new URL(url);
            // The content object is cast to InputStream. If it is another type, the
            // ClassCastException is caught and null is returned. decodeStream also returns null
            // for data it cannot decode, so callers must handle null.
            Object o = url1.getContent();
            is = (InputStream) o;
            bitmap = BitmapFactory.decodeStream(is);
        } catch (final Exception ex) {
            ex.printStackTrace();
        } catch (final Error e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }
}
