/*
 * Creates, looks up and deletes Android notification channels for cycle reminders and pill
 * reminders, with each kind placed in its own channel group, and opens the system settings screen
 * for a single channel. The create, lookup and delete paths are all guarded by an API 26 check, so
 * on older devices they do nothing or return null. Creating a channel first creates its group.
 * Deleting a channel then sweeps away any group of the app that has no channels left.
 */
package com.dralavia.periodcalendar.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import com.dralavia.periodcalendar.model_compat.AlertSetting;
import com.dralavia.periodcalendar.pro.R;

/**
 * Holds no state apart from the shared instance, so every caller works through the same object.
 */
public class NotificationChannelHelper {
    private static NotificationChannelHelper instance;

    /**
     * Synchronized so that two threads calling at the same moment cannot each build their own
     * instance.
     */
    public static synchronized NotificationChannelHelper getInstance() {
        if (instance == null) {
            instance = new NotificationChannelHelper();
        }
        return instance;
    }

    /**
     * Below API 26 this is always false, because getChannel returns null there.
     */
    public boolean hasChannel(Context context, String channelId) {
        return getChannel(context, channelId) != null;
    }

    /**
     * Returns null before API 26, for an unknown id, and when the system call throws; the
     * Throwable is printed and swallowed.
     */
    public NotificationChannel getChannel(Context context, String channelId) {
        if (isOreoOrLater()) {
            try {
                NotificationChannel notificationChannel = context.getSystemService(NotificationManager.class).getNotificationChannel(channelId);
                if (notificationChannel == null) {
                    return null;
                }
                return notificationChannel;
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Builds a cycle-reminder channel with a green light and optional sound and vibration, filed
     * under the period group.
     */
    public void createSoundChannel(Context context, String name, String channelId, Uri soundUri, boolean vibrate) {
        if (isOreoOrLater()) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            // Created first so that the group named in setGroup below exists when the channel is
            // registered.
            createChannelGroup(context, "com.dralavia.periodcalendar.pro.CHANNEL_GROUP_PERIOD", R.string.cycle_reminder_title);
            // Importance 4 is NotificationManager.IMPORTANCE_HIGH, which lets notifications on
            // this channel make sound.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, name, 4);
            notificationChannel.setLightColor(Color.GREEN);
            // With a null Uri, setSound is skipped and the channel keeps the platform default
            // sound.
            if (soundUri != null) {
                notificationChannel.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            }
            if (vibrate) {
                // Alternating off/on durations in milliseconds: wait 100, vibrate 10, wait 100,
                // vibrate 1000.
                notificationChannel.setVibrationPattern(new long[]{100, 10, 100, 1000});
            }
            notificationChannel.setGroup("com.dralavia.periodcalendar.pro.CHANNEL_GROUP_PERIOD");
            // The platform keeps the sound and vibration of a channel id that already exists, so
            // new values here apply only to a channel created under a fresh id.
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Works like createSoundChannel but uses the pill group and an AlertSetting, and returns the
     * built channel, or null before API 26.
     */
    public NotificationChannel createPillChannel(Context context, String name, String channelId, AlertSetting alertSetting) {
        if (isOreoOrLater()) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            createChannelGroup(context, "com.dralavia.periodcalendar.pro.CHANNEL_GROUP_PILL", R.string.notelist_pill);
            NotificationChannel notificationChannel = new NotificationChannel(channelId, name, 4);
            notificationChannel.setLightColor(Color.GREEN);
            // With a null alertSetting, neither sound nor vibration is set, so the channel keeps
            // the default sound.
            if (alertSetting != null) {
                if (alertSetting.isSoundEnabled() && alertSetting.getSoundUri() != null) {
                    notificationChannel.setSound(alertSetting.getSoundUri(), Notification.AUDIO_ATTRIBUTES_DEFAULT);
                } else {
                    // When sound is off or no Uri is given, a null sound makes the channel silent,
                    // unlike createSoundChannel, which keeps the default.
                    notificationChannel.setSound(null, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                }
                if (alertSetting.isVibrate()) {
                    notificationChannel.setVibrationPattern(new long[]{100, 10, 100, 1000});
                }
            }
            notificationChannel.setGroup("com.dralavia.periodcalendar.pro.CHANNEL_GROUP_PILL");
            notificationManager.createNotificationChannel(notificationChannel);
            return notificationChannel;
        }
        return null;
    }

    /**
     * The label comes from a string resource resolved with the given context.
     */
    private void createChannelGroup(Context context, String groupId, int nameResId) {
        if (isOreoOrLater()) {
            context.getSystemService(NotificationManager.class).createNotificationChannelGroup(new NotificationChannelGroup(groupId, context.getString(nameResId)));
        }
    }

    public void deleteChannel(Context context, String channelId) {
        if (isOreoOrLater()) {
            context.getSystemService(NotificationManager.class).deleteNotificationChannel(channelId);
            // Removing a channel can leave its group empty, and the sweep below clears such
            // groups.
            deleteEmptyGroups(context);
        }
    }

    private void deleteEmptyGroups(Context context) {
        if (isOreoOrLater()) {
            try {
                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                for (NotificationChannelGroup notificationChannelGroup : notificationManager.getNotificationChannelGroups()) {
                    // A null or empty channel list marks a group as empty. The check covers every
                    // group of the app, not only the group of the deleted channel.
                    if (notificationChannelGroup.getChannels() == null || notificationChannelGroup.getChannels().size() <= 0) {
                        notificationManager.deleteNotificationChannelGroup(notificationChannelGroup.getId());
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the system notification screen for one channel of this app, identified by the package
     * name and channel id extras.
     */
    public void openChannelSettings(Context context, String channelId) {
        Intent intent = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS");
        intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
        intent.putExtra("android.provider.extra.CHANNEL_ID", channelId);
        context.startActivity(intent);
    }

    /**
     * API 26 (Android 8.0) is the level where notification channels exist.
     */
    public boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= 26;
    }
}
