/*
 * Runs the info and settings screen: it wires menu buttons and three preference-backed switches,
 * and shows the app version. Taps on menu entries go through onClick, which may rate or share the
 * app, open a web link, show the privacy policy or show a dialog. The privacy policy opens in a
 * WebView added to contentFrame, and state records this. closeMenu and the back key read state, so
 * a first close removes that view and a later close finishes the activity with RESULT_OK.
 * Lifecycle callbacks are forwarded to LifecycleTracker and to the banner view found in onCreate.
 */
package jp.dv.ehtqeexqh.hvvjlwn.mfk.icgxs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.ads.sdk.core.Utils.TSResourceUtil;
import com.ads.sdk.core.Utils.LifecycleTracker;
import com.ads.sdk.core.Views.TSBannerAdViewEx;
import com.blur.it.photo.editor.R;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.MobileAds;

import java.net.MalformedURLException;
import java.net.URL;

public class AInfo extends Activity implements View.OnClickListener {

    /**
     * Compile-time switch: while true, setupViews may reveal the EU ad-settings entry, depending
     * on ConsentHelper's state.
     */
    private final boolean showAds = true;
    private final boolean debugMode = false;
    private FrameLayout contentFrame;

    /**
     * state starts as stateClosed and becomes stateWebView once showPrivacyPolicy adds a WebView.
     * closeMenu switches on it to choose between removing that view and finishing the activity.
     */
    private final int stateWebView = 222;
    private final int stateClosed = 221;
    private int state = stateClosed;

	private TSBannerAdViewEx mAdBannerView;	// 広告 AdMob

    /**
     * Needs the layout set by setContentView, because every findViewById here must find its view.
     * onCreate calls it right after setting the layout.
     */
    private void setupViews(){
        findViewById(R.id.info_menu_close).setOnClickListener(this);
        findViewById(R.id.info_menu_rating).setOnClickListener(this);
        findViewById(R.id.info_menu_shares).setOnClickListener(this);
        findViewById(R.id.info_menu_privacy_policy).setOnClickListener(this);
        findViewById(R.id.info_menu_webs).setOnClickListener(this);
        if (showAds) {
            // The EU entry is made visible and clickable only when the stored consent state is 0.
            // For any other value the code leaves the entry's visibility unchanged and attaches no
            // listener.
            if (ConsentHelper.getConsentState(getApplicationContext()) == 0) {
                findViewById(R.id.info_menu_setting_ad_eu).setVisibility(View.VISIBLE);
                findViewById(R.id.info_menu_setting_ad_eu).setOnClickListener(this);
            }
        }

        // Must be assigned before any privacy-policy tap, because showPrivacyPolicy, closeMenu and
        // onDestroy all add to, remove from or walk this frame.
        contentFrame = findViewById(R.id.info_FrameLayout);

        showVersion();

        // All three default to false, which is also the fallback each getBoolean uses when its key
        // is not stored yet.
        boolean freeRotation = false;
        boolean blurDecOrder = false;
        boolean adVolumeMuted = false;
        // If reading preferences throws, all switches fall back to unchecked.
        try {
            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            freeRotation = sharedPref.getBoolean( getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Light_Widget_PopupMenu_Large), false );
            adVolumeMuted = sharedPref.getBoolean( getString(com.aiming.mdt.R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Query), false );
            blurDecOrder = sharedPref.getBoolean( getString(com.aiming.mdt.R.style.RtlOverlay_Widget_AppCompat_SearchView_MagIcon), false );
        } catch (Exception e) {
        }

