/*
 * Runs an automatic backup as a started Android service: each start command counts a run, checks
 * storage permission, then a worker thread writes a local backup and, after local success with a
 * network, uploads the result to Dropbox and Google Drive when those accounts are signed in. The
 * worker posts message codes to a Handler created with the service, which shows toasts and, on
 * MSG_STOP, stops the service once no counted run remains. The worker also records backup status
 * flags in AppSettings from the local result alone.
 */
package com.dralavia.periodcalendar.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.model.File;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.SessionState;
import com.dralavia.periodcalendar.crash.CrashHelper;
import com.dralavia.periodcalendar.sync.dropbox.DropboxBackup;
import com.dralavia.periodcalendar.sync.dropbox.DropboxHelper;
import com.dralavia.periodcalendar.permission.PermissionHelper;
import com.dralavia.periodcalendar.sync.googledrive.GoogleDriveAccount;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.BackupTask;
import com.dralavia.periodcalendar.util.FileUtil;
import com.dralavia.periodcalendar.util.NetworkUtils;

/**
 * 自动备份，start service入口
 * 
 */
public class AutoBackupService extends Service {

	/**
	 * Codes posted from the worker thread to messageHandler; only MSG_STOP changes state, the rest
	 * just pick a toast.
	 */
	private final int MSG_STOP = 0;
	private final int MSG_LOCAL_SUCCESS = 1;
	private final int MSG_LOCAL_FAILURE = 2;
	private final int MSG_DROPBOX_START = 3;
	private final int MSG_DROPBOX_SUCCESS = 4;
	private final int MSG_DROPBOX_FAILURE = 5;
	private final int MSG_DRIVE_START = 6;
	private final int MSG_DRIVE_SUCCESS = 7;
	private final int MSG_DRIVE_FAILURE = 8;
	/**
	 * Shared by every run: each runBackup call overwrites it, so a later start changes what an
	 * earlier, still running worker reports.
	 */
	private boolean showToast = false;
	/**
	 * Number of runs begun but not yet ended by MSG_STOP; incremented in runBackup and decremented
	 * only in the handler, so the service stops when it returns to zero.
	 */
	private int runningBackups = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Each start passes the session's pending flag as the force flag, so repeated starts launch
	 * parallel runs that all share the counter.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		CrashHelper.getInstance().logMessage(AutoBackupService.this, "AutoBackup start");
		runBackup(SessionState.getInstance().isAutoBackupPending);
		return super.onStartCommand(intent, flags, startId);
	}

	private synchronized void runBackup(final boolean forceBackup) {
		runningBackups++;

		showToast = AppSettings.isToastEnabled(this);
		if (showToast) {
			Toast toast = Toast.makeText(this, "开始自动备份 ", Toast.LENGTH_SHORT);
			toast.show();
		}
		Context mContext = this;
		// Without write permission the run still posts MSG_STOP so the counter drops back and the
		// service can stop.
		if (!PermissionHelper.getInstance().hasPermission(mContext, "android.permission.WRITE_EXTERNAL_STORAGE")) {
			if (showToast) {
				Toast toast = Toast.makeText(this, "自动备份失败-没有权限", Toast.LENGTH_SHORT);
				toast.show();
			}
			AnalyticsTracker.getInstance().sendEventByRegion(mContext, "自动备份", "没有文件权限", "", null);
			messageHandler.sendEmptyMessage(MSG_STOP);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Context mContext = AutoBackupService.this;
					// The result is either one of the error codes checked below or the value
					// handed to both uploaders as the backup to send.
					String result = new BackupTask().createBackup(mContext, this, AppSettings.DateUtils, AppSettings.backupRepository, FileUtil.getAutoBackupFolder(mContext), forceBackup);
					// Local success needs a non-null result that is none of four error codes; for
					// example "ENOSPC" counts as failure and skips all uploads.
					boolean localSuccess = (result != null && !result.equals("UNKNOWN") && !result.equals("ENOSPC") && !result.equals("EROFS") && !result.equals("ENOENT"));
					if (localSuccess) {
						AnalyticsTracker.getInstance().sendEventByRegion(mContext, "自动备份", "本地", "成功", null);
					}else{
						AnalyticsTracker.getInstance().sendEventByRegion(mContext, "自动备份", "本地", "失败-"+result, null);						
					}
					if (showToast) {
						if (localSuccess) {
							messageHandler.sendEmptyMessage(MSG_LOCAL_SUCCESS);
						} else {
							messageHandler.sendEmptyMessage(MSG_LOCAL_FAILURE);
						}
					}
					// Remote uploads are attempted only after a local success and only while a
					// network is available.
					if (localSuccess && NetworkUtils.isNetworkAvailable(mContext)) {
						DropboxHelper mDropboxHelper = new DropboxHelper(mContext);
						if (mDropboxHelper.isLoggedIn()) {
							if (showToast) {
								messageHandler.sendEmptyMessage(MSG_DROPBOX_START);
							}
							String result2 = DropboxBackup.uploadBackup(mContext, mDropboxHelper.getClient(), result);
							// Dropbox counts as failed on null, the literal text "null" or
							// "ENOSPC"; any other value is success.
							if (result2 == null|| result2.equals("null") || result2.equals("ENOSPC")) {
								AnalyticsTracker.getInstance().sendEventByRegion(mContext, "自动备份", "dropbox", "失败", null);
							} else {
								AnalyticsTracker.getInstance().sendEventByRegion(mContext, "自动备份", "dropbox", "成功", null);
							}
							if (showToast) {
								if (result2 == null || result2.equals("null") || result2.equals("ENOSPC")) {
									messageHandler.sendEmptyMessage(MSG_DROPBOX_FAILURE);
								} else {
									messageHandler.sendEmptyMessage(MSG_DROPBOX_SUCCESS);
								}
							}
						}
						// Drive is tried whether or not Dropbox was signed in or succeeded.
						if (com.dralavia.periodcalendar.sync.googledrive.GoogleDriveAccount.isSignedIn(AutoBackupService.this)) {
							if (showToast) {
								messageHandler.sendEmptyMessage(MSG_DRIVE_START);
							}
							// A Drive exception is recorded as a failed upload and does not skip
							// the success flags below.
							try {
								// The id found for an existing backup file is handed to the
								// upload; a null File return counts as failure.
								String fileId = GoogleDriveAccount.findBackupFileId(AutoBackupService.this);
								File file = GoogleDriveAccount.uploadBackup(AutoBackupService.this, fileId, result);
								if (file == null) {
									AnalyticsTracker.getInstance().sendEventByRegion(mContext, "自动备份", "googledrive", "失败", null);
								} else {
									AnalyticsTracker.getInstance().sendEventByRegion(mContext, "自动备份", "googledrive", "成功", null);
								}
								if (showToast) {
									if (file == null) {
										messageHandler.sendEmptyMessage(MSG_DRIVE_FAILURE);
									} else {
										messageHandler.sendEmptyMessage(MSG_DRIVE_SUCCESS);
									}
								}
							} catch (Exception e) {
								AnalyticsTracker.getInstance().sendEventByRegion(mContext, "自动备份", "googledrive", "失败", null);
								if (showToast) {
									messageHandler.sendEmptyMessage(MSG_DRIVE_FAILURE);
								}
								if (e instanceof UserRecoverableAuthIOException) {
									// A recoverable auth error clears the stored Drive account
									// name in addition to the failure report.
									AppSettings.setDriveAccountName(mContext, "");
								}
								CrashHelper.getInstance().reportException(AutoBackupService.this, e);
							}
						}
					}
					// 本地备份成功，认为所有备份成功
					if (localSuccess) {
						AppSettings.setBackupInProgress(mContext, false);
						AppSettings.setBackupFailed(mContext, false);
					} else if(!SessionState.getInstance().isAutoBackupPending) {
						AppSettings.setBackupInProgress(mContext, false);
						AppSettings.setBackupFailed(mContext, true);
					}

					messageHandler.sendEmptyMessage(MSG_STOP);
				} catch (Exception e) {
					if(!SessionState.getInstance().isAutoBackupPending) {
						AppSettings.setBackupInProgress(AutoBackupService.this, false);
						AppSettings.setBackupFailed(AutoBackupService.this, true);
					}
					CrashHelper.getInstance().reportException(AutoBackupService.this, e);
					messageHandler.sendEmptyMessage(MSG_STOP);
				} catch (Error e) {
					if(!SessionState.getInstance().isAutoBackupPending) {
						AppSettings.setBackupInProgress(AutoBackupService.this, false);
						AppSettings.setBackupFailed(AutoBackupService.this, true);
					}
					CrashHelper.getInstance().reportException(AutoBackupService.this, e);
					messageHandler.sendEmptyMessage(MSG_STOP);
				}
			}
		}).start();

	}

	/**
	 * Handles messages on the thread that created the service, which is where the toasts are
	 * shown.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_STOP:
				runningBackups--;
				// Other runs still active: keep the service alive until the last one reports
				// MSG_STOP.
				if (runningBackups > 0) {
					break;
				}
				CrashHelper.getInstance().logMessage(AutoBackupService.this, "AutoBackup stop");
				stopSelf();
				break;
			case MSG_LOCAL_SUCCESS:
				Toast toast = Toast.makeText(AutoBackupService.this, "自动备份成功", Toast.LENGTH_SHORT);
				toast.show();
				break;
			case MSG_LOCAL_FAILURE:
				toast = Toast.makeText(AutoBackupService.this, "自动备份失败", Toast.LENGTH_SHORT);
				toast.show();
				break;
			case MSG_DROPBOX_START:
				toast = Toast.makeText(AutoBackupService.this, "开始上传自动备份至dropbox", Toast.LENGTH_SHORT);
				toast.show();
				break;
			case MSG_DROPBOX_SUCCESS:
				toast = Toast.makeText(AutoBackupService.this, "自动备份上传至dropbox成功", Toast.LENGTH_SHORT);
				toast.show();
				break;
			case MSG_DROPBOX_FAILURE:
				toast = Toast.makeText(AutoBackupService.this, "自动备份上传至dropbox失败", Toast.LENGTH_SHORT);
				toast.show();
				break;
			case MSG_DRIVE_START:
				toast = Toast.makeText(AutoBackupService.this, "开始上传自动备份至googledrive", Toast.LENGTH_SHORT);
				toast.show();
				break;
			case MSG_DRIVE_SUCCESS:
				toast = Toast.makeText(AutoBackupService.this, "自动备份上传至googledrive成功", Toast.LENGTH_SHORT);
				toast.show();
				break;
			case MSG_DRIVE_FAILURE:
				toast = Toast.makeText(AutoBackupService.this, "自动备份上传至googledrive失败", Toast.LENGTH_SHORT);
				toast.show();
				break;
			default:
				break;
			}
		}
	};
}
