/*
 * Lets the user pick an image, choose a crop aspect and then move on to AEdit, with ads and
 * consent handling alongside. The image URI is stored in default shared preferences: onCreate
 * reloads the stored image through CropLoadTask, or opens a system picker whose result reaches
 * loadImage through onActivityResult. cropView, cropLayout and the loading and loadSucceeded flags
 * are shared between the activity, the background task and onLoadFailed. initViews must run before
 * any load, because loading adds the crop view to cropLayout and highlighting needs the aspect
 * buttons.
 */
package jp.dv.ehtqeexqh.hvvjlwn.mfk.icgxs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ads.sdk.core.Utils.LifecycleTracker;
import com.blur.it.photo.editor.R;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;

public class ACrop extends Activity implements View.OnClickListener {

	private final boolean cropEnabled = true;
	
	private final boolean fromGallery = false;
	
	/**
	 * Set from the "from_activity" extra, and -1 when it is absent; only the value 1 makes
	 * finishPreviousScreens close the earlier gallery screens.
	 */
	private int fromActivity = 0;
	
	private Uri imageUri;
	private RelativeLayout cropLayout;
	private CropView cropView;
	
	/**
	 * Id of the aspect icon that currently carries the highlight tint; it stays 0 until initViews
	 * makes the first highlightAspect call.
	 */
	private int selectedAspectId;
	
	/**
	 * Request codes that tell onActivityResult the result came from one of the two picker intents
	 * used by pickImage.
	 */
	private final int REQUEST_PICK = 111;
	private final int REQUEST_GET_CONTENT = 112;
	
	/**
	 * Set after a picked image is loaded; onRestart skips its validity check while it is set and
	 * clears it on every call.
	 */
	private boolean returningFromPicker = false;
	
	private AdView adView;
	
	/**
	 * loading is true while CropLoadTask runs. onLoadFailed clears loadSucceeded during that time
	 * instead of leaving the screen, and onPostExecute acts on it.
	 */
	boolean loadSucceeded = true;
	boolean loading = false;
	
