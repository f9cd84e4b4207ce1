/*
 * Builds a screen that lists contributor names, links to a correction screen and starts an email
 * intent for translation help. Whether the left-to-right or right-to-left variant is used for both
 * the screen and its row layout depends on AppSettings.isRtl(locale). setupList appends one
 * inflated row per name, first from SessionState's extraTranslators and then from translators, and
 * also sets the title and click listeners. A hidden text view counts taps and toggles the debug
 * flag stored through AppSettings.
 */
package com.dralavia.periodcalendar.setting;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.SessionState;
import com.dralavia.periodcalendar.util.AppUtils;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.pro.R;

public class LocalizationActivity extends BaseSettingActivity {

	private Button helpCorrectionButton;
	private Button localizationButton;
	private TextView debugSwitch;
	private LinearLayout localizationLayout;

	/**
	 * Tap counter for the hidden debug switch. It lives only as long as this activity instance.
	 */
	private int debugCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		initHook();
		setupList();
	}

	@Override
	protected int getLayoutId() {
		// The same RTL test is repeated in setupList, so the screen and its rows always use the
		// same direction.
		if(AppSettings.isRtl(locale))
			return R.layout.ldrtl_setting_localization;
		else
			return R.layout.setting_localization;
	}

	public void initViews() {
		helpCorrectionButton = (Button) findViewById(R.id.help_us_correction);
		localizationButton = (Button) findViewById(R.id.help_us_localization);
		debugSwitch = (TextView) findViewById(R.id.debug_switch);
		localizationLayout = (LinearLayout) findViewById(R.id.setting_localization_layout);
	}

	public void setupList() {
		int layout = R.layout.setting_localization_item;
		if(AppSettings.isRtl(locale))
			layout = R.layout.ldrtl_setting_localization_item;
		// Each row has its own try block, so a failure on one name is logged and the remaining
		// rows are still added. The logError codes 0 and 1 tell the two lists apart.
		for(int i=0;i<SessionState.getInstance().extraTranslators.length;i++) {
			try {
				LayoutInflater mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        // With a null parent, the row is inflated without the container's layout params
		        // and is then added with addView.
		        View view = mInflater.inflate(layout, null);
		        ((TextView) view.findViewById(R.id.localization_item)).setText(SessionState.getInstance().extraTranslators[i]);
		        localizationLayout.addView(view);
			} catch (Exception e) {
                AnalyticsTracker.getInstance().logError(LocalizationActivity.this, "LocalizationActivity", 0, e, "");
				e.printStackTrace();
			}
		}
		// Translators are appended after every extra translator, so they appear below them in the
		// list.
		for(int i=0;i<SessionState.getInstance().translators.length;i++) {
			try {
				LayoutInflater mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        View view = mInflater.inflate(layout, null);
		        ((TextView) view.findViewById(R.id.localization_item)).setText(SessionState.getInstance().translators[i]);
		        localizationLayout.addView(view);
			} catch (Exception e) {
				e.printStackTrace();
				AnalyticsTracker.getInstance().logError(LocalizationActivity.this, "LocalizationActivity", 1, e, "");
			}

		}
		setToolbarTitle(getString(R.string.help_us_localization));
		helpCorrectionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LocalizationActivity.this, HelpCorrectActivity.class);
				startActivity(intent);
			}
		});
		localizationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendFeedbackEmail();
			}
		});

		// Ten taps on the hidden switch toggle debug mode
		debugSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps 1 to 9 only increment the count. On the tenth, the count resets to 0 and
				// the stored debug flag flips, so every further ten taps toggle it again.
				debugCount++;
				if (debugCount == 10) {
					debugCount = 0;
					// The current flag is read from AppSettings each time, so a change made
					// elsewhere is respected.
					if (AppSettings.isDebugMode(LocalizationActivity.this)) {
						AppSettings.setDebugMode(LocalizationActivity.this, false);
						Toast.makeText(LocalizationActivity.this, "debugMode off", Toast.LENGTH_SHORT).show();
					} else {
						AppSettings.setDebugMode(LocalizationActivity.this, true);
						Toast.makeText(LocalizationActivity.this, "debugMode on", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	private void sendFeedbackEmail() {
		try {
			// A plain-text send intent prefilled with the help address, subject and body taken
			// from string resources.
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "translate@help-desk.example" });
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.set_help_us_email_title));
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.set_help_us_email_tip));
			// When AppUtils.isGmailInstalled reports that app, the intent is pinned to its package
			// so no chooser appears.
			if (AppUtils.isGmailInstalled(this)) {
				String packageName = "com.google.android.gm";
				intent.setPackage(packageName);
			}
			// If no activity can handle the pinned intent, ActivityNotFoundException sends control
			// to the fallback below.
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
            // Logged with code 2, then the same intent is rebuilt without a package so any app
            // that accepts text/plain sends can handle it.
            AnalyticsTracker.getInstance().logError(LocalizationActivity.this, "LocalizationActivity", 2, e, "");
			e.printStackTrace();
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "translate@help-desk.example" });
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.set_help_us_email_title));
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.set_help_us_email_tip));
			try {
				// If this second attempt also finds no handler, the error is only printed and the
				// screen stays open.
				startActivity(intent);
			} catch (ActivityNotFoundException e2) {
				e2.printStackTrace();
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen and consumes the key. Other keys go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void setPageName() {
		// Fixed string assigned to the inherited pageName field.
		pageName = "帮助本地化";
	}

	public void initHook() {

	}

}
