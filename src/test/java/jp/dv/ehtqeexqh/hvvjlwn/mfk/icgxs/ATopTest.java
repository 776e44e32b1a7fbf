/*
 * Exercises ATop, the launch screen, in five areas: what it stores on start; how it handles a
 * shared or viewed picture depending on the storage permission; which screen each edit button
 * opens; the retry and settings panels shown after a refusal; and how AInfo's result decides
 * whether ATop closes. Every instance is built through AppTest.start, so the main looper is idle
 * and deferred work has run before any assertion. Permission answers are delivered straight to
 * onRequestPermissionsResult with the request code that the launch test shows ATop uses.
 */
package jp.dv.ehtqeexqh.hvvjlwn.mfk.icgxs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.blur.it.photo.editor.R;
import com.google.android.gms.ads.MobileAds;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class ATopTest extends AppTest {

    /**
     * Fixed content URI used as the shared picture; ATop stores its string form unchanged under
     * the picture key.
     */
    private static final Uri PICTURE = Uri.parse("content://media/external/images/media/7");
    /**
     * Grant results for a single refused permission, matching the one entry in STORAGE.
     */
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};

    @Test
    public void launchStoresSizesSetsAdVolumeAndAsksForStorage() {
        // ANDROID_ID is set before launch so the stored device id can be compared with a known
        // value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        ATop top = start(ATop.class, launcher());

        Resources res = app.getResources();
        int width = res.getDisplayMetrics().widthPixels;
        int height = res.getDisplayMetrics().heightPixels;
        // Expected content height is the screen height minus the top bar, bottom bar and banner
        // dimensions, truncated to int; for example a 470 px screen with 50, 60 and 50 px bars
        // gives 310.
        int content = (int) (height - (res.getDimension(R.dimen.top) + res.getDimension(R.dimen.bottom)
                + res.getDimension(R.dimen.ad_banner_height)));
        // The width is stored under two keys and the content height under two more, alongside the
        // full height.
        assertEquals(width, prefs().getInt(key(R.style.TextAppearance_AppCompat_Display2), 0));
        assertEquals(height, prefs().getInt(key(R.style.TextAppearance_AppCompat_Display1), 0));
        assertEquals(content, prefs().getInt(key(R.style.TextAppearance_AppCompat_Light_Widget_PopupMenu_Small), 0));
        assertEquals(width, prefs().getInt(key(R.style.TextAppearance_AppCompat_Subhead), 0));
        assertEquals(content, prefs().getInt(key(R.style.TextAppearance_AppCompat_Small_Inverse), 0));
        assertTrue(prefs().getBoolean(key(R.style.Base_Widget_AppCompat_AutoCompleteTextView), false));
        assertEquals("device-7", prefs().getString(key(R.style.Base_Widget_AppCompat_CompoundButton_Switch), null));
        assertEquals(0.01f, MobileAds.getAppVolume(), 0f);
        // ATop asks for storage during launch with request code 1003, the code the other tests
        // reuse when they answer.
        assertEquals(1003, shadowOf(top).getLastRequestedPermission().requestCode);
    }

    @Test
    public void sharedPictureOpensCropOnceStorageIsHeld() {
        ATop top = start(ATop.class, new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, PICTURE));
        // With storage not yet held, a shared picture opens nothing during launch.
        assertNull(opened(top));
        // Storage is granted on the app before the callback is delivered, so the callback and any
        // permission check inside it agree.
        grant();
        top.onRequestPermissionsResult(1003, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        // On grant, the picture URI string is stored, ACrop is opened and ATop finishes.
        assertEquals(PICTURE.toString(), prefs().getString(key(R.style.TextAppearance_AppCompat_Inverse), null));
        assertEquals(ACrop.class.getName(), opened(top));
        assertTrue(top.isFinishing());

        // Already held at launch: a viewed picture goes straight on.
        Uri viewed = Uri.parse("content://media/external/images/media/8");
        // The grant from earlier in this test still holds. The picture key is overwritten with the
        // new URI, and opened() sees ACrop because the first ACrop intent was recorded on the
        // earlier instance.
        top = start(ATop.class, new Intent(Intent.ACTION_VIEW, viewed));
        assertEquals(viewed.toString(), prefs().getString(key(R.style.TextAppearance_AppCompat_Inverse), null));
        assertEquals(ACrop.class.getName(), opened(top));
    }

    @Test
    public void editOpensCropForASharedPictureElseTheGrid() {
        // Both screens are built before storage is granted, so the later clicks show that the edit
        // buttons act on the permission held at click time.
        ATop shared = start(ATop.class, new Intent(Intent.ACTION_VIEW, PICTURE));
        ATop plain = start(ATop.class, launcher());
        grant();
        shared.findViewById(R.id.top_txt_edit_full).performClick();
        assertEquals(ACrop.class.getName(), opened(shared));
        // Launched without a picture, the other edit button opens the picture grid instead.
        plain.findViewById(R.id.top_toedit_full).performClick();
        assertEquals(ImageGridActivity.class.getName(), opened(plain));
    }

    @Test
    public void deniedStorageShowsRetryThenSettingsPanel() {
        ATop top = start(ATop.class, launcher());
        ShadowActivity shadow = shadowOf(top);
        String permission = STORAGE[0];
        // With the rationale flag true the refusal is treated as retryable, and the retry panel,
        // found under a library view id, becomes visible.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        top.onRequestPermissionsResult(1003, STORAGE, DENIED);
        View retry = top.findViewById(com.aiming.mdt.R.id.split_action_bar);
        assertEquals(View.VISIBLE, retry.getVisibility());

        // While the panel is up, neither the info button nor the edit button opens anything.
        top.findViewById(R.id.top_img_info).performClick();
        top.findViewById(R.id.top_toedit_full).performClick();
        assertNull(opened(top));

        // The panel's back button hides it and asks again; assertNotSame proves that a new
        // permission request was recorded.
        Object asked = shadow.getLastRequestedPermission();
        top.findViewById(R.id.permission_back_btn).performClick();
        assertEquals(View.GONE, retry.getVisibility());
        assertNotSame(asked, shadow.getLastRequestedPermission());

        // With the rationale flag false the refusal is final, so the settings panel appears
        // instead.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, false);
        top.onRequestPermissionsResult(1003, STORAGE, DENIED);
        View settings = top.findViewById(com.aiming.mdt.R.id.src_over);
        assertEquals(View.VISIBLE, settings.getVisibility());
        top.findViewById(R.id.permission_setting_btn).performClick();
        // The settings button opens this app's details page in system settings, addressed by a
        // package: URI.
        Intent page = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, page.getAction());
        assertEquals("package:" + app.getPackageName(), page.getDataString());

        // Coming back from settings with storage now held hides the panel, even though the result
        // is RESULT_CANCELED.
        grant();
        shadow.receiveResult(page, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, settings.getVisibility());
        top.findViewById(R.id.permission_finish_btn).performClick();
        assertTrue(top.isFinishing());
    }

    @Test
    public void infoOpensAInfoAndANonOkResultClosesTop() {
        ATop top = start(ATop.class, launcher());
        top.findViewById(R.id.top_info).performClick();
        Intent info = shadowOf(top).getNextStartedActivity();
        assertEquals(AInfo.class.getName(), info.getComponent().getClassName());
        // RESULT_OK from AInfo keeps ATop open. The second launch goes through top_img_info, and
        // RESULT_CANCELED then closes ATop.
        shadowOf(top).receiveResult(info, Activity.RESULT_OK, null);
        assertFalse(top.isFinishing());
        top.findViewById(R.id.top_img_info).performClick();
        shadowOf(top).receiveResult(shadowOf(top).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(top.isFinishing());
    }
}
