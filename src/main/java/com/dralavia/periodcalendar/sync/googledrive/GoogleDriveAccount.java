/*
 * Connects the app to the app-data space of Google Drive so that one backup file named
 * GoogleDrive.pc can be stored per device and restored. requestSignIn checks the GET_ACCOUNTS
 * permission and then opens the Google sign-in screen under request code 9001, and the hosting
 * activity must pass the result to onSignInResult. Each Drive call builds a fresh client through
 * getDriveService, which uses the last signed-in Google account or, failing that, the account name
 * stored in AppSettings. findBackupFileId finds this device's file by its model-and-release
 * description, uploadBackup overwrites that file or creates one, and downloadBackup fetches the
 * newest described file into the local backup folder.
 */
package com.dralavia.periodcalendar.sync.googledrive;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Revision;
import com.google.api.services.drive.model.RevisionList;
import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.permission.PermissionCallback;
import com.dralavia.periodcalendar.permission.PermissionHelper;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.AppUtils;
import com.dralavia.periodcalendar.util.FileUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 管理Google Drive账户授权和备份
 */
public class GoogleDriveAccount {
    /**
     * Cached result of the Play services package check: -1 means not yet checked, 0 means absent
     * and 1 means installed. Because it is static, the check and its analytics event run once per
     * process.
     */
    private static int gmsAvailability = -1;

    public static boolean isPlayStoreInstalled(Context context) {
        return AppUtils.isPackageInstalled(context, "com.android.vending");
    }


    /**
     * Computes availability on the first call only; later calls return the cached flag, so a
     * package installed or removed mid-process is not noticed.
     */
    public static boolean isGoogleDriveAvailable(Context context) {
        if (gmsAvailability == -1) {

            if (AppUtils.isPackageInstalled(context, "com.google.android.gms")) {
                AnalyticsTracker.getInstance().sendEventByRegion(context, "Google drive检测", "可用", "", null);
                gmsAvailability = 1;
            } else {
                AnalyticsTracker.getInstance().sendEventByRegion(context, "Google drive检测", "不可用", "", null);
                gmsAvailability = 0;
            }
        }
        return gmsAvailability == 1;
    }

