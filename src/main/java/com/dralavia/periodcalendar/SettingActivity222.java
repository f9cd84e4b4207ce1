/*
 * Shows the settings screen as a ListView with three parts: a header with account and sync status,
 * a list of setting rows, and a footer with version text and a reset link. onCreate runs findView,
 * initData, initView and refreshHeader in that order. refreshHeader redraws the header and
 * rebuilds every row, and onResume calls it again whenever needRefresh was set by a screen this
 * one launched. Row clicks are routed by each item's title resource to other activities, dialogs,
 * the sync flow or a background export, which reports back through messageHandler. Several results
 * and the back key end this screen by starting MainActivity or AdActivity and finishing.
 */
package com.dralavia.periodcalendar;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.dralavia.periodcalendar.activity.MainActivity;
import com.dralavia.periodcalendar.activity.ToolbarActivity;
import com.dralavia.periodcalendar.adapter.SettingItemAdapter;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.SessionState;
import com.dralavia.periodcalendar.common.PetImageHelper;
import com.dralavia.periodcalendar.common.prefs.AppConfig;
import com.dralavia.periodcalendar.common.prefs.SyncRecord;
import com.dralavia.periodcalendar.dialog.ThemedAlertDialog;
import com.dralavia.periodcalendar.dialog.FeedbackDialog;
import com.dralavia.periodcalendar.dialog.RateAppHelper;
import com.dralavia.periodcalendar.encoding.AvatarStore;
import com.dralavia.periodcalendar.util.BackupTask;
import com.dralavia.periodcalendar.utils.FeatureCheck;
import com.dralavia.periodcalendar.util.FileUtil;
import com.dralavia.periodcalendar.utils.HistoryExporter;
import com.dralavia.periodcalendar.reminder.ReminderScheduler;
import com.dralavia.periodcalendar.model.SettingItem;
import com.dralavia.periodcalendar.model.User;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.model_compat.UserCompat;
import com.dralavia.periodcalendar.permission.PermissionHelper;
import com.dralavia.periodcalendar.pro.AdActivity;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.setting.AccountActivity;
import com.dralavia.periodcalendar.setting.CalendarSettingActivity;
import com.dralavia.periodcalendar.setting.ChoosePetActivity;
import com.dralavia.periodcalendar.setting.CyclePredictionActivity;
import com.dralavia.periodcalendar.setting.DeveloperOptionsActivity;
import com.dralavia.periodcalendar.setting.ForumActivity;
import com.dralavia.periodcalendar.setting.HelpListActivity;
import com.dralavia.periodcalendar.setting.LocalizationActivity;
import com.dralavia.periodcalendar.setting.MensesPredictionActivity;
import com.dralavia.periodcalendar.setting.OvulationPredictionActivity;
import com.dralavia.periodcalendar.setting.PasswordActivity;
import com.dralavia.periodcalendar.setting.PregnancyActivity;
import com.dralavia.periodcalendar.setting.ReminderActivity;
import com.dralavia.periodcalendar.setting.ShowHideOptionActivity;
import com.dralavia.periodcalendar.setting.SymptomAndMoodActivity;
import com.dralavia.periodcalendar.setting.ThemeActivity;
import com.dralavia.periodcalendar.setting.UnitActivity;
import com.dralavia.periodcalendar.setting.VideoHelpListActivity;
import com.dralavia.periodcalendar.sync.GoogleLoginHelper;
import com.dralavia.periodcalendar.sync.SyncActivity;
import com.dralavia.periodcalendar.sync.SyncCallback;
import com.dralavia.periodcalendar.sync.SyncError;
import com.dralavia.periodcalendar.sync.SyncManager;
import com.dralavia.periodcalendar.sync.ui.LoginPromptTask;
import com.dralavia.periodcalendar.sync.ui.RetryCallback;
import com.dralavia.periodcalendar.sync.ui.SyncErrorHandler;
import com.dralavia.periodcalendar.sync.account.CloudAccountManager;
import vendor.toolkit.core.FeedbackHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.crash.TrackLog;
import com.dralavia.periodcalendar.crash.CrashLogger;
import com.dralavia.periodcalendar.crash.CrashHelper;
import com.dralavia.periodcalendar.util.ToastUtils;
import com.dralavia.periodcalendar.util.LanguageUtils;
import com.dralavia.periodcalendar.util.NetworkUtils;
import com.dralavia.periodcalendar.util.AppUtils;
/**
 * The activity is its own OnItemClickListener. initView registers it on settingList, so
 * onItemClick receives raw ListView positions that still count the header row.
 */
public class SettingActivity222 extends ToolbarActivity implements AdapterView.OnItemClickListener {
    private ListView settingList;
    private SettingItemAdapter settingAdapter;
    /**
     * Backing rows for settingAdapter. Only initData assigns this field; refreshHeader clears and
     * refills this same list on every call and then notifies the adapter built from it.
     */
    private ArrayList<SettingItem> settingItems;
    private View loginTipView;
    private ImageView avatarView;
    private TextView titleView;
    private TextView tipView;
    private RelativeLayout syncLayout;
    /**
     * Shared by export and sync. showProgress and exportDocument put a new dialog here, and
     * dismissProgress and messageHandler cases 3 and 20 close whichever dialog it holds at that
     * moment.
     */
    private ProgressDialog progressDialog;
    /**
     * Set when a launched screen may change what this list shows. onResume consumes it, resetting
     * it to false before one refreshHeader call.
     */
    private boolean needRefresh = false;
    /**
     * Holds PermissionHelper.getReminderState from the cant-receive-reminders row. It stays -1
     * until that row is tapped, and onResume checks it for the values 1 and 2.
     */
    private int reminderState = -1;

