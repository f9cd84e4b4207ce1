/*
 * Backs up and restores the single /dropbox.pc file in the linked Dropbox account through a
 * DbxClientV2 the caller supplies, and records when each succeeded in the app preferences.
 * uploadBackup first asks getLatestRevision whether the remote file exists, and it uploads only
 * when that check gives a clear answer. downloadBackup fetches one chosen revision into local
 * storage, and listBackups lists revisions to choose from. Results come back as values rather than
 * exceptions: a path on success, null on failure, and the literal text "null" when the access
 * token was rejected, by which point the saved token has already been cleared.
 */
package com.dralavia.periodcalendar.sync.dropbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DownloadErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListRevisionsErrorException;
import com.dropbox.core.v2.files.ListRevisionsResult;
import com.dropbox.core.v2.files.SearchResult;
import com.dropbox.core.v2.files.UploadErrorException;
import com.dropbox.core.v2.files.WriteMode;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.crash.CrashHelper;
import com.dralavia.periodcalendar.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class DropboxBackup {

    /**
     * Returns path once the local file has been written over /dropbox.pc. Returns "null" if the
     * token was rejected and "ENOSPC" if Dropbox reports insufficient space. Returns null for a
     * null argument, a missing local file, a remote revision that could not be determined, or any
     * other error.
     */
    public static String uploadBackup(Context context, DbxClientV2 clientV2, String path) {
        FileInputStream fis = null;
        try {

            if (path != null && clientV2 != null) {
                File file = new File(path);
                // The stream is opened before any network call, so a missing local file ends in
                // the FileNotFoundException branch without contacting Dropbox; the finally block
                // closes the stream on every path.
                fis = new FileInputStream(file);

                // The answer is null (no remote file), "" (could not tell), "null" (token
                // rejected) or a revision id; only null or a real id leads to an upload.
                String rev = getLatestRevision(context, clientV2);
                if (rev == null) {
                    // no backup file on dropbox
                    FileMetadata uploaded = clientV2.files().uploadBuilder("/dropbox.pc").withMode(WriteMode.OVERWRITE).uploadAndFinish(fis);
                    saveLastBackupTime(context, System.currentTimeMillis());
                    Log.e("backup", "The uploaded file's rev is: " + uploaded.getRev());
                    return path;
                } else if (!rev.equals("")) {
                    if (rev.equals("null")) {
                        // access token was rejected
                        return "null";
                    }
                    FileMetadata uploaded = clientV2.files().uploadBuilder("/dropbox.pc").withMode(WriteMode.OVERWRITE).uploadAndFinish(fis);
                    saveLastBackupTime(context, System.currentTimeMillis());
                    Log.e("backup", "The uploaded file's rev is: " + uploaded.getRev());
                    return path;
                } else {
                    // An empty answer means the remote state is unknown, so nothing is uploaded
                    // and the saved backup time stays unchanged.
                    return null;
                }
            } else {
                return null;
            }
        } catch (FileNotFoundException e) {
            CrashHelper.getInstance().reportException(context, e);
            return null;
        } catch (InvalidAccessTokenException e) {
            // The token is cleared before the error is reported, so the "null" result always comes
            // with an already unlinked state.
            new DropboxHelper(context).unlink();
            CrashHelper.getInstance().reportException(context, e);
            return "null";
        } catch (UploadErrorException e) {
            CrashHelper.getInstance().reportException(context, e);
            // Appending "" turns a null message into the text "null", so contains cannot throw;
            // the space check depends on the error tag appearing in the exception text.
            String msg = e.getMessage() + "";
            if (msg.contains("insufficient_space")) {
                return "ENOSPC";
            }
            return null;
        } catch (DbxException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (java.lang.Error e) {
            CrashHelper.getInstance().reportException(context, e);
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    CrashHelper.getInstance().reportException(context, e);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so getLastBackupTime sees the new value as soon as this
     * returns.
     */
    public static void saveLastBackupTime(Context context, long time) {
        SharedPreferences.Editor editor = AppSettings.getPreferences(context).edit();
        editor.putLong("dropbox_last_backup_time", time);
        editor.commit();
    }

    /**
     * Returns 0 when no backup has been recorded yet.
     */
    public static long getLastBackupTime(Context context) {
        return AppSettings.getPreferences(context).getLong("dropbox_last_backup_time", 0);
    }

    public static void saveLastRestoreTime(Context context, long time) {
        SharedPreferences.Editor editor = AppSettings.getPreferences(context).edit();
        editor.putLong("dropbox_last_restore_time", time);
        editor.commit();
    }

    public static long getLastRestoreTime(Context context) {
        return AppSettings.getPreferences(context).getLong("dropbox_last_restore_time", 0);
    }

    /**
     * Downloads revision rev of the Dropbox file at path into dropbox.pc under
     * FileUtil.getStoragePath and returns that local path. Returns null for a null client and for
     * I/O or Dropbox errors, "null" when the token was rejected, and "version_limit" when Dropbox
     * reports the path as not found for that revision.
     */
    public static String downloadBackup(Context context, DbxClientV2 clientV2, String path, String rev) {
        if (clientV2 == null) {
            return null;
        }
        String file_path = FileUtil.getStoragePath(context) + "/dropbox.pc";
        FileOutputStream outputStream = null;
        try {
            File file = new File(file_path);
            if (!file.exists()) {
                file.createNewFile();
            }
            // Opening the stream truncates any earlier local copy before the download starts.
            outputStream = new FileOutputStream(file);
            FileMetadata downloaded = clientV2.files().download(path, rev).download(outputStream);
            // The restore time is saved only after the download finished without an exception.
            saveLastRestoreTime(context, System.currentTimeMillis());
            Log.i("restore", "The file's rev is: " + downloaded.getRev());
            return file_path;
        } catch (FileNotFoundException e) {
            CrashHelper.getInstance().reportException(context, e);
            return null;
        } catch (IOException e) {
            CrashHelper.getInstance().reportException(context, e);
            return null;
        } catch (InvalidAccessTokenException e) {
            // Clearing the token makes isLoggedIn report unlinked on the next check.
            new DropboxHelper(context).unlink();
            return "null";
        } catch (DownloadErrorException e) {
            CrashHelper.getInstance().reportException(context, e);
            if (e.errorValue != null) {
                if (e.errorValue.isPath() && e.errorValue.getPathValue().isNotFound()) {
                    return "version_limit";
                }
            }
            return null;
        } catch (DbxException e) {
            CrashHelper.getInstance().reportException(context, e);
            return null;
        } catch (java.lang.Error e) {
            CrashHelper.getInstance().reportException(context, e);
            return null;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    CrashHelper.getInstance().reportException(context, e);
                }
            }
        }
    }

    /**
     * Finds the newest revision id of /dropbox.pc by running a name search and then a revision
     * listing limited to one entry.
     */
    private static String getLatestRevision(Context context, DbxClientV2 clientV2) {
        if (clientV2 == null) {
            return "";
        }
        try {

            // The search starts from the root (empty path) and looks for the name dropbox.pc; any
            // match lets the code go on to list revisions of /dropbox.pc.
            SearchResult result = clientV2.files().search("", "dropbox.pc");

            if (result != null) {
                if (result.getMatches().size() <= 0) {
                    // no file
                    return null;
                }
                ListRevisionsResult listRevisionsResult = clientV2.files().listRevisionsBuilder("/dropbox.pc").withLimit(1L).start();
                // A deleted file or an empty revision list falls through to "" rather than null,
                // so uploadBackup skips the upload in that case.
                if (listRevisionsResult != null && !listRevisionsResult.getIsDeleted() && listRevisionsResult.getEntries().size() > 0) {
                    return listRevisionsResult.getEntries().get(0).getRev();
                }
            }
            return "";
        } catch (InvalidAccessTokenException e) {
            CrashHelper.getInstance().reportException(context, e);
            new DropboxHelper(context).unlink();
            return "null";
        } catch (ListRevisionsErrorException e) {
            String msg = e.getMessage() + "";
            // A not_found tag in the message is treated like an empty search, meaning there is no
            // file yet.
            if (msg.contains("not_found")) {
                // no file
                return null;
            }
            return "";
        } catch (DbxException e) {
            CrashHelper.getInstance().reportException(context, e);
            return "";
        } catch (Exception e) {
            // Any other exception is reported and falls through to the final "" return.
            CrashHelper.getInstance().reportException(context, e);
        }
        return "";
    }

    /**
     * 返回最近100条备份文件版本
     */
    public Object[] listBackups(Context context, DbxClientV2 clientV2) {
        if (clientV2 == null) {
            return null;
        }
        // The result is [entries, error]. entries stays null unless the listing returned at least
        // one revision. error is "" on success and on unclassified errors, "no file" when nothing
        // was found, and "null" when the token was rejected.
        List<FileMetadata> entries = null;
        String error = "";
        try {
            SearchResult result = clientV2.files().search("", "dropbox.pc");
            if (result != null) {
                if (result.getMatches().size() > 0) {
                    ListRevisionsResult listRevisionsResult = clientV2.files().listRevisionsBuilder("/dropbox.pc").withLimit(100L).start();
                    if (listRevisionsResult != null && !listRevisionsResult.getIsDeleted() && listRevisionsResult.getEntries().size() > 0) {
                        entries = listRevisionsResult.getEntries();
                        for (FileMetadata entry : listRevisionsResult.getEntries()) {
                            Log.e("entry", entry.getRev() + "  " + entry.getName() + "  " + entry.getServerModified() + "   " + entry.getPathLower());
                        }
                    } else {
                        // no file
                        error = "no file";
                    }
                } else {
                    // no file
                    error = "no file";
                }
            }
        } catch (InvalidAccessTokenException e) {
            e.printStackTrace();
            new DropboxHelper(context).unlink();
            error = "null";
        } catch (ListRevisionsErrorException e) {
            e.printStackTrace();
            String msg = e.getMessage() + "";
            if (msg.contains("not_found")) {
                // no file
                error = "no file";
            }
        } catch (DbxException e) {
            e.printStackTrace();
        } catch (java.lang.Error e) {
            CrashHelper.getInstance().reportException(context, e);
        }
        // result[0] can be null while result[1] is still "" after a DbxException or an Error, so
        // callers must check both elements.
        Object[] result = new Object[2];
        result[0] = entries;
        result[1] = error;
        return result;
    }
}