	// Aspect codes: 0 is free, 1 keeps the original ratio, others spell the ratio digits
	@Override
	public void onClick(final View view) {
		// Each aspect has an icon and a text label that share one case, so tapping either one sets
		// the same code and tints the icon. Taps are ignored until a crop view exists.
		switch (view.getId()) {
		case R.id.crop_aspect_1_1:
		case R.id.crop_aspect_1_1_txt:
			if (cropView != null) {
				cropView.setCropAspect(11);
				highlightAspect(R.id.crop_aspect_1_1, R.id.crop_aspect_1_1_txt);
			}
			break;
			
		case R.id.crop_aspect_free:
		case R.id.crop_aspect_free_txt:
			if (cropView != null) {
				cropView.setCropAspect(0);
				highlightAspect(R.id.crop_aspect_free, R.id.crop_aspect_free_txt);
			}
			break;
			
		case R.id.crop_aspect_original:
		case R.id.crop_aspect_original_txt:
			if (cropView != null) {
				cropView.setCropAspect(1);
				highlightAspect(R.id.crop_aspect_original, R.id.crop_aspect_original_txt);
			}
			break;
			
		case R.id.crop_aspect_3_4:
		case R.id.crop_aspect_3_4_txt:
			if (cropView != null) {
				cropView.setCropAspect(34);
				highlightAspect(R.id.crop_aspect_3_4, R.id.crop_aspect_3_4_txt);
				
			}
			break;
			
		case R.id.crop_aspect_4_3:
		case R.id.crop_aspect_4_3_txt:
			if (cropView != null) {
				cropView.setCropAspect(43);
				highlightAspect(R.id.crop_aspect_4_3, R.id.crop_aspect_4_3_txt);
			}
			break;
			
		case R.id.crop_aspect_4_5:
		case R.id.crop_aspect_4_5_txt:
			if (cropView != null) {
				cropView.setCropAspect(45);
				highlightAspect(R.id.crop_aspect_4_5, R.id.crop_aspect_4_5_txt);
			}
			break;
			
		case R.id.crop_aspect_5_4:
		case R.id.crop_aspect_5_4_txt:
			if (cropView != null) {
				cropView.setCropAspect(54);
				highlightAspect(R.id.crop_aspect_5_4, R.id.crop_aspect_5_4_txt);
			}
			break;
			
		case R.id.crop_aspect_2_3:
		case R.id.crop_aspect_2_3_txt:
			if (cropView != null) {
				cropView.setCropAspect(23);
				highlightAspect(R.id.crop_aspect_2_3, R.id.crop_aspect_2_3_txt);
			}
			break;
			
		case R.id.crop_aspect_3_2:
		case R.id.crop_aspect_3_2_txt:
			if (cropView != null) {
				cropView.setCropAspect(32);
				highlightAspect(R.id.crop_aspect_3_2, R.id.crop_aspect_3_2_txt);
			}
			break;
			
		case R.id.crop_aspect_9_16:
		case R.id.crop_aspect_9_16_txt:
			if (cropView != null) {
				cropView.setCropAspect(916);
				highlightAspect(R.id.crop_aspect_9_16, R.id.crop_aspect_9_16_txt);
			}
			break;
			
		case R.id.crop_aspect_16_9:
		case R.id.crop_aspect_16_9_txt:
			if (cropView != null) {
				cropView.setCropAspect(169);
				highlightAspect(R.id.crop_aspect_16_9, R.id.crop_aspect_16_9_txt);
			}
			break;
			
		case R.id.crop_aspect_1_2:
		case R.id.crop_aspect_1_2_txt:
			if (cropView != null) {
				cropView.setCropAspect(12);
				highlightAspect(R.id.crop_aspect_1_2, R.id.crop_aspect_1_2_txt);
			}
			break;
			
		case R.id.crop_aspect_2_1:
		case R.id.crop_aspect_2_1_txt:
			if (cropView != null) {
				cropView.setCropAspect(21);
				highlightAspect(R.id.crop_aspect_2_1, R.id.crop_aspect_2_1_txt);
			}
			break;
			
		// Confirm does nothing while no crop view has been created.
		case R.id.crop_image_enter:
			if (cropView != null) {
				startEdit();
			}
			break;
			
		case R.id.crop_image_cancel:
			finish();
			break;
			
		default:
			break;
		}
	}
	
	@SuppressWarnings("deprecation")
	private void loadAd(int adViewId) {
		adView = this.findViewById(adViewId);
		
		int statusCode = ConsentHelper.getConsentStatus(this.getApplicationContext());
		if(statusCode != 10 && statusCode != -10) {
			
			Bundle bundle = new Bundle();
			bundle.putString("npa", "1");
			AdRequest adRequest = new AdRequest.Builder()
			.addNetworkExtrasBundle(AdMobAdapter.class, bundle).build();

			adView.loadAd(adRequest);
		} else if(statusCode == 10) {
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
	}
	
	/**
	 * Builds the crop view on the calling thread and sizes the container to it. Any exception
	 * shows a message and reopens the picker, and a null URI is ignored.
	 */
	private void loadImage(Uri imgUri) {
		if (imgUri != null) {
			try {
				cropView = new CropView(ACrop.this, imgUri);
				cropLayout.addView(cropView);
				
				if (cropView != null) {
					// The view may not be laid out yet and report zero size; onWindowFocusChanged
					// applies the size again later.
					setCropLayoutSize(cropView.getWidth(), cropView.getHeight());
				}
				
				// Stored so onCreate can reopen the same image when the activity is created again,
				// and kept so onRestart checks the image now shown.
				savePictureUri(imgUri);
				imageUri = imgUri;
			} catch (Exception e) {
				e.printStackTrace();
				DeviceUtil.showMessage(getApplicationContext(), getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_Button_Borderless));
				pickImage();
				
			}
		}
	}
	
