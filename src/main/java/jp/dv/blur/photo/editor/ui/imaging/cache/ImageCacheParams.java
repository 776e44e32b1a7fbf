/*
 * Holds the settings that addImageCache reads: a disk folder under the app's cache directory and a
 * memory cache limit in kilobytes.
 */
package jp.dv.blur.photo.editor.ui.imaging.cache;

import android.content.Context;

import java.io.File;

/**
 * Where an ImageFetcher keeps its disk cache (cache dir / uniqueName) and how large its memory
 * cache is, in kilobytes.
 */
public class ImageCacheParams {

    public final File diskCacheDir;
    public int memoryCacheSize = 4 * 1024;

    public ImageCacheParams(Context context, String uniqueName) {
        diskCacheDir = new File(context.getCacheDir(), uniqueName);
    }

    /**
     * Sizes the memory cache as this fraction of the memory the app may use.
     */
    public void setMemoryCacheFraction(float fraction) {
        // For example, 0.25 of a 256 MB limit gives 0.25 × 268435456 / 1024 = 65536 KB.
        memoryCacheSize = Math.round(fraction * Runtime.getRuntime().maxMemory() / 1024);
    }
}
