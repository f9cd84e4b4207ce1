// Stand-in for the vendor toolkit (vendor.toolkit.core), which is not served on Maven Central; only what the app calls.
package vendor.toolkit.core;

import android.content.Context;

public class FeedbackHelper {

    /**
     * The toolkit shows its privacy policy page; the stand-in has no such page and does nothing.
     */
    public static void openPolicy(Context context, String title, int color, String email) {
    }
}
