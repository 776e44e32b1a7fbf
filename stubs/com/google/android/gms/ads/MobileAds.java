// Stand-in for the mobile ads SDK (not rebuilt here): it shows no ads and only keeps the volume
// that it is given.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private static float appVolume = 1.0f;

    public static void initialize(Context context, String applicationId) {
    }

    public static void setAppVolume(float volume) {
        appVolume = volume;
    }

    public static float getAppVolume() {
        return appVolume;
    }
}
