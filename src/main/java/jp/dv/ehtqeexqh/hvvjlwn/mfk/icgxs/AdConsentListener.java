/*
 * Forwards every change of the ad-volume switch to the AInfo activity's setAdVolume, which applies
 * the volume and stores the choice.
 */
package jp.dv.ehtqeexqh.hvvjlwn.mfk.icgxs;

import android.widget.CompoundButton;

class AdConsentListener implements CompoundButton.OnCheckedChangeListener {
    final AInfo activity;

    AdConsentListener(final AInfo inActivity){
        activity = inActivity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.setAdVolume( isChecked );
    }
}
