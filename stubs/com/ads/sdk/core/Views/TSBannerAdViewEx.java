// Stand-in for the ad SDK's banner view (not rebuilt here): an empty frame that shows no ad.
package com.ads.sdk.core.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TSBannerAdViewEx extends FrameLayout {

    public TSBannerAdViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
