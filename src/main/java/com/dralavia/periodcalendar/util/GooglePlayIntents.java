/*
 * Builds ACTION_VIEW intents for a given URL, each with FLAG_ACTIVITY_NEW_TASK so it can be
 * started from a non-Activity context. If building from the URL throws, the exception is logged
 * through AnalyticsTracker and an intent for the app's web store page is returned instead.
 */
package com.dralavia.periodcalendar.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class GooglePlayIntents {

  /**
   * Setting the package to com.android.vending lets only the store app resolve the intent, so
   * starting it fails when that app is absent; isGooglePlayInstalled checks for it.
   */
  public static Intent getGooglePlayIntent(Context context, String url) {
    Intent intent;
    try {
      intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.setPackage("com.android.vending");
    } catch (Exception e) {
      AnalyticsTracker.getInstance().logError(context, "GooglePlayUtil", 0, e, "");
      e.printStackTrace();
      // The fallback sets no package, so any handler for web links can open it.
      intent = new Intent(Intent.ACTION_VIEW,
          Uri.parse("https://play.google.com/store/apps/details?id=com.dralavia.periodcalendar.pro"));
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    return intent;
  }

  public static Intent getViewIntent(Context context, String url) {
    Intent intent;
    try {
      intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    } catch (Exception e) {
      // Code 1 tells this path apart from getGooglePlayIntent's 0 in the logged call.
      AnalyticsTracker.getInstance().logError(context, "GooglePlayUtil", 1, e, "");
      e.printStackTrace();
      intent = new Intent(Intent.ACTION_VIEW,
          Uri.parse("https://play.google.com/store/apps/details?id=com.dralavia.periodcalendar.pro"));
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    return intent;
  }

  public static boolean isGooglePlayInstalled(Context context) {
    return AppUtils.isPackageInstalled(context, "com.android.vending");
  }
}
