// Stand-in for the ad SDK's manager (not rebuilt here): attaching does nothing.
package com.ads.sdk.core;

import android.app.Activity;

public class SdkManager {

    private static final SdkManager INSTANCE = new SdkManager();

    public static SdkManager getInstance() {
        return INSTANCE;
    }

    public void attach(Activity activity) {
    }
}
