package com.dralavia.periodcalendar.model_compat;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Sound and vibration of a pill reminder, stored as the JSON string "alert_setting" inside the
 * pill's JSON. The sound is a local file path or, without one, a URI text.
 */
public class AlertSetting {
    private boolean soundEnabled = true;
    private boolean vibrateEnabled = true;
    private String ringPath = "";
    private String ringUrl = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();

    /**
     * The defaults: the default notification sound, sound and vibration switched as given.
     */
    public AlertSetting(Context context, boolean enabled) {
        soundEnabled = enabled;
        vibrateEnabled = enabled;
    }

    public AlertSetting(Context context, String json) {
        this(json);
    }

    /**
     * An empty or unreadable text keeps the defaults.
     */
    public AlertSetting(String json) {
        if (json == null || json.equals("")) {
            return;
        }
        try {
            JSONObject obj = new JSONObject(json);
            soundEnabled = obj.optBoolean("sound", soundEnabled);
            vibrateEnabled = obj.optBoolean("vibrate", vibrateEnabled);
            ringPath = obj.optString("ring_path", ringPath);
            ringUrl = obj.optString("ring_url", ringUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String toJsonString() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("sound", soundEnabled);
            obj.put("vibrate", vibrateEnabled);
            obj.put("ring_path", ringPath);
            obj.put("ring_url", ringUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public void setRingEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    public boolean isVibrate() {
        return vibrateEnabled;
    }

    public void setVibrate(boolean vibrateEnabled) {
        this.vibrateEnabled = vibrateEnabled;
    }

    /**
     * The picked sound as URI text, "" for none.
     */
    public String getRingtoneUri() {
        return ringUrl;
    }

    public void setRingtoneUri(String ringUrl) {
        this.ringUrl = ringUrl == null ? "" : ringUrl;
    }

    /**
     * The file path of the picked sound, "" for none.
     */
    public String getRingtonePath() {
        return ringPath;
    }

    public void setRingtonePath(String ringPath) {
        this.ringPath = ringPath == null ? "" : ringPath;
    }

    /**
     * A path wins: an existing file gives its file URI, a missing one the default notification
     * sound. Otherwise the URI text is parsed; with neither the result is null (no sound).
     */
    public Uri getSoundUri() {
        if (!ringPath.equals("")) {
            File file = new File(ringPath);
            if (file.exists()) {
                return Uri.fromFile(file);
            }
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        if (!ringUrl.equals("")) {
            return Uri.parse(ringUrl);
        }
        return null;
    }
}
