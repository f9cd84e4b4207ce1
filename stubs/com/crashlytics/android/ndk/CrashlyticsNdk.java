// Stand-in for the Crashlytics NDK kit (com.crashlytics.android.ndk), which is not served on Maven Central; only what the app calls.
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
}
