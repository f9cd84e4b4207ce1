package com.dralavia.periodcalendar.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.text.TextUtils;

import com.dralavia.periodcalendar.core.RemoteConfig;
import com.dralavia.periodcalendar.model.PromoteItem;

import org.json.JSONObject;

/**
 * The promotion row at the bottom of the settings list. It comes from the remote config entry
 * "promote" ({"title": row text, "name": package of the promoted app}); with none, no row is
 * shown. The entry is read once and kept until reset().
 */
public class PromoteManager {
    private static PromoteManager instance;
    private Context context;
    private PromoteItem promoteItem;
    private boolean loaded = false;

    /**
     * For screens that want to hear about the promotion; no callback is defined yet.
     */
    public interface PromoteListener {
    }

    private PromoteManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PromoteManager getInstance(Context context) {
        if (instance == null) {
            instance = new PromoteManager(context);
        }
        return instance;
    }

    /**
     * Drops the cached promotion, so the next getPromoteItem reads the config again.
     */
    public static synchronized void reset() {
        instance = null;
    }

    /**
     * Null when no promotion is configured.
     */
    public PromoteItem getPromoteItem() {
        if (!loaded) {
            loaded = true;
            try {
                String value = RemoteConfig.getConfigJson(context);
                if (!TextUtils.isEmpty(value)) {
                    JSONObject promote = new JSONObject(value).optJSONObject("promote");
                    if (promote != null && !TextUtils.isEmpty(promote.optString("title"))
                            && !TextUtils.isEmpty(promote.optString("name"))) {
                        promoteItem = new PromoteItem();
                        promoteItem.title = promote.optString("title");
                        promoteItem.name = promote.optString("name");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return promoteItem;
    }

    /**
     * Opens the promoted app's store page.
     */
    public void openPromote(Activity activity, PromoteItem item) {
        String url = "https://play.google.com/store/apps/details?id=" + item.name;
        try {
            activity.startActivity(GooglePlayIntents.getGooglePlayIntent(activity, url));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(GooglePlayIntents.getViewIntent(activity, url));
        }
    }
}
