/*
 * Runs only when named: builds the opening intent, starts ATop, answers one pending permission
 * request as granted, follows each explicit activity start in turn, then saves the front window as
 * a PNG.
 */
package jp.dv.ehtqeexqh.hvvjlwn.mfk.icgxs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does, or with a picture shared to it:
 * mvn test -Dtest=StartApp [-Dpicture=FILE]. Storage access is allowed when asked, each screen
 * of the app that opens is started in turn, and the one in front is drawn to target/screen.png.
 * Its name is no test's, so the test run leaves it out.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTest {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        String picture = System.getProperty("picture");
        // The file Uri is made absolute, so a relative picture path resolves against the test
        // run's working directory.
        Intent intent = picture == null ? launcher() : new Intent(Intent.ACTION_SEND).setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(picture).getAbsoluteFile()));
        Activity front = start(ATop.class, intent);
        if (shadowOf(front).getLastRequestedPermission() != null) {
            grant();
            front.onRequestPermissionsResult(1003, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        // Robolectric queues started intents rather than launching them; each one with a component
        // becomes the new front, and an intent without one, such as an implicit share, stops the
        // loop.
        for (Intent next; (next = shadowOf(front).getNextStartedActivity()) != null && next.getComponent() != null; ) {
            front = start((Class<Activity>) Class.forName(next.getComponent().getClassName()), next);
        }
        System.out.println("In front: " + front.getClass().getSimpleName());

        View root = front.getWindow().getDecorView();
        // At 360 by 640 dp and xhdpi's 2 pixels per dp, a decor view filling the screen gives a
        // 720 by 1280 bitmap.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The target directory must already exist, or the stream throws before anything is
        // written.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
