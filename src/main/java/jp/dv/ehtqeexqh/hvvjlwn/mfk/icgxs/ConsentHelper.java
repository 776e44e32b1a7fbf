/*
 * Static accessors over three keys in the default preferences. Every write uses apply(), which
 * updates the in-memory copy at once and the file later, so a read right after a write already
 * sees the new value.
 */
package jp.dv.ehtqeexqh.hvvjlwn.mfk.icgxs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Stores the ad-consent flags in the default preferences. Region: 0 EEA or unknown (also when
 * unset), 1 outside. Consent type: 10 personalized, 11 non-personalized, -10 when unset.
 */
public class ConsentHelper {

    private static final String KEY_REGION = "consent_region";
    private static final String KEY_CONSENT_TYPE = "consent_type";
    private static final String KEY_UPDATE_FAILED = "consent_update_failed";

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void setRegionFlag(Context context, int region) {
        prefs(context).edit().putInt(KEY_REGION, region).apply();
    }

    /**
     * Returns the region flag, not the consent type; the type is read by getConsentStatus.
     */
    public static int getConsentState(Context context) {
        return prefs(context).getInt(KEY_REGION, 0);
    }

    public static void setConsentType(Context context, int type) {
        prefs(context).edit().putInt(KEY_CONSENT_TYPE, type).apply();
    }

    public static void setConsentState(Context context, int type) {
        setConsentType(context, type);
    }

    public static int getConsentStatus(Context context) {
        return prefs(context).getInt(KEY_CONSENT_TYPE, -10);
    }

    /**
     * Removing the key brings getConsentStatus back to -10, while the region flag is kept.
     */
    public static void resetConsentState(Context context) {
        prefs(context).edit().remove(KEY_CONSENT_TYPE).apply();
    }

    public static void setUpdateFailed(Context context, boolean failed) {
        prefs(context).edit().putBoolean(KEY_UPDATE_FAILED, failed).apply();
    }
}
