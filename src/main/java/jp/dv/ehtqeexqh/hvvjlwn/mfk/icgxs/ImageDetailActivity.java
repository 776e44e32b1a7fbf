/*
 * Full-screen pager over the images in ImageStore.images, each page a fragment loaded from the
 * media-store content URI of that image's id. Display metrics set the fetcher's image size, and
 * intent extras choose the starting page and record which screen opened this one, saved to
 * preferences at creation. The enter and crop buttons write the current image's URI under the same
 * preference key as ATop, then open the editor or the crop screen. openCropper leaves this
 * activity open and puts it in the static pendingActivity, which an instance's onDestroy finishes
 * and clears.
 */
package jp.dv.ehtqeexqh.hvvjlwn.mfk.icgxs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.ads.sdk.core.Utils.TSResourceUtil;
import com.ads.sdk.core.Views.TSBannerAdViewEx;
import com.blur.it.photo.editor.R;

import jp.dv.blur.photo.editor.ui.data.ImageStore;
import jp.dv.blur.photo.editor.ui.imaging.ImageFetcher;
import jp.dv.blur.photo.editor.ui.imaging.cache.ImageCacheParams;

public class ImageDetailActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Values written as the session flag in saveSessionPrefs.
     */
    private final boolean enabledFlag = true;
    private final boolean disabledFlag = false;
    private int bucketId;
    private String bucketName;
    private ImageFetcher imageFetcher;
    /**
     * From the from_activity extra, -1 when absent; 0 only clears the session flag, and 1 also
     * makes openEditor finish the grid screen.
     */
    private int fromActivity;
    private ImagePagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private int imagePosition;
    private TSBannerAdViewEx mAdBannerView;

    /**
     * Static, so it holds a reference to the activity until onDestroy clears it.
     */
    public static Activity pendingActivity;

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_detail_pager);

        mAdBannerView = findViewById(TSResourceUtil.getId(this, "ad_banner_id"));

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;

        // e.g. 1080 x 1920: shortest 1080 is outside (480, 720], so size is 960; 720 x 1280: 1280
        // / 3 * 2 = 426 * 2 = 852, dividing first in integers.
        int halfLongest = (height > width ? height : width) / 2;
        int shortest = (height < width ? height : width);
        int cacheSize;

        if (shortest > 480 && shortest <= 720) {

            cacheSize = (height > width ? height : width) / 3 * 2;

        } else {

            cacheSize = halfLongest;
        }

        ImageCacheParams cacheParams = new ImageCacheParams(this, "images");
        cacheParams.setMemoryCacheFraction(0.25f);
        imageFetcher = new ImageFetcher(this, cacheSize);
        imageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
        imageFetcher.setImageFadeIn(false);

        // The page count is fixed here; later changes to ImageStore.images do not change it.
        pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager(), ImageStore.images.size());

        viewPager = findViewById(com.aiming.mdt.R.id.spacer);

        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageMargin(0);
        // Keeps two pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(2);

        // Hides the status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The start page is set only when the extra is given and after the adapter is attached;
        // otherwise the pager opens at page 0.
        int extraItem = getIntent().getIntExtra("extra_image", -1);

        bucketId = getIntent().getIntExtra("bucket_id", -1);
        bucketName = getIntent().getStringExtra("bucket_name");
        imagePosition = getIntent().getIntExtra("position_image", -1);
        fromActivity = getIntent().getIntExtra("from_activity", -1);

        if (extraItem != -1) {

            viewPager.setCurrentItem(extraItem);
        }

        setupClickListeners();
        // Runs after fromActivity and the bucket extras are read, since it stores them.
        saveSessionPrefs();
    }

    private void setupClickListeners() {
        findViewById(com.blur.it.photo.editor.R.id.detail_image_enter).setOnClickListener(this);
        findViewById(com.blur.it.photo.editor.R.id.detail_image_cancel).setOnClickListener(this);
        findViewById(com.blur.it.photo.editor.R.id.detail_image_crop).setOnClickListener(this);
    }

    public ImageFetcher getImageFetcher() {
        return imageFetcher;
    }

    /**
     * When opened from the grid (1), the grid instance is finished too; an exception such as a
     * null instance is ignored.
     */
    private void openEditor(){

        Intent intent = new Intent(ImageDetailActivity.this, AEdit.class);

        if(fromActivity == 1){

            try{
                ImageGridActivity.instance.finish();

            } catch(Exception ex){

            }
        }

        startActivity(intent);

        finish();
    }

    /**
     * Passes the origin on and keeps this activity open, registering it as pendingActivity.
     */
    private void openCropper(){

        Intent intent = new Intent(ImageDetailActivity.this, ACrop.class);
        intent.putExtra("from_activity", fromActivity);
        ImageDetailActivity.pendingActivity = ImageDetailActivity.this;
        startActivity(intent);
    }

    /**
     * The list lookup sits outside the try, so ImageStore.images must hold the current pager
     * index.
     */
    private void saveCurrentImageToPrefs(){

        // Save URI of the current image
        int currentItem = viewPager.getCurrentItem();

        Uri imageFileUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ImageStore.images.get(currentItem).getId());
        String uri = imageFileUri.toString();

        try {

            Resources resources = getResources();

            SharedPreferences.Editor preferences =
                    PreferenceManager.getDefaultSharedPreferences(this).edit();

            preferences.putString(
                    resources.getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Inverse),
                    uri
            );

            preferences.apply();

        } catch (Exception e) {

        }
    }

    /**
     * Origin 0 stores only a false flag; any other value, including -1, stores true plus bucket
     * id, name and position.
     */
    private void saveSessionPrefs(){

        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        if (fromActivity == 0) {

            prefsEditor.putBoolean(getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Light_SearchResult_Subtitle), disabledFlag);

        } else {

            prefsEditor.putBoolean(getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Light_SearchResult_Subtitle), enabledFlag);
            // save directory and position of image opened from
            prefsEditor.putInt(getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Large), bucketId);
            prefsEditor.putString(getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Large_Inverse), bucketName);
            prefsEditor.putInt(getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Light_SearchResult_Title), imagePosition);
        }

        prefsEditor.apply();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onClick(View v) {

        // Every tap toggles low-profile mode, e.g. a low-profile state becomes visible, before the
        // button is dispatched.
        int vis = viewPager.getSystemUiVisibility();

        if ((vis & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {

            vis = View.SYSTEM_UI_FLAG_VISIBLE;

        } else {

            vis = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }

        viewPager.setSystemUiVisibility(vis);

        switch (v.getId()) {

            case com.blur.it.photo.editor.R.id.detail_image_enter:

                saveCurrentImageToPrefs();
                openEditor();
                break;

            case com.blur.it.photo.editor.R.id.detail_image_crop:

                saveCurrentImageToPrefs();
                openCropper();
                break;

            case com.blur.it.photo.editor.R.id.detail_image_cancel:

                finish();
                break;
        }
    }

    /**
     * FragmentStatePagerAdapter keeps only saved state for pages beyond the offscreen limit and
     * recreates them through getItem.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {

        private final int pageCount;

        public ImagePagerAdapter(FragmentManager fm, int pageCount) {
            super(fm);
            this.pageCount = pageCount;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            Uri imageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ImageStore.images.get(position).getId());
            return ImageFragments.newInstance(imageUri.toString());
        }
    }

    /**
     * Early exit and cache flush happen before the banner pauses.
     */
    @Override
    protected void onPause() {
        imageFetcher.setExitTasksEarly(true);
        imageFetcher.flushCache();
        mAdBannerView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        imageFetcher.setExitTasksEarly(false);
        mAdBannerView.onResume();
    }

    @Override
    protected void onDestroy() {

        imageFetcher.closeCache();
        imageFetcher.release();
        mAdBannerView.onDestroy();
        // Finishes whichever instance was registered and clears the static field so it no longer
        // holds it.
        try {
            if(pendingActivity != null)
                pendingActivity.finish();
        } catch(Exception ex) { }
        pendingActivity = null;
        super.onDestroy();
    }
}
