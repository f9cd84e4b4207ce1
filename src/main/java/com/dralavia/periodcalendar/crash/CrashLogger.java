/*
 * Keeps a local crash log and sends encrypted reports to a remote endpoint. saveException turns a
 * throwable into its stack-trace text, adds a caught/uncaught header and the app version, and
 * hands it to appendLog, which adds a timestamped entry to crash.log. readLog reads a crash.log
 * back from FileUtil's log directory. sendReport, on a new thread, optionally appends that log
 * text to a message, has buildReportData turn it into an AES-encrypted, hex-encoded form body, and
 * POSTs it. appendLog and saveException are synchronized on the single instance, so concurrent
 * writes do not interleave.
 */
package com.dralavia.periodcalendar.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dralavia.periodcalendar.core.SessionState;
import com.dralavia.periodcalendar.crypto.AesCipher;
import com.dralavia.periodcalendar.crypto.Md5Util;
import com.dralavia.periodcalendar.util.DeviceInfo;
import com.dralavia.periodcalendar.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class CrashLogger extends BaseLogger {
    private static CrashLogger instance;

    private CrashLogger() {
    }

    /**
     * Synchronized so that threads racing on first use all get the same instance.
     */
    public static synchronized CrashLogger getInstance() {
        if (instance == null) {
            instance = new CrashLogger();
        }
        return instance;
    }

    /**
     * Each entry is CRLF, a timestamp, "-->" and then the text; the text is also sent to logcat
     * under tag pc_log, and any failure is printed, not thrown.
     */
    synchronized public void appendLog(Context context, String text) {
        try {
            Log.e("pc_log", text);
            File logFile = getLogFile(context);
            String append = "\r\n" + getDateTime() + "-->";
            // The true flag opens the file in append mode, so earlier entries are kept.
            FileOutputStream out = new FileOutputStream(logFile, true);
            try {
                // getBytes uses the platform default charset for both parts.
                out.write(append.getBytes());
                out.write(text.getBytes());
                out.flush();
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * uncatch only picks the header line; the return value is the raw trace with its original LF
     * endings, while the file copy gets CRLF.
     */
    synchronized public String saveException(Context context, Throwable ex,
                                             boolean uncatch) {
        final StringWriter writer = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        StringBuffer mLogInfo = writer.getBuffer();

        String version = "";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // version stays "" if the package lookup fails.
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        if (uncatch) {
            // replaceAll turns each LF into CRLF, e.g. "Error\n\tat a" becomes "Error\r\n\tat a",
            // matching the CRLF separators appendLog writes.
            appendLog(context, "\r\n" + "Exception:uncatched\r\n" + version + "\r\n" + mLogInfo.toString().replaceAll("\n", "\r\n"));
        } else {
            appendLog(context, "\r\n" + "Exception:catched\r\n" + version + "\r\n" + mLogInfo.toString().replaceAll("\n", "\r\n"));
        }

        return mLogInfo.toString();
    }


    private File getLogFile(Context context) {
        return getFile(context, "crash.log");
    }

    /**
     * Returns "" when the file is missing; on a read error the text read so far is returned.
     */
    public String readLog(Context context) {
        StringBuffer buffer = new StringBuffer();
        String dir = FileUtil.getLogDir(context);
        File packageFile = new File(dir + "/crash.log");
        if (!packageFile.exists()) {
            return buffer.toString();
        }
        FileInputStream fis = null;
        InputStreamReader reader = null;
        try {
            fis = new FileInputStream(packageFile);
            reader = new InputStreamReader(fis);
            char[] buf = new char[8192];
            int bytesRead = -1;
            while ((bytesRead = reader.read(buf)) != -1) {
                // Only the bytesRead chars filled by this read are appended, so stale buffer
                // contents from a longer earlier chunk are never copied.
                buffer.append(buf, 0, bytesRead);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error error) {
            error.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return buffer.toString();
    }

    /**
     * The caller gets no result; with addLog the whole log file text follows the message after a
     * blank line.
     */
    public void sendReport(final Context context, final String s, final boolean addLog) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String email = s;
                if (addLog) {
                    email = email + "\n\n" + readLog(context);
                }
                String data = buildReportData(context, email);
                OutputStream os = null;
                InputStreamReader inputStream = null;
                HttpURLConnection connection = null;
                try {
                    URL url = new URL("http://reports.example/error_report.php");
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    // Connect and read each give up after 10 seconds, ending up in the catch
                    // blocks.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded");
                    connection.setRequestProperty("Charset", "utf-8");
                    os = connection.getOutputStream();
                    // Null data means the key or the encryption step failed; returning here still
                    // runs the finally block, which closes the stream and disconnects.
                    if (data == null) {
                        return;
                    }
                    os.write(data.getBytes());
                    int code = connection.getResponseCode();
                    if (HttpURLConnection.HTTP_OK == code) {
                        inputStream = new InputStreamReader(connection.getInputStream());
                        char[] cbuf = new char[1024];
                        int len = -1;
                        StringBuffer sb = new StringBuffer();
                        while ((len = inputStream.read(cbuf)) != -1) {
                            sb.append(cbuf, 0, len);
                        }
                    }
                    connection.disconnect();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error error) {
                    error.printStackTrace();
                } finally {
                    // Stream closing and disconnect run on every path, including the early return
                    // and every caught exception.
                    try {
                        if (os != null) {
                            os.flush();
                            os.close();
                        }
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

            }
        }).start();

    }

    /**
     * Builds the body "to=...&version=...&data=..." where data is the hex text of the encrypted
     * report. versionCode falls back to 100 if the package lookup fails. Returns null when the
     * digest is missing or shorter than 16 chars, or when encryption returns null.
     */
    private String buildReportData(Context context, String body) {

        int versionCode = 100;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        StringBuffer toSend = new StringBuffer();
        String to = "bugs@reports.example";
        // Only the to value is URL-encoded, with the single-argument URLEncoder.encode; version is
        // an int and data is appended below as hex.
        toSend.append("to=").append(URLEncoder.encode(to))
                .append("&version=").append(versionCode).append("&data=");

        // the first 16 characters of this digest are used as the encryption key
        Md5Util md5Util = new Md5Util();
        String key = md5Util.md5("email=bugs@reports.example");


        // At least 16 characters are needed because the key is the digest's first 16 characters.
        if (key == null || key.equals("") || key.length() < 16) {
            return null;
        }


        // The plaintext is the fixed header "Exception:uncatched", a From line with SessionState's
        // current screen, the device info and then the body, whatever kind of report the body is.
        byte[] result = AesCipher.encrypt(key.substring(0, 16), new StringBuffer("Exception:uncatched\n").append("From:" + SessionState.getInstance().currentScreen + "\n")
                .append(DeviceInfo.getInstance(context).getDeviceInfo(context))
                .append(body).toString());
        if (result == null) {
            return null;
        }
        toSend.append(AesCipher.toHex(result));

        return toSend.toString();
    }
}
