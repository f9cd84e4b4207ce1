/*
 * Turns alarm broadcasts into period and birth-control notifications. The update-data action
 * reloads user data, refreshes the period and pill caches, and reschedules all pill alarms one
 * second later. The alert action reads an integer "id" extra that picks the branch. Ids 1, 2, 4
 * and 64 build text from stored JSON or string resources and go to showPeriodNotification. Ids
 * above 20000000 up to 30000000 name a pill by offset and pass through the birth-control or ring
 * logic into showPillNotification. The context field is set first in onReceive and read by every
 * helper; showVRingAlert sets ringMode, and showPillNotification reads it and then clears it.
 */
package com.dralavia.periodcalendar;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import com.dralavia.periodcalendar.autocheck.AutoCheckManager;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.PillRecordDao;
import com.dralavia.periodcalendar.crash.CrashLogger;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.LanguageUtils;
import com.dralavia.periodcalendar.util.PeriodHelper;
import com.dralavia.periodcalendar.model_compat.AlertSetting;
import com.dralavia.periodcalendar.notification.NotificationChannelHelper;
import com.dralavia.periodcalendar.notification.PeriodCacheManager;
import com.dralavia.periodcalendar.notification.PillCacheManager;
import com.dralavia.periodcalendar.notification.PillNotifier;
import com.dralavia.periodcalendar.pill.Pill;
import com.dralavia.periodcalendar.pill.PillBirthControl;
import com.dralavia.periodcalendar.pill.PillRecord;
import com.dralavia.periodcalendar.pill.PillVRing;
import com.dralavia.periodcalendar.pro.R;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertBroadcastReceiver
        extends BroadcastReceiver {

    /**
     * Holds the receiver context that onReceive sets; the private helpers read it, so they only
     * work after onReceive has assigned it.
     */
    private Context context;
    // 为 true 时点击通知的Intent不带通知参数，显示后复位
    private boolean ringMode = false;

    @Override
    public void onReceive(Context thisContext, Intent intent) {
        try {
            context = thisContext;
            String action = intent.getAction();
            // A broadcast with no action throws here, and the NullPointerException handler at the
            // end of onReceive logs it.
            if (action.equals("com.dralavia.periodcalendar.pro.action.updatedata")) {
                PeriodHelper.getInstance().loadUserData(context);
                PeriodCacheManager.getInstance().refreshCache(thisContext, true);
                PillCacheManager.getInstance().refreshPillCache(thisContext, true);
                // Scheduling is posted to run one second after the reload and cache refresh calls
                // above have returned.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PillNotifier.getInstance().scheduleAll(context);
                    }
                }, 1000L);
            } else if (action.equals("com.dralavia.periodcalendar.pro.alert_notification")) {
                int id = 0;
                // If reading the extra throws, id stays 0, so the id == 0 branch below reschedules
                // all pill alarms.
                try {
                    id = intent.getIntExtra("id", 0);
                } catch (Exception e) {
                    e.printStackTrace();
                    String msg = "" + e.getMessage();
                    // When the failure message mentions NotificationBundelModel, user data is
                    // reloaded and the period cache is refreshed with an extra flag before the
                    // error is logged.
                    if (msg.contains("NotificationBundelModel")) {
                        PeriodHelper.getInstance().loadUserData(context);
                        PeriodCacheManager.getInstance().refreshCache(context, true, true);
                    }
                    AnalyticsTracker.getInstance()
                            .logError(context, "AlertBroadcastReceiver", 0, e, "");
                }
                String s = "";
                String json = "";
                // A missing id extra gives 0, which only reschedules pill alarms and posts
                // nothing.
                if (id == 0) {
                    PillNotifier.getInstance().scheduleAll(context);
                } else if (id == 1) {
                    /* 通知经期来临 */
                    //判断是否自定义通知
                    json = AppSettings.getPeriodAlert(context);
                    // A custom template replaces every occurrence of the configured day number
                    // with the "days" extra. For example, day 3, describe "Period in 3 days" and
                    // days 5 give "Period in 5 days".
                    if (!json.equals("")) {
                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(json);
                            int day = jsonObject.optInt("day", 1);
                            String shortTimeTemplate = jsonObject.optString("describe", "");
                            s = shortTimeTemplate.replace(String.valueOf(day),
                                    String.valueOf(intent.getIntExtra("days", 2)));
                            showPeriodNotification(context, 1, s);
                        } catch (JSONException e) {
                            AnalyticsTracker.getInstance()
                                    .logError(context, "AlertBroadcastReceiver", 2, e, "");
                            e.printStackTrace();
                        }
                    } else {
                        //没有自定义内容显示默认内容
                        try {
                            // The default text always says 2 days: the plural resource is chosen
                            // for a count of 2 and formatted with 2.
                            int day = 2;
                            s = context.getString(
                                    LanguageUtils.selectPluralDefault(context, day, R.string.period_is_coming_in_day, R.string.period_is_coming_in_days, R.string.period_is_coming_in_days_2), day);
                            showPeriodNotification(context, 1, s);
                        } catch (Exception e) {
                            AnalyticsTracker.getInstance()
                                    .logError(context, "AlertBroadcastReceiver", 1, e, "");
                            e.printStackTrace();
                            // The English literal is used only when resource lookup or formatting
                            // throws.
                            showPeriodNotification(context, 1,
                                    "Your period is expected to start in 2 days!");
                        }
                    }
                } else if (id == 2) {
                    /* 通知受孕期 */
                    json = AppSettings.getFertilityAlert(context);
                    JSONObject jsonObject;
                    try {
                        // This branch has no empty-string check, so an empty setting makes the
                        // JSONObject constructor throw JSONException; that is logged and no
                        // notification is posted.
                        jsonObject = new JSONObject(json);
                        // With the default day of 0, each "0" in the template is replaced by the
                        // "days" extra.
                        int day = jsonObject.optInt("day", 0);
                        String shortTimeTemplate = jsonObject.optString("describe", "");
                        s = shortTimeTemplate.replace(String.valueOf(day),
                                String.valueOf(intent.getIntExtra("days", 0)));
                        showPeriodNotification(context, 2, s);
                    } catch (JSONException e) {
                        AnalyticsTracker.getInstance()
                                .logError(context, "AlertBroadcastReceiver", 3, e, "");
                        e.printStackTrace();
                    }
                } else if (id == 4) {
                    /* 通知排卵日 */
                    json = AppSettings.getOvulationAlert(context);
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(json);
                        int day = jsonObject.optInt("day", 0);
                        String shortTimeTemplate = jsonObject.optString("describe", "");
                        s = shortTimeTemplate.replace(String.valueOf(day),
                                String.valueOf(intent.getIntExtra("days", 0)));
                        showPeriodNotification(context, 4, s);
                    } catch (JSONException e) {
                        AnalyticsTracker.getInstance()
                                .logError(context, "AlertBroadcastReceiver", 4, e, "");
                        e.printStackTrace();
                    }
                } else if (id == 64) {
                    /* 经期没有输入 */
                    int days = intent.getIntExtra("days", 0);
                    Calendar calendar = Calendar.getInstance();
                    int today = calendar.get(Calendar.DAY_OF_YEAR);
                    // A "days" of 0 means no day restriction. Any other value must equal today's
                    // day of year, so an alarm meant for day 45 that arrives on day 46 posts
                    // nothing.
                    if (days == 0 || days == today) {
                        //判断是否自定义通知
                        json = AppSettings.getInputPeriodAlertJson(context);
                        JSONObject jsonObject;
                        // With no stored custom setting, the resource text is shown; the English
                        // literal is used if that lookup throws.
                        if (json.equals("")) {
                            try {
                                showPeriodNotification(context,
                                        64, context.getString(
                                                R.string.period_input_default_notificaiton_text));
                            } catch (Exception e) {
                                AnalyticsTracker.getInstance()
                                        .logError(context, "AlertBroadcastReceiver", 5, e, "");
                                e.printStackTrace();
                                showPeriodNotification(context,
                                        64,
                                        "Did you forget to input your period?");
                            }
                        } else {
                            try {
                                jsonObject = new JSONObject(json);
                                // Custom text for this alert is used as written, with no day
                                // substitution.
                                s = jsonObject.optString("describe", "");
                                showPeriodNotification(context,
                                        64, s);
                            } catch (JSONException e) {
                                AnalyticsTracker.getInstance()
                                        .logError(context, "AlertBroadcastReceiver", 6, e, "");
                                e.printStackTrace();
                            }
                        }
                    }
                } else if (id > 20000000 && id <= 30000000) {
                    /* 提醒吃药 */
                    int pillId = id - 20000000;

                    // If no pill is returned, the next dereference throws and the outer
                    // NullPointerException handler logs it.
                    Pill pill = AppSettings.PillDao.getPill(context, pillId, true);

                    CrashLogger.getInstance()
                            .appendLog(context, "pill/" + String.valueOf(id) + "/" + pill.getName() + "/" + pill.getPillType());

                    // Only types 3, 9, 7 and 5 post a notification and then run the auto-check for
                    // the pill. Types 9 and 7 use the stored message as the title and the name as
                    // the text, with no cycle logic.
                    switch (pill.getPillType()) {
                        case 1:
                            break;
                        case 3: // 避孕药
                            showBirthControlAlert(pill);
                            AutoCheckManager.getInstance().check(context, pill.getId());
                            break;
                        case 9: // 避孕针
                            showPillNotification(pill, pill.getMessage(), pill.getName(), pill.getAlertSetting());
                            AutoCheckManager.getInstance().check(context, pill.getId());
                            break;
                        case 7: // 避孕贴
                            showPillNotification(pill, pill.getMessage(), pill.getName(), pill.getAlertSetting());
                            AutoCheckManager.getInstance().check(context, pill.getId());
                            break;
                        case 5: // 避孕环
                            showVRingAlert(pill);
                            AutoCheckManager.getInstance().check(context, pill.getId());
                            break;
                        default:
                            break;
                    }
                    // The pill cache is refreshed for every pill id, even when no notification was
                    // shown.
                    PillCacheManager.getInstance().refreshPillCache(context, true);
                } else if (id == 10000002 || id == 10000003) {
                    // These two ids cancel their own pending alarm instead of showing anything.
                    cancelAlarm(id);
                }
            }
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance()
                    .logError(context, "AlertBroadcastReceiver", 7, e, "");
            e.printStackTrace();
        } catch (Exception e) {
            AnalyticsTracker.getInstance()
                    .logError(context, "AlertBroadcastReceiver", 8, e, "");
            e.printStackTrace();
        } catch (Error e) {
            AnalyticsTracker.getInstance()
                    .logError(context, "AlertBroadcastReceiver", 9, e, "");
            e.printStackTrace();
        }
    }

    private void cancelAlarm(int notificationId) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // AlarmManager.cancel matches by request code and Intent.filterEquals (action,
            // package, data, categories), not by extras. The action and request code here must
            // therefore equal the ones used when the alarm was set.
            Intent intent = new Intent();
            intent.setAction("com.dralavia.periodcalendar.pro.alert_notification");
            Bundle bundle = new Bundle();
            bundle.putInt("id", notificationId);
            intent.putExtras(bundle);
            PendingIntent softPendingIntent = PendingIntent
                    .getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(softPendingIntent);
        } catch (Exception e) {
            AnalyticsTracker.getInstance()
                    .logError(context, "AlertBroadcastReceiver", 10, e, "");
            e.printStackTrace();
        }
    }


    /**
     * Builds the birth-control text from the pill's position in its take/break cycle and posts it,
     * or posts nothing on break days unless placebo alerts are enabled.
     */
    private void showBirthControlAlert(Pill pill) {
        PillBirthControl birthControl = new PillBirthControl(context, pill);
        String content;//设置通知内容

        String pillName = pill.getName();
        int cycleTakeDays = birthControl.getPillDays();
        int cycleRestDays = birthControl.getBreakDays();
        long startTime = pill.getStartDate();

        // 从开始日期到今天的天数
        int days = new BigDecimal((double) (AppSettings.DateUtils.getToday() - startTime) / 8.64E07)
                .setScale(0,
                        BigDecimal.ROUND_HALF_UP).intValue();
        // Pills taken every day show just the name, with no cycle position.
        if (birthControl.isEveryday()) {
            content = "" + pill.getName();

            showPillNotification(pill, pill.getMessage(), content, pill.getAlertSetting());
        } else {
            // 今天在周期中的位置
            int normalDays = days % (cycleTakeDays + cycleRestDays);
            if (normalDays < cycleTakeDays) {     // 提醒用药

                // Spanish text is built inline; other languages format take_pill_days with the day
                // number, the cycle length and a lower-cased day-unit word chosen for
                // cycleTakeDays.
                if (this.context.getResources().getConfiguration().locale.getLanguage()
                        .toLowerCase().equals("es")) {
                    // 西班牙语
                    content = pillName + "(Pastilla" + (normalDays + 1) + " de " + cycleTakeDays + ")";
                } else {
                    String defaultDayUnit = LanguageUtils
                            .getDayUnit(cycleTakeDays, context)
                            .toLowerCase();
                    content = pillName + "(" + this.context.getResources().getString(R.string.take_pill_days, normalDays + 1, cycleTakeDays,
                            defaultDayUnit) + ")";
                }

                showPillNotification(pill, pill.getMessage(), content, pill.getAlertSetting());
            } else {
                // During break days a notification is posted only if placebo alerts are enabled.
                if (birthControl.isPlaceboAlert()) {
                    content = pillName;
                    showPillNotification(pill, pill.getMessage(), content, pill.getAlertSetting());
                }
            }
        }
    }

    /**
     * Decides between an insert reminder and a removal reminder for a ring, from its newest record
     * or, without records, from the day's position in the use/break cycle.
     */
    private void showVRingAlert(Pill pill) {
        PillVRing vRing = new PillVRing(context, pill);

        int cycleTakeDays = vRing.getUseDays(); // 戴环天数
        int cycleRestDays = vRing.getBreakDays(); // 停用天数

        // 取最新一条记录，检查
        ArrayList<PillRecord> records = new PillRecordDao().getRecords(context, pill.getId(), true);

        if (records.size() > 0) {
            int state = 0;

            int index = 0;
            // 取最新的记录
            PillRecord record = records.get(index);
            state = record.getStatus();
            if (state == 1) {
                // Setting ringMode before the call makes showPillNotification leave the
                // notification extras off the tap intent; that method clears the flag again.
                ringMode = true;
                // 状态为 1，代表戴环
                showPillNotification(pill, vRing.getRemoveTitle()
                        , pill.getName(), pill.getAlertSetting());
            } else {
                showPillNotification(pill, pill.getMessage(), pill.getName(), pill.getAlertSetting());
            }
        } else {
            // 没有历史记录的情况下
            long today = AppSettings.DateUtils.getToday();
            long firstTime = pill.getStartDate();

            // 当天和开始天的天数
            int days = new BigDecimal((double) (today - firstTime) / 8.64E07).setScale(0,
                    BigDecimal.ROUND_HALF_UP).intValue();
            // For example, with 21 use days and 7 break days, day 49 gives 49 % 28 = 21, which
            // equals the use days and triggers the removal reminder. Day 56 gives 0, the insert
            // reminder, and every other position posts nothing.
            int currentSize = days % (cycleTakeDays + cycleRestDays);

            // 戴环开始直接提醒
            if (currentSize == 0) {
                showPillNotification(pill, pill.getMessage(), pill.getName(), pill.getAlertSetting());
            } else if (currentSize == cycleTakeDays) {
                ringMode = true;
                showPillNotification(pill, vRing.getRemoveTitle(), pill.getName(), pill.getAlertSetting());
            }
        }
    }

    /**
     * Posts one pill notification whose id, PendingIntent request code and channel id all derive
     * from the pill id. Tapping it sends the takepill broadcast to this package.
     */
    private void showPillNotification(Pill pill, String title, String content, AlertSetting setting) {

        // 点击通知的Intent
        Intent intent = new Intent("com.dralavia.periodcalendar.pro.action.takepill");
        intent.setPackage(context.getPackageName());
        // The pill id is sent negated as an int; for example, pill 12 is sent as -12.
        if (!ringMode) {
            intent.putExtra("notification", true);
            intent.putExtra("notification_type", 20000000);
            intent.putExtra("notification_pill_model", (int) (pill.getId() * -1L));
        }
        // 标题
        String tickerText = "";
        // Sets the ticker per type and logs a popup event, plus a repeat event when either the
        // snooze repeat or the snooze interval is non-zero. Type 1 and unknown types leave the
        // ticker empty.
        try {
            switch (pill.getPillType()) {
                case 1:
                    break;
                case 3:
                    AnalyticsTracker.getInstance()
                            .sendEventByRegion(context, "通知", "弹出", "避孕药", null);
                    tickerText = context.getString(R.string.contracptive_pill) + " " + context
                            .getString(R.string.alert);
                    if (pill.getSnoozeRepeat() != 0 || pill.getSnoozeInterval() != 0) {
                        AnalyticsTracker.getInstance()
                                .sendEventByRegion(context, "通知", "重复提醒",
                                        "避孕药" + ":" + pill.getSnoozeRepeat() + "#" + pill.getSnoozeInterval(), null);
                    }
                    break;
                case 9:
                    AnalyticsTracker.getInstance()
                            .sendEventByRegion(context, "通知", "弹出", "避孕针", null);
                    tickerText = context.getString(R.string.contracptive_injection) + " " + context
                            .getString(R.string.alert);
                    if (pill.getSnoozeRepeat() != 0 || pill.getSnoozeInterval() != 0) {
                        AnalyticsTracker.getInstance()
                                .sendEventByRegion(context, "通知", "重复提醒",
                                        "避孕针" + ":" + pill.getSnoozeRepeat() + "#" + pill.getSnoozeInterval(), null);
                    }
                    break;
                case 7:
                    AnalyticsTracker.getInstance()
                            .sendEventByRegion(context, "通知", "弹出", "避孕贴", null);
                    tickerText = context.getString(R.string.contracptive_patch) + " " + context
                            .getString(R.string.alert);
                    if (pill.getSnoozeRepeat() != 0 || pill.getSnoozeInterval() != 0) {
                        AnalyticsTracker.getInstance()
                                .sendEventByRegion(context, "通知", "重复提醒",
                                        "避孕贴" + ":" + pill.getSnoozeRepeat() + "#" + pill.getSnoozeInterval(), null);
                    }
                    break;
                case 5: // 避孕环
                    AnalyticsTracker.getInstance()
                            .sendEventByRegion(context, "通知", "弹出", "避孕环", null);
                    tickerText = context.getString(R.string.contracptive_vring) + " " + context
                            .getString(R.string.alert);
                    if (pill.getSnoozeRepeat() != 0 || pill.getSnoozeInterval() != 0) {
                        AnalyticsTracker.getInstance()
                                .sendEventByRegion(context, "通知", "重复提醒",
                                        "避孕环" + ":" + pill.getSnoozeRepeat() + "#" + pill.getSnoozeInterval(), null);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance()
                    .logError(context, "AlertBroadcastReceiver", 11, e, "");
            e.printStackTrace();
        }
        // For types with no ticker text, the ticker ends up as just "!".
        tickerText += "!";
        // This is the same 20000000 offset that onReceive subtracts, so pill 12 uses id 20000012.
        // It cannot collide with the period ids 1, 2, 4 and 64.
        int id = 20000000 + (int) pill.getId();

        // On Android O and later, sound, vibration and lights come from the channel, not the
        // builder. A failure here is swallowed so the notification is still posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 渠道
            try {
                // 检查通知渠道
                NotificationChannelHelper
                        .getInstance()
                        .createPillChannel(context, pill.getName(), String.valueOf(id), setting);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so the latest tap intent applies.
        PendingIntent contentIntent = PendingIntent
                .getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // 图标
        int icon = R.drawable.notification_icon;
        int color = 0xFF00FF00;
        int ledOnMS = 1000; //亮的时间
        int ledOffMS = 1000;//灭的时间

        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, String.valueOf(id));
        builder.setAutoCancel(true);
        builder
                .setSmallIcon(icon)  //图标
                .setTicker(tickerText);  //内容
        // Clears ringMode once the intent is built, so the next call includes the notification
        // extras unless showVRingAlert sets the flag again.
        ringMode = false;
        builder
                .setContentTitle(title)//内容标题
                .setContentText(content)
                .setContentIntent(contentIntent)
                .setLights(color, ledOnMS, ledOffMS);

        // A null setting adds no sound or vibration to the builder.
        if (setting != null) {
            if (setting.isSoundEnabled()) {
                if (setting.getSoundUri() != null) {
                    builder.setSound(setting.getSoundUri());
                }
            }
            if (setting.isVibrate()) {
                // The pattern waits 100 ms, vibrates 10 ms, waits 100 ms, then vibrates 1000 ms.
                long[] vibrate = {100, 10, 100, 1000};
                builder.setVibrate(vibrate);
            }
        }

        // Reusing the id replaces any earlier notification for the same pill.
        nm.notify(id, builder.build());
        CrashLogger.getInstance()
                .appendLog(context,
                        "show/Pill/" + id + "/" + pill.getName() + "/" + pill.getPillType());
    }

    /**
     * Posts a period-type notification titled with the app name. The given id selects the tap
     * intent and the stored JSON that supplies the sound and vibration.
     */
    private void showPeriodNotification(Context context, int id, String content) {
        PendingIntent contentIntent = null;
        boolean isVibrate = false;
        String json;
        Uri ringUri = null;
        // An unknown id leaves contentIntent null and json empty, so the notification gets the
        // default sound and vibration and no tap action.
        switch (id) {
            case 1: //经期提醒
                contentIntent = PendingIntent.getBroadcast(context, id, buildAlertIntent(id, id),
                        PendingIntent.FLAG_UPDATE_CURRENT);
                AnalyticsTracker.getInstance().sendEventByRegion(context, "通知", "弹出", "经期开始", null);
                json = AppSettings.getPeriodAlert(context);
                break;
            case 2: //受孕期提醒
                contentIntent = PendingIntent.getBroadcast(context, id, buildAlertIntent(id, id),
                        PendingIntent.FLAG_UPDATE_CURRENT);
                AnalyticsTracker.getInstance().sendEventByRegion(context, "通知", "弹出", "受孕期", null);
                json = AppSettings.getFertilityAlert(context);
                break;
            case 4: //排卵日提醒
                contentIntent = PendingIntent.getBroadcast(context, id, buildAlertIntent(id, id),
                        PendingIntent.FLAG_UPDATE_CURRENT);
                AnalyticsTracker.getInstance().sendEventByRegion(context, "通知", "弹出", "排卵日", null);
                json = AppSettings.getOvulationAlert(context);
                break;
            case 64://经期未输入提醒
                contentIntent = PendingIntent.getBroadcast(context, id, buildInputPeriodIntent(),
                        PendingIntent.FLAG_UPDATE_CURRENT);
                AnalyticsTracker.getInstance().sendEventByRegion(context, "通知", "弹出", "经期未输入", null);
                json = AppSettings.getInputPeriodAlertJson(context);
                break;
            default:
                json = "";
                break;
        }
        try {
            // An empty setting gives the default notification sound with vibration. If the stored
            // JSON fails to parse, the constructor throws before isVibrate is set, so the
            // notification is silent and does not vibrate.
            if (!json.equals("")) {
                JSONObject jsonObject = new JSONObject(json);
                // A stored setting without the key vibrates by default; the ring path takes
                // precedence over the ring URL in parseRingUri.
                isVibrate = jsonObject.optBoolean("isVibrate", true);
                String ringUrl = jsonObject.optString("ringUrl", "");
                String ringPath = jsonObject.optString("ringPath", "");
                ringUri = parseRingUri(ringPath, ringUrl);
            } else {
                isVibrate = true;
                ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                isVibrate = true;
            }
        } catch (JSONException e) {
            AnalyticsTracker.getInstance().logError(context, "通知", 2, e, "");
            e.printStackTrace();
            ringUri = null;
        }
        // 图标
        int icon = R.drawable.notification_icon;
        int color = 0xFF00FF00;
        int ledOnMS = 1000; //亮的时间
        int ledOffMS = 1000;//灭的时间
        CharSequence tickerText = context.getString(R.string.app_name_pro);//通知首次出现在通知栏时的文字
        CharSequence contentTitle = context.getString(R.string.app_name_pro);//通知内容的标题
        CharSequence contentText = content;//通知内容

        // Period alerts use channel ids such as "1" or "64", separate from the per-pill channels.
        String channelId = String.valueOf(id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int titleRes;
            switch (id) {
                case 1:
                    titleRes = R.string.period_alert;
                    break;
                case 2:
                    titleRes = R.string.fertility_alert;
                    break;
                case 4:
                    titleRes = R.string.ovulation_alert;
                    break;
                case 64:
                    titleRes = R.string.period_input_reminder_title;
                    break;
                default:
                    titleRes = 0;
                    break;
            }
            // Empty strings fill any format placeholders, so the channel name shows no numbers.
            String title = context.getString(titleRes, "", "");
            NotificationChannelHelper.getInstance()
                    .createSoundChannel(context, title, channelId, ringUri, isVibrate);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setAutoCancel(true);
        builder
                .setSmallIcon(icon)  //图标
                .setTicker(tickerText)  //内容
                .setContentTitle(contentTitle)//内容标题
                .setContentText(contentText)//内容中间
                .setContentIntent(contentIntent)//内容，点击后的事件
                .setLights(color, ledOnMS, ledOffMS);

        if (ringUri != null) {
            builder.setSound(ringUri);
        }
        if (isVibrate) {
            long[] vibrate = {100, 10, 100, 1000};
            builder.setVibrate(vibrate);
        }

        //创建通知管理器
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, builder.build()); //发出通知请求
        CrashLogger.getInstance()
                .appendLog(context,
                        "show/Period/" + id);
    }

    /**
     * Builds the tap intent for alerts 1, 2 and 4; callers pass the same id for both extras.
     */
    private Intent buildAlertIntent(int id, int boolType) {
        Intent intent = new Intent("com.dralavia.periodcalendar.pro.action.notification");
        intent.setPackage(context.getPackageName());
        intent.putExtra("notification", true);
        intent.putExtra("notification_type", id);
        intent.putExtra("notification_id", boolType);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Builds the tap intent for the missing-input reminder, carrying today's date as converted by
     * DateUtils.toMillis.
     */
    private Intent buildInputPeriodIntent() {
        Intent intent = new Intent("com.dralavia.periodcalendar.pro.action.intputperiod");
        intent.setPackage(context.getPackageName());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        intent.putExtra("notification", true);
        // Calendar.MONTH is zero-based and is passed to toMillis unchanged.
        intent.putExtra("notification_date", AppSettings.DateUtils
                .toMillis(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)));
        intent.putExtra("notification_type", 64);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Chooses the sound. An existing file at ringPath gives a file URI, and a path whose file is
     * missing gives the default notification sound. Without a path, ringName is parsed as a URI,
     * and when both are empty the result is null, meaning no sound. If parsing throws, the default
     * sound is used, and if even that throws, the result is null.
     */
    public Uri parseRingUri(String ringPath, String ringName) {
        try {
            if (ringPath != null && !ringPath.equals("")) {
                File file = new File(ringPath);
                if (file.exists()) {
                    return Uri.fromFile(file);
                } else {
                    return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
            } else if (ringName != null && !ringName.equals("")) {
                return Uri.parse(ringName);
            } else {
                return null;
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance()
                    .logError(context, "AlertSetting", 1, e, "");
            e.printStackTrace();
        } catch (Error e) {
            AnalyticsTracker.getInstance()
                    .logError(context, "AlertSetting", 2, e, "");
            e.printStackTrace();
        }
        try {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } catch (Exception e) {
            AnalyticsTracker.getInstance()
                    .logError(context, "AlertSetting", 3, e, "");
            e.printStackTrace();
        }
        return null;
    }

}
