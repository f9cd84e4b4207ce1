/*
 * Base for result fragments: each subclass implements handleActivityResult and can call back
 * through listener once setListener has stored it.
 */
package com.dralavia.periodcalendar.fragment.result;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.util.LanguageUtils;

import java.util.Locale;

/**
 * Result Fragment的基类
 */
public abstract class BaseResultFragment extends Fragment {
    protected ResultFragmentListener listener;

    public void setListener(ResultFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * 模拟Activity中的onActivityResult方法
     */
    public abstract void handleActivityResult(Context context, int requestCode, int resultCode, Intent data);

    /**
     * Maps the language index stored in AppSettings to a Locale through LanguageUtils.
     */
    public Locale getLocale(Context context) {
        int log_index = AppSettings.getLanguageIndex(context);
        return LanguageUtils.getLocaleByIndex(log_index);
    }
}