    /**
     * Builds a new Drive client limited to the app-data scope. The last Google sign-in supplies
     * the account when there is one, otherwise the stored name does, so a change in sign-in state
     * takes effect on the next call.
     */
    public static Drive getDriveService(Context context) {
        ArrayList<String> list = new ArrayList<>();
        list.add(DriveScopes.DRIVE_APPDATA);
        GoogleAccountCredential credential =
                GoogleAccountCredential.usingOAuth2(
                        context, list);
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(context);
        if (signInAccount != null) {
            credential.setSelectedAccount(signInAccount.getAccount());
        } else {
            credential.setSelectedAccountName(AppSettings.getGoogleDriveAccountName(context));
        }


        Drive.Builder builder = new Drive.Builder(AndroidHttp.newCompatibleTransport(),
                JacksonFactory.getDefaultInstance(),
                credential);
        // A non-empty stored server URL replaces the default Drive root; with none stored, the
        // builder keeps its default endpoint and the credential alone authorizes requests.
        String rootUrl = AppSettings.getGoogleDriveServer(context);
        if (!TextUtils.isEmpty(rootUrl)) {
            // A stand-in Drive server (no Google sign-in there): the stored account name is the token.
            final String accountName = AppSettings.getGoogleDriveAccountName(context);
            builder.setRootUrl(rootUrl).setHttpRequestInitializer(new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest request) {
                    request.getHeaders().setAuthorization("Bearer " + accountName);
                }
            });
        }
        return builder.build();
    }

    /**
     * Fetches one page of app-data files named GoogleDrive.pc; pass null for the first page and
     * the returned nextPageToken for later ones. Only the listed fields are filled in, so
     * description and modifiedTime are present but other metadata is not.
     */
    public static FileList listBackupFiles(Context context, String nextPageToken) throws IOException {

        return getDriveService(context).files().list()
                .setQ("'appDataFolder' in parents and name = 'GoogleDrive.pc'")
                .setSpaces("appDataFolder")
                .setFields("nextPageToken, files(id, name, description, modifiedTime, webContentLink)")
                .setPageToken(nextPageToken).execute();

    }

    /**
     * Pages through the backup files and returns the id of a file whose description equals this
     * device's model and OS release, or an empty string when none matches; uploadBackup treats the
     * empty string as a request to create a new file.
     */
    public static String findBackupFileId(Context context) throws IOException {
        String targetId = "";
        String nextPageToken = null;
        boolean isHas = true;
        while (isHas) {

            FileList fileList = listBackupFiles(context, nextPageToken);
            if (fileList != null) {
                // The break leaves only this page's loop, and paging carries on while tokens
                // remain, so a match on a later page replaces an earlier one.
                for (File file : fileList.getFiles()) {
                    if (file.getDescription() != null && file.getDescription().equals(android.os.Build.MODEL + ",OS v" + android.os.Build.VERSION.RELEASE)) {
                        targetId = file.getId();
                        break;
                    }
                }
            } else {
                isHas = false;
            }
            nextPageToken = fileList.getNextPageToken();
            if (!isHas || TextUtils.isEmpty(nextPageToken)) {
                break;
            }
        }
        return targetId;
    }


    /**
     * Uploads the local file at contentPath. With a file id it replaces that file's content and
     * keeps the new revision forever; without one it creates GoogleDrive.pc in appDataFolder,
     * tagged with this device's description. A JSON error other than the revision limit leaves the
     * result null.
     */
    public static File uploadBackup(Context context, String fileId, String contentPath) throws IOException {
        // File's content.
        java.io.File fileContent = new java.io.File(contentPath);
        FileContent mediaContent = new FileContent("*/*", fileContent);

        File file = null;
        if (!TextUtils.isEmpty(fileId)) {
            try {
                file = getDriveService(context).files().update(
                        fileId, null, mediaContent).setKeepRevisionForever(true).execute();
            } catch (GoogleJsonResponseException e) {
                e.printStackTrace();
                // Only the message that no more than 200 revisions can be kept forever triggers
                // pruning and a single retry of the same update; if the retry fails, that
                // exception reaches the caller.
                boolean pruneOldRevisions = false;
                if (e.getDetails() != null
                        && e.getDetails().getMessage() != null
                        && e.getDetails().getMessage().contains("A maximum of 200 revisions can be kept forever.")) {
                    pruneOldRevisions = true;
                }
                if (pruneOldRevisions) {
                    pruneOldRevisions(context, fileId);
                    file = getDriveService(context).files().update(
                            fileId, null, mediaContent).setKeepRevisionForever(true).execute();
                }
            }

        } else {
            // File's metadata.
            File body = new File();
            body.setName("GoogleDrive.pc");
            // findBackupFileId later matches this description to recognize this device's file, so
            // both must keep the same model-and-release format.
            body.setDescription(getDeviceDescription());
            body.setParents(Collections.singletonList("appDataFolder"));
            body.setMimeType("*/*");
            file = getDriveService(context).files().create(
                    body, mediaContent).execute();
        }
        return file;
    }


    // Deletes the oldest keep-forever revision of the given file
    private static void pruneOldRevisions(Context context, String fileId) {
        String nextPageToken = null;
        // Starts at Long.MAX_VALUE so that the first keep-forever revision found always becomes
        // the candidate.
        long earliestTimeMillis = Long.MAX_VALUE;
        String revisionIdToDelete = null;
        try {
            do {
                FileList fileList = listBackupFiles(context, nextPageToken);

                if (fileList != null) {

                    List<File> files = fileList.getFiles();
                    for (File file : files) {

                        if (file.getId().equals(fileId)) {
                            RevisionList revisionList = getDriveService(context).revisions().list(file.getId())
                                    .setFields("revisions(id, keepForever, modifiedTime)").execute();
                            List<Revision> revisions = revisionList.getRevisions();

                            // A file with one revision is skipped, so its only revision is never
                            // chosen for deletion.
                            if (revisions.size() <= 1) {
                                continue;
                            }

                            for (Revision revision : revisions) {
                                // Keeps the keep-forever revision with the smallest modified time
                                // across all pages; for example, revisions at 100, 50 and 80 leave
                                // the one at 50 selected.
                                if (revision.getKeepForever() && revision.getModifiedTime().getValue() < earliestTimeMillis) {
                                    earliestTimeMillis = revision.getModifiedTime().getValue();
                                    revisionIdToDelete = revision.getId();
                                }
                            }
                        }
                    }
                }

                nextPageToken = fileList.getNextPageToken();
                if (nextPageToken == null || nextPageToken.length() <= 0) {
                    break;
                }
            } while (true);
            // Nothing is deleted when no keep-forever revision was found.
            if (!TextUtils.isEmpty(fileId) && !TextUtils.isEmpty(revisionIdToDelete)) {
                getDriveService(context).revisions().delete(fileId, revisionIdToDelete).execute();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts Google sign-in, asking for GET_ACCOUNTS first when it is missing. The callback
     * launches sign-in from onRetry, and a failed onResult requests the permission again with code
     * 10002 and the same callback. Each step is logged to analytics under the activity's page
     * name.
     */
    public static void requestSignIn(final BaseActivity activity) {
        final String pageName = activity.pageName;
        boolean getAccountPermission = PermissionHelper.getInstance().hasPermission(activity, Manifest.permission.GET_ACCOUNTS);
        if (getAccountPermission) {
            startSignInIntent(activity);
        } else {
            AnalyticsTracker.getInstance().sendEventByRegion(activity, pageName, "权限弹框", "请求-account", null);
            PermissionHelper.getInstance().requestAccountPermission(activity, new PermissionCallback() {
                @Override
                public void onRetry() {
                    startSignInIntent(activity);
                    AnalyticsTracker.getInstance().sendEventByRegion(activity, pageName, "权限弹框", "获取-account", null);
                }

                @Override
                public void onResult(boolean isSuccess) {
                    if (!isSuccess) {
                        PermissionHelper.getInstance().requestPermission(activity, 10002, this);
                        AnalyticsTracker.getInstance().sendEventByRegion(activity, pageName, "权限弹框", "拒绝1-account", null);
                    } else {
                        AnalyticsTracker.getInstance().sendEventByRegion(activity, pageName, "权限弹框", "拒绝2-account", null);
                    }
                }
            });
        }
    }


    /**
     * Opens the Google sign-in screen asking for the app-data scope and the email; the result
     * returns to the activity under request code 9001, the code onSignInResult checks.
     */
    private static void startSignInIntent(Activity activity) {
        GoogleSignInClient signInClient = GoogleSignIn.getClient(activity,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(new Scope(DriveScopes.DRIVE_APPDATA))
                        .requestEmail()
                        .build());
        Intent intent = signInClient.getSignInIntent();
        activity.startActivityForResult(intent, 9001);
    }

    /**
     * A last Google account that holds the app-data scope counts first; otherwise any stored
     * account name also counts as signed in.
     */
    public static boolean isSignedIn(Context context) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account != null && GoogleSignIn.hasPermissions(account, new Scope(DriveScopes.DRIVE_APPDATA))) {
            return true;
        }
        return !TextUtils.isEmpty(AppSettings.getGoogleDriveAccountName(context));
    }

    /**
     * Signs out through a client built with the same options as sign-in. On completion the
     * callback hears of success and the stored name is cleared, so isSignedIn then depends only on
     * the Google sign-in state.
     */
    public static void signOut(final Activity activity, final DriveCallback callback) {
        GoogleSignInClient signInClient = GoogleSignIn.getClient(activity,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(new Scope(DriveScopes.DRIVE_APPDATA))
                        .requestEmail()
                        .build());
        signInClient.signOut()
                .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isComplete() || task.isSuccessful()) {
                            callback.onSuccess();
                            AppSettings.setDriveAccountName(activity, "");
                        } else {
                            callback.onFailure("sign out failed");
                        }
                    }
                });
    }

    /**
     * Uses the same order as isSignedIn: the scoped Google account's email, then the stored name,
     * then null when neither exists.
     */
    public static String getAccountName(Context context) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account != null && GoogleSignIn.hasPermissions(account, new Scope(DriveScopes.DRIVE_APPDATA))) {
            return account.getEmail();
        }

        String accountName = AppSettings.getGoogleDriveAccountName(context);
        if (!TextUtils.isEmpty(accountName)) {
            return accountName;
        }
        return null;
    }

    /**
     * Handles the result started by startSignInIntent and ignores other request codes. On
     * RESULT_OK it checks isSignedIn rather than reading the returned task, and on success clears
     * the stored name so that later calls use the Google account. Any other result code reports
     * Auth Cancel.
     */
    public static void onSignInResult(Activity activity, int requestCode, int resultCode, Intent data, DriveCallback callback) {
        if (requestCode == 9001) {
            if (resultCode == Activity.RESULT_OK) {
                GoogleSignIn.getSignedInAccountFromIntent(data);
                if (callback != null && isSignedIn(activity)) {
                    callback.onSuccess();
                    AppSettings.setDriveAccountName(activity, "");
                } else {
                    callback.onFailure("Auth Unknown");
                }
            } else {
                callback.onFailure("Auth Cancel");
            }
        }
    }

    /**
     * Model plus OS release; for example, model X1 on release 12 gives X1,OS v12, the same format
     * that findBackupFileId builds inline.
     */
    public static String getDeviceDescription() {
        return Build.MODEL + ",OS v" + Build.VERSION.RELEASE;
    }

    /**
     * Downloads the most recently modified backup that has a description into the local backup
     * folder as GoogleDrive.pc, overwriting any earlier copy. Only the first page of the listing
     * is searched. Returns the local path, or null when there is no candidate or the written file
     * is empty.
     */
    public static String downloadBackup(Context context) throws IOException {
        String fileStr = null;
        FileList fileList = listBackupFiles(context, null);
        if (fileList != null) {
            File target = null;
            for (File file : fileList.getFiles()) {
                if (file.getDescription() != null) {
                    // The first described file seeds the candidate, and a later one replaces it
                    // only when strictly newer; for example, times 10, 30 and 20 pick the file at
                    // 30.
                    if (target == null) {
                        target = file;
                    }
                    if (target.getModifiedTime().getValue() < file.getModifiedTime().getValue()) {
                        target = file;
                    }
                }
            }
            if (target != null) {
                FileOutputStream outputStream = null;
                try {
                    String path = FileUtil.getBackupFolder(context) + java.io.File.separator + "GoogleDrive.pc";
                    java.io.File file = new java.io.File(path);
                    outputStream =
                            new FileOutputStream(file);
                    getDriveService(context).files().get(target.getId())
                            .executeMediaAndDownloadTo(outputStream);
                    if (file.exists() && file.length() > 0) {
                        fileStr = path;
                    }
                } finally {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                }

            }
        }
        return fileStr;
    }


    /**
     * Reports the outcome of sign-in or sign-out; onFailure receives a short reason such as Auth
     * Cancel.
     */
    public interface DriveCallback {
        void onSuccess();

        void onFailure(String error);
    }
}