	/**
	 * Works depth first through the tree. It drops image drawables, backgrounds and click,
	 * long-click and key listeners from the view and from every descendant.
	 */
	private void recycleView(View v)
	{
	   if (v instanceof ImageView) {
	      ImageView image = (ImageView) v;
	      image.setImageDrawable(null);
	      image.setContentDescription(null);
	   }
	   v.setBackgroundDrawable(null);

	   if (v instanceof ViewGroup)
	   {
	      ViewGroup group = (ViewGroup) v;
	      final int childCount = group.getChildCount();
	      for (int i=0; i<childCount; i++) {
	         recycleView(group.getChildAt(i));
	      }
	   }

	   v.setOnClickListener(null);
	   v.setOnLongClickListener(null);
	   v.setOnKeyListener(null);

	   return;
	}
	
	/**
	 * Each aspect has two targets, the icon and its label, so both sets of ids are wired to
	 * onClick.
	 */
	private void initViews() {
		cropLayout = findViewById(R.id.crop_image_layout);
		
		findViewById(R.id.crop_image_enter).setOnClickListener(this);
		findViewById(R.id.crop_image_cancel).setOnClickListener(this);
		
		findViewById(R.id.crop_aspect_free).setOnClickListener(this);
		findViewById(R.id.crop_aspect_original).setOnClickListener(this);
		findViewById(R.id.crop_aspect_1_1).setOnClickListener(this);
		findViewById(R.id.crop_aspect_3_4).setOnClickListener(this);
		findViewById(R.id.crop_aspect_4_3).setOnClickListener(this);
		findViewById(R.id.crop_aspect_4_5).setOnClickListener(this);
		findViewById(R.id.crop_aspect_5_4).setOnClickListener(this);
		findViewById(R.id.crop_aspect_2_3).setOnClickListener(this);
		findViewById(R.id.crop_aspect_3_2).setOnClickListener(this);
		findViewById(R.id.crop_aspect_9_16).setOnClickListener(this);
		findViewById(R.id.crop_aspect_16_9).setOnClickListener(this);
		findViewById(R.id.crop_aspect_1_2).setOnClickListener(this);
		findViewById(R.id.crop_aspect_2_1).setOnClickListener(this);
		
		findViewById(R.id.crop_aspect_free_txt).setOnClickListener(this);
		findViewById(R.id.crop_aspect_original_txt).setOnClickListener(this);
		findViewById(R.id.crop_aspect_1_1_txt).setOnClickListener(this);
		findViewById(R.id.crop_aspect_3_4_txt).setOnClickListener(this);
		findViewById(R.id.crop_aspect_4_3_txt).setOnClickListener(this);
		findViewById(R.id.crop_aspect_4_5_txt).setOnClickListener(this);
		findViewById(R.id.crop_aspect_5_4_txt).setOnClickListener(this);
		findViewById(R.id.crop_aspect_2_3_txt).setOnClickListener(this);
		findViewById(R.id.crop_aspect_3_2_txt).setOnClickListener(this);
		findViewById(R.id.crop_aspect_9_16_txt).setOnClickListener(this);
		findViewById(R.id.crop_aspect_16_9_txt).setOnClickListener(this);
		findViewById(R.id.crop_aspect_1_2_txt).setOnClickListener(this);
		findViewById(R.id.crop_aspect_2_1_txt).setOnClickListener(this);
		
		
		// Free aspect is shown as selected when the screen opens.
		highlightAspect(R.id.crop_aspect_free, R.id.crop_aspect_free_txt);
	}

	/**
	 * Clears the tint from the previously selected icon and then tints the new one. On the first
	 * call, or when the old id matches no view, the NullPointerException is swallowed. The new id
	 * must name an ImageView.
	 */
	private void highlightAspect(int newId, int txtId) {
		try {
			ImageView image = findViewById(selectedAspectId);
			image.clearColorFilter();
		} catch(NullPointerException e) {}
		selectedAspectId = newId;
		ImageView newImage = findViewById(selectedAspectId);
		newImage.setColorFilter(android.support.v4.content.ContextCompat.getColor(this, R.color.crop_selected_color));
	}

