// Stand-in for the ad SDK's controller (not rebuilt here): no ads are loaded or shown.
package com.ads.sdk.core;

import android.app.Activity;

public class AdController {

    private static final AdController INSTANCE = new AdController();

    public static AdController getInstance() {
        return INSTANCE;
    }

    public void init(Activity activity) {
    }

    public void load(Activity activity) {
    }

    public void onBackPressed(Activity activity) {
    }
}
