/*
 * Robolectric tests of the crop screen, built on AppTest helpers. The stored picture fits at
 * 320x160, and the numbers below rely on that. Each aspect control is clicked and the written
 * PNG's ratio checked, and drags are traced to exact crop sizes. Enter, cancel, the picker,
 * undecodable files and restarts after a picture is deleted are checked for the screen each one
 * leads to.
 */
package jp.dv.ehtqeexqh.hvvjlwn.mfk.icgxs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.blur.it.photo.editor.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class ACropTest extends AppTest {

    private static CropView cropView(ACrop crop) {
        ViewGroup layout = crop.findViewById(R.id.crop_image_layout);
        return (CropView) layout.getChildAt(layout.getChildCount() - 1);
    }

    private int[] cropped(CropView view) {
        // Asserts that the crop file was written, then returns the PNG's width and height as read
        // by bounds.
        assertEquals(0, view.getCropStatus());
        BitmapFactory.Options size = bounds(new File(app.getCacheDir(), CropView.CROPPED_FILE));
        return new int[]{size.outWidth, size.outHeight};
    }

    private static void drag(CropView view, float fromX, float fromY, float toX, float toY) {
        // A whole gesture: DOWN picks the mode, one MOVE applies it and UP clears it.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void storedPictureLoadsFittedBehindAProgressDialog() throws Exception {
        ACrop crop = openCrop();
        // The progress dialog was shown while loading and is closed once the view is in place.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        CropView view = cropView(crop);
        // The fitted width equals the stored width and the height is half of it, so the test
        // picture is twice as wide as tall.
        assertEquals(prefs().getInt(key(R.style.TextAppearance_AppCompat_Subhead), 0), view.getWidth());
        assertEquals(view.getWidth() / 2, view.getHeight());
        // Free is the highlighted control, marked by a color filter, at the start.
        assertTrue(((ImageView) crop.findViewById(R.id.crop_aspect_free)).getColorFilter() != null);
    }

    @Test
    public void aspectControlsSetTheirRatioAndMoveTheHighlight() throws Exception {
        ACrop crop = openCrop();
        // Original expects 2:1, the picture's own ratio. Free keeps the previous rectangle, which
        // after 2:1 is still 2:1.
        int[][] aspects = { // control, its image, width, height
                {R.id.crop_aspect_original_txt, R.id.crop_aspect_original, 2, 1}, {R.id.crop_aspect_1_1, R.id.crop_aspect_1_1, 1, 1},
                {R.id.crop_aspect_3_4_txt, R.id.crop_aspect_3_4, 3, 4}, {R.id.crop_aspect_4_3, R.id.crop_aspect_4_3, 4, 3},
                {R.id.crop_aspect_4_5_txt, R.id.crop_aspect_4_5, 4, 5}, {R.id.crop_aspect_5_4, R.id.crop_aspect_5_4, 5, 4},
                {R.id.crop_aspect_2_3_txt, R.id.crop_aspect_2_3, 2, 3}, {R.id.crop_aspect_3_2, R.id.crop_aspect_3_2, 3, 2},
                {R.id.crop_aspect_9_16_txt, R.id.crop_aspect_9_16, 9, 16}, {R.id.crop_aspect_16_9, R.id.crop_aspect_16_9, 16, 9},
                {R.id.crop_aspect_1_2_txt, R.id.crop_aspect_1_2, 1, 2}, {R.id.crop_aspect_2_1, R.id.crop_aspect_2_1, 2, 1},
                {R.id.crop_aspect_free_txt, R.id.crop_aspect_free, 2, 1}};
        for (int[] aspect : aspects) {
            crop.findViewById(aspect[0]).performClick();
            int[] size = cropped(cropView(crop));
            // Allows 0.02 because edges round to whole pixels. For example, 2:3 at height 160
            // spans x 106.67 to 213.33, which rounds to 107 to 213, so 106 wide.
            assertEquals((float) aspect[2] / aspect[3], (float) size[0] / size[1], 0.02f);
            // The largest rectangle for any ratio fills either the full width of 320 or the full
            // height of 160.
            assertTrue(size[0] == 320 || size[1] == 160);
            for (int[] other : aspects) {
                // Only the clicked control's image is highlighted.
                assertEquals(other == aspect, ((ImageView) crop.findViewById(other[1])).getColorFilter() != null);
            }
        }
    }

    @Test
    public void dragsMoveTheRectangleAndCornersResizeItInItsRatio() throws Exception {
        CropView view = cropView(openCrop());
        view.setCropAspect(11);              // 160x160 from x 80
        drag(view, 239, 159, 200, 100);      // bottom right corner, kept square
        // The anchor stays at (80, 0). The width follows x to 200, giving 120, and the square
        // height follows the width.
        assertArrayEquals(new int[]{120, 120}, cropped(view));
        drag(view, 140, 60, 400, 400);       // moved as far as the picture allows
        // The move shifted x by 120 and y by 40, as far as the edges allow, leaving the rectangle
        // at x 200 to 320 and y 40 to 160.
        view.setCropAspect(0);
        drag(view, 200, 40, 100, 90);        // top left corner, free
        // The top-left corner moved to (100, 90) with the anchor at (320, 160), giving 220 by 70.
        assertArrayEquals(new int[]{220, 70}, cropped(view));
    }

    @Test
    public void enterOpensAEditWithTheCropAndCancelCloses() throws Exception {
        ACrop crop = openCrop();
        crop.findViewById(R.id.crop_aspect_1_1).performClick();
        // Enter should write the crop, start AEdit with the cropped flag, and finish.
        crop.findViewById(R.id.crop_image_enter).performClick();
        Intent edit = shadowOf(crop).getNextStartedActivity();
        assertEquals(AEdit.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("From_ACropActivity_Cropped", false));
        assertTrue(crop.isFinishing());
        // A 1:1 crop of a 160-high picture is 160 wide.
        assertEquals(160, bounds(new File(app.getCacheDir(), CropView.CROPPED_FILE)).outWidth);

        // A fresh screen is opened for cancel, since the first one is finishing.
        crop = openCrop();
        crop.findViewById(R.id.crop_image_cancel).performClick();
        assertTrue(crop.isFinishing());
    }

    @Test
    public void withNoStoredPictureThePickerOpensAndItsResultLoads() throws Exception {
        // With no picture stored, ACrop is expected to open a GET_CONTENT picker for images.
        start(ATop.class, launcher());
        ACrop crop = start(ACrop.class, new Intent());
        Intent pick = shadowOf(crop).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // Cancelling the picker leads back to ATop.
        shadowOf(crop).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(ATop.class.getName(), opened(crop));

        crop = start(ACrop.class, new Intent());
        pick = shadowOf(crop).getNextStartedActivityForResult().intent;
        Uri picked = file("tall.png", png(100, 200));
        shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // The picked URI is stored under the same key that AEdit reads.
        assertEquals(picked.toString(), prefs().getString(key(R.style.TextAppearance_AppCompat_Inverse), null));
        // Request code 112 without data leaves the loaded picture in place and the screen open.
        crop.onActivityResult(112, Activity.RESULT_OK, new Intent()); // a picker that gives no data
        assertEquals(2, ((ViewGroup) crop.findViewById(R.id.crop_image_layout)).getChildCount());
        assertFalse(crop.isFinishing());
    }

    @Test
    public void anUndecodablePictureAsksAgainWhileLoadingElseGoesToTop() throws Exception {
        grant();
        // An ACTION_VIEW with a two-byte file goes from ATop on to ACrop, where decoding fails.
        ACrop crop = follow(start(ATop.class, new Intent(Intent.ACTION_VIEW, file("bad.png", new byte[]{1, 2}))), ACrop.class);
        // The first failure, during loading, shows this message and opens a new picker.
        assertEquals(key(R.style.Base_Widget_AppCompat_Button_Borderless), ShadowToast.getTextOfLatestToast());
        Intent pick = shadowOf(crop).getNextStartedActivityForResult().intent;
        shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file("bad2.png", new byte[]{3})));
        // The second failure shows a different message and ends on ATop.
        assertEquals(key(R.style.Base_Widget_AppCompat_Button_Borderless_Colored), ShadowToast.getTextOfLatestToast());
        assertEquals(ATop.class.getName(), opened(crop));
    }

    @Test
    public void restartWithAGonePictureGoesToTopButAPickedOneStays() throws Exception {
        start(ATop.class, launcher());
        Uri picture = file("gone.png", png(50, 50));
        prefs().edit().putString(key(R.style.TextAppearance_AppCompat_Inverse), picture.toString()).commit();
        ActivityController<ACrop> controller = controller(ACrop.class, new Intent());
        ACrop crop = controller.get();
        // A restart while the stored picture still exists keeps the screen.
        controller.pause().stop().restart();
        assertNull(opened(crop));
        // The stored file is deleted while stopped, but the next pick replaces the stored URI, so
        // the following restarts stay.
        new File(picture.getPath()).delete();
        controller.pause().stop();
        Uri picked = file("ok.png", png(50, 50));
        crop.onActivityResult(112, Activity.RESULT_OK, new Intent().setData(picked));
        controller.restart();
        assertNull(opened(crop));
        controller.pause().stop().restart();
        assertNull(opened(crop));
        new File(picked.getPath()).delete();
        // Only once the current picture is gone as well does a restart return to ATop.
        controller.pause().stop().restart();
        assertEquals(ATop.class.getName(), opened(crop));
    }
}
