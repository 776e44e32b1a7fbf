/*
 * Runs the screen shown after an image is saved; it receives the image URI and a rating flag as
 * intent extras. onCreate counts launches in default preferences, shows a rating dialog if asked,
 * then wires the click listeners. Taps either share the image to an installed app whose activity
 * name contains a given fragment, share it through any handler, or finish. The rating dialog's
 * positive and negative buttons store false under a preference key, and the positive button also
 * opens the store page.
 */
package jp.dv.ehtqeexqh.hvvjlwn.mfk.icgxs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.ads.sdk.core.SdkManager;
import com.aiming.mdt.R;

import java.util.List;

public class ASave extends Activity implements View.OnClickListener {

    /**
     * Compile-time switch that gates the generic share button in onClick.
     */
    private final boolean enableSharing = true;
    private final boolean disableRating = false;

	/**
	 * A string form of the image URI, parsed again each time a share intent is built.
	 */
	private String imageUri;

	private boolean showRating = false;

	private Intent prepareShareIntent(Intent intent) {
		intent.setType("text/plain");
		String msg = getString(R.style.Base_TextAppearance_AppCompat_Widget_ActionMode_Title);
		intent.putExtra(Intent.EXTRA_TEXT,	msg);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUri));

		// Grant uri permission to handler.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		return intent;
	}

    /**
     * Every view registered here is handled by onClick, and any id not listed there does nothing.
     */
    private void setupClickListeners() {
        findViewById(R.id.topPanel).setOnClickListener(this);
        findViewById(R.id.titleDividerNoCustom).setOnClickListener(this);
        findViewById(R.id.text2).setOnClickListener(this);
        findViewById(R.id.submenuarrow).setOnClickListener(this);
        findViewById(R.id.tabMode).setOnClickListener(this);
        findViewById(R.id.submit_area).setOnClickListener(this);
        findViewById(R.id.tag_transition_group).setOnClickListener(this);
        findViewById(R.id.status_bar_latest_event_content).setOnClickListener(this);
        findViewById(R.id.text).setOnClickListener(this);
    }

    /**
     * Stores askRating under a fixed preference key with an asynchronous apply. Exceptions are
     * swallowed.
     */
    private void saveRatingPreference(Boolean askRating){
        try{
            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean( getString(R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Text), askRating );
            editor.apply();
        }catch(Exception e){
        }
    }

	/**
	 * Lists the activities that can handle the image share and picks those whose class name
	 * contains namePart. For example, ".twitter." matches a name with that substring. If starting
	 * a match throws, the loop tries the next match. A toast appears only when no match could be
	 * started.
	 */
	private void shareToApp(final String namePart) {
        // Share to the first app whose activity name contains namePart.
		Intent intent = prepareShareIntent(new Intent(Intent.ACTION_SEND));
 		List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(intent, 0);
		int size = resInfo.size();
		for(int cnt=0; cnt<size; cnt++) {
			ResolveInfo ri = resInfo.get(cnt);
			if( ri.activityInfo.name.contains(namePart) ){
                ActivityInfo activity = ri.activityInfo;
				ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
				intent.setComponent(name);
				try{
					startActivity(intent);
                    return;
				}catch(Exception e){
				}
			}
		}
		DeviceUtil.showToast(getApplicationContext(), getString(R.style.Base_Widget_AppCompat_PopupMenu_Overflow));
    }

	/**
	 * Unlike shareToApp, this names no target component, so the system resolves the handler. The
	 * text differs, beginning with "by " and ending with " (Android App)".
	 */
	private void shareImage(){
		// Build share intent
		final Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUri));
		final String msg = "by " + getString(R.style.Base_TextAppearance_AppCompat_Widget_ActionMode_Title) + " (Android App)";
		intent.putExtra(Intent.EXTRA_TEXT, msg);

		// Grant uri permission to handler.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			startActivity(intent);
		} catch (Exception e) {
			DeviceUtil.showToast(getApplicationContext(), getString(R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Icon2));
		}
	}

    private void showRatingDialog(){
        AlertDialog.Builder alertDialog;
        // On API 14 and later the dialog uses the device-default dialog theme; on older versions
        // it uses the activity's own theme.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));
        }else{
            alertDialog = new AlertDialog.Builder(ASave.this);
        }
        alertDialog.setTitle(getString(R.style.Base_V26_Theme_AppCompat_Light));
        alertDialog.setMessage( getString( R.style.Base_V26_Theme_AppCompat ) );
        alertDialog.setPositiveButton(getString(R.style.Base_V23_Theme_AppCompat_Light), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                saveRatingPreference(false);
                openStorePage();
            }
        });
		// The neutral button has no listener, so it dismisses the dialog and leaves the stored
		// rating preference unchanged.
		alertDialog.setNeutralButton(getString(R.style.Base_V22_Theme_AppCompat_Light), null);
        alertDialog.setNegativeButton(getString(R.style.Base_V23_Theme_AppCompat), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                saveRatingPreference(false);
            }
        });
        alertDialog.create();
        alertDialog.show();
    }

    /**
     * Reads the counter with a default of 0 and writes the count plus one, so the first run stores
     * 1. It runs every time onCreate does.
     */
    private void incrementLaunchCount(){
        try{
            SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = spref.edit();

            int launchCount = spref.getInt( getString(R.style.TextAppearance_AppCompat_SearchResult_Subtitle), 0 );

            editor.putInt( getString(R.style.TextAppearance_AppCompat_SearchResult_Subtitle), launchCount + 1 );
            editor.apply();
        }catch(Exception e){
        }
    }

	/**
	 * Returns false if no activity accepts the market: URI; the dialog that calls it ignores the
	 * result.
	 */
	private boolean openStorePage(){
		try{
			final Uri uri = Uri.parse("market://details?id=" + getPackageName());
			final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}catch(Exception e){
            return false;
		}
        return true;
	}

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.text2:
                // Each social button passes a package-style name fragment for shareToApp to match
                // against activity class names.
                shareToApp(".twitter.");
                break;
            case R.id.submenuarrow:
                shareToApp(".facebook.");
                break;
            case R.id.tabMode:
                shareToApp(".line.");
                break;
            case R.id.submit_area:
                shareToApp(".instagram.");
                break;
            case R.id.tag_transition_group:
                if(enableSharing) {
                    shareImage();
                }
                break;

            // These two ids finish with RESULT_OK and an empty intent.
            case R.id.topPanel:
            case R.id.text:
                setResult( Activity.RESULT_OK, new Intent() );
                finish();
                break;
            // These two ids finish without calling setResult, so the caller receives the default
            // RESULT_CANCELED.
            case R.id.status_bar_latest_event_content:
            case R.id.titleDividerNoCustom:
                finish();
            default: break;
        }

    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fullscreen window flag is added before super.onCreate and setContentView.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(com.blur.it.photo.editor.R.layout.activity_asave);
		SdkManager.getInstance().attach(this);

		// The launching intent must carry extras, because getExtras() is dereferenced directly.
		// SEND_IMAGE_URI supplies the URI used by every share, and SEND_AKE_RATING defaults to
		// false.
		imageUri = getIntent().getExtras().getString("SEND_IMAGE_URI");
		showRating = getIntent().getBooleanExtra("SEND_AKE_RATING", false);

        incrementLaunchCount();

        if (showRating){
            showRatingDialog();
        }

        // Listeners are attached after the rating dialog has been requested, and that dialog does
        // not depend on them.
        setupClickListeners();

	}

	@Override
    protected void onDestroy(){
        super.onDestroy();

        // An explicit garbage-collection request after the activity has been torn down.
        System.gc();
    }

    /**
     * Back finishes the activity without a result and consumes the key. Other keys return false so
     * the system handles them.
     */
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ){
    boolean r = false;
        switch( keyCode ){
            case KeyEvent.KEYCODE_BACK:
                finish();
                r = true;
                break;
            default:
                break;
        }
        return r;
    }

    @Override
    protected void onPause(){
        super.onPause();

    }

    @Override
    protected void onResume(){
        super.onResume();

    }
}