	/**
	 * Stores the URI under a key taken from resources, the same key that onCreate and
	 * onActivityResult read back. Any failure is silently ignored.
	 */
	private void savePictureUri(Uri pictureUri) {
		try {
			Resources res = getResources();
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(res.getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Inverse), pictureUri.toString());
			editor.apply();
		} catch (Exception e) {
		}
	}

	private void startEdit() {
		// A negative crop status leaves the user on this screen with nothing else done.
		if (cropView.getCropStatus() < 0) {
			return;
		}
		
		// Earlier screens are closed before AEdit starts and this activity then finishes, so Back
		// does not return to the crop step.
		finishPreviousScreens();
		
		Intent intent = new Intent(ACrop.this, AEdit.class);
		intent.putExtra("From_ACropActivity_Cropped", true);
		
		startActivity(intent);
		finish();
	}

	/**
	 * Each pending gallery activity is finished in its own try, so a missing or already-closed one
	 * does not stop the other from closing.
	 */
	private void finishPreviousScreens() {
		if(fromActivity == 1) {
			try { ImageDetailActivity.pendingActivity.finish(); } 
	        catch (Exception e) { e.getMessage(); }
			try { ImageGridActivity.pendingActivity.finish(); } 
	        catch (Exception e) { e.getMessage(); }
		}
	}
	
	/**
	 * Used when a background load failed: the half-built view is freed and the user is sent back
	 * to the picker.
	 */
	private void resetCrop() {
		if(cropView != null) cropView.recycle();
		cropView = null;
		DeviceUtil.showMessage(getApplicationContext(), getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_Button_Borderless));
		pickImage();
	}

	/**
	 * Below KitKat ACTION_PICK is used, and from KitKat on ACTION_GET_CONTENT; both are limited to
	 * image types and use separate request codes.
	 */
	private void pickImage() {
		System.gc();
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_PICK);
		} else {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_GET_CONTENT);
		}
	}
	
	/**
	 * The positive button and dismissal both reopen the picker, while the negative button leaves
	 * for the top screen.
	 */
	private void showPickErrorDialog() {
		AlertDialog.Builder builder;
		
		// From Ice Cream Sandwich on, the dialog uses the device-default dialog theme.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));
		} else {
			builder = new AlertDialog.Builder(this);
		}
		
		builder.setMessage(getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_Button_Borderless));
		builder.setPositiveButton(getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				pickImage();
			}
		});
		builder.setNegativeButton(getString(com.aiming.mdt.R.style.Base_TextAppearance_AppCompat_Widget_Button_Borderless_Colored), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				goToTop();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pickImage();
			}
		});
		builder.create();
		builder.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Only the two picker request codes are handled here; any other result is ignored.
		switch (requestCode) {
		case REQUEST_PICK:
		case REQUEST_GET_CONTENT: {
			if (resultCode == RESULT_OK && intent != null) {
				Uri resultUri = null;
				if(intent.getData() != null) {
					resultUri = intent.getData();
				} else {
					// Some pickers return no data URI; the last URI that savePictureUri stored in
					// the default preferences is tried instead.
					resultUri = Uri.parse(PreferenceManager.getDefaultSharedPreferences(this).getString(getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Inverse), ""));
				}
				
				if(resultUri == null) {
					showPickErrorDialog();
					return;
				}
				
				loadImage(resultUri);
				returningFromPicker = true;
				
			} else if (resultCode == RESULT_CANCELED && cropView == null) {
				goToTop();
			}
			
			break;
		}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fullscreen flag is added before super.onCreate and before the content view is set.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_acrop);

		LifecycleTracker.onActivityCreated(this);

		imageUri = null;
		
		initViews();
		try {
			// Missing extra yields -1, which finishPreviousScreens treats like any value other
			// than 1.
			fromActivity = getIntent().getIntExtra("from_activity", -1);	
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		try {
			// The default value is a sentinel resource string; when the stored value equals it, no
			// image was saved yet, so the picker opens instead of a background load.
			imageUri = Uri.parse(prefs.getString(getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Inverse), getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Subhead_Inverse)));
		} catch (Exception e) {}
		if (imageUri != null && !imageUri.toString().equals(getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Subhead_Inverse))) {
			new CropLoadTask(this).execute(imageUri);
		} else {
			pickImage();
		}

	}

	@Override
	protected void onDestroy() {
		// The crop view is freed before its container is emptied and released.
		if(cropView!=null) {
			cropView.recycle();
			cropView = null;
		}
		cropLayout.removeAllViews();
		cropLayout = null;
		
		try{
			recycleView(findViewById(com.aiming.mdt.R.id.alertTitle));
		}catch(Exception e){e.printStackTrace();}
		
		
		System.gc();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		LifecycleTracker.onActivityPaused(this);
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// On a normal return to this screen, an image that UriUtil no longer reports as valid
		// sends the user to the top screen instead.
		if(!returningFromPicker && !UriUtil.isUriValid(imageUri)) {
			goToTop();
		}
		
		returningFromPicker = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		LifecycleTracker.onActivityResumed(this);
	}

	/**
	 * Sizes the container to exactly the crop view's pixel size and centres its content.
	 */
	public void setCropLayoutSize(int w, int h) {
		ViewGroup.LayoutParams params = cropLayout.getLayoutParams();
		params.width = w;
		params.height = h;
		cropLayout.setLayoutParams(params);
		cropLayout.setGravity(Gravity.CENTER);
		
		
		
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		if(cropView != null) {
			setCropLayoutSize(cropView.getWidth(), cropView.getHeight());
		}
	}

	/**
	 * Loads the stored image off the main thread. A weak reference keeps the task from holding a
	 * destroyed activity, and each callback gives up if the activity is gone or finishing.
	 */
	public static class CropLoadTask extends AsyncTask<Uri, Void, Long> {

		ProgressDialog progressDialog;
		private WeakReference<ACrop> activityRef;
		CropLoadTask(ACrop activity) {
			activityRef = new WeakReference<ACrop>(activity);
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			ACrop activity = activityRef.get();
			if (activity == null || activity.isFinishing())
				return;

			try {
				// The spinner cannot be cancelled, so the user waits until onPostExecute dismisses
				// it. Errors while building or showing it are swallowed, and loading is set either
				// way.
				progressDialog = new ProgressDialog(activity, AlertDialog.THEME_HOLO_LIGHT);
				progressDialog.setCancelable(false);
				progressDialog.setMessage(activity.getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_RatingBar_Indicator));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				try {
					if(progressDialog != null && !progressDialog.isShowing()) progressDialog.show();
				} catch(Exception e) {e.getMessage();}
			} catch (Exception e) {e.getMessage();}
			activity.loading = true;
		}
		@Override
		protected Long doInBackground(Uri... params) {

			ACrop activity = activityRef.get();
			activity.cropView = new CropView(activity, params[0]);

			return null;
		}
		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);

			ACrop activity = activityRef.get();
			if (activity == null || activity.isFinishing())
				return;
			
			activity.loading = false;
			// If onLoadFailed ran while loading was true it only cleared loadSucceeded, so the
			// freshly built view is discarded here and the user is asked to pick again instead of
			// seeing it.
			if(!activity.loadSucceeded) {
				activity.resetCrop();
			} else {
				activity.cropLayout.addView(activity.cropView);
			}
			
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			// References are dropped so the finished task holds neither the dialog nor the
			// activity.
			progressDialog = null;
			activityRef = null;
		}

	}
	
	/**
	 * Outside a background load, the failure is reported at once and the user goes to the top
	 * screen. During a load, only the flag is cleared and onPostExecute reacts.
	 */
	public void onLoadFailed() {
		loadSucceeded = false;
		
		if(!loading) {
			DeviceUtil.showMessage(getApplicationContext(), getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_Button_Borderless_Colored));
			goToTop();
		}
	}
	
	/**
	 * Closes the gallery screens when they started this one, then opens ATop with the CALL_TOP
	 * extra and finishes this activity.
	 */
	private void goToTop() {
		finishPreviousScreens();
		
		Intent intent = new Intent(this, ATop.class);
		intent.putExtra("CALL_TOP", true);
		startActivity(intent);
		finish();
	}
}
