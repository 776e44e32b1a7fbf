// Stand-in for the ad SDK's lifecycle tracker (not rebuilt here): it tracks nothing.
package com.ads.sdk.core.Utils;

import android.app.Activity;

public class LifecycleTracker {

    public static void onActivityCreated(Activity activity) {
    }

    public static void onActivityResumed(Activity activity) {
    }

    public static void onActivityPaused(Activity activity) {
    }
}
