/*
 * Tests the picture grid and its detail pager, reached the way a user reaches them: pictures are
 * inserted into MediaStore, storage is granted, and ATop's edit button opens ImageGridActivity.
 * Tapping a cell opens ImageDetailActivity at that position, and its enter and crop buttons store
 * the chosen picture's URI before moving on to AEdit or ACrop. The expected URI is rebuilt from
 * ImageStore.images, the list the grid was built from, so grid positions, pager pages and that
 * list must stay in the same order.
 */
package jp.dv.ehtqeexqh.hvvjlwn.mfk.icgxs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ImageView;

import com.blur.it.photo.editor.R;

import org.junit.Test;

import java.io.File;

import jp.dv.blur.photo.editor.ui.data.ImageStore;

public class GridTest extends AppTest {

    /** The grid as ATop's edit button opens it, over pictures with ids 1..count. */
    private ImageGridActivity openGrid(int count) throws Exception {
        // Pictures are inserted before the grid opens so its first load finds them.
        deviceHasPictures(count, 90);
        grant();
        ATop top = start(ATop.class, launcher());
        top.findViewById(R.id.top_toedit_full).performClick();
        return follow(top, ImageGridActivity.class);
    }

    private ImageDetailActivity openPager(ImageGridActivity grid, int position) {
        GridView view = grid.findViewById(R.id.image_grid);
        // performItemClick calls the grid's item-click listener with the cell, position and row
        // id, just as a tap would.
        view.performItemClick(view.getChildAt(position), position, view.getItemIdAtPosition(position));
        return follow(grid, ImageDetailActivity.class);
    }

    /** Whether the picture at that position is the one stored under the picture key. */
    private boolean stored(int position) {
        // The expected value is the external images content URI with the picture's MediaStore id
        // appended, read from ImageStore at the same position.
        return prefs().getString(key(R.style.TextAppearance_AppCompat_Inverse), "").equals(ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ImageStore.images.get(position).getId()).toString());
    }

    @Test
    public void gridShowsTheDevicesPicturesThroughTheCaches() throws Exception {
        // Pictures accumulate within a test: the empty grid has no cells, and the next call adds
        // three and shows three.
        assertEquals(0, ((GridView) openGrid(0).findViewById(R.id.image_grid)).getChildCount());
        GridView view = openGrid(3).findViewById(R.id.image_grid);
        assertEquals(3, view.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertNotNull(((ImageView) view.getChildAt(i)).getDrawable());
        }
        // One thumbnail file per picture is written under the cache directory's thumbs folder.
        assertEquals(3, new File(app.getCacheDir(), "thumbs").list().length);
    }

    @Test
    public void tapOpensThePagerAtThatPictureAndStoresTheSession() throws Exception {
        ImageDetailActivity pager = openPager(openGrid(3), 1);
        Intent intent = pager.getIntent();
        // The pager intent carries the tapped position, from_activity 1, bucket_id -1 and a
        // bucket_name extra; the -9 defaults make any missing extra fail.
        assertEquals(1, intent.getIntExtra("extra_image", -9));
        assertEquals(1, intent.getIntExtra("from_activity", -9));
        assertEquals(-1, intent.getIntExtra("bucket_id", -9));
        assertTrue(intent.hasExtra("bucket_name"));
        assertEquals(1, ((ViewPager) pager.findViewById(com.aiming.mdt.R.id.spacer)).getCurrentItem());
        // Opening the pager also stores a flag, the position and the bucket id in preferences.
        assertTrue(prefs().getBoolean(key(R.style.TextAppearance_AppCompat_Light_SearchResult_Subtitle), false));
        assertEquals(1, prefs().getInt(key(R.style.TextAppearance_AppCompat_Light_SearchResult_Title), -9));
        assertEquals(-1, prefs().getInt(key(R.style.TextAppearance_AppCompat_Large), -9));

        // A pager started with from_activity 0 resets the stored flag to false.
        start(ImageDetailActivity.class, new Intent().putExtra("from_activity", 0));
        assertFalse(prefs().getBoolean(key(R.style.TextAppearance_AppCompat_Light_SearchResult_Subtitle), true));
    }

    @Test
    public void pagerShowsEachPictureAndSwipesBetweenThem() throws Exception {
        ViewPager pages = openPager(openGrid(3), 0).findViewById(com.aiming.mdt.R.id.spacer);
        // Opened at position 0, all three pages are attached and each has a loaded picture.
        assertEquals(3, pages.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertNotNull(((ImageView) pages.getChildAt(i)).getDrawable());
        }
        pages.beginFakeDrag();
        // A fake drag to the left by 80 percent of the pager's width moves from page 0 to page 1.
        pages.fakeDragBy(-pages.getWidth() * 0.8f);
        pages.endFakeDrag();
        assertEquals(1, pages.getCurrentItem());
    }

    @Test
    public void enterStoresThePictureClosesTheGridAndOpensAEdit() throws Exception {
        ImageGridActivity grid = openGrid(3);
        ImageDetailActivity pager = openPager(grid, 2);
        // Enter stores the third picture, finishes both pager and grid, and opens AEdit, which
        // shows the stored picture.
        pager.findViewById(R.id.detail_image_enter).performClick();
        assertTrue(stored(2));
        assertTrue(grid.isFinishing());
        assertTrue(pager.isFinishing());
        AEdit edit = follow(pager, AEdit.class);
        assertNotNull(((ImageView) edit.findViewById(R.id.edit_image)).getDrawable());
    }

    @Test
    public void cropOpensACropWhoseEnterClosesPagerAndGrid() throws Exception {
        ImageGridActivity grid = openGrid(3);
        ImageDetailActivity pager = openPager(grid, 0);
        // Crop stores the picture and opens ACrop with from_activity 1 while leaving the pager
        // open; only ACrop's enter then finishes pager and grid.
        pager.findViewById(R.id.detail_image_crop).performClick();
        assertTrue(stored(0));
        ACrop crop = follow(pager, ACrop.class);
        assertEquals(1, crop.getIntent().getIntExtra("from_activity", -9));
        assertFalse(pager.isFinishing());
        crop.findViewById(R.id.crop_image_enter).performClick();
        assertTrue(pager.isFinishing());
        assertTrue(grid.isFinishing());

        pager = openPager(openGrid(3), 0);
        // Cancel in the pager finishes only the pager.
        pager.findViewById(R.id.detail_image_cancel).performClick();
        assertTrue(pager.isFinishing());
    }
}
