// Stand-in for the ad SDK's resource helper: looks up the id resource of the given name.
package com.ads.sdk.core.Utils;

import android.content.Context;

public class TSResourceUtil {

    public static int getId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
