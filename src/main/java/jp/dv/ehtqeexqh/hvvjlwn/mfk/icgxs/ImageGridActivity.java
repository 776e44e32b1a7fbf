/*
 * onCreate records this screen in a static field, loads the picture list from ImageStore, and
 * builds a thumbnail ImageFetcher. The fetcher's size is a third of the screen width, with a disk
 * cache in "thumbs" and a quarter of the memory limit for memory. The adapter reads
 * ImageStore.images by position and turns each id into a MediaStore content URI for the fetcher,
 * and a tap starts ImageDetailActivity at that position. Pause and resume switch the fetcher's
 * early-exit flag, and onDestroy closes its cache, releases it and clears both static fields.
 */
package jp.dv.ehtqeexqh.hvvjlwn.mfk.icgxs;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.blur.it.photo.editor.R;

import jp.dv.blur.photo.editor.ui.data.ImageStore;
import jp.dv.blur.photo.editor.ui.imaging.ImageFetcher;
import jp.dv.blur.photo.editor.ui.imaging.cache.ImageCacheParams;

/**
 * Grid of the device's pictures; a tap opens ImageDetailActivity at that picture.
 */
public class ImageGridActivity extends FragmentActivity implements AdapterView.OnItemClickListener {

    /** This screen while it exists, so ImageDetailActivity can close it. */
    public static ImageGridActivity instance;

    /** Set when the pager is opened, so ACrop can close this screen too. */
    public static Activity pendingActivity;

    private ImageFetcher imageFetcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_image_grid);

        ImageStore.load(this);

        // A 1080-pixel-wide screen gives 360. This is used both as the decode size and as the cell
        // height, so cells are square when the grid has three columns.
        final int thumbSize = getResources().getDisplayMetrics().widthPixels / 3;
        ImageCacheParams cacheParams = new ImageCacheParams(this, "thumbs");
        cacheParams.setMemoryCacheFraction(0.25f);
        imageFetcher = new ImageFetcher(this, thumbSize);
        // Set up before the adapter exists, so every getView finds both caches ready.
        imageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);

        GridView grid = findViewById(R.id.image_grid);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // Read from the static list each time, so a later ImageStore.load changes what the
                // grid shows on its next refresh.
                return ImageStore.images.size();
            }

            @Override
            public Object getItem(int position) {
                return ImageStore.images.get(position);
            }

            @Override
            public long getItemId(int position) {
                return ImageStore.images.get(position).getId();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell is reused as is, and loadImage retags it, so a late result for
                // its old position is not shown.
                ImageView view = (ImageView) convertView;
                if (view == null) {
                    view = new ImageView(ImageGridActivity.this);
                    view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, thumbSize));
                    view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                // getItemId gives the MediaStore _ID, so the URI is the external images URI with
                // that id appended, for example /42.
                imageFetcher.loadImage(ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, getItemId(position)).toString(), view);
                return view;
            }
        });
        grid.setOnItemClickListener(this);
    }

    /**
     * The grid shows every picture rather than one bucket, so no bucket id (-1) or name is given.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(ImageGridActivity.this, ImageDetailActivity.class);
        intent.putExtra("extra_image", position);
        intent.putExtra("position_image", position);
        intent.putExtra("from_activity", 1);
        intent.putExtra("bucket_id", -1);
        intent.putExtra("bucket_name", (String) null);
        pendingActivity = ImageGridActivity.this;
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        imageFetcher.setExitTasksEarly(false);
    }

    @Override
    protected void onPause() {
        // Set before super.onPause, so loads queued while leaving do no work and nothing lands in
        // a hidden grid; onResume clears the flag.
        imageFetcher.setExitTasksEarly(true);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Closing first stops running tasks from using the disk folder. release then makes them
        // drop their results and empties memory.
        imageFetcher.closeCache();
        imageFetcher.release();
        instance = null;
        // Cleared so the static fields don't keep a destroyed activity reachable.
        pendingActivity = null;
        super.onDestroy();
    }
}
