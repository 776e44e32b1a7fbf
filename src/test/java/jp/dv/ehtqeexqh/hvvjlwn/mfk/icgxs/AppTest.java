/*
 * Base class for the screen tests: it runs under Robolectric with native graphics, so bitmaps are
 * really encoded and decoded, and it makes AsyncTask work run inline. Its helpers build and start
 * screens, follow the intent one screen recorded into the next, read the default preferences,
 * resolve keys from resource ids, grant storage, and create picture files or MediaStore rows. A
 * typical test starts a screen, clicks a view, then checks the recorded intent with opened() or
 * follow(). Both remove that intent from the shadow's queue, so each recorded intent can be
 * inspected only once.
 */
package jp.dv.ehtqeexqh.hvvjlwn.mfk.icgxs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** Shared set-up for the screen tests: real bitmaps, background tasks run at once. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    /**
     * The one permission the screens request; also passed as the permissions array to
     * onRequestPermissionsResult.
     */
    static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    Application app;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        // Runnable::run executes each paused AsyncTask on the calling thread, so background loads
        // have finished by the time the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    SharedPreferences prefs() {
        // Tests read stored settings from the default preferences file, the same one the screens'
        // values are found in.
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    String key(int styleId) {
        // Returns the string resource for the given id; tests use it for preference keys and for
        // expected texts and URLs alike.
        return app.getString(styleId);
    }

    void grant() {
        // Grants on the shadow application, so later permission checks by any screen report
        // storage as held.
        shadowOf(app).grantPermissions(STORAGE);
    }

    Intent launcher() {
        // The package's launch intent, as a home-screen tap would send it.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    <T extends Activity> ActivityController<T> controller(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and visible.
        // Idling the main looper afterwards runs posted work and the inline AsyncTask results
        // before the test asserts.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        return controller(type, intent).get();
    }

    /** The class of the screen that the given one opened last, if any. */
    static String opened(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Returns null when nothing was started or the intent had no component, as with share or
        // settings intents.
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    /** Starts the screen that the given one just opened, as the system would. */
    <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails unless the recorded intent targets the expected class, then builds that class from
        // the same intent so its extras arrive as the system would deliver them.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /** A 600x300 picture shared to ATop, which opens ACrop; it fits the 320 px wide screen as 320x160. */
    ACrop openCrop() throws Exception {
        // Storage is granted first so ATop opens ACrop during launch; follow fails if ATop opened
        // anything else.
        grant();
        return follow(start(ATop.class, new Intent(Intent.ACTION_VIEW, file("wide.png", png(600, 300)))), ACrop.class);
    }

    static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An ARGB_8888 bitmap of zeroed pixels is encoded as PNG, which is lossless, so the
        // quality argument has no effect.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    Uri file(String name, byte[] data) throws Exception {
        // Written to the cache directory, replacing any file of the same name, and returned as a
        // file URI.
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return Uri.fromFile(file);
    }

    static BitmapFactory.Options bounds(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds fills outWidth, outHeight and outMimeType without allocating the
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options;
    }

    /** Puts count pictures, each 'size' pixels square, into the device's MediaStore. */
    void deviceHasPictures(int count, int size) throws Exception {
        for (int i = 0; i < count; i++) {
            // Each row gets the display name 0.png, 1.png and so on; insert assigns the row id,
            // and the PNG bytes are written through the returned URI.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, i + ".png");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
                out.write(png(size, size));
            }
        }
    }
}
