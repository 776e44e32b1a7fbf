/*
 * Drives the AInfo screen under Robolectric, each test starting from an instance that ATop's info
 * button opened, and checks four things: its version label, its three switches and their effect on
 * the ad volume, the intents fired by its rating, share and website entries, and its
 * privacy-policy overlay and consent entry. Preferences, the application and the key() lookup come
 * from AppTest, so the assertions read the very values the screens store. Tests that set the
 * region flag through ConsentHelper do it only after their state-zero checks, because screens
 * built afterwards read that flag.
 */
package jp.dv.ehtqeexqh.hvvjlwn.mfk.icgxs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.blur.it.photo.editor.R;
import com.google.android.gms.ads.MobileAds;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AInfoTest extends AppTest {

    /**
     * Screen under test, replaced before every test by openFromTop.
     */
    private AInfo info;

    /** Opened the way ATop's info button opens it. */
    @Before
    public void openFromTop() {
        // The info click only records an intent on ATop's shadow; follow checks that it names
        // AInfo and builds AInfo from that same intent, so any extras ATop adds reach it.
        ATop top = start(ATop.class, launcher());
        top.findViewById(R.id.top_info).performClick();
        info = follow(top, AInfo.class);
    }

    @Test
    public void versionLabelShowsVersionName() {
        assertEquals("1.0", ((TextView) info.findViewById(R.id.info_menu_version)).getText().toString());
    }

    @Test
    public void switchesPersistAndAdVolumeReachesNextLaunch() {
        // switches[i] pairs with keys[i] by index: clicking each switch once must leave the
        // boolean under the matching key true.
        int[] switches = {R.id.setting_switch_free_rotation, R.id.setting_switch_blur_dec_order, R.id.setting_switch_ad_volume};
        int[] keys = {R.style.TextAppearance_AppCompat_Light_Widget_PopupMenu_Large,
                R.style.RtlOverlay_Widget_AppCompat_SearchView_MagIcon, R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Query};
        for (int id : switches) {
            info.findViewById(id).performClick();
        }
        for (int key : keys) {
            assertTrue(prefs().getBoolean(key(key), false));
        }
        // With the ad-volume switch on, the volume read back from MobileAds is 0.
        assertEquals(0f, MobileAds.getAppVolume(), 0f);

        // A new AInfo built from an empty intent must show all three switches checked, which it
        // can only get from the stored flags.
        AInfo again = start(AInfo.class, new Intent());
        for (int id : switches) {
            assertTrue(((Switch) again.findViewById(id)).isChecked());
        }
        // Switching ad volume off restores 0.01. Switching it on again and then launching ATop
        // leaves 0, so the stored flag overrides the 0.01 that ATop sets on a default launch.
        again.findViewById(R.id.setting_switch_ad_volume).performClick();
        assertEquals(0.01f, MobileAds.getAppVolume(), 0f);
        again.findViewById(R.id.setting_switch_ad_volume).performClick();
        start(ATop.class, launcher());
        assertEquals(0f, MobileAds.getAppVolume(), 0f);
    }

    @Test
    public void ratingWebsiteAndSharingOpenTheirTargets() {
        info.findViewById(R.id.info_menu_rating).performClick();
        // getNextStartedActivity removes the intent it returns, so each later call sees only the
        // intent recorded by the next click.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(info).getNextStartedActivity().getDataString());

        info.findViewById(R.id.info_menu_shares).performClick();
        Intent share = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text must start with the app name and end with the store-details path for this
        // package.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(app.getString(R.string.app_name)));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + app.getPackageName()));

        info.findViewById(R.id.info_menu_webs).performClick();
        Intent web = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(key(R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Subtitle), web.getDataString());

        // checkActivities(true) makes startActivity fail when no activity resolves the intent, so
        // the second share click has no target and must show the toast under this key instead.
        shadowOf(app).checkActivities(true);
        info.findViewById(R.id.info_menu_shares).performClick();
        assertEquals(key(R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Icon2), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void privacyPolicyOverlayClosesBeforeTheScreen() {
        FrameLayout frame = info.findViewById(R.id.info_FrameLayout);
        info.findViewById(R.id.info_menu_privacy_policy).performClick();
        // The policy page is added as the frame's last child, so it is read from that position
        // rather than by id.
        WebView page = (WebView) frame.getChildAt(frame.getChildCount() - 1);
        assertEquals(key(R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Subtitle_Inverse), shadowOf(page).getLastLoadedUrl());
        // Back while the overlay is up only detaches the page and leaves the screen open.
        info.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(page.getParent());
        assertFalse(info.isFinishing());

        // With region flag 1, the same entry loads a different page URL.
        ConsentHelper.setRegionFlag(app, 1);
        info.findViewById(R.id.info_menu_privacy_policy).performClick();
        page = (WebView) frame.getChildAt(frame.getChildCount() - 1);
        assertEquals(key(R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Title), shadowOf(page).getLastLoadedUrl());
        // Close works in two steps like back: the first click detaches the overlay and the second
        // finishes the screen with RESULT_OK.
        info.findViewById(R.id.info_menu_close).performClick();
        assertNull(page.getParent());
        info.findViewById(R.id.info_menu_close).performClick();
        assertTrue(info.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
    }

    @Test
    public void euConsentEntryShowsForStateZeroAndOpensTheErrorDialog() {
        // In the default region state the consent entry is visible, and clicking it opens an alert
        // whose message is the string under this key.
        View entry = info.findViewById(R.id.info_menu_setting_ad_eu);
        assertEquals(View.VISIBLE, entry.getVisibility());
        entry.performClick();
        assertEquals(key(R.style.Base_Widget_AppCompat_CompoundButton_RadioButton),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // After the flag is set to 1, only a freshly built AInfo shows the entry as GONE, so the
        // check needs a new screen rather than the existing one.
        ConsentHelper.setRegionFlag(app, 1);
        assertEquals(View.GONE, start(AInfo.class, new Intent()).findViewById(R.id.info_menu_setting_ad_eu).getVisibility());
    }
}
