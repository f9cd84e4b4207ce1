/*
 * Offers a first-run language choice for a few device locales. It pairs a suggested language with
 * the entry at index 0 of the session's language name list. The prompt appears only when no uid is
 * stored, the backup holds no users or just one with uid 0, and no language index has been chosen.
 * Picking an option applies that language and refreshes the activity; cancelling finishes the
 * activity.
 */
package com.dralavia.periodcalendar.dialog;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.dralavia.periodcalendar.activity.MainActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.SessionState;
import com.dralavia.periodcalendar.crash.CrashHelper;
import com.dralavia.periodcalendar.model_compat.UserCompat;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.LanguageUtils;

import java.util.ArrayList;
import java.util.Locale;

public class LanguageDialog {

	/**
	 * Returns true only when a choice dialog was shown, so the caller can tell a prompt is
	 * pending.
	 */
	public boolean showLanguagePrompt(final MainActivity activity) {
		SharedPreferences sp = AppSettings.getPreferences(activity);
		// A stored uid means a user is already active, so no prompt is shown.
		int uid = sp.getInt("uid", -1);
		if (uid != -1) {
			return false;
		}
		ArrayList<UserCompat> users = AppSettings.backupRepository.getUsers(activity, "", false);
		int size = users.size();
		// An empty user list, or a single user whose uid is 0, counts as a fresh install.
		if (size == 0 || (size == 1 && users.get(0).getUid() == 0)) {
			if (AppSettings.getLanguageIndex(activity) == -1) {
				String[] nameList = SessionState.getInstance().languageNames;
				String country = Locale.getDefault().getCountry().toLowerCase();
				String lan = Locale.getDefault().getLanguage().toLowerCase();

				// The checks run in this order, so a locale with country "in" gets index 31 even
				// if its language is "ar". A locale matching none of the four cases falls through
				// to false.
				if (country.equals("in")) {
					showLanguageChoice(activity, 31, new String[]{nameList[31], nameList[0]});
					return true;
				} else if (lan.equals("ar")) {
					// Only the "ar" branch also switches the language prompt setting off before
					// showing the choice.
					AppSettings.setLanguagePrompt(activity, false);
					showLanguageChoice(activity, 10, new String[]{nameList[10], nameList[0]});
					return true;
				} else if (country.equals("ca")) {
					showLanguageChoice(activity, 1, new String[]{nameList[1], nameList[0]});
					return true;
				} else if (country.equals("my")) {
					showLanguageChoice(activity, 26, new String[]{nameList[26], nameList[0]});
					return true;
				}
			}
		}

		return false;
	}

	private void showLanguageChoice(final MainActivity activity, final int languageIndex, final String[] labels) {

        String c = Locale.getDefault().getCountry().toLowerCase();
        String l = Locale.getDefault().getLanguage().toLowerCase();
        // Locale tag added to the analytics label; for example, language "ar" with country "eg"
        // gives "ar_eg".
        final String n = l + "_" + c;
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(
                activity);
        builder.setTitle(activity.getString(R.string.set_language));
        // Item 0, the suggested language, starts checked. Tapping item 0 applies languageIndex;
        // tapping item 1 applies index 0.
        builder.setSingleChoiceItems(labels, 0,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            AnalyticsTracker.getInstance().sendEventByRegion(activity, activity.pageName, "选择语言", labels[0] + "(" + n + ")", null);
                            LanguageUtils.setAppLanguage(activity, languageIndex);
                        } else {
                            AnalyticsTracker.getInstance()
                                .sendEventByRegion(activity, activity.pageName, "选择语言", labels[1] + "(" + n + ")", null);
                            LanguageUtils.setAppLanguage(activity, 0);
                        }
                        // A failed dismiss is reported but does not stop the layout refresh below.
                        try {
                            dialog.dismiss();
                        } catch (IllegalArgumentException e) {
                            CrashHelper.getInstance().reportException(activity, e);
                        }
                        activity.refreshLayout();
                    }
                });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AnalyticsTracker.getInstance().sendEventByRegion(activity, activity.pageName, "选择语言", "取消", null);
                // Cancelling without a choice closes the activity.
                activity.finish();
            }
        });
        builder.create().show();

	}

}
