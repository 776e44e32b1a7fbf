// Stand-in for the ad SDK's lifecycle helper (not rebuilt here): no ads, so nothing to follow.
package com.ads.sdk.core.Utils;

import android.app.Activity;

public class AdLifecycleUtil {

    public static void initForSplash(Activity activity) {
    }

    public static void attach(Activity activity) {
    }

    public static void prepare(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }
}
