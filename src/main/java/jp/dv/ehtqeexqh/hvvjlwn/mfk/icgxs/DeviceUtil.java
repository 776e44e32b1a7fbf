/*
 * Static helpers: the device's ANDROID_ID from secure settings, and toasts shown at once, either
 * short or long.
 */
package jp.dv.ehtqeexqh.hvvjlwn.mfk.icgxs;

import android.content.Context;
import android.provider.Settings;
import android.widget.Toast;

/**
 * Device id and toasts: showToast is short, showMessage long.
 */
public class DeviceUtil {

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static void showToast(Context context, String text) {
        // Toast needs a thread with a Looper, so callers use these from the UI thread.
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showMessage(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
