/*
 * Loads pictures by URI string into ImageViews. loadImage tags the view and serves a memory-cache
 * hit at once. Otherwise it clears the view and starts a LoadTask on the thread pool. The task
 * reads the disk cache file, or else decodes the picture at about imageSize and writes it there as
 * a JPEG, and then puts it in memory. onPostExecute shows the picture only if the view still
 * carries the same tag. addImageCache must run before any load for either cache to be used. The
 * exitTasksEarly flag is read on worker threads and lets the owner pause loads, while release
 * stops them.
 */
package jp.dv.blur.photo.editor.ui.imaging;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import jp.dv.blur.photo.editor.ui.imaging.cache.ImageCacheParams;

/**
 * Loads pictures into ImageViews off the UI thread, decoded down to the fetcher's size, through
 * a memory cache and a disk cache (one JPEG file a picture) that addImageCache makes.
 */
public class ImageFetcher {

    private final Context context;
    /**
     * The requested width and height for decoding. Both sides are kept at least this large unless
     * the source itself is smaller.
     */
    private final int imageSize;
    private LruCache<String, Bitmap> memoryCache;
    private File diskCacheDir;
    private boolean fadeIn = true;
    /**
     * volatile because it is set on the UI thread and read in doInBackground on pool threads.
     */
    private volatile boolean exitTasksEarly = false;

    public ImageFetcher(Context context, int imageSize) {
        // Only the application context is kept, so tasks that outlive a screen don't hold that
        // activity.
        this.context = context.getApplicationContext();
        this.imageSize = imageSize;
    }

    /**
     * The caches belong to this fetcher, so the fragment manager is not needed to keep them.
     */
    public void addImageCache(FragmentManager fragmentManager, ImageCacheParams params) {
        // Sized in kilobytes, because sizeOf returns each bitmap's bytes divided by 1024, matching
        // ImageCacheParams.memoryCacheSize. For example, a 360x360 ARGB_8888 bitmap is 518400
        // bytes, which counts as 506.
        memoryCache = new LruCache<String, Bitmap>(params.memoryCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
        diskCacheDir = params.diskCacheDir;
        // Made here so LoadTask can write files into the folder without creating it first.
        diskCacheDir.mkdirs();
    }

    public void loadImage(String uri, ImageView imageView) {
        // The tag records which URI this view now wants. LoadTask compares it before showing, so a
        // view reused for another cell ignores a late result.
        imageView.setTag(uri);
        Bitmap cached = memoryCache == null ? null : memoryCache.get(uri);
        if (cached != null) {
            imageView.setImageBitmap(cached);
        } else {
            // Cleared so a recycled view doesn't keep showing its previous picture while the load
            // runs.
            imageView.setImageDrawable(null);
            new LoadTask(uri, imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void setImageFadeIn(boolean fadeIn) {
        this.fadeIn = fadeIn;
    }

    /**
     * While set, queued loads do no work and finished ones are not shown.
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        this.exitTasksEarly = exitTasksEarly;
    }

    /**
     * Each disk cache file is written whole when its picture is decoded, so nothing is buffered.
     */
    public void flushCache() {
    }

    /**
     * Closes the disk cache: later loads neither read nor write it. Its files stay for next time.
     */
    public void closeCache() {
        // LoadTask copies this field into a local once, so a running task uses the folder either
        // throughout or not at all.
        diskCacheDir = null;
    }

    /**
     * Stops all loads and drops the pictures held in memory.
     */
    public void release() {
        // setExitTasksEarly(false) would let loads run again, with the memory cache refilling from
        // empty.
        exitTasksEarly = true;
        if (memoryCache != null) {
            memoryCache.evictAll();
        }
    }

    /**
     * Decodes a picture at the largest power-of-two reduction that still covers the requested
     * size; null when it can't be read or decoded.
     */
    public static Bitmap decodeSampledBitmap(ContentResolver resolver, Uri uri, int reqWidth, int reqHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only outWidth and outHeight, without allocating pixels. The
            // stream is then reopened because the first one has been consumed.
            options.inJustDecodeBounds = true;
            InputStream in = resolver.openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            options.inSampleSize = 1;
            // Doubles inSampleSize while one more halving still leaves both sides at least the
            // request. For example, 4000x3000 requested at 360x360 goes 1, 2, 4, 8 (500x375) and
            // stops, because 16 would give 250x187. A picture smaller than the request stays at 1.
            while (options.outWidth / (options.inSampleSize * 2) >= reqWidth
                    && options.outHeight / (options.inSampleSize * 2) >= reqHeight) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            in = resolver.openInputStream(uri);
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Any failure, such as an unreadable URI or stream, gives null, and every caller
            // treats null as a failed load.
            return null;
        }
    }

    /**
     * One load for one view. The view is held weakly, so a destroyed screen can be collected while
     * the load runs.
     */
    private class LoadTask extends AsyncTask<Void, Void, Bitmap> {

        private final String uri;
        private final WeakReference<ImageView> viewRef;

        LoadTask(String uri, ImageView imageView) {
            this.uri = uri;
            viewRef = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Checked only at the start. A task already past this point still decodes and caches,
            // and onPostExecute then drops its result.
            if (exitTasksEarly) {
                return null;
            }
            File dir = diskCacheDir;
            // The file name is the URI escaped by Uri.encode, so the slashes and colons in it
            // can't form subfolders.
            File cached = dir == null ? null : new File(dir, Uri.encode(uri));
            // A file that exists but doesn't decode gives null, so the picture is decoded from the
            // source again and the file is overwritten.
            Bitmap bitmap = cached != null && cached.exists() ? BitmapFactory.decodeFile(cached.getPath()) : null;
            if (bitmap == null) {
                bitmap = decodeSampledBitmap(context.getContentResolver(), Uri.parse(uri), imageSize, imageSize);
                if (bitmap != null && cached != null) {
                    try (OutputStream out = new FileOutputStream(cached)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    } catch (Exception e) {
                        // A partly written file is deleted so a later load won't read it.
                        cached.delete();
                    }
                }
            }
            // Put from the worker thread; LruCache's methods are synchronized.
            if (bitmap != null && memoryCache != null) {
                memoryCache.put(uri, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView = viewRef.get();
            // A recycled view may show another picture by now; its tag tells.
            if (bitmap == null || exitTasksEarly || imageView == null || !uri.equals(imageView.getTag())) {
                return;
            }
            if (fadeIn) {
                // Fades from transparent to the picture over 200 ms. This applies only to pictures
                // that arrive through a task, because memory hits are set directly without a fade.
                TransitionDrawable drawable = new TransitionDrawable(new Drawable[]{
                        new ColorDrawable(Color.TRANSPARENT), new BitmapDrawable(imageView.getResources(), bitmap)});
                imageView.setImageDrawable(drawable);
                drawable.startTransition(200);
            } else {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