    // 3: export finished, 4: export progress in arg1 percent, 20: close the progress dialog
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3:
                    // The progress dialog is closed before the share intent starts. If dismissing
                    // after the window is gone throws IllegalArgumentException, it is reported
                    // instead of crashing.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        try {
                            progressDialog.dismiss();
                        } catch (IllegalArgumentException e) {
                            CrashHelper.getInstance().reportException(SettingActivity222.this, e);
                        }
                    }
                    // These start as empty strings so the catch block below, which rebuilds the
                    // intent from the same two values, always has non-null paths.
                    String path = "";
                    String backup_patch = "";
                    try {
                        Bundle bundle = msg.getData();
                        // getString with a default returns "" both when the key is absent and when
                        // null was stored. A failed backup (no key) or a null history path
                        // therefore ends up empty and is skipped when attachments are added.
                        path = bundle.getString("his_path", "");
                        backup_patch = bundle.getString("backup_path", "");
                        Intent sendIntent = new Intent(
                                Intent.ACTION_SEND_MULTIPLE);
                        // A generic binary MIME type lets one intent carry both attachments
                        // whatever their file types.
                        sendIntent.setType("application/octet-stream");
                        String app_name = getString(R.string.app_name);
                        sendIntent
                                .putExtra(
                                        Intent.EXTRA_SUBJECT,
                                        getString(
                                                R.string.send_history_email_title,
                                                app_name));
                        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(
                                R.string.send_history_email_title, app_name));
                        // Attachments are collected as URIs through FileUtil.addFileUri. With both
                        // paths empty the list stays empty and the intent goes out with no files.
                        ArrayList<Uri> uriArrayList = new ArrayList<>();
                        if (!path.equals("")) {
                            FileUtil.addFileUri(SettingActivity222.this, uriArrayList, new File(path));
                        }
                        if (!backup_patch.equals("")) {
                            FileUtil.addFileUri(SettingActivity222.this, uriArrayList,
                                    new File(backup_patch));
                        }
                        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                                uriArrayList);
                        // On API 24 and later this grants the receiving app read access to the
                        // URIs in EXTRA_STREAM. setFlags replaces, rather than adds to, any flags
                        // set before.
                        if (Build.VERSION.SDK_INT >= 24) {
                            sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        // When the Gmail app is installed the intent is pinned to it. If starting
                        // that still throws ActivityNotFoundException, the catch below builds the
                        // same intent without setPackage, so any app handling ACTION_SEND_MULTIPLE
                        // can take it.
                        if (AppUtils.isGmailInstalled(SettingActivity222.this)) {
                            sendIntent.setPackage("com.google.android.gm");
                        }
                        startActivity(sendIntent);

                    } catch (android.content.ActivityNotFoundException e) {
                        // retry without forcing the Gmail app
                        try {
                            // Same subject, text, attachments and grant flag as the first attempt,
                            // only without the package pin.
                            Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                            sendIntent.setType("application/octet-stream");
                            String app_name = getString(R.string.app_name);
                            sendIntent
                                    .putExtra(
                                            Intent.EXTRA_SUBJECT,
                                            getString(
                                                    R.string.send_history_email_title,
                                                    app_name));
                            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(
                                    R.string.send_history_email_title, app_name));
                            ArrayList<Uri> uriArrayList = new ArrayList<>();
                            if (!path.equals("")) {
                                FileUtil.addFileUri(SettingActivity222.this, uriArrayList, new File(path));
                            }
                            if (!backup_patch.equals("")) {
                                FileUtil.addFileUri(SettingActivity222.this, uriArrayList,
                                        new File(backup_patch));
                            }
                            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                                    uriArrayList);
                            if (Build.VERSION.SDK_INT >= 24) {
                                sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            startActivity(sendIntent);
                        } catch (android.content.ActivityNotFoundException e2) {
                            // A second failure means no app accepted the intent; it is reported
                            // and the export ends without any further message to the user.
                            CrashHelper.getInstance().reportException(SettingActivity222.this, e2);
                        } catch (Exception e2) {
                            CrashHelper.getInstance().reportException(SettingActivity222.this, e2);
                        }
                    }
                    break;
                // Progress update: arg1 is appended to the prepare_data text as a percentage. For
                // example, arg1 = 45 shows that text, three spaces and "45%". The message is
                // ignored once the dialog is no longer showing.
                case 4:
                    try {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.setMessage(getString(R.string.prepare_data) + "   "
                                    + msg.arg1 + "%");
                        }
                    } catch (Exception e) {
                        CrashHelper.getInstance().reportException(SettingActivity222.this, e);
                    }
                    break;
                // Closes the dialog without sending anything, for flows that end without a share.
                case 20:
                    try {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        CrashHelper.getInstance().reportException(SettingActivity222.this, e);
                    }
                    break;
            }
        }
    };

    /**
     * Does nothing for a null or already hidden dialog. Any exception from dismiss is printed, not
     * thrown, so sync callbacks and showProgress can call this without guarding.
     */
    private void dismissProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void findView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.main_setting));
            toolbar.setTitleTextColor(getResources().getColor(R.color.pin_text_on));
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The home button shows a close icon; onOptionsItemSelected sends it to back(), like
            // the hardware back key.
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
        }
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists from API 23 and makes the status bar icons dark
        // so they stay visible on the bg_root color. Older versions lack the flag, so they get a
        // black bar with the default light icons.
        if (Build.VERSION.SDK_INT >= 23) {
            View decor;
            decor = getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            setStatusBarColor(getResources().getColor(R.color.bg_root));
        } else {
            setStatusBarColor(Color.BLACK);
        }
        settingList = findViewById(R.id.setting_list);
    }

    @Override
    public void initData() {
        // The adapter starts over an empty list; the rows are filled by the first refreshHeader
        // call in onCreate.
        settingItems = new ArrayList<>();
        settingAdapter = new SettingItemAdapter(this, settingItems);
        // The header is inflated without a parent and added before setAdapter below, the order
        // ListView requires for header views on older platform versions.
        View header = LayoutInflater.from(this).inflate(R.layout.item_setting_header, null);
        avatarView = header.findViewById(R.id.iv_avatar);
        loginTipView = header.findViewById(R.id.rl_login_tip);
        titleView = header.findViewById(R.id.tv_title);
        tipView = header.findViewById(R.id.tv_tip);
        syncLayout = header.findViewById(R.id.rl_sync);
        // Tapping the header opens SyncActivity under request code 5, the same code used by the
        // backup row and the login paths. A RESULT_OK then sends onActivityResult to AdActivity.
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent5 = new Intent(SettingActivity222.this, SyncActivity.class);
                startActivityForResult(intent5, 5);
                AnalyticsTracker.getInstance().sendEvent(SettingActivity222.this, pageName, "点击备份恢复", "sync", null);
                needRefresh = true;
            }
        });
        settingList.addHeaderView(header);

        // Footer building is wrapped so that any failure loses only the footer; setAdapter below
        // still runs.
        try {
            Properties properties = new Properties();
            // Reads version and status from assets/config.properties. If opening or loading fails,
            // the exception is reported, the Properties object stays empty, and both strings
            // remain "" in the footer text.
            try (InputStream configStream = getAssets().open("config.properties")) {
                properties.load(configStream);
            } catch (IOException e) {
                CrashHelper.getInstance().reportException(this, e);
            }
            String app_version = "";
            String variation = "";
            if (properties.containsKey("version")) {
                app_version = properties.getProperty("version");
            }
            if (properties.containsKey("status")) {
                variation = properties.getProperty("status");
            }
            View settingFooterView = LayoutInflater.from(this).inflate(R.layout.item_setting_footer, null);
            TextView version = (TextView) settingFooterView.findViewById(R.id.version);
            // The configured version and status follow a fixed prefix, separated by two spaces;
            // missing keys simply leave those parts blank.
            version.setText("version 1.740.243.PRO.GP." + app_version + "  " + variation);

            // The reset link goes through showResetDialog, so nothing is cleared without a
            // confirmation.
            settingFooterView.findViewById(R.id.tv_reset).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnalyticsTracker.getInstance().sendEvent(SettingActivity222.this, pageName, "重置数据", "", null);
                    showResetDialog();
                }
            });
            settingList.addFooterView(settingFooterView);
        } catch (Exception e) {
            CrashHelper.getInstance().reportException(this, e);
        }

        // setAdapter comes after both addHeaderView and addFooterView, matching the header note
        // above.
        settingList.setAdapter(settingAdapter);
    }

    @Override
    public void initView() {
        // Only row taps go to onItemClick; header taps are handled by the listener set in
        // initData.
        settingList.setOnItemClickListener(this);
    }

    @Override
    public void setPageName() {
        // pageName is the category passed to most AnalyticsTracker.sendEvent calls on this screen.
        pageName = "设置页面222";
    }

    /**
     * Returns a same-size copy of bitmap clipped to a rounded rectangle with corner radius r,
     * transparent outside the shape. It first draws a filled round rect, then draws the source
     * with SRC_IN, which keeps source pixels only where the shape already has alpha. With
     * refreshHeader's r = width / 2, a 200x200 avatar becomes a circle of radius 100. Any
     * exception is printed and null is returned, which the caller treats as no avatar.
     */
    private Bitmap roundBitmap(Bitmap bitmap, float r) {
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF1 = new RectF(rect);

            paint.setAntiAlias(true);
            // Clears the canvas to fully transparent, so the corners outside the round rect stay
            // see-through in the result.
            canvas.drawARGB(0, 0, 0, 0);
            // Under SRC_IN only this paint's alpha matters; its RGB never appears in the output.
            paint.setColor(0xff424242);
            canvas.drawRoundRect(rectF1, r, r, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);

            return output;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sets the header for the current login state, then rebuilds every row of settingItems from
     * current settings. It is called from onCreate, from onResume when needRefresh is set, after a
     * successful sync and for some activity results. It touches views and the adapter, so it has
     * to run on the UI thread.
     */
    private void refreshHeader() {
        if (CloudAccountManager.getInstance().isLoggedIn()) {
            loginTipView.setVisibility(View.GONE);
            // If no user matches the stored id, a default user is created and the uid preference
            // is reset to 0 before the lookup is repeated.
            UserCompat userCompat = AppSettings.backupRepository.getUser(this, AppSettings.getUserId(this));
            if (userCompat == null) {
                AppSettings.DateUtils.createDefaultUser(this, AppSettings.backupRepository);
                AppSettings.getPreferences(this).edit().putInt("uid", 0).apply();
                userCompat = AppSettings.backupRepository.getUser(this, AppSettings.getUserId(this));
            }
            String url = userCompat.getAvatarPath();
            Bitmap bitmap = null;
            // An empty avatar path skips decoding. decodeByteArray returns null for bytes it
            // cannot decode, and both cases fall back to the default avatar drawable below.
            if (!url.equals("")) {
                byte[] data = AvatarStore.loadAvatarBytes(url, 0);
                Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bmp != null && !bmp.isRecycled()) {
                    // The radius is integer half the width, so a 201 px wide image gets 100. For a
                    // square avatar that makes the result round.
                    bitmap = roundBitmap(bmp, bmp.getWidth() / 2);
                }
            }
            if (bitmap != null && !bitmap.isRecycled()) {
                avatarView.setImageBitmap(bitmap);
            } else {
                avatarView.setImageResource(R.drawable.npc_setting_default_avatar);
            }
            titleView.setText(FirebaseAuth.getInstance().c().B0());
            tipView.setVisibility(View.VISIBLE);
            // A value of -1 means no sync has been recorded, so the tip shows a count of logged
            // days instead of a last-sync time.
            long timestamp = SyncRecord.getLastSyncTime(this);
            if (timestamp != -1) {
                String timeStr = AppSettings.DateUtils.formatDateTime(this, timestamp, locale);
                tipView.setText(getString(R.string.last_sync_time) + " " + timeStr);
            } else {
                int diff = 0;
                // Counts logged days, both ends included. With more than one period, if the period
                // at index 0 starts after today, the span runs from the start at the last index to
                // that future start. Otherwise it runs from the start at the last index to today.
                // abs keeps the count positive whichever order daysBetween uses, and the +1 counts
                // both ends, so starts 9 days apart show 10.
                if (AppSettings.periods != null && AppSettings.periods.size() != 0) {
                    if (AppSettings.periods.size() > 1 && AppSettings.periods.get(0).getMenses_start() > AppSettings.DateUtils.getToday()) {
                        diff = Math.abs(AppSettings.DateUtils.daysBetween(AppSettings.periods.get(AppSettings.periods.size() - 1).getMenses_start(), AppSettings.periods.get(0).getMenses_start()));
                    } else {
                        diff = Math.abs(AppSettings.DateUtils.daysBetween(AppSettings.periods.get(AppSettings.periods.size() - 1).getMenses_start(), AppSettings.DateUtils.getToday()));
                    }
                    diff = diff + 1;
                    tipView.setText(getString(R.string.days_log, String.valueOf(diff)));
                } else {
                    // With no periods the tip text is empty, but tipView itself stays visible.
                    tipView.setText("");
                }
            }

            // Logged in: the sync row runs startSync directly instead of opening SyncActivity.
            syncLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSync();
                }
            });
        } else {
            // Logged out: the login tip starts GoogleLoginHelper. Its onLoginRequired callback
            // opens SyncActivity with google_login_in set, under request code 5 like the other
            // sync entry points, and marks the list for refresh.
            loginTipView.setVisibility(View.VISIBLE);
            loginTipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new GoogleLoginHelper().login(SettingActivity222.this, new GoogleLoginHelper.LoginCallback() {
                        @Override
                        public void onLoginRequired() {
                            Intent intent = new Intent(SettingActivity222.this, SyncActivity.class);
                            intent.putExtra("google_login_in", true);
                            startActivityForResult(intent, 5);
                            AnalyticsTracker.getInstance().sendEvent(SettingActivity222.this, pageName, "点击登录警告", "warning", null);
                            needRefresh = true;
                        }
                    });
                }
            });
            avatarView.setImageResource(R.drawable.npc_setting_default_avatar);
            titleView.setText(getString(R.string.sign_in_tips));
            tipView.setVisibility(View.GONE);
            // Logged out: the sync row opens SyncActivity with request code 5 instead of syncing.
            syncLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent5 = new Intent(SettingActivity222.this, SyncActivity.class);
                    startActivityForResult(intent5, 5);
                    AnalyticsTracker.getInstance().sendEvent(SettingActivity222.this, pageName, "点击备份恢复", "sync", null);
                    needRefresh = true;
                }
            });
        }
        // The rows are rebuilt from scratch on every call, so the conditional rows below appear or
        // disappear as settings change. onItemClick tells rows apart by titleRes, not by position,
        // so reordering rows here needs no change there. A new row does need a matching titleRes
        // branch in onItemClick.
        settingItems.clear();
        SettingItem myProfile = new SettingItem();
        // Each section begins with a titled item of type 5 followed by a type 3 item, and ends
        // with a type 4 item. The my_profile title has no branch in onItemClick, so tapping it
        // does nothing.
        myProfile.setType(5);
        myProfile.setTitleRes(R.string.my_profile);
        myProfile.setTitle(getString(R.string.my_profile).toUpperCase());
        settingItems.add(myProfile);

        SettingItem spacer1 = new SettingItem();
        spacer1.setType(3);
        settingItems.add(spacer1);

        SettingItem period_length = new SettingItem();
        period_length.setType(2);
        period_length.setTitleRes(R.string.period_length);
        period_length.setTitle(getString(R.string.period_length));
        period_length.setIcon(R.drawable.icon_setting_period222);
        // The subtitle shows the stored period length plus one; for example, a stored 4 appears as
        // 5 days.
        period_length.setSubtitle(LanguageUtils.formatDayCount(this, AppSettings.DateUtils.getPeriodLength(this) + 1));
        settingItems.add(period_length);

        SettingItem cycle_length = new SettingItem();
        cycle_length.setType(2);
        cycle_length.setTitleRes(R.string.cycle_length);
        cycle_length.setTitle(getString(R.string.cycle_length));
        cycle_length.setIcon(R.drawable.icon_setting_cycle222);
        // The cycle length is computed by calcPeriodLength from a fresh PeriodCompat, not from a
        // stored period.
        cycle_length.setSubtitle(LanguageUtils.formatDayCount(this, AppSettings.DateUtils.calcPeriodLength(this, new PeriodCompat())));
        settingItems.add(cycle_length);

        SettingItem predictions = new SettingItem();
        predictions.setType(0);
        predictions.setTitleRes(R.string.ovulation_and_fertile);
        predictions.setTitle(getString(R.string.ovulation_and_fertile));
        predictions.setIcon(R.drawable.icon_setting_ovulation222);
        settingItems.add(predictions);

        SettingItem pregnancy = new SettingItem();
        pregnancy.setType(1);
        pregnancy.setTitleRes(R.string.set_pregnancy_title);
        pregnancy.setTitle(getString(R.string.set_pregnancy_title));
        pregnancy.setIcon(R.drawable.icon_setting_pregnancy222);
        // The switch state is re-read from the pregnancy mode on every rebuild, so returning from
        // PregnancyActivity with needRefresh set updates it.
        pregnancy.setChecked(AppSettings.isPregnancyMode(this));
        settingItems.add(pregnancy);

        SettingItem spacer2 = new SettingItem();
        spacer2.setType(4);
        settingItems.add(spacer2);

        SettingItem set_reminder = new SettingItem();
        set_reminder.setType(5);
        // This section title shares set_reminders with the reminders row below, so tapping the
        // title opens the same reminder flow.
        set_reminder.setTitleRes(R.string.set_reminders);
        set_reminder.setTitle(getString(R.string.set_reminders).toUpperCase());
        settingItems.add(set_reminder);

        SettingItem spacer3 = new SettingItem();
        spacer3.setType(3);
        settingItems.add(spacer3);

        SettingItem reminders = new SettingItem();
        reminders.setType(0);
        reminders.setTitleRes(R.string.set_reminders);
        reminders.setTitle(getString(R.string.set_reminders));
        reminders.setSubtitle(getString(R.string.reminder_detail));
        reminders.setIcon(R.drawable.icon_setting_reminders222);
        settingItems.add(reminders);

        // This extra help row appears only for config variant "A", and only when both
        // notifications and alarms are reported disabled. Because the whole list is rebuilt each
        // time, the row vanishes once either one is enabled.
        if (AppConfig.getVariant(this).equals("A")) {
            if (PermissionHelper.isNotificationDisabled(this)
                    && PermissionHelper.isAlarmDisabled(this)) {
                SettingItem cant_receive_reminders = new SettingItem();
                cant_receive_reminders.setType(0);
                cant_receive_reminders.setTitleRes(R.string.cant_receive_reminders);
                cant_receive_reminders.setTitle(getString(R.string.cant_receive_reminders));
                cant_receive_reminders.setIcon(R.drawable.icon_setting_reminder_help);
                settingItems.add(cant_receive_reminders);
            }
        }

        SettingItem spacer5 = new SettingItem();
        spacer5.setType(4);
        settingItems.add(spacer5);

        SettingItem personalize = new SettingItem();
        personalize.setType(5);
        personalize.setTitleRes(R.string.set_personalize);
        personalize.setTitle(getString(R.string.set_personalize));
        settingItems.add(personalize);

        SettingItem spacer6 = new SettingItem();
        spacer6.setType(3);
        settingItems.add(spacer6);

        SettingItem theme = new SettingItem();
        theme.setType(0);
        theme.setIcon(R.drawable.icon_setting_theme222);
        // pet_index defaults to 0. Ids below 14 map to bundled drawables through PetImageHelper.
        // Higher ids are files named "<id>.png" in the pet image directory; if that file is
        // missing, the row falls back to img_pet_0 and logs an analytics event naming the id.
        int petId = AppSettings.getPreferences(this).getInt("pet_index", 0);
        if (petId < 14) {
            theme.setImageRes(PetImageHelper.getPetImageRes(this, petId));
        } else {
            File file = new File(PetImageHelper.getPetImageDir(this) + File.separator + petId + ".png");
            if (file.exists()) {
                theme.setImagePath(PetImageHelper.getPetImageDir(this) + File.separator + petId + ".png");
            } else {
                theme.setImageRes(R.drawable.img_pet_0);
                AnalyticsTracker.getInstance().sendEvent(this, "宠物", "Setting load", "Img" + petId + " not found", null);
            }
        }
        // One row with two possible titles. Pro or an unlocked theme gives theme, which opens
        // ThemeActivity for a result; otherwise choose_pet opens ChoosePetActivity. onItemClick
        // branches on whichever title was set.
        if (App.isProVersion || FeatureCheck.isThemeUnlocked(this)) {
            theme.setTitleRes(R.string.theme);
            theme.setTitle(getString(R.string.theme));
        } else {
            theme.setTitleRes(R.string.choose_pet);
            theme.setTitle(getString(R.string.choose_pet));
        }
        settingItems.add(theme);

        SettingItem spacer7 = new SettingItem();
        spacer7.setType(4);
        settingItems.add(spacer7);

        SettingItem data = new SettingItem();
        data.setType(5);
        data.setTitleRes(R.string.set_data_and_account);
        data.setTitle(getString(R.string.set_data_and_account));
        settingItems.add(data);

        SettingItem spacer8 = new SettingItem();
        spacer8.setType(3);
        settingItems.add(spacer8);

        SettingItem backup = new SettingItem();
        backup.setType(0);
        backup.setTitleRes(R.string.set_backup);
        backup.setTitle(getString(R.string.set_backup));
        backup.setIcon(R.drawable.icon_setting_backup222);
        settingItems.add(backup);

        SettingItem password = new SettingItem();
        password.setType(0);
        password.setTitleRes(R.string.password);
        password.setTitle(getString(R.string.password));
        password.setIcon(R.drawable.icon_setting_password222);
        settingItems.add(password);

        SettingItem account = new SettingItem();
        account.setType(0);
        int titleRes = R.string.track_another_person;
        // When getUsers, called with "" and true, returns more than one user, the title becomes
        // switch_account. Both titles open AccountActivity.
        if (AppSettings.backupRepository.getUsers(this, "", true).size() > 1) {
            titleRes = R.string.switch_account;
        }
        account.setTitleRes(titleRes);
        account.setTitle(getString(titleRes));
        account.setIcon(R.drawable.icon_setting_add222);
        User user = AppSettings.backupRepository.getUser(this, AppSettings.getUserId(this));
        // The subtitle stays unset when no user matches the stored id.
        if (user != null) {
            account.setSubtitle(user.getUsername());
        }
        settingItems.add(account);

        SettingItem export = new SettingItem();
        export.setType(0);
        export.setTitleRes(R.string.export_document_to_Doctor);
        export.setTitle(getString(R.string.export_document_to_Doctor));
        export.setIcon(R.drawable.icon_setting_export222);
        settingItems.add(export);

        SettingItem spacer9 = new SettingItem();
        spacer9.setType(4);
        settingItems.add(spacer9);

        SettingItem general = new SettingItem();
        general.setType(5);
        general.setTitleRes(R.string.setting_general);
        general.setTitle(getString(R.string.setting_general));
        settingItems.add(general);

        SettingItem spacer10 = new SettingItem();
        spacer10.setType(3);
        settingItems.add(spacer10);

        SettingItem set_language = new SettingItem();
        set_language.setType(0);
        set_language.setTitleRes(R.string.set_language);
        set_language.setTitle(getString(R.string.set_language));
        // A negative index means no stored choice, so the subtitle comes from the current app
        // language. Otherwise the stored index becomes a position in SessionState's languageNames:
        // stored 14 stays 14, and stored 20 reads position 21. onItemClick uses the same mapping
        // and its inverse.
        int fixedIndex = AppSettings.getLanguageIndex(this);
        if (fixedIndex >= 0) {
            // stored index 38 is listed at position 15, later entries shift down by one
            if (fixedIndex == 38) {
                fixedIndex = 15;
            } else if (fixedIndex >= 15) {
                fixedIndex++;
            }
            set_language.setSubtitle(SessionState.getInstance().languageNames[fixedIndex]);
        } else {
            set_language.setSubtitle(LanguageUtils.getLanguageName(this));
        }
        set_language.setIcon(R.drawable.icon_setting_language222);
        settingItems.add(set_language);

        SettingItem set_metric = new SettingItem();
        set_metric.setType(0);
        set_metric.setTitleRes(R.string.set_units);
        set_metric.setTitle(getString(R.string.set_units));
        set_metric.setIcon(R.drawable.icon_setting_metric222);
        settingItems.add(set_metric);

        SettingItem set_display = new SettingItem();
        set_display.setType(0);
        set_display.setTitleRes(R.string.set_show_options);
        set_display.setTitle(getString(R.string.set_show_options));
        set_display.setIcon(R.drawable.icon_setting_show222);
        settingItems.add(set_display);

        SettingItem calendar_settings = new SettingItem();
        calendar_settings.setType(0);
        calendar_settings.setTitleRes(R.string.main_calendar);
        calendar_settings.setTitle(getString(R.string.main_calendar));
        calendar_settings.setIcon(R.drawable.icon_setting_calendar222);
        settingItems.add(calendar_settings);

        SettingItem symptom_and_mood = new SettingItem();
        symptom_and_mood.setType(0);
        symptom_and_mood.setTitleRes(R.string.symptom_and_mood);
        symptom_and_mood.setTitle(getString(R.string.symptom_and_mood));
        symptom_and_mood.setIcon(R.drawable.icon_setting_moods222);
        settingItems.add(symptom_and_mood);

        SettingItem spacer12 = new SettingItem();
        spacer12.setType(4);
        settingItems.add(spacer12);

        // The forum section appears only when the forum is enabled; onCreateOptionsMenu uses the
        // same check for the toolbar icon.
        if (AppSettings.isForumEnabled(this)) {
            SettingItem forum_and_help = new SettingItem();
            forum_and_help.setType(6);
            settingItems.add(forum_and_help);

            SettingItem spacer13 = new SettingItem();
            spacer13.setType(3);
            settingItems.add(spacer13);

            SettingItem forum = new SettingItem();
            forum.setType(0);
            forum.setTitleRes(R.string.set_forum);
            forum.setTitle(getString(R.string.set_forum));
            forum.setIcon(R.drawable.icon_setting_forum222);
            settingItems.add(forum);

            SettingItem spacer14 = new SettingItem();
            spacer14.setType(4);
            settingItems.add(spacer14);
        }

        SettingItem support_us = new SettingItem();
        support_us.setType(5);
        support_us.setTitleRes(R.string.set_support_us);
        support_us.setTitle(getString(R.string.set_support_us));
        settingItems.add(support_us);

        SettingItem spacer15 = new SettingItem();
        spacer15.setType(3);
        settingItems.add(spacer15);

        SettingItem features = new SettingItem();
        features.setType(0);
        // The activity's current locale picks the help row. en, ru and es get help_video; all
        // others get legend_title. Each title has its own branch in onItemClick.
        String lang = locale.getLanguage().toLowerCase();
        if (lang.equals("en") || lang.equals("ru") || lang.equals("es")) {
            features.setTitleRes(R.string.help_video);
            features.setTitle(getString(R.string.help_video));
        } else {
            features.setTitleRes(R.string.legend_title);
            features.setTitle(getString(R.string.legend_title));
        }
        features.setIcon(R.drawable.icon_setting_video222);
        settingItems.add(features);

        SettingItem feedback = new SettingItem();
        feedback.setType(0);
        feedback.setTitleRes(R.string.bug_dialog_title);
        feedback.setTitle(getString(R.string.bug_dialog_title));
        feedback.setIcon(R.drawable.icon_setting_bug222);
        settingItems.add(feedback);

        SettingItem request_feature = new SettingItem();
        request_feature.setType(0);
        request_feature.setTitleRes(R.string.request_new_feature);
        request_feature.setTitle(getString(R.string.request_new_feature));
        request_feature.setIcon(R.drawable.icon_setting_reguest222);
        settingItems.add(request_feature);

        SettingItem help_translate = new SettingItem();
        help_translate.setType(0);
        help_translate.setTitleRes(R.string.help_us_localization);
        help_translate.setTitle(getString(R.string.help_us_localization));
        help_translate.setIcon(R.drawable.icon_setting_help222);
        settingItems.add(help_translate);

        // The rate row is left out for Indonesian locales and whenever AppConfig.shouldShowRate
        // returns false.
        if (!isIndonesianLocale(locale) && AppConfig.shouldShowRate(this)) {
            SettingItem rate = new SettingItem();
            rate.setType(0);
            rate.setTitleRes(R.string.rate_market);
            rate.setTitle(getString(R.string.rate_market));
            rate.setIcon(R.drawable.icon_setting_rate222);
            settingItems.add(rate);
        }

        SettingItem share_with_friend = new SettingItem();
        share_with_friend.setType(0);
        share_with_friend.setTitleRes(R.string.share_with_friend);
        share_with_friend.setTitle(getString(R.string.share_with_friend));
        share_with_friend.setIcon(R.drawable.icon_setting_share222);
        settingItems.add(share_with_friend);

        SettingItem policy = new SettingItem();
        policy.setType(0);
        policy.setTitleRes(R.string.ad_privacy_policy);
        policy.setTitle(getString(R.string.ad_privacy_policy));
        policy.setIcon(R.drawable.icon_setting_policy222);
        settingItems.add(policy);

        // The developer options row is added only when App.isProVersion is true.
        if (App.isProVersion) {
            SettingItem developer_options = new SettingItem();
            developer_options.setType(0);
            developer_options.setIcon(R.drawable.icon_setting_bug222);
            developer_options.setTitleRes(R.string.set_developer_options);
            developer_options.setTitle(getString(R.string.set_developer_options));
            settingItems.add(developer_options);
        }

        SettingItem spacer17 = new SettingItem();
        spacer17.setType(4);
        settingItems.add(spacer17);

        // A single notify after the full rebuild.
        settingAdapter.notifyDataSetChanged();
    }

    /**
     * Returns true when the country code is ID in any case, or the language code starts with "in",
     * the legacy code Java's Locale uses for Indonesian. A null locale, empty fields or any
     * exception give false.
     */
    private boolean isIndonesianLocale(Locale locale) {
        if (locale == null) {
            return false;
        }

        try {
            String country = locale.getCountry();
            String language = locale.getLanguage();

            if (!TextUtils.isEmpty(country) && country.equalsIgnoreCase("ID")) {
                return true;
            }

            if (!TextUtils.isEmpty(language) && language.toLowerCase().startsWith("in")) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Shown instead of opening reminders when AppUtils.isInstalledOnExternalStorage is true. OK then opens
     * ReminderActivity and marks the header for refresh.
     */
    private void showReminderTip() {
        try {
            ThemedAlertDialog.Builder b = new ThemedAlertDialog.Builder(this);
            b.setTitle(getString(R.string.tip));
            b.setMessage(getString(R.string.on_sdcard_tip));
            b.setPositiveButton(getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            Intent intent = new Intent(SettingActivity222.this,
                                    ReminderActivity.class);
                            startActivity(intent);
                            needRefresh = true;
                            dialog.dismiss();
                        }
                    });
            b.create();
            b.show();
        } catch (Exception e) {
            CrashHelper.getInstance().reportException(this, e);
        }
    }

    /**
     * Yes clears all app data through AppUtils.clearAppData, then writes a log line. Cancel passes
     * no listener.
     */
    private void showResetDialog() {
        try {
            ThemedAlertDialog.Builder b = new ThemedAlertDialog.Builder(this);
            b.setTitle(getString(R.string.tip));
            b.setMessage(getString(R.string.reset_app_tip));
            b.setPositiveButton(getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            AppUtils.clearAppData(SettingActivity222.this);
                            TrackLog.getInstance().writeLog(SettingActivity222.this,
                                    "delete all app data");
                        }
                    });
            b.setNegativeButton(getString(R.string.cancel), null);
            b.create();
            b.show();
        } catch (Exception e) {
            CrashHelper.getInstance().reportException(this, e);
        }
    }

    /**
     * Opens a plain-text email with a fixed recipient and the more_features_title subject, pinned
     * to the Gmail app when installed. If starting it throws ActivityNotFoundException, the same
     * intent is rebuilt without the package and tried again. A second failure is only printed, and
     * the first exception is reported after the fallback attempt.
     */
    private void sendFeatureEmail() {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(
                    Intent.EXTRA_EMAIL,
                    new String[]{"service@support.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT,
                    getString(R.string.more_features_title));
            if (AppUtils.isGmailInstalled(this)) {
                intent.setPackage("com.google.android.gm");
            }
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(
                    Intent.EXTRA_EMAIL,
                    new String[]{"service@support.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT,
                    getString(R.string.more_features_title));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e2) {
                e2.printStackTrace();
            }
            CrashHelper.getInstance().reportException(this, e);
        }
    }

    /**
     * Any earlier dialog is closed first, so the field refers to the one open dialog. The new
     * dialog is not cancelable, so it stays up until a sync callback calls dismissProgress.
     */
    private void showProgress(String message) {
        dismissProgress();
        try {
            progressDialog = new ProgressDialog(SettingActivity222.this);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a progress dialog on the UI thread, then runs the history export and the backup one
     * after the other on a new thread. messageHandler is handed to exportHistory, and it receives
     * message 3 at the end with both paths in its bundle. The handler then closes the dialog and
     * opens the share intent.
     */
    private void exportDocument() {
        progressDialog = new ProgressDialog(SettingActivity222.this);
        progressDialog.setMessage(getString(R.string.prepare_data));
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                HistoryExporter historyExporter = new HistoryExporter();
                String path = historyExporter.exportHistory(SettingActivity222.this, AppSettings.DateUtils,
                        AppSettings.backupRepository, locale, messageHandler);
                BackupTask backupExporter = new BackupTask();
                // The backup starts only after exportHistory has returned, in the same thread, so
                // both results are known before message 3 is sent.
                String backup_path = backupExporter.createBackup(SettingActivity222.this, this,
                        AppSettings.DateUtils, AppSettings.backupRepository, FileUtil.getBackupFolder(SettingActivity222.this), false);
                Bundle bundle = new Bundle();
                bundle.putString("his_path", path);
                // createBackup returns either a file path or one of these error codes. Only a real
                // path goes into the bundle, so a failed backup still lets the history file be
                // sent alone.
                if (!backup_path.equals("ENOSPC") && !backup_path.equals("EROFS") &&
                        !backup_path.equals("UNKNOWN") && !backup_path.equals("ENOENT")) {
                    bundle.putString("backup_path", backup_path);
                }
                // Message.obtain takes a pooled message. what = 3 selects the share branch in
                // messageHandler.
                Message msg = Message.obtain();
                msg.what = 3;
                msg.setData(bundle);
                messageHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Without a network connection it shows LoginPromptTask and returns before any dialog opens.
     * Otherwise it shows a non-cancelable progress dialog and calls SyncManager.syncData. Both
     * callbacks post their view work through runOnUiThread, which runs it at once when already on
     * the UI thread.
     */
    private void startSync() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            new LoginPromptTask().show(SettingActivity222.this, "Setting");
            return;
        }
        AnalyticsTracker.getInstance().sendEvent(this, "三方登录", "Setting页面-同步-开始", "", null);
        showProgress(getString(R.string.sync_data) + "...");
        TrackLog.getInstance().writeLog(SettingActivity222.this, "Sync Data        ");
        SyncManager.getInstance().syncData(SettingActivity222.this, false, true, new SyncCallback() {
            @Override
            public void onSuccess(boolean hasData) {
                AnalyticsTracker.getInstance().sendEvent(SettingActivity222.this, "三方登录", "Setting页面-同步-成功", "", null);
                // The sync time is recorded before the posted UI work, so refreshHeader below
                // shows the new timestamp instead of the day count.
                SyncRecord.markSynced(SettingActivity222.this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        // The stored language index is re-applied after the sync. The returned
                        // locale replaces the locale field, which refreshHeader then uses to
                        // format the sync time and choose the help row.
                        locale = LanguageUtils.setAppLanguage(SettingActivity222.this,
                                AppSettings.getLanguageIndex(SettingActivity222.this));
                        refreshHeader();
                        CrashLogger.getInstance().appendLog(SettingActivity222.this, "sync finished");
                        ToastUtils.showToast(new WeakReference<>(SettingActivity222.this),
                                getString(R.string.sync_success), "Sync successful");
                    }
                });
            }

            @Override
            public void onError(SyncError error) {
                try {
                    AnalyticsTracker.getInstance().sendEvent(SettingActivity222.this, "三方登录",
                            "Setting页面-同步-失败-" + error.toString(), "", null);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                dismissProgress();
                                // Retry calls startSync from the top, so the network check,
                                // progress dialog and analytics event repeat for every attempt.
                                new SyncErrorHandler().show(SettingActivity222.this, new RetryCallback() {
                                    @Override
                                    public void onRetry() {
                                        startSync();
                                    }
                                });
                            } catch (Exception e) {
                                CrashHelper.getInstance().reportException(
                                        SettingActivity222.this, e);
                            }
                        }
                    });
                    // This log line is appended on the callback's own thread, possibly before the
                    // posted UI work has run.
                    CrashLogger.getInstance().appendLog(SettingActivity222.this, "sync failed: " + error.toString());
                } catch (Exception e) {
                    CrashHelper.getInstance().reportException(SettingActivity222.this, e);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: findView locates settingList, initData attaches the header, footer
        // and adapter, initView sets the row listener, and refreshHeader fills views that the
        // earlier steps found.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        findView();
        initData();
        initView();
        refreshHeader();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is the forum icon, shown always in the toolbar and handled in
        // onOptionsItemSelected. It is added only when the forum is enabled; onActivityResult for
        // request 1 invalidates the menu so this method runs again.
        try {
            if (AppSettings.isForumEnabled(this)) {
                MenuItem menuItem1 = menu.add(Menu.NONE, 1, Menu.NONE, R.string.set_forum);
                menuItem1.setIcon(R.drawable.forum_entry222);
                MenuItemCompat.setShowAsAction(menuItem1, MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        } catch (Exception e) {
            CrashHelper.getInstance().reportException(this, e);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Time in ms of the last accepted row click; onItemClick drops any click within 1000 ms of it.
     */
    long lastClickTime = 0;

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // A tap less than a second after the last accepted one is ignored, so a double tap cannot
        // open two screens. Ignored taps do not move the timestamp.
        if (System.currentTimeMillis() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        // ListView positions include the header row, so it is subtracted: with one header,
        // position 1 is settingItems[0]. The header itself becomes -1 and the footer becomes
        // settingItems.size(), and the range check drops both.
        position = position - settingList.getHeaderViewsCount();
        if (position >= 0 && position < settingItems.size()) {
            // Rows are matched by title resource rather than by index, so the conditional rows
            // built in refreshHeader do not shift any branch.
            int titleRes = settingItems.get(position).getTitleRes();
            if (titleRes == R.string.cycle_length) {
                AnalyticsTracker.getInstance().sendEvent(this, pageName, "点击周期预测", "", null);
                startActivity(new Intent(this, CyclePredictionActivity.class));
                needRefresh = true;
            } else if (titleRes == R.string.period_length) {
                AnalyticsTracker.getInstance().sendEvent(this, pageName, "点击流血日预测", "", null);
                startActivity(new Intent(this, MensesPredictionActivity.class));
                needRefresh = true;
            } else if (titleRes == R.string.ovulation_and_fertile) {
                AnalyticsTracker.getInstance().sendEvent(this, pageName, "点击排卵日&受孕期", "", null);
                startActivity(new Intent(this, OvulationPredictionActivity.class));
            } else if (titleRes == R.string.set_pregnancy_title) {
                AnalyticsTracker.getInstance().sendEvent(this, pageName, "点击怀孕", "", null);
                Intent intent = new Intent(SettingActivity222.this, PregnancyActivity.class);
                intent.putExtra("from", 0);
                startActivity(intent);
                needRefresh = true;
            } else if (titleRes == R.string.theme) {
                Intent intent2 = new Intent(this, ThemeActivity.class);
                // Request code 0: a RESULT_OK from ThemeActivity makes onActivityResult call
                // back().
                startActivityForResult(intent2, 0);
                needRefresh = true;
            } else if (titleRes == R.string.choose_pet) {
                AnalyticsTracker.getInstance().sendEvent(this, pageName, "点击宠物", "", null);
                Intent intent = new Intent(SettingActivity222.this, ChoosePetActivity.class);
                startActivity(intent);
                needRefresh = true;
            } else if (titleRes == R.string.main_calendar) {
                AnalyticsTracker.getInstance().sendEvent(this, pageName, "点击日历", "", null);
                Intent intent = new Intent(SettingActivity222.this, CalendarSettingActivity.class);
                startActivity(intent);
            } else if (titleRes == R.string.symptom_and_mood) {
                AnalyticsTracker.getInstance().sendEvent(this, pageName, "点击症状&心情", "", null);
                Intent intent = new Intent(SettingActivity222.this, SymptomAndMoodActivity.class);
                startActivity(intent);
            } else if (titleRes == R.string.set_backup) {
                Intent intent5 = new Intent(this, SyncActivity.class);
                // Request code 5, the same code as the header and login paths, so a RESULT_OK
                // restarts into AdActivity.
                startActivityForResult(intent5, 5);
                AnalyticsTracker.getInstance().sendEvent(this, pageName, "点击备份恢复", "sync", null);
                needRefresh = true;
            } else if (titleRes == R.string.password) {
                AnalyticsTracker.getInstance().sendEvent(this, pageName, "点击密码", "", null);
                Intent intent4 = new Intent(SettingActivity222.this, PasswordActivity.class);
                // Request codes 4 (password) and 3 (account) are handled together in
                // onActivityResult: RESULT_OK starts AdActivity and finishes, and any other result
                // refreshes the rows.
                startActivityForResult(intent4, 4);
            } else if (titleRes == R.string.switch_account || titleRes == R.string.track_another_person) {
                AnalyticsTracker.getInstance().sendEvent(this, pageName, "点击账户", "", null);
                Intent intent5 = new Intent(SettingActivity222.this, AccountActivity.class);
                startActivityForResult(intent5, 3);
            } else if (titleRes == R.string.set_reminders) {
                AnalyticsTracker.getInstance().sendEvent(this, pageName, "点击提醒", "", null);
                // When the app is installed on external storage, a tip dialog comes first and its
                // OK button opens the reminders screen.
                if (AppUtils.isInstalledOnExternalStorage(this)) {
                    showReminderTip();
                } else {
                    Intent intent = new Intent(SettingActivity222.this, ReminderActivity.class);
                    startActivity(intent);
                    needRefresh = true;
                    AnalyticsTracker.getInstance().sendEvent(this, pageName, "打开提醒设置", "", null);
                }
            } else if (titleRes == R.string.set_language) {
                AnalyticsTracker.getInstance().sendEvent(this, pageName, "点击切换语言", "", null);
                // Reads the raw language preference (default 0) and converts it to a list position
                // for the preselected choice: 38 becomes 15, and 15 and above shift up by one. For
                // example, stored 20 preselects position 21.
                int index = AppSettings.getPreferences(this).getInt("language", 0);
                if (index == 38) {
                    index = 15;
                } else if (index >= 15) {
                    index++;
                }
                ThemedAlertDialog.Builder b = new ThemedAlertDialog.Builder(SettingActivity222.this);
                b.setSingleChoiceItems(SessionState.getInstance().languageNames, index, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int position) {
                            // map the list position back to the stored language index
                            int index = position;
                            // This is the inverse of the mapping above: position 15 gives 38,
                            // position 21 gives 20, and positions below 15 are unchanged.
                            if (index == 15) {
                                index = 38;
                            } else if (index >= 15) {
                                index--;
                            }
                            LanguageUtils.setAppLanguage(SettingActivity222.this, index);
                            // After the language change, reminders are rescheduled, and back()
                            // starts MainActivity and finishes this screen.
                            ReminderScheduler.getInstance().reschedule(SettingActivity222.this, false);
                            dialogInterface.dismiss();
                            back();
                        }
                    });

                b.show();
            } else if (titleRes == R.string.set_units) {
                AnalyticsTracker.getInstance().sendEvent(this, pageName, "点击公制&英制单位", "", null);
                Intent intent = new Intent(SettingActivity222.this, UnitActivity.class);
                startActivity(intent);
            } else if (titleRes == R.string.set_show_options) {
                AnalyticsTracker.getInstance().sendEvent(this, pageName, "点击显示隐藏选项", "", null);
                Intent intent = new Intent(SettingActivity222.this, ShowHideOptionActivity.class);
                // Request code 1: on return, onActivityResult invalidates the options menu and
                // rebuilds the rows, whatever the result code.
                startActivityForResult(intent, 1);
            } else if (titleRes == R.string.export_document_to_Doctor) {
                AnalyticsTracker.getInstance().sendEvent(this, pageName, "点击导出文件给医生", "", null);
                exportDocument();
            } else if (titleRes == R.string.help_video) {
                AnalyticsTracker.getInstance().sendEvent(this, pageName, "点击视频帮助", "", null);
                Intent intent = new Intent(SettingActivity222.this, VideoHelpListActivity.class);
                startActivity(intent);
            } else if (titleRes == R.string.legend_title) {
                AnalyticsTracker.getInstance().sendEvent(this, pageName, "点击帮助", "", null);

                // Locales with a help list open HelpListActivity; others open LegendActivity.
                if (AppSettings.hasHelpList(locale)) {
                    Intent intent = new Intent(SettingActivity222.this, HelpListActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(SettingActivity222.this, LegendActivity.class);
                    startActivity(intent);
                }
            } else if (titleRes == R.string.bug_dialog_title) {
                AnalyticsTracker.getInstance().sendEvent(this, pageName, "点击bug报告", "", null);
                // The dialog is tagged "Bug Feedback", and a second analytics event is sent in the
                // feedback category.
                new FeedbackDialog(SettingActivity222.this, null, "Bug Feedback").show();
                AnalyticsTracker.getInstance().sendEvent(SettingActivity222.this,
                        "feedback", "Bug Feedback", "", null);
            } else if (titleRes == R.string.request_new_feature) {
                AnalyticsTracker.getInstance().sendEvent(this, pageName, "点击请求新功能", "", null);
                sendFeatureEmail();
            } else if (titleRes == R.string.help_us_localization) {
                AnalyticsTracker.getInstance().sendEvent(this, pageName, "点击帮助我们本地化", "", null);
                Intent intent = new Intent(SettingActivity222.this, LocalizationActivity.class);
                startActivity(intent);
            } else if (titleRes == R.string.rate_market) {
                AnalyticsTracker.getInstance().sendEvent(this, pageName, "点击评星", "", null);
                new RateAppHelper().show(SettingActivity222.this, false);
            } else if (titleRes == R.string.share_with_friend) {
                AnalyticsTracker.getInstance().sendEvent(this, pageName, "点击与朋友分享", "", null);

                try {
                    // Shares the store link as plain text. If no app handles ACTION_SEND, the
                    // exception is reported and nothing opens.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title));
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_tip,
                            "https://play.google.com/store/apps/details?id=com.dralavia.periodcalendar.pro"));
                    startActivity(intent);


                } catch (ActivityNotFoundException e) {
                    CrashHelper.getInstance().reportException(SettingActivity222.this, e);
                }
            } else if (titleRes == R.string.set_developer_options) {
                AnalyticsTracker.getInstance().sendEvent(this, pageName, "点击开发人员选项", "", null);
                Intent intent = new Intent(SettingActivity222.this, DeveloperOptionsActivity.class);
                startActivity(intent);
            } else if (titleRes == R.string.set_forum) {
                AnalyticsTracker.getInstance().sendEvent(this, pageName, "点击论坛", "", null);
                Intent intent = new Intent(SettingActivity222.this, ForumActivity.class);
                intent.putExtra("Type", 0);
                startActivity(intent);
            } else if (titleRes == R.string.ad_privacy_policy) {
                FeedbackHelper.openPolicy(this, getString(R.string.ad_privacy_policy),
                        -171146, "policy@support.example");
                AnalyticsTracker.getInstance().sendEvent(this, pageName, "打开Policy", "", null);
            } else if (titleRes == R.string.cant_receive_reminders) {
                // Saves the state for onResume and sets needRefresh, so the rows, including this
                // conditional row, are rebuilt on return.
                reminderState = PermissionHelper.getReminderState(this, "setting");
                needRefresh = true;
                AnalyticsTracker.getInstance().sendEvent(this, pageName, "提醒不来", "setting", null);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                back();
                return true;
            case 1:
                if (AppSettings.isForumEnabled(this)) {
                    AnalyticsTracker.getInstance().sendEvent(this, pageName, "点击右上角图标", "打开论坛", null);
                    Intent intent = new Intent(this, ForumActivity.class);
                    startActivity(intent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (1 == requestCode) {
            supportInvalidateOptionsMenu();
            refreshHeader();
        } else if (3 == requestCode || 4 == requestCode) {
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(this, AdActivity.class);
                startActivity(intent);
                finish();
            } else {
                refreshHeader();
            }
        } else if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                back();
            }
        } else if (5 == requestCode) {
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(this, AdActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Leaving through back() starts MainActivity and then finishes this screen, instead of only
     * popping it off the stack.
     */
    private void back() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        this.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and routed to back().
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // needRefresh is cleared before refreshHeader, so each flagged return causes exactly one
        // rebuild.
        if (needRefresh) {
            needRefresh = false;
            refreshHeader();
        }
        // For reminder state 1 or 2, an analytics event carrying the state is sent on each resume
        // while AppUtils.shouldShowBatteryTip is true. Only onItemClick assigns reminderState, so
        // the event repeats on every later resume.
        if (reminderState == 1 ||
                reminderState == 2) {
            if (AppUtils.shouldShowBatteryTip(this)) {
                AnalyticsTracker.getInstance().sendEvent(this, "电池引导",
                        "allow-" + reminderState + "-" + "water", "", null);
            }
        }
    }
}
