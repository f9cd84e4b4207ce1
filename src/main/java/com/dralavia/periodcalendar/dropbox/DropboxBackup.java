/*
 * Backs up one file, "/dropbox.pc" at the Dropbox root, and restores chosen revisions of it
 * through a DbxClientV2, recording the last backup and restore times in app preferences.
 * uploadBackup first calls getRemoteRevision and uses its string code to decide whether to upload
 * or abort. downloadBackup writes a given path and revision to a fixed local file. listBackups
 * searches for the file and returns up to 100 revisions with an error string. Whenever Dropbox
 * rejects the access token, these methods call DropboxHelper.logout, which clears the stored
 * token.
 */
package com.dralavia.periodcalendar.dropbox;

import android.content.Context;
import android.content.SharedPreferences;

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
import com.dralavia.periodcalendar.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Returns localPath on success. Returns "null" when the
 * token was rejected (after logging out), "ENOSPC" when the upload error mentions
 * insufficient_space, and null otherwise.
 */
public class DropboxBackup {
    /**
     * The local file is opened before any network call, so a missing file returns null through the
     * FileNotFoundException catch without contacting Dropbox.
     */
    public static String uploadBackup(Context context, DbxClientV2 client, String localPath) {
        if (localPath == null || client == null) {
            return null;
        }
        FileInputStream inputStream = null;
        try {
            File file = new File(localPath);
            inputStream = new FileInputStream(file);
            // A remote file that doesn't exist yet (null) and an existing revision both lead to
            // the same overwrite upload. Only the "" (lookup failed) and "null" (token rejected)
            // outcomes return without uploading, and the finally block still closes the stream.
            String remoteRev = getRemoteRevision(context, client);
            if (remoteRev == null) {
                FileMetadata metadata = client.files().uploadBuilder("/dropbox.pc")
                        .withMode(WriteMode.OVERWRITE)
                        .uploadAndFinish(inputStream);
                // The time is saved only after uploadAndFinish returns, so a failed upload keeps
                // the previous backup timestamp.
                saveBackupTime(context, System.currentTimeMillis());
                android.util.Log.e("backup", "The uploaded file's rev is: " + metadata.getRev());
            } else if (remoteRev.equals("")) {
                return null;
            } else if (remoteRev.equals("null")) {
                return "null";
            } else {
                FileMetadata metadata = client.files().uploadBuilder("/dropbox.pc")
                        .withMode(WriteMode.OVERWRITE)
                        .uploadAndFinish(inputStream);
                saveBackupTime(context, System.currentTimeMillis());
                android.util.Log.e("backup", "The uploaded file's rev is: " + metadata.getRev());
            }
            return localPath;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (InvalidAccessTokenException e) {
            // After the token is cleared, a DropboxHelper built later for this context has no
            // client. Calls into this class that use it then get a null client and return null at
            // the first check.
            new DropboxHelper(context).logout();
            e.printStackTrace();
            return "null";
        } catch (UploadErrorException e) {
            e.printStackTrace();
            // Prefixing with "" turns a null message into "null", so the contains check can't
            // throw. The out-of-space case is recognised only by this text in the message.
            if (("" + e.getMessage()).contains("insufficient_space")) {
                return "ENOSPC";
            }
            return null;
        } catch (DbxException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (Error e) {
            e.printStackTrace();
            return null;
        } finally {
            // This runs on every exit, including the early returns for the "" and "null" revision
            // codes.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * commit writes synchronously, so getBackupTime called right afterwards already sees the new
     * value.
     */
    public static void saveBackupTime(Context context, long time) {
        SharedPreferences.Editor editor = AppSettings.getPreferences(context).edit();
        editor.putLong("dropbox_last_backup_time", time);
        editor.commit();
    }

    /**
     * 0 means no successful upload has been recorded.
     */
    public static long getBackupTime(Context context) {
        return AppSettings.getPreferences(context).getLong("dropbox_last_backup_time", 0);
    }

    public static void saveRestoreTime(Context context, long time) {
        SharedPreferences.Editor editor = AppSettings.getPreferences(context).edit();
        editor.putLong("dropbox_last_restore_time", time);
        editor.commit();
    }

    public static long getRestoreTime(Context context) {
        return AppSettings.getPreferences(context).getLong("dropbox_last_restore_time", 0);
    }


    /**
     * path and rev pick one revision, such as an entry from listBackups. The result follows the
     * upload convention: the local path on success, "null" when the token was rejected, and null
     * otherwise.
     */
    public static String downloadBackup(Context context, DbxClientV2 client, String path, String rev) {
        if (client == null) {
            return null;
        }
        // Every restore goes to the same local file name. FileOutputStream truncates the file, so
        // an earlier download is overwritten.
        String localPath = FileUtil.getStoragePath(context) + "/dropbox.pc";
        FileOutputStream fileOutputStream = null;
        try {
            File file = new File(localPath);
            if (!file.exists()) {
                file.createNewFile();
            }
            fileOutputStream = new FileOutputStream(file);
            FileMetadata metadata = client.files().download(path, rev)
                    .download(fileOutputStream);
            // The time is recorded only after the whole revision has been written to the local
            // file.
            saveRestoreTime(context, System.currentTimeMillis());
            android.util.Log.i("restore", "The file's rev is: " + metadata.getRev());
            return localPath;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (InvalidAccessTokenException e) {
            // Unlike the other catches, this one prints no stack trace. The "null" code tells the
            // caller the user is now logged out.
            new DropboxHelper(context).logout();
            return "null";
        } catch (DownloadErrorException e) {
            e.printStackTrace();
            return null;
        } catch (DbxException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (Error e) {
            e.printStackTrace();
            return null;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Returns the latest revision, null when no backup exists yet,
    // "null" when the access token was rejected and "" otherwise.
    private static String getRemoteRevision(Context context, DbxClientV2 client) {
        if (client == null) {
            return "";
        }
        try {
            // The search covers the whole Dropbox. A match in another folder also passes, but the
            // revision listing below targets the root path. If the root file is missing, the
            // resulting not_found error maps to null.
            SearchResult search = client.files().search("", "dropbox.pc");
            if (search != null) {
                if (search.getMatches().size() > 0) {
                    // A limit of 1 fetches only the newest revision, which becomes entry 0.
                    ListRevisionsResult files = client.files().listRevisionsBuilder("/dropbox.pc").withLimit(1L).start();
                    // A null result, one for which files.getIsDeleted() is true, or an empty list all fall
                    // through to "".
                    if (files != null && !files.getIsDeleted()) {
                        if (files.getEntries().size() > 0) {
                            return files.getEntries().get(0).getRev();
                        }
                    }
                } else {
                    return null;
                }
            }
        } catch (InvalidAccessTokenException e) {
            e.printStackTrace();
            new DropboxHelper(context).logout();
            return "null";
        } catch (ListRevisionsErrorException e) {
            // not_found is handled like "no search match" and returns null, so uploadBackup goes
            // on to create the file.
            if (("" + e.getMessage()).contains("not_found")) {
                return null;
            }
            return "";
        } catch (DbxException e) {
            // This catch, the generic catch below and a null search all fall through to "", which
            // makes uploadBackup abort.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns {List<FileMetadata> or null, error}. The error is "no file" when nothing exists and
     * "null" after a token rejection. An error of "" with a null list means some other failure,
     * such as a network error.
     */
    public Object[] listBackups(Context context, DbxClientV2 client) {
        if (client == null) {
            return null;
        }
        String error = "";
        List<FileMetadata> entriesList = null;
        try {
            SearchResult search = client.files().search("", "dropbox.pc");
            if (search != null) {
                if (search.getMatches().size() > 0) {
                    // At most 100 revisions are returned, in the order Dropbox lists them.
                    ListRevisionsResult files = client.files().listRevisionsBuilder("/dropbox.pc").withLimit(100L).start();
                    if (files != null && !files.getIsDeleted()) {
                        if (files.getEntries().size() > 0) {
                            entriesList = files.getEntries();
                            for (FileMetadata file : entriesList) {
                                android.util.Log.e("entry", file.getRev() + "  " + file.getName() + "  " + file.getServerModified() + "   " + file.getPathLower());
                            }
                        } else {
                            error = "no file";
                        }
                    } else {
                        error = "no file";
                    }
                } else {
                    error = "no file";
                }
            }
        } catch (InvalidAccessTokenException e) {
            e.printStackTrace();
            new DropboxHelper(context).logout();
            error = "null";
        } catch (ListRevisionsErrorException e) {
            e.printStackTrace();
            // Other list-revision errors leave the error as "" and the list as null.
            if (("" + e.getMessage()).contains("not_found")) {
                error = "no file";
            }
        } catch (DbxException e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        // Callers must cast each element back to its type.
        return new Object[]{entriesList, error};
    }

}
