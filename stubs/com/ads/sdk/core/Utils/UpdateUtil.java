// Stand-in for the ad SDK's update check (not rebuilt here): there is no server to ask.
package com.ads.sdk.core.Utils;

import android.app.Activity;

public class UpdateUtil {

    public static void checkUpdate(Activity activity) {
    }
}
