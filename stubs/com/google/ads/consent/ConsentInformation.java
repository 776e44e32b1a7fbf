// Stand-in for the consent SDK (not rebuilt here): there is no consent server, so every update
// request reports failure and the region stays unknown.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {

    private static ConsentInformation instance;

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    public void addTestDevice(String deviceId) {
    }

    /**
     * Ignored here; the real SDK treats test devices as inside this region.
     */
    public void setDebugGeography(DebugGeography geography) {
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        listener.onFailedToUpdateConsentInfo("No consent server is available.");
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }
}
