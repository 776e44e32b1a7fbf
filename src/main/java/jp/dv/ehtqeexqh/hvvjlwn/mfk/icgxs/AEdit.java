/*
 * Editor screen. onCreate loads the picture from the crop file CropView wrote to the cache folder
 * when the intent's From_ACropActivity_Cropped flag is set. Otherwise it decodes the stored URI at
 * about screen size. With no picture, it shows a message and finishes. Save writes the bitmap as a
 * JPEG in the public Pictures folder, shares the file through GenericFileProvider as a content
 * URI, and starts ASave with that URI and the stored rating flag. Cancel just finishes.
 */
package jp.dv.ehtqeexqh.hvvjlwn.mfk.icgxs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.blur.it.photo.editor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import jp.dv.blur.photo.editor.ui.imaging.ImageFetcher;

/**
 * Editor: shows the cropped result from ACrop, or else the stored picture, and saves it as a
 * JPEG in the public Pictures folder before handing it to ASave.
 */
public class AEdit extends Activity implements View.OnClickListener {

    /**
     * The click listeners are set only after this is known to be non-null, so savePicture always
     * has a picture.
     */
    private Bitmap picture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aedit);

        if (getIntent().getBooleanExtra("From_ACropActivity_Cropped", false)) {
            picture = BitmapFactory.decodeFile(new File(getCacheDir(), CropView.CROPPED_FILE).getPath());
        } else {
            // The picked picture's URI, which ACrop stores under this resource-string key.
            String uri = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString(getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Inverse), "");
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Reduced by powers of two only while both sides stay at least the screen's size. So a
            // 4000x3000 photo on a 1080x1920 screen is decoded at full size, since one halving
            // would give only 1500 high.
            picture = ImageFetcher.decodeSampledBitmap(getContentResolver(), Uri.parse(uri),
                    metrics.widthPixels, metrics.heightPixels);
        }
        if (picture == null) {
            DeviceUtil.showMessage(getApplicationContext(), getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_Button_Borderless));
            finish();
            return;
        }
        ((ImageView) findViewById(R.id.edit_image)).setImageBitmap(picture);
        findViewById(R.id.edit_save).setOnClickListener(this);
        findViewById(R.id.edit_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_save:
                savePicture();
                break;
            case R.id.edit_cancel:
                finish();
                break;
        }
    }

    /**
     * ASave asks for a rating while the rating flag it stores is unset or true.
     */
    private void savePicture() {
        File folder = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        // Named by the current time in milliseconds, so each save makes a new file rather than
        // replacing an earlier one.
        File file = new File(folder, "photo_" + System.currentTimeMillis() + ".jpg");
        folder.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (Exception e) {
            DeviceUtil.showMessage(getApplicationContext(), getString(R.string.save_failed));
            return;
        }
        // The file is handed on as a content URI under the authority package name + ".provider",
        // not as a file path.
        Uri uri = GenericFileProvider.getUriForFile(this, getPackageName() + ".provider", file);
        boolean askRating = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(getString(com.aiming.mdt.R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Text), true);

        Intent intent = new Intent(AEdit.this, ASave.class);
        intent.putExtra("SEND_IMAGE_URI", uri.toString());
        intent.putExtra("SEND_AKE_RATING", askRating);
        // This screen is not finished, so it stays below ASave.
        startActivity(intent);
    }
}
