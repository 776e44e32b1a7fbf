/*
 * Covers the save path from ACrop through AEdit to ASave, then ASave itself: the saved file's
 * format and size, the rating prompt and its stored answer, the app-specific share buttons, the
 * launch counter and the buttons that close the screen. ASave reads the saved picture's URI from
 * SEND_IMAGE_URI and whether to ask for a rating from SEND_AKE_RATING. openSave builds it with a
 * fixed URI so that share intents can be compared exactly. Dialog answers are clicked on the
 * latest AlertDialog with the looper idled, so preference writes and started intents are in place
 * before the assertions.
 */
package jp.dv.ehtqeexqh.hvvjlwn.mfk.icgxs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.blur.it.photo.editor.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;

public class SaveTest extends AppTest {

    /**
     * Fixed provider URI handed to ASave; every share intent must carry it back unchanged in
     * EXTRA_STREAM.
     */
    private static final String SAVED = "content://com.blur.it.photo.editor.provider/pictures/a.jpg";
    /**
     * Flags each share intent must include; masking with them ignores any other flags ASave sets.
     */
    private static final int SHARE_FLAGS = Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK;

    private String ratingKey() {
        // Key of the stored rating answer: absent after the neutral button, false after the
        // positive or negative one.
        return key(R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Text);
    }

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idles the main looper so work the button posts runs before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ASave openSave(boolean askRating) {
        return start(ASave.class, new Intent().putExtra("SEND_IMAGE_URI", SAVED).putExtra("SEND_AKE_RATING", askRating));
    }

    @Test
    public void saveWritesTheCropAsAJpegThatASaveShares() throws Exception {
        ACrop crop = openCrop();
        // openCrop shows the 600x300 picture as 320x160. A 1:1 aspect then crops a 160x160 square,
        // which is the width and height the saved JPEG is checked for.
        crop.findViewById(R.id.crop_aspect_1_1).performClick();
        crop.findViewById(R.id.crop_image_enter).performClick();
        AEdit edit = follow(crop, AEdit.class);
        assertNotNull(((ImageView) edit.findViewById(R.id.edit_image)).getDrawable());

        edit.findViewById(R.id.edit_save).performClick();
        Intent next = shadowOf(edit).getNextStartedActivity();
        assertEquals(ASave.class.getName(), next.getComponent().getClassName());
        // With no rating answer stored yet, AEdit tells ASave to prompt for one.
        assertTrue(next.getBooleanExtra("SEND_AKE_RATING", false));
        Uri saved = Uri.parse(next.getStringExtra("SEND_IMAGE_URI"));
        // The saved file lies in the external Pictures directory under the URI's last path
        // segment.
        File file = new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES), saved.getLastPathSegment());
        assertEquals("image/jpeg", bounds(file).outMimeType);
        assertEquals(160, bounds(file).outWidth);
        // The file provider must be created before the resolver can open the content URI that
        // AEdit handed on.
        Robolectric.buildContentProvider(GenericFileProvider.class).create();
        try (InputStream in = app.getContentResolver().openInputStream(saved)) {
            assertEquals(160, BitmapFactory.decodeStream(in).getHeight());
        }

        // Rating now: the next save does not ask again.
        ASave save = start(ASave.class, next);
        // The positive answer stores false and opens the store page for this package.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(prefs().getBoolean(ratingKey(), true));
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(save).getNextStartedActivity().getDataString());
        edit.findViewById(R.id.edit_save).performClick();
        // The stored false turns SEND_AKE_RATING off for the next save.
        assertFalse(shadowOf(edit).getNextStartedActivity().getBooleanExtra("SEND_AKE_RATING", true));
        // Cancel finishes AEdit.
        edit.findViewById(R.id.edit_cancel).performClick();
        assertTrue(edit.isFinishing());
    }

    @Test
    public void appButtonsShareToTheFirstMatchingAppElseToast() throws Exception {
        // buttons[i] pairs with apps[i]: either a component to register as installed, or null for
        // an app that is absent.
        int[] buttons = {R.id.text2, R.id.submenuarrow, R.id.tabMode, R.id.submit_area};
        String[] apps = {"com.twitter.android.Composer", null, "jp.naver.line.android.Send", null};
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        for (String name : apps) {
            if (name != null) {
                // The package name is the class name up to its last dot, so each activity is
                // registered under its own package.
                ComponentName component = new ComponentName(name.substring(0, name.lastIndexOf('.')), name);
                shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
                shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
            }
        }
        ASave save = openSave(false);
        for (int i = 0; i < buttons.length; i++) {
            // The toast record is cleared so that a toast from an earlier button cannot satisfy
            // this check.
            ShadowToast.reset();
            save.findViewById(buttons[i]).performClick();
            if (apps[i] != null) {
                Intent shared = shadowOf(save).getNextStartedActivity();
                assertEquals(apps[i], shared.getComponent().getClassName());
                assertEquals(SAVED, shared.getParcelableExtra(Intent.EXTRA_STREAM).toString());
                assertEquals(SHARE_FLAGS, shared.getFlags() & SHARE_FLAGS);
            } else {
                // A button whose app is absent shows the toast under this key.
                assertEquals(key(R.style.Base_Widget_AppCompat_PopupMenu_Overflow), ShadowToast.getTextOfLatestToast());
            }
        }
        save.findViewById(R.id.tag_transition_group).performClick();
        Intent shared = shadowOf(save).getNextStartedActivity();
        assertEquals("image/*", shared.getType());
        assertEquals(SAVED, shared.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertEquals(SHARE_FLAGS, shared.getFlags() & SHARE_FLAGS);
    }

    @Test
    public void laterStoresNothingAndNoThanksStoresFalse() {
        openSave(true);
        // With SEND_AKE_RATING true, ASave shows the rating dialog on launch, titled with the
        // string under this key.
        assertEquals(key(R.style.Base_V26_Theme_AppCompat_Light), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The neutral answer stores nothing, so a later save can prompt again.
        answer(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(prefs().contains(ratingKey()));
        openSave(true);
        // The negative answer stores false.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(prefs().getBoolean(ratingKey(), true));
        // Launching with SEND_AKE_RATING false shows no new dialog, so the count of shown dialogs
        // stays the same.
        int shown = ShadowDialog.getShownDialogs().size();
        openSave(false);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void launchesAreCountedAndClosingControlsFinish() {
        openSave(false);
        openSave(false);
        // Every ASave launch increments a stored counter, so two launches give 2.
        assertEquals(2, prefs().getInt(key(R.style.TextAppearance_AppCompat_SearchResult_Subtitle), 0));
        // Each pair is a view id and the result code ASave must finish with when that view is
        // clicked.
        int[][] closers = {{R.id.topPanel, Activity.RESULT_OK}, {R.id.text, Activity.RESULT_OK},
                {R.id.status_bar_latest_event_content, Activity.RESULT_CANCELED}, {R.id.titleDividerNoCustom, Activity.RESULT_CANCELED}};
        for (int[] closer : closers) {
            ASave save = openSave(false);
            save.findViewById(closer[0]).performClick();
            assertTrue(save.isFinishing());
            assertEquals(closer[1], shadowOf(save).getResultCode());
        }
        ASave save = openSave(false);
        // Back also finishes ASave.
        save.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(save.isFinishing());
    }
}
