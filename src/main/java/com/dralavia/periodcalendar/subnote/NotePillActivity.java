/*
 * Shows the pills of one calendar day's note as a tickable list and writes the ticked ones back
 * into that note. The day comes from a "cell" extra or, without one, from today. Pills come from
 * the pill DAO and are merged with the names already stored in the note; when the shared data
 * loader needs to run first, this happens only after it has finished. A negative "pill_id" extra
 * marks a launch from a reminder and adds a confirm-or-snooze dialog on top. Ticks, additions and
 * deletions go through dialogs and the adapter's listeners, and each accepted tick re-saves the
 * note. Leaving by back or home saves once more and, unless the launch came from a reminder,
 * returns the day's pill data as the result; opening a per-type editor instead closes the screen.
 */
package com.dralavia.periodcalendar.subnote;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.SnoozeReceiver;
import com.dralavia.periodcalendar.adapter.PillAdapter;
import com.dralavia.periodcalendar.autocheck.AutoCheckManager;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.PillRecordDao;
import com.dralavia.periodcalendar.core.SessionState;
import com.dralavia.periodcalendar.dialog.ThemedAlertDialog;
import com.dralavia.periodcalendar.notification.NotificationChannelHelper;
import com.dralavia.periodcalendar.notification.PillCacheManager;
import com.dralavia.periodcalendar.util.AlertUtils;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.AppConfig;
import com.dralavia.periodcalendar.util.AppUtils;
import com.dralavia.periodcalendar.util.DataLoader;
import com.dralavia.periodcalendar.util.ToastUtils;
import com.dralavia.periodcalendar.model.Cell;
import com.dralavia.periodcalendar.pill.Pill;
import com.dralavia.periodcalendar.pill.PillBirthControl;
import com.dralavia.periodcalendar.pill.PillFormatter;
import com.dralavia.periodcalendar.pill.PillRecord;
import com.dralavia.periodcalendar.pill.PillVRing;
import com.dralavia.periodcalendar.pill.notification.InjectionSetDaysActivity;
import com.dralavia.periodcalendar.pill.notification.PatchSetDaysActivity;
import com.dralavia.periodcalendar.pill.notification.PillSetDaysActivity;
import com.dralavia.periodcalendar.pill.notification.VRingSetDaysActivity;
import com.dralavia.periodcalendar.pro.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotePillActivity extends BaseSettingActivity {

    private RecyclerView recyclerView;
    private FloatingActionButton addButton;

    private PillAdapter pillAdapter;
    /**
     * Working list behind the rows: stored pills plus the note-only names added by mergeNotePills.
     * Its isTaken flags are what savePills and saveAndFinish serialise into the note.
     */
    private ArrayList<Pill> pills = new ArrayList<>();
    /**
     * Id and taken state of the pill handed to an editor by openPillEditor, with 0 meaning none.
     * onResume uses them to swap in the reloaded pill while keeping the tick the user had.
     */
    private long pendingPillId = 0;
    private boolean pendingWasTaken = false;
    /**
     * Day being edited. Its note supplies the date for records and for the adapter, and it
     * receives the pill names and JSON on every save.
     */
    private Cell cell;

    /**
     * False until loadPills and setupContent have run. savePills and saveAndFinish write nothing
     * while it is false, so backing out during loading leaves the note untouched.
     */
    private boolean dataReady;
    private ProgressDialog loadingDialog;
    /**
     * Receives message 0 from the DataLoader listener and finishes start-up on the thread that
     * created this activity. It closes the loading dialog, then builds the list and marks the data
     * ready, in the same order as the direct path in onCreate.
     */
    private Handler loadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // A failure while dismissing is logged and swallowed so that loading still
                // completes below.
                try {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                } catch (Exception e) {
                    AnalyticsTracker.getInstance().logError(NotePillActivity.this,
                            "NotePillActivity", 0, e, "");
                    e.printStackTrace();
                }
                loadPills();
                setupContent();
                dataReady = true;
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_entry_medicine;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataReady = false;

        bindViews();

        // When the shared data still needs loading, a progress dialog covers the screen and the
        // rest of start-up waits for loadHandler; otherwise it runs at once.
        if (DataLoader.getInstance().needsLoad(this)) {
            loadingDialog = ProgressDialog.show(this, null,
                    getString(R.string.loding));
            DataLoader.getInstance().load(this, new DataLoader.LoadListener() {
                @Override
                public void onLoaded() {
                    loadHandler.sendEmptyMessage(0);
                }
            });
        } else {
            loadPills();
            setupContent();
            dataReady = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When an editor was opened from here, the pill is reloaded from storage and put back at
        // the same index with the taken flag it had before. The list is then rebuilt, and the
        // notification tip is shown unless the show_huawei_dialog flag is already recorded.
        if (pendingPillId != 0) {
            Pill pill = AppSettings.PillDao.getPill(this, pendingPillId, false);
            for (int i = 0; i < pills.size(); i++) {
                if (pills.get(i).getId() == pill.getId()) {
                    pills.remove(i);
                    pills.add(i, pill);
                    pill.setTaken(pendingWasTaken);
                    refreshPillList();
                    break;
                }
            }
            pendingPillId = 0;
            if (!AutoCheckManager.getInstance().getShownFlags(this).contains("show_huawei_dialog")) {
                AlertUtils.showNotificationEnableTip(this);
            }
        } else if (AutoCheckManager.getInstance().hasPendingCheck(this)) {
            AutoCheckManager.getInstance().setPendingCheck(this, false);
            AlertUtils.showNotificationEnableTip(this);
        }
    }

    /**
     * Looks up the add button and the list and gives the list a vertical layout. It must run
     * before setupContent, which wires the button and sets the adapter.
     */
    public void bindViews() {
        addButton = (FloatingActionButton) findViewById(R.id.add_layout);
        recyclerView = (RecyclerView) findViewById(R.id.pill_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(null);
    }

    /**
     * Static, so it is shared across instances. It is set by a reminder launch in loadPills and
     * cleared in onDestroy, and while it is true saveAndFinish sets no result.
     */
    public static boolean pillAlarmShowing = false;

    /**
     * Set when the note was saved. The day-entry screen reloads its day then, also when the editors
     * reopened this screen without a result going back to it.
     */
    public static boolean needRefresh = false;

    public void loadPills() {
        // Reads the extras on each call. A missing cell falls back to the backup repository's cell
        // for the start of the current day.
        int pillId = getIntent().getIntExtra("pill_id", 0);
        cell = (Cell) getIntent().getSerializableExtra("cell");
        if (cell == null) {
            cell = AppSettings.DateUtils.getCell(this, AppSettings.backupRepository,
                    AppSettings.DateUtils.startOfDay(System.currentTimeMillis()));
        }
        // The note's stored names are merged after the DAO load, so a name that matches a pill
        // ticks that pill instead of adding a second row.
        pills = AppSettings.PillDao.getPills(this, AppSettings.getUserId(this));
        mergeNotePills();

        // A negative id means the screen was opened from a pill reminder. For example, -42 becomes
        // pill 42 and cancels notification 20000042, the same id the Later button snoozes.
        if (pillId < 0) {
            // Only one reminder-launched instance is kept: an earlier one registered in
            // SessionState is finished, and this one takes its place.
            if (SessionState.getInstance().notePillActivity != null) {
                SessionState.getInstance().notePillActivity.finish();
                SessionState.getInstance().notePillActivity = null;
            }
            SessionState.getInstance().notePillActivity = this;
            pillAlarmShowing = true;
            pillId = -pillId;
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .cancel(20000000 + pillId);
            Pill pill = AppSettings.PillDao.getPill(this, pillId, false);
            String message = getString(R.string.taking_pill);
            StringBuilder sb = new StringBuilder();
            // What confirming records: 1 (taken, ring inserted), or -1 when a ring is due out.
            int status = 1;
            // Picks the confirm button text and the dialog body by pill type. Types 7, 5 and 9
            // show the name and reminder text. Type 3 shows a time-to-take line when isTimeToTake
            // says so, and otherwise the name and reminder text. Any other type leaves the body
            // empty.
            switch (pill.getPillType()) {
                case 7:
                    message = getString(R.string.apply_patch);
                    sb.append(pill.getName()).append("\n").append(pill.getReminderText(this,
                            System.currentTimeMillis()));
                    break;
                case 5:
                    // For a ring, the state on the note's date decides the action: a state of -1
                    // records -1 and shows the removal text, and any other state records 1 with
                    // the insert text.
                    status = PillFormatter.getRingState(this, new PillVRing(this, pill), cell.getNote().getDate()) == -1 ? -1 : 1;
                    message = getString(status == -1 ? R.string.v_rings_remove_tip : R.string.insert_ring);
                    sb.append(pill.getName()).append("\n").append(pill.getReminderText(this,
                            System.currentTimeMillis()));
                    break;
                case 3:
                    message = getString(R.string.taking_pill);
                    PillBirthControl pillBirthControl = new PillBirthControl(this, pill);
                    if (pillBirthControl.isTimeToTake()) {
                        sb.append(getString(R.string.time_to_take, pill.getName()));
                    } else {
                        sb.append(pill.getName()).append("\n").append(pill.getReminderText(this,
                                System.currentTimeMillis()));
                    }
                    break;
                case 9:
                    message = getString(R.string.take_injeciton);
                    sb.append(pill.getName()).append("\n").append(pill.getReminderText(this,
                            System.currentTimeMillis()));
                    break;
                default:
                    message = getString(R.string.take_pill);
                    break;
            }

            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(NotePillActivity.this);
            builder.setTitle(R.string.tip);
            builder.setMessage(sb.toString());
            // Copied to final locals because the anonymous listeners capture them, while pillId
            // itself is reassigned above.
            final int alarmId = pillId;
            final int takeStatus = status;
            builder.setPositiveButton(message, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Matches the reminder's pill by id, marks it taken with its status (-1 for a
                    // ring taken out, else 1) for the note's date, then saves the note even if no
                    // pill matched.
                    for (int i = 0; i < pills.size(); i++) {
                        if (pills.get(i).getId() == alarmId) {
                            Pill pill = pills.get(i);
                            pill.setTaken(true);
                            recordPillEvent(pill.getId(), takeStatus, true);
                            refreshPillList();
                            AnalyticsTracker.getInstance().sendEventByRegion(NotePillActivity.this,
                                    pageName, "通知服药", "", null);
                            break;
                        }
                    }
                    savePills();
                    dialog.dismiss();
                }
            });
            // Later sends a broadcast, limited to this package, asking SnoozeReceiver to snooze
            // the same notification id that was cancelled above (the pill id plus 20000000).
            builder.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent i2 = new Intent();
                    i2.setPackage(getPackageName());
                    i2.setAction(SnoozeReceiver.getSnoozeAction());
                    i2.putExtra("id", alarmId + 20000000);
                    sendBroadcast(i2);
                    AnalyticsTracker.getInstance().sendEventByRegion(NotePillActivity.this,
                            pageName, "通知later", "", null);
                }
            });
            builder.show();
        }
    }

    public void setupContent() {
        // Must run after loadPills, because refreshPillList reads cell and pills. The add button
        // leads to showAddPillDialog.
        setToolbarTitle(getString(R.string.add_pill_title));

        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showAddPillDialog();
            }
        });

        refreshPillList();
    }

    /**
     * Rebuilds the rows from scratch and installs a new adapter each time. First come a title row
     * (type 2) and pill rows (type 3) for classify 1, then the same for the other pills, then one
     * footer row (type 4). For example, two contraceptive pills and one other pill give header,
     * two pills, header, one pill and footer, six rows in all; a section with no pills gets no
     * header.
     */
    private void refreshPillList() {
        ArrayList<Pill> contraceptivePills = new ArrayList<>();
        ArrayList<Pill> commonPills = new ArrayList<>();
        for (int i = 0; i < pills.size(); i++) {
            Pill pill = pills.get(i);
            if (pill.getClassify() == 1) {
                contraceptivePills.add(pill);
            } else {
                commonPills.add(pill);
            }
        }
        ArrayList<HashMap<String, Object>> data = new ArrayList<>();
        if (contraceptivePills.size() != 0) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("type", 2);
            map.put("title", R.string.contraceptive_medicine);
            data.add(map);
            for (int i = 0; i < contraceptivePills.size(); i++) {
                HashMap<String, Object> map2 = new HashMap<>();
                map2.put("type", 3);
                map2.put("pill", contraceptivePills.get(i));
                data.add(map2);
            }
        }
        if (commonPills.size() != 0) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("type", 2);
            map.put("title", R.string.other_medicine);
            data.add(map);
            for (int i = 0; i < commonPills.size(); i++) {
                HashMap<String, Object> map2 = new HashMap<>();
                map2.put("type", 3);
                map2.put("pill", commonPills.get(i));
                data.add(map2);
            }
        }
        HashMap<String, Object> footer = new HashMap<>();
        footer.put("type", 4);
        data.add(footer);

        // The adapter gets the note's date along with the rows. Listeners are attached to every
        // new adapter, so all row actions route back into this activity.
        pillAdapter = new PillAdapter(this, data, cell.getNote().getDate());
        pillAdapter.setOnDeleteListener(new PillAdapter.OnDeleteListener() {
            @Override
            public void onDelete(Pill pill) {
                AnalyticsTracker.getInstance().sendEventByRegion(NotePillActivity.this,
                        pageName, "删除药物", "", null);
                confirmDelete(pill);
            }
        });
        pillAdapter.setOnTakeListener(new PillAdapter.OnTakeListener() {
            @Override
            public void onTake(Pill pill, int status) {
                // Only ticking is guarded: a note date later than now plus seven days shows the
                // future tip and changes nothing. For example, with now at noon on day D, a note
                // for the start of D+8 is refused while one for the start of D+7 is allowed.
                // Un-ticking is always allowed. An accepted toggle records the event for the
                // note's date and saves the note at once.
                if (!pill.isTaken()
                        && cell.getNote().getDate() > AppSettings.DateUtils.addDays(System
                        .currentTimeMillis(), 7)) {
                    showFutureTakenTip(cell.getNote().getDate());
                } else {
                    pill.setTaken(!pill.isTaken());
                    recordPillEvent(pill.getId(), status, pill.isTaken());
                    pillAdapter.notifyDataSetChanged();
                    savePills();
                    AnalyticsTracker.getInstance().sendEventByRegion(NotePillActivity.this,
                            pageName, "服药", "", null);
                }
            }
        });
        pillAdapter.setOnSettingListener(new PillAdapter.OnSettingListener() {
            @Override
            public void onSetting(Pill pill) {
                AnalyticsTracker.getInstance().sendEventByRegion(NotePillActivity.this, pageName,
                        "进入提醒编辑页面", "点击Alarm Setting", null);
                // Apps installed on external storage see the storage warning first, and its OK
                // button then opens the same editor.
                if (AppUtils.isInstalledOnExternalStorage(NotePillActivity.this)) {
                    showStorageWarning(pill);
                } else {
                    openPillEditor(pill, false);
                }
            }
        });
        recyclerView.setAdapter(pillAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home takes the same save path as the back key.
                saveAndFinish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void setPageName() {
        // Name passed to the analytics events sent from this screen.
        pageName = "服药页面";
    }

    // 将笔记中存储的服药同步加入服药列表
    private void mergeNotePills() {
        // Each stored pill whose trimmed name is in the note is ticked, and one matching entry is
        // removed, so each note name serves at most one pill; the loop stops early once every name
        // is matched. Leftover names are added to the list only, as ticked pills with id 0, type 1
        // and classify 0. For example, note names [A, B] with stored pill A tick A and add a row
        // for B.
        ArrayList<String> notePills = cell.getNote().getPillNames();
        for (int i = 0; i < pills.size(); i++) {
            Pill pill = pills.get(i);
            if (notePills.contains(pill.getName().trim())) {
                pill.setTaken(true);
                for (int j = 0; j < notePills.size(); j++) {
                    if (notePills.get(j).equals(pill.getName().trim())) {
                        notePills.remove(j);
                        break;
                    }
                }
            }
            if (notePills.size() == 0) {
                break;
            }
        }
        if (notePills.size() > 0) {
            for (int i = 0; i < notePills.size(); i++) {
                Pill pill = new Pill();
                pill.setId(0L);
                pill.setName(notePills.get(i));
                pill.setTaken(true);
                pill.setDate(System.currentTimeMillis());
                pill.setPillType(1);
                pill.setClassify(0);
                pills.add(pill);
            }
        }
    }

    /**
     * After confirmation the pill is removed from storage and from the list, and its notification
     * channel (named from id plus 20000000) is deleted. The DAO then saves and the list is
     * rebuilt. Cancel does nothing, and errors while building the dialog are logged, not thrown.
     */
    private void confirmDelete(final Pill pill) {
        try {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(NotePillActivity.this);
            builder.setTitle(getString(R.string.tip));
            builder.setMessage(getString(R.string.delete_tip));
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppSettings.PillDao.deletePill(NotePillActivity.this, pill.getId());
                    pills.remove(pill);
                    NotificationChannelHelper.getInstance().deleteChannel(NotePillActivity.this,
                            String.valueOf(pill.getId() + 20000000L));
                    AppSettings.PillDao.savePills(NotePillActivity.this);
                    refreshPillList();
                }
            });
            builder.setNegativeButton(getString(R.string.cancel), null);
            builder.show();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(NotePillActivity.this, "NotePillActivity", 2, e,
                    "");
            e.printStackTrace();
        }
    }


    /**
     * Remembers the pill for onResume, then starts the editor for its type with the pill id, the
     * day's cell, isNew and from=1: type 7 patch, 5 ring, 3 pill, 9 injection. The screen finishes
     * in every case, including a type with no editor, where nothing is started, and it does so
     * without going through saveAndFinish.
     */
    public void openPillEditor(Pill mPill, boolean isNew) {
        pendingPillId = mPill.getId();
        pendingWasTaken = mPill.isTaken();
        final Pill pill = mPill;
        Intent intent1 = new Intent();
        intent1.putExtra("pill_id", mPill.getId());
        intent1.putExtra("pill_model", 1);
        switch (pill.getPillType()) {
            case 7:
                intent1.setClass(NotePillActivity.this, PatchSetDaysActivity.class);
                intent1.putExtra("from", 1);
                intent1.putExtra("cell", cell);
                intent1.putExtra("isNew", isNew);
                startActivity(intent1);
                break;
            case 5:
                intent1.setClass(NotePillActivity.this, VRingSetDaysActivity.class);
                intent1.putExtra("from", 1);
                intent1.putExtra("cell", cell);
                intent1.putExtra("isNew", isNew);
                startActivity(intent1);
                break;
            case 3:
                intent1.setClass(NotePillActivity.this, PillSetDaysActivity.class);
                intent1.putExtra("from", 1);
                intent1.putExtra("cell", cell);
                intent1.putExtra("isNew", isNew);
                startActivity(intent1);
                break;
            case 9:
                intent1.setClass(NotePillActivity.this, InjectionSetDaysActivity.class);
                intent1.putExtra("from", 1);
                intent1.putExtra("cell", cell);
                intent1.putExtra("isNew", isNew);
                startActivity(intent1);
                break;
            default:
                break;
        }
        finish();
    }

    /**
     * Shown before an editor when the app is installed on external storage. Only OK is offered,
     * and it continues to openPillEditor; failures while building the dialog are logged.
     */
    private void showStorageWarning(final Pill mPill) {
        try {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(NotePillActivity.this);
            builder.setTitle(getString(R.string.tip));
            builder.setMessage(getString(R.string.on_sdcard_tip));
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openPillEditor(mPill, false);
                }
            });
            builder.create();
            builder.show();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(NotePillActivity.this, "NotePillActivity", 3, e,
                    "");
            e.printStackTrace();
        }
    }

    /**
     * Builds an HTML message with the future-taken text and AppConfig's error code in red. It also
     * sends an analytics event carrying that code and the day count between now and the refused
     * date. The OK handler is empty, so the button does nothing beyond closing the dialog.
     */
    private void showFutureTakenTip(long date) {
        try {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(NotePillActivity.this);
            builder.setTitle(getString(R.string.tip));
            AppConfig appConfig = AppConfig.getInstance();
            Spanned spannedMessage = Html.fromHtml(getString(R.string.future_taken_tip) +
                    "<br><br>" + getString(R.string.error_code) +
                    " : <font color='red'>" + appConfig.errorCode + "</font>");
            builder.setMessage(spannedMessage);
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.create();
            builder.show();
            AnalyticsTracker.getInstance().sendEvent(this, "ErrorCode",
                    "" + appConfig.errorCode,
                    "" + AppSettings.DateUtils.daysBetween(System.currentTimeMillis(), date), null);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(NotePillActivity.this, "NotePillActivity", 3, e,
                    "");
            e.printStackTrace();
        }
    }

    /**
     * Builds the same payload as savePills: the ticked pills' names joined with a trailing comma
     * (for example "A,B,") and a JSON array of {id, pill_name}. After saving it sets needRefresh
     * and refreshes the pill cache. Unless the screen came from a reminder, it also returns the
     * date, names, JSON and note id as RESULT_OK. The screen finishes even when the data never
     * became ready.
     */
    private void saveAndFinish() {
        if (dataReady) {
            JSONArray pillsArray = new JSONArray();
            String pillNames = "";
            boolean hasPillReminder = false;
            for (int i = 0; i < pills.size(); i++) {
                Pill pill = pills.get(i);
                if (pill.isTaken()) {
                    try {
                        pillNames += pill.getName() + ",";
                        JSONObject pillObject = new JSONObject();
                        pillObject.put("id", pill.getId());
                        pillObject.put("pill_name", pill.getName());
                        pillsArray.put(pillObject);
                        // Only a ticked type 3 pill whose hour and minute today are at or after
                        // the current time counts. For example, 21:00 counts when it is 20:30, but
                        // not when it is 21:10.
                        if (pill.getPillType() == 3) {
                            Calendar pillTime = Calendar.getInstance();
                            pillTime.setTimeInMillis(System.currentTimeMillis());
                            pillTime.set(Calendar.HOUR_OF_DAY, pill.getHour());
                            pillTime.set(Calendar.MINUTE, pill.getMinute());
                            pillTime.set(Calendar.SECOND, 0);
                            pillTime.set(Calendar.MILLISECOND, 0);
                            if (pillTime.getTimeInMillis() >= System.currentTimeMillis()) {
                                hasPillReminder = true;
                            }
                        }
                    } catch (Exception e) {
                        AnalyticsTracker.getInstance().logError(this, "NotePillActivity", 4, e, "");
                        e.printStackTrace();
                    }
                }
            }
            syncPillsToday(hasPillReminder, pillsArray);
            cell.getNote().setPill(pillNames);
            // The replace turns the text "[]" of an empty array into an empty string, so a day
            // with nothing ticked stores an empty pill JSON.
            cell.getNote().setPillJson(pillsArray.toString().replace("[]", ""));
            AppSettings.DateUtils.saveNote(this, AppSettings.backupRepository, cell.getNote());
            needRefresh = true;
            PillCacheManager.getInstance().refreshPillCache(this, true);
            if (!NotePillActivity.pillAlarmShowing) {
                Intent result = new Intent();
                result.putExtra("date", cell.getNote().getDate());
                result.putExtra("pill", pillNames);
                result.putExtra("pill_new", pillsArray.toString().replace("[]", ""));
                result.putExtra("_id", cell.getNote().getId());
                setResult(RESULT_OK, result);
            }
        }
        finish();
    }

    /**
     * Every record is dated with the note's day, not with now, so ticks on past days land on those
     * days. A tick goes to recordTaken and an untick to recordSkipped, both with the same status.
     */
    private void recordPillEvent(long pillId, int status, boolean isTaken) {
        PillRecord record = new PillRecord();
        record.setPillId(pillId);
        record.setStatus(status);
        record.setDate(cell.getNote().getDate());
        PillRecordDao dao = new PillRecordDao();
        if (isTaken) {
            dao.recordTaken(this, record);
        } else {
            dao.recordSkipped(this, record);
        }
    }

    /**
     * Runs after each accepted tick and after a reminder is confirmed. It mirrors saveAndFinish
     * but skips needRefresh, the result and finishing, so the note stays current even when the
     * screen is left through an editor.
     */
    private void savePills() {
        if (dataReady) {
            boolean hasPillReminder = false;
            JSONArray pillsArray = new JSONArray();
            String pillNames = "";
            for (int i = 0; i < pills.size(); i++) {
                Pill pill = pills.get(i);
                if (pill.isTaken()) {
                    try {
                        pillNames += pill.getName() + ",";
                        JSONObject pillObject = new JSONObject();
                        pillObject.put("id", pill.getId());
                        pillObject.put("pill_name", pill.getName());
                        pillsArray.put(pillObject);
                        if (pill.getPillType() == 3) {
                            Calendar pillTime = Calendar.getInstance();
                            pillTime.setTimeInMillis(System.currentTimeMillis());
                            pillTime.set(Calendar.HOUR_OF_DAY, pill.getHour());
                            pillTime.set(Calendar.MINUTE, pill.getMinute());
                            pillTime.set(Calendar.SECOND, 0);
                            pillTime.set(Calendar.MILLISECOND, 0);
                            if (pillTime.getTimeInMillis() >= System.currentTimeMillis()) {
                                hasPillReminder = true;
                            }
                        }
                    } catch (Exception e) {
                        AnalyticsTracker.getInstance().logError(this, "NotePillActivity", 5, e, "");
                        e.printStackTrace();
                    }
                }
            }
            syncPillsToday(hasPillReminder, pillsArray);
            cell.getNote().setPill(pillNames);
            // As in saveAndFinish, an empty array is stored as an empty string.
            cell.getNote().setPillJson(pillsArray.toString().replace("[]", ""));
            AppSettings.DateUtils.saveNote(this, AppSettings.backupRepository, cell.getNote());
            PillCacheManager.getInstance().refreshPillCache(this, true);
        }
    }

    /**
     * Acts only when the note's day formats to the same string as today. A pending type 3 reminder
     * notifies AutoCheckManager, and the ticked array, an empty one included, is stored with
     * today's date string through savePillsToday.
     */
    private void syncPillsToday(boolean hasPillReminder, JSONArray pillsArray) {
        String cellDate = AppSettings.DateUtils.formatDate(cell.getNote().getDate());
        String today = AppSettings.DateUtils.formatDate(System.currentTimeMillis());
        if (cellDate.equals(today)) {
            if (hasPillReminder) {
                AutoCheckManager.getInstance().notifyPillChanged(this);
            }
            if (pillsArray.length() >= 0) {
                try {
                    JSONObject pillToday = new JSONObject();
                    pillToday.put("date", today);
                    pillToday.put("pills", pillsArray);
                    AppSettings.savePillsToday(this, pillToday.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 显示添加药物的对话框
     */
    private void showAddPillDialog() {
        // Sets reminder mode 1 before either path. When isPillShown is true, the user first picks
        // contraceptive or other medicine from a custom layout; otherwise the free-name dialog
        // opens directly.
        AppSettings.setPillReminderMode(NotePillActivity.this, 1);
        if (AppSettings.isPillShown(NotePillActivity.this)) {
            final Dialog dialog = new ThemedAlertDialog.Builder(NotePillActivity.this).create();
            // The dialog is shown before its window content is replaced with the layout, and the
            // two choice views are then looked up in that layout.
            dialog.show();
            dialog.getWindow().setContentView(R.layout.select_pill_type_dialog);
            RelativeLayout contraceptiveLayout = (RelativeLayout) dialog
                    .findViewById(R.id.contraceptive_medicine_layout);
            RelativeLayout otherMedicineLayout = (RelativeLayout) dialog
                    .findViewById(R.id.other_medicine_layout);
            contraceptiveLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnalyticsTracker.getInstance().sendEventByRegion(NotePillActivity.this, pageName,
                            "药物类型对话框", "选择避孕类药物", null);
                    dialog.dismiss();
                    showContraceptiveTypeDialog();
                }
            });
            otherMedicineLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnalyticsTracker.getInstance().sendEventByRegion(NotePillActivity.this, pageName,
                            "药物类型对话框", "选择普通药物", null);
                    dialog.dismiss();
                    showAddCustomPillDialog();
                }
            });
        } else {
            showAddCustomPillDialog();
        }
    }

    /**
     * 显示选择避孕类型的对话框
     */
    private void showContraceptiveTypeDialog() {
        // Each of the four choices closes the dialog, then creates and stores a pill of its type
        // through createPill (3 pill, 7 patch, 9 injection, 5 ring). It opens the pill's editor as
        // new, going through the storage warning when the app is on external storage.
        final Dialog dialog = new ThemedAlertDialog.Builder(NotePillActivity.this).create();
        dialog.show();
        dialog.getWindow().setContentView(R.layout.select_pill_dialog);
        RelativeLayout pillLayout = (RelativeLayout) dialog.findViewById(R.id.pill_layout);
        RelativeLayout patchLayout = (RelativeLayout) dialog.findViewById(R.id.patch_layout);
        RelativeLayout injectionLayout = (RelativeLayout) dialog.findViewById(R.id.injection_layout);
        RelativeLayout vringLayout = (RelativeLayout) dialog.findViewById(R.id.vring_layout);
        pillLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                AnalyticsTracker.getInstance().sendEventByRegion(NotePillActivity.this, pageName,
                        "避孕药类型选择框", "选择避孕药", null);
                Pill mPill = createPill(3);
                if (AppUtils.isInstalledOnExternalStorage(NotePillActivity.this)) {
                    showStorageWarning(mPill);
                } else {
                    openPillEditor(mPill, true);
                }
            }
        });
        patchLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                AnalyticsTracker.getInstance().sendEventByRegion(NotePillActivity.this, pageName,
                        "避孕药类型选择框", "选择避孕贴", null);
                Pill mPill = createPill(7);
                if (AppUtils.isInstalledOnExternalStorage(NotePillActivity.this)) {
                    showStorageWarning(mPill);
                } else {
                    openPillEditor(mPill, true);
                }
            }
        });
        injectionLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                AnalyticsTracker.getInstance().sendEventByRegion(NotePillActivity.this, pageName,
                        "避孕药类型选择框", "选择避孕针", null);
                Pill mPill = createPill(9);
                if (AppUtils.isInstalledOnExternalStorage(NotePillActivity.this)) {
                    showStorageWarning(mPill);
                } else {
                    openPillEditor(mPill, true);
                }
            }
        });
        vringLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                AnalyticsTracker.getInstance().sendEventByRegion(NotePillActivity.this, pageName,
                        "避孕药类型选择框", "选择避孕环", null);
                Pill mPill = createPill(5);
                if (AppUtils.isInstalledOnExternalStorage(NotePillActivity.this)) {
                    showStorageWarning(mPill);
                } else {
                    openPillEditor(mPill, true);
                }
            }
        });
    }

    /**
     * 创建一个新的pill对象
     * 
     * @param pillType 药物类型
     */
    private Pill createPill(int pillType) {
        final Pill pill = new Pill();
        pill.setUid(AppSettings.getUserId(NotePillActivity.this));
        pill.setDate(System.currentTimeMillis());
        pill.setClassify(1);
        pill.setPillType(pillType);
        // Names the contraceptive pill after its type and adds the type's counter as a suffix when
        // the counter is not 0. For example, a count of 2 gives the base name plus " 2", and a
        // count of 0 gives the bare name.
        switch (pillType) {
            case 7:
                pill.setName(getString(R.string.contracptive_patch)
                        + (AppSettings.getPatchCount(NotePillActivity.this) == 0 ? "" : " " + AppSettings
                        .getPatchCount(NotePillActivity.this)));
                break;
            case 3:
                pill.setName(getString(R.string.contracptive_pill)
                        + (AppSettings.getPillCount(NotePillActivity.this) == 0 ? "" : " " + AppSettings
                        .getPillCount(NotePillActivity.this)));
                break;
            case 9:
                pill.setName(getString(R.string.contracptive_injection)
                        + (AppSettings.getInjectionCount(NotePillActivity.this) == 0 ? "" : " " + AppSettings
                        .getInjectionCount(NotePillActivity.this)));
                break;
            case 5:
                pill.setName(getString(R.string.contracptive_vring)
                        + (AppSettings.getVRingCount(NotePillActivity.this) == 0 ? "" : " " + AppSettings
                        .getVRingCount(NotePillActivity.this)));
                break;
            default:
                break;
        }
        pill.setAlertSetting(AppSettings.PillDao.createAlertSetting(this, pill));
        // Stored now, so the editor opened with its id finds it (and deletes it when discarded).
        AppSettings.PillDao.updatePill(this, pill);
        return pill;
    }

    private void showAddCustomPillDialog() {
        View firstname = LayoutInflater.from(NotePillActivity.this).inflate(R.layout.rename_dialog,
                null);
        final EditText nameEdit = (EditText) firstname.findViewById(R.id.name);
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(NotePillActivity.this);
        builder.setTitle(getString(R.string.add_pill_dialog_title));
        builder.setView(firstname);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Every way out of this dialog hides the keyboard for the name field: OK here,
                // Cancel and the cancel listener below.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
                dialog.dismiss();
                // The input is trimmed, so a name made only of spaces counts as empty: a toast is
                // shown and the dialog reopens.
                String name = "" + nameEdit.getText().toString().trim();
                if (name.equals("")) {
                    // 用户没有输入药品名
                    ToastUtils.showToast(new WeakReference<>(NotePillActivity.this),
                            getString(R.string.please_input_pill_name), "显示toast/药品输入页/药物名称为空");
                    showAddCustomPillDialog();
                    return;
                }
                // 药品已经存在
                for (int i = 0; i < pills.size(); i++) {
                    // Names are compared exactly, case included, against the list's names. A
                    // duplicate shows a toast and closes without reopening the dialog.
                    if (pills.get(i).getName().equals(name)) {
                        ToastUtils
                                .showToast(new WeakReference<>(NotePillActivity.this),
                                        getString(R.string.has_exsit, name), "显示toast/药品输入页/药品已经存在");
                        return;
                    }
                }
                // A new plain pill (type 1, classify 0) starts unticked and is appended to the
                // working list; no id is set here before the DAO save and the rebuild.
                final Pill pill = new Pill();
                pill.setUid(AppSettings.getUserId(NotePillActivity.this));
                pill.setDate(System.currentTimeMillis());
                pill.setName(name);
                pill.setClassify(0);
                pill.setPillType(1);
                pill.setAlertSetting(AppSettings.PillDao.createAlertSetting(NotePillActivity.this, pill));
                pill.setTaken(false);
                pills.add(pill);
                AppSettings.PillDao.savePills(NotePillActivity.this);
                refreshPillList();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
                dialog.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
            }
        });
        builder.show();
        // Opens the keyboard 100 ms later, after show has put the dialog with its name field on
        // screen.
        new Handler().postDelayed(new Runnable() {

            public void run() {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(2, 2);
            }

        }, 100);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static reminder flag so that a later normal launch sets a result again in
        // saveAndFinish.
        pillAlarmShowing = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and routed through saveAndFinish, so the note is saved and the result
        // set before closing; other keys keep their default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            saveAndFinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