        // Each switch is given its stored value before its listener is attached, so this first
        // setChecked fires no callback and writes nothing back to preferences.
        Switch sw = findViewById(R.id.setting_switch_free_rotation );
        sw.setChecked(freeRotation);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setFreeRotation(isChecked);
            }
        });

		sw = findViewById(R.id.setting_switch_blur_dec_order );
        sw.setChecked(blurDecOrder);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setBlurDecOrder(isChecked);
            }
        });

        // Unlike the other two switches, this one uses AdConsentListener, which calls setAdVolume
        // on this activity with the new checked value.
        sw = findViewById(R.id.setting_switch_ad_volume );
        sw.setChecked(adVolumeMuted);
        sw.setOnCheckedChangeListener(new AdConsentListener(this));
    }

    /**
     * Writes the same key that setupViews reads into freeRotation, using an asynchronous apply.
     * Any exception is ignored, which leaves the previously stored value in place.
     */
    private void setFreeRotation(boolean isChecked){
        try{
            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean( getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Light_Widget_PopupMenu_Large), isChecked );
            editor.apply();
        }catch(Exception e){
        }
    }

    /**
     * Writes the same key that setupViews reads into blurDecOrder. As in setFreeRotation, a
     * failure is swallowed without notice.
     */
    private void setBlurDecOrder(boolean isChecked){
        try{
            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean( getString(com.aiming.mdt.R.style.RtlOverlay_Widget_AppCompat_SearchView_MagIcon), isChecked );
            editor.apply();
        }catch(Exception e){
        }
    }

    /**
     * Returns false when startActivity throws, for example when nothing handles the market: URI,
     * and true otherwise. onClick ignores the result.
     */
    private boolean rateApp(){
        try{
            final Uri uri = Uri.parse("market://details?id=" + getPackageName());
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }catch(Exception e){
            return false;
        }
        return true;
    }

    /**
     * If the package lookup throws, versionName stays "" and the version TextView is shown empty.
     */
    private void showVersion(){
        final PackageManager manager = this.getPackageManager();
        String versionName = "";
        try {
            final PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            versionName = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((TextView)findViewById(R.id.info_menu_version)).setText(versionName);
    }

    // to Activity call from AdConsentListener
    final void setAdVolume(boolean isChecked){
    	if( isChecked ){
            MobileAds.setAppVolume(0.0f);
		}else{
            MobileAds.setAppVolume(0.01f);
		}
        try{
            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean( getString(com.aiming.mdt.R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Query), isChecked );
            editor.apply();
        }catch(Exception e){
        }
    }

    /**
     * The shared text is the app-name string followed by "(Android App)", a newline and the store
     * URL built from this package name.
     */
    private void shareApp(){
        final Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() );
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        final String msg = getString(com.aiming.mdt.R.string.app_name) + "(Android App)\n" + uri;
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // When no activity accepts the send intent, the exception is caught and a toast is shown
        // instead.
        try{
            startActivity(intent);
        }catch(Exception e){
            DeviceUtil.showToast(getApplicationContext(), getString(com.aiming.mdt.R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Icon2));
        }
    }

    /**
     * Each call adds a new full-size WebView on top of contentFrame's children. The URL string is
     * chosen by consent state: state 0 selects one resource and any other value selects another.
     */
    private void showPrivacyPolicy(){
        final WebView wv = new WebView(this);
        final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        contentFrame.addView(wv, params);

        if (ConsentHelper.getConsentState(getApplicationContext()) == 0) {
            wv.loadUrl(Uri.parse( getString(com.aiming.mdt.R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Subtitle_Inverse) ).toString());
        } else {
            wv.loadUrl(Uri.parse( getString(com.aiming.mdt.R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Title) ).toString());
        }

        // Set only after the view has been added, so that closeMenu finds a WebView as the last
        // child whenever state is stateWebView.
        state = stateWebView;
    }

    /**
     * Called by the close button and by the back key. From stateWebView it returns to stateClosed
     * without finishing, so a second close is needed to leave the screen.
     */
    private void closeMenu(){

        switch(state){
            case stateClosed: finishWithResult(); break;
            case stateWebView:
                state = stateClosed;
                // Removes the most recently added child, which is the WebView that
                // showPrivacyPolicy added last, and destroys it.
                WebView wv = (WebView) contentFrame.getChildAt(contentFrame.getChildCount()-1);
                contentFrame.removeViewAt(contentFrame.getChildCount()-1);
                wv.destroy();
                break;
            // No other state value is ever assigned, so this branch does nothing.
            default: break;
        }
    }

	/**
	 * Returns RESULT_OK to the caller with an explicit intent naming ATop.
	 */
	private void finishWithResult(){
        setResult( Activity.RESULT_OK, new Intent(this, ATop.class) );
        finish();
	}

	/**
	 * The EU ad-settings entry leads here, and the only action taken is the message dialog from
	 * showErrorDialog.
	 */
	private void showConsentDialog(){
        showErrorDialog();
    }

    /**
     * Builds a single-button dialog in the device-default dialog theme. The button's listener is
     * empty, so tapping it only dismisses the dialog.
     */
    private void showErrorDialog(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));
        alertDialog.setMessage( getString( com.aiming.mdt.R.style.Base_Widget_AppCompat_CompoundButton_RadioButton ) );
        alertDialog.setPositiveButton(getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_Toolbar),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialog.create();
        alertDialog.show();
    }

    /**
     * If the privacy URL string is malformed, the exception is printed and privacyUrl stays null
     * when it is handed to the builder. The form offers the personalized, non-personalized and
     * ad-free options.
     */
    private ConsentForm createConsentForm(){
        URL privacyUrl = null;
        try {
            privacyUrl = new URL( getString( com.aiming.mdt.R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Subtitle_Inverse ) );
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return new ConsentForm.Builder(this, privacyUrl)
            .withListener(new ConsentFormListener() {
                @Override
                public void onConsentFormLoaded() {
                    // Consent form loaded successfully.
                    createConsentForm().show();
                }

                @Override
                public void onConsentFormOpened() {
                    // Consent form was displayed.
                }

                @Override
                public void onConsentFormClosed(
                    ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                    // PERSONALIZED stores consent state 10 and NON_PERSONALIZED stores 11, each
                    // followed by a toast. Any other status clears the stored state and finishes
                    // the activity with RESULT_CANCELED.
                    switch(consentStatus) {
                        case PERSONALIZED:
                            ConsentHelper.setConsentState(getApplicationContext(), 10);
                            showChangedToast();
                            break;

                        case NON_PERSONALIZED:
                            ConsentHelper.setConsentState(getApplicationContext(), 11);
                            showChangedToast();
                            break;

                        default:    // case UNKNOWN
                            ConsentHelper.resetConsentState(getApplicationContext());
                            finishWithCancel();
                            break;
                    }
                }

                @Override
                public void onConsentFormError(String errorDescription) {
                    // Consent form error.
                    showErrorDialog();
                }
            })
            .withPersonalizedAdsOption()
            .withNonPersonalizedAdsOption()
            .withAdFreeOption()
            .build();
    }

	/**
	 * The counterpart of finishWithResult, with RESULT_CANCELED and the same explicit intent
	 * naming ATop.
	 */
	private void finishWithCancel(){
        setResult( Activity.RESULT_CANCELED, new Intent(this, ATop.class) );
        finish();
	}

	private void showChangedToast(){
        DeviceUtil.showToast(getApplicationContext(), "Changed");
	}

    /**
     * The dispatch key is the view id, so only the views that setupViews registered reach any case
     * here.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.info_menu_close:
                closeMenu();
                break;
            case R.id.info_menu_rating:
                rateApp();
                break;
            case R.id.info_menu_shares:
                shareApp();
                break;
            case R.id.info_menu_privacy_policy:
                showPrivacyPolicy();
                break;
            case R.id.info_menu_setting_ad_eu:
                showConsentDialog();
                break;
            case R.id.info_menu_webs:
                // The web link comes from a string resource and is opened with ACTION_VIEW, which
                // lets the system choose the handling app.
                Uri uri = Uri.parse( getString(com.aiming.mdt.R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Subtitle) );
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                break;

            default: break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ainfo);
        setupViews();

        // Runs after setupViews, so the views are in place before the tracker is told about
        // creation.
        LifecycleTracker.onActivityCreated(this);

		// 広告表示領域の取得
		mAdBannerView = this.findViewById( TSResourceUtil.getId(this, "ad_banner_id") );

    }

	@Override
	protected void onDestroy() {
        // Any WebViews still attached to the frame, whether one or several, are destroyed here
        // along with the banner.
        mAdBannerView.onDestroy();
        // Privacy-policy WebViews still on the frame are destroyed with the screen.
        for (int i = 0; i < contentFrame.getChildCount(); i++) {
            if (contentFrame.getChildAt(i) instanceof WebView) ((WebView) contentFrame.getChildAt(i)).destroy();
        }
		super.onDestroy();
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Only the back key is consumed, returning true. Every other key returns false, so the
        // system handles it as usual.
        boolean result = false;
        switch(keyCode){
            case KeyEvent.KEYCODE_BACK:
                closeMenu();
                result = true;
            default: break;
        }
        return result;
    }

    @Override
    protected void onPause(){
        // The tracker and the banner are paused before super.onPause. onResume uses the reverse
        // order, calling super first.
        LifecycleTracker.onActivityPaused(this);

        mAdBannerView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume(){
        super.onResume();

        LifecycleTracker.onActivityResumed(this);
        mAdBannerView.onResume();
    }

}
