/*
 * Entry screen that starts the ad and update helpers, measures the display and writes screen sizes
 * to default shared preferences, reads an incoming image URI from the launching intent and checks
 * storage write permission. It then asks the consent library for the user's consent state; every
 * resolved or failed consent outcome ends in checkPermissionAndProceed. That method either
 * requests write permission or, with permission and an incoming image, saves the URI and opens the
 * crop screen. The edit buttons make the same crop-or-grid choice, but only while the permission
 * overlay (split_action_bar) is hidden. The permission and settings callbacks switch two overlay
 * views and re-request permission, all sharing hasStoragePermission and hasInputImage.
 */
package jp.dv.ehtqeexqh.hvvjlwn.mfk.icgxs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.ads.sdk.core.AdController;
import com.ads.sdk.core.Utils.AdLifecycleUtil;
import com.ads.sdk.core.Utils.TSResourceUtil;
import com.ads.sdk.core.Utils.UpdateUtil;
import com.ads.sdk.core.Views.TSBannerAdViewEx;
import com.blur.it.photo.editor.R;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.MalformedURLException;
import java.net.URL;

public class ATop extends Activity implements View.OnClickListener{

    /**
     * Looked up in onCreate; onResume, onPause and onDestroy call it directly, so it must be found
     * before those run.
     */
    private TSBannerAdViewEx mAdBannerView;

    /**
     * Pixel sizes filled by measureScreen; contentHeight is the screen height minus the top,
     * bottom and banner dimensions.
     */
    private float screenWidth;
    private float screenHeight;
    private float contentHeight;

    final private boolean useDefaultSize    = true;
    final private boolean debugFlagOff      = false;


    /**
     * saveScreenSettings runs in onCreate and stores whatever this holds at that moment; the
     * assignment in onClick is not written back to preferences.
     */
    private boolean useFullSize = useDefaultSize;
    /**
     * Set from loadInputUri; decides whether the next screen is the crop screen (true) or the
     * image grid (false).
     */
    private boolean hasInputImage = false;
    /**
     * Cached permission state read by checkPermissionAndProceed; refreshed on clicks, permission
     * results and returns from settings.
     */
    private boolean hasStoragePermission = false;
    /**
     * Request code for the system app-settings screen, matched in onActivityResult.
     */
    private final int permissionSettingsRequestCode = 2222;

    /**
     * Set by loadInputUri and written to preferences by openCrop.
     */
    private Uri sourceUri;

    private ConsentForm consentForm;
    boolean isEeaOrUnknown = true;

    /**
     * When true, setupConsent registers test devices and forces the EEA debug geography before the
     * consent lookup.
     */
    boolean debugConsent = debugFlagOff;

    /**
     * Order matters: measureScreen fills the fields saveScreenSettings reads, and permission and
     * input URI are computed before setupConsent, whose callbacks use them through
     * checkPermissionAndProceed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_atop);

        AdLifecycleUtil.initForSplash(ATop.this);
        AdController.getInstance().init(ATop.this);
        AdController.getInstance().load(ATop.this);

        mAdBannerView = findViewById(TSResourceUtil.getId(this, "ad_banner_id"));
        UpdateUtil.checkUpdate(this);


        AdLifecycleUtil.attach(ATop.this);
        AdLifecycleUtil.prepare(ATop.this);

        measureScreen();
        saveScreenSettings();

        // Before Android 6.0 there are no runtime permissions; the install-time grant is taken as
        // held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            hasStoragePermission = hasWritePermission();

        } else {

            hasStoragePermission = true;
        }

        hasInputImage = loadInputUri();

        setupClickListeners();

        setupConsent();
        initAds();
    }

    /**
     * The three permission-overlay buttons are handled first; the edit and info buttons act only
     * if the overlay is hidden after that.
     */
    @Override
    public void onClick(View v) {

        int id = v.getId();

        switch (id) {
            // Hiding the overlay here lets the gate below pass; on Android 6.0+ the permission is
            // requested again if still missing.
            case R.id.permission_back_btn:

                findViewById(com.aiming.mdt.R.id.split_action_bar).setVisibility(View.GONE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    hasStoragePermission = hasWritePermission();

                    if(hasStoragePermission == false)
                    {
                        requestStoragePermission();
                    }
                }

                break;
            case R.id.permission_setting_btn:

                openAppSettings();

                break;
            case R.id.permission_finish_btn:

                finish();

                break;
        }
        // Gate: while the permission overlay is visible, edit and info taps do nothing.
        if (findViewById(com.aiming.mdt.R.id.split_action_bar).getVisibility() == View.GONE) {

            switch (id) {

                case R.id.top_txt_edit_full:
                case R.id.top_toedit_full:

                    useFullSize = true;

                    // Rechecked on every tap rather than trusting the cached field, since
                    // permission can change while this screen is open.
                    hasStoragePermission = hasWritePermission();

                    if (hasStoragePermission)
                        openNextScreen(hasInputImage);
                    else
                        requestStoragePermission();

                    break;

                case R.id.top_info:
                case R.id.top_img_info:

                    // The result is handled in onActivityResult under 10003; any result other than
                    // RESULT_OK finishes this screen.
                    startActivityForResult(new Intent(ATop.this, AInfo.class), 10003);

                    break;
            }
        }
    }
    @Override
    public void onBackPressed(){
        super.onBackPressed();
        AdController.getInstance().onBackPressed(ATop.this);
    }

    /**
     * Every listed view routes to onClick; each id must exist in the layout, since findViewById
     * returns null for a missing view and the call would throw.
     */
    private void setupClickListeners() {

        findViewById(R.id.top_info).setOnClickListener(this);
        findViewById(R.id.top_img_info).setOnClickListener(this);
        findViewById(R.id.top_toedit_full).setOnClickListener(this);
        findViewById(R.id.top_txt_edit_full).setOnClickListener(this);
        findViewById(R.id.permission_back_btn).setOnClickListener(this);
        findViewById(R.id.permission_setting_btn).setOnClickListener(this);
        findViewById(R.id.permission_finish_btn).setOnClickListener(this);
    }


    /**
     * Stores the URI's string form under a key from resources;
     * ImageDetailActivity.saveCurrentImageToPrefs writes the same key. Any exception, including
     * from a null uri, is swallowed and leaves the earlier value in place.
     */
    private void saveUriToPrefs(Uri uri) {

        try {

            SharedPreferences.Editor preferences =
                    PreferenceManager.getDefaultSharedPreferences(this).edit();

            Resources resources = getResources();

            preferences.putString(
                    resources.getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Inverse),
                    uri.toString()
            );

            preferences.apply();

        } catch (Exception e) {

        }
    }

    /**
     * Both targets finish this activity after starting the next one.
     */
    private void openNextScreen(boolean hasInputImage) {

            if (hasInputImage)
                openCrop();
            else
                openGrid();

    }

    /**
     * Display.getSize is tried first; if it throws, the older getWidth and getHeight give the same
     * pixel sizes.
     */
    private void measureScreen() {

        try {

            WindowManager wm = getWindowManager();
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            this.screenWidth = size.x;
            this.screenHeight = size.y;

        } catch (Exception e) {

            WindowManager w = getWindowManager();
            Display d = w.getDefaultDisplay();
            this.screenWidth = d.getWidth();
            this.screenHeight = d.getHeight();
        }


        try {
            Resources resources = getResources();

            float top =        resources.getDimension(R.dimen.top);
            float bottom =     resources.getDimension(R.dimen.bottom);
            float ad_height =  resources.getDimension(R.dimen.ad_banner_height);

            // getDimension returns pixels; e.g. height 1920 with top 56, bottom 48 and banner 50
            // gives 1920 - 154 = 1766. If a dimension is missing, contentHeight keeps its earlier
            // value, 0 on first run.
            this.contentHeight = screenHeight - (top + bottom + ad_height);

        } catch (Resources.NotFoundException e) {

            e.getMessage();
        }
    }

    // store pixel values for each dimension
    @SuppressLint("NewApi")
    private void saveScreenSettings(){

        float actualWidth;
        float actualHeight;

        Resources resources = getResources();

        try {

            // Full size uses the whole width and content height; otherwise a square whose side is
            // the smaller of the two, e.g. width 1080 and content height 1766 give 1080 x 1080.
            if (useFullSize) {

                actualWidth = screenWidth;
                actualHeight = contentHeight;

            } else if (screenWidth <= contentHeight) {

                actualWidth = actualHeight = screenWidth;

            } else {

                actualWidth = actualHeight = contentHeight;
            }

        } catch (Exception e) {

            actualWidth = 500;
            actualHeight = 600;
        }

        // The casts truncate toward zero, so 1765.9 is stored as 1765. Any failure while writing
        // is swallowed, and nothing is stored.
        try {
            SharedPreferences.Editor preferences =
                    PreferenceManager.getDefaultSharedPreferences(this).edit();

            preferences.putInt(
                    resources.getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Display2),
                    (int)screenWidth
            );

            preferences.putInt(
                    resources.getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Display1),
                    (int)screenHeight
            );

            preferences.putInt(
                    resources.getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Light_Widget_PopupMenu_Small),
                    (int)contentHeight
            );

            preferences.putInt(
                    resources.getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Subhead),
                    (int)actualWidth
            );

            preferences.putInt(
                    resources.getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Small_Inverse),
                    (int)actualHeight
            );

            preferences.putBoolean(
                    resources.getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_AutoCompleteTextView),
                    useFullSize
            );

            preferences.putString(
                resources.getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_CompoundButton_Switch),
                DeviceUtil.getDeviceId(this)
            );

            preferences.apply();

        } catch (Exception e) {

        }
    }

    /**
     * Tries the EXTRA_STREAM extra used by share intents first, then the intent data; a plain
     * launch with neither returns false.
     */
    private boolean loadInputUri() {

        sourceUri = null;

        try {

            // With no extras or no stream extra, a null dereference throws here and is caught,
            // leaving sourceUri null so the data fallback runs.
            sourceUri = Uri.parse(getIntent().getExtras().get(Intent.EXTRA_STREAM).toString());

        } catch (NullPointerException npE) {

            npE.printStackTrace();

        } catch (Exception e) {

            e.printStackTrace();
        }

        if (sourceUri == null) {

            try {

                sourceUri = getIntent().getData();

            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        return (sourceUri != null);
    }

    /**
     * The URI is saved before the crop screen starts; finishing means back from the crop screen
     * does not return here.
     */
    private void openCrop() {

        saveUriToPrefs(sourceUri);

        Intent intent = new Intent(ATop.this, ACrop.class);
        startActivity(intent);
        finish();
    }

    private void openGrid() {
        Intent intent = new Intent(ATop.this, ImageGridActivity.class);
        startActivity(intent);
        finish();
    }

    private boolean hasWritePermission() {
        int permissionState = ContextCompat.checkSelfPermission(ATop.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return (permissionState == PackageManager.PERMISSION_GRANTED);
    }


    /**
     * The request uses code 1003 either way; the answer arrives in onRequestPermissionsResult.
     */
    private void requestStoragePermission() {

        final String storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        boolean shouldRequest = ActivityCompat.shouldShowRequestPermissionRationale(this, storagePermission);

        if (shouldRequest) {

            ActivityCompat.requestPermissions(this, new String[]{storagePermission}, 1003);

        } else {

            ActivityCompat.requestPermissions(this, new String[]{storagePermission}, 1003);
        }
    }

    /**
     * Opens this package's system details page; returning from it arrives in onActivityResult
     * under permissionSettingsRequestCode.
     */
    private void openAppSettings() {

        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);

        intent.setData(uri);

        // to return result into this activity
        startActivityForResult(intent,
                permissionSettingsRequestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case 10003:
                // Any result from the info screen other than RESULT_OK, including back, closes
                // this screen.
                if(resultCode != RESULT_OK){
                    finish();
                }
                break;
            // On return from settings the permission is checked again and re-requested if still
            // missing.
            case permissionSettingsRequestCode:

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    hasStoragePermission = hasWritePermission();

                    if (hasStoragePermission == false)
                        requestStoragePermission();
                }

                // Hides the overlay that onRequestPermissionsResult shows when the system will no
                // longer show a rationale.
                findViewById(com.aiming.mdt.R.id.src_over).setVisibility(View.GONE);

                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {

        // An empty result array, as when the request is interrupted, changes nothing.
        if (grantResults.length > 0) {

            switch (requestCode) {

                case 1003:

                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        findViewById(com.aiming.mdt.R.id.split_action_bar).setVisibility(View.GONE);

                        hasStoragePermission = true;

                        // With permission but no incoming image, this screen stays open until an
                        // edit button is tapped.
                        if (hasInputImage) {

                            openCrop();
                        }

                    } else {

                        // After a denial, true means the permission may be asked again, so the
                        // retry overlay with back, settings and finish buttons is shown; false
                        // means the user chose not to be asked again, so the src_over overlay is
                        // shown instead.
                        boolean show = ActivityCompat.shouldShowRequestPermissionRationale
                                (this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                        if (show) {
                            findViewById(com.aiming.mdt.R.id.split_action_bar).setVisibility(View.VISIBLE);
                        } else{
                            findViewById(com.aiming.mdt.R.id.src_over).setVisibility(View.VISIBLE);
                        }
                    }

                    // Confirms the real grant state and shows the retry overlay again if it is not
                    // held.
                    if (hasStoragePermission) {

                        boolean writeGranted = (ContextCompat.checkSelfPermission(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

                        if (writeGranted == false) {

                            findViewById(com.aiming.mdt.R.id.split_action_bar).setVisibility(View.VISIBLE);
                            hasStoragePermission = false;
                        }
                    }

                    break;

            }
        }
    }
    /**
     * The consent lookup is asynchronous; exactly one of the two listener methods later runs and
     * leads on to the permission step or the consent form.
     */
    private void setupConsent() {

        // add testing devices to get test ads and for debugging

        if (debugConsent) {

            ConsentInformation.getInstance(getApplicationContext())
                    .addTestDevice("BAA66F9CEB55B37E279028632827F880");

            ConsentInformation.getInstance(getApplicationContext())
                    .addTestDevice("75A11F4ADF876FD3ADDF4C26B2AF9F72");

            ConsentInformation.getInstance(getApplicationContext())
                    .addTestDevice("008A3AC39B7DC46A48CEAA1C3C441B33");

            ConsentInformation.getInstance(getApplicationContext())
                    .addTestDevice("99C3CC4B955E0B31901FFE8EF960080D");

            ConsentInformation.getInstance(getApplicationContext())
                    .addTestDevice("16A450239C9881749638B76E06E057B6");

            ConsentInformation.getInstance(getApplicationContext())
                    .addTestDevice("B4B9E02D044D4E48AF9DA1D9E6CDF4B5");

            ConsentInformation.getInstance(getApplicationContext())
                    .addTestDevice("B8B7CC443D3A98FF95713CD27731E9DF");

            ConsentInformation.getInstance(getApplicationContext())
                    .addTestDevice("484498AFFF7A08A464A6A8ED4ACFE4CD");

            ConsentInformation.getInstance(getApplicationContext())
                    .addTestDevice("AAAD8BCE2BEC6446B645688CCA4EE6BB");

            ConsentInformation.getInstance(getApplicationContext())
                    .setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        }
        String[] publisherIds = {"pub-0000000000000000"};

        ConsentInformation.getInstance(getApplicationContext())
                .requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
                    // Inside the EEA or with unknown location, analytics is turned off and a
                    // stored choice (10 personalized, 11 non-personalized) is recorded before
                    // proceeding; an unset choice shows the form. Outside the EEA, consent is
                    // recorded as personalized, analytics is turned on and the flow proceeds. The
                    // update-failed flag is cleared in every case.
                    @Override
                    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                        // User's consent status successfully updated.

                        isEeaOrUnknown = ConsentInformation.getInstance(
                                getApplicationContext()).isRequestLocationInEeaOrUnknown();

                        if (isEeaOrUnknown) {

                            // set flag that user is in the EEA or the location is unknown
                            ConsentHelper.setRegionFlag(getApplicationContext(), 0);

                            FirebaseAnalytics.getInstance(getApplicationContext())
                                    .setAnalyticsCollectionEnabled(false);

                            switch (consentStatus) {

                                case PERSONALIZED:

                                    // user has already set consent, set flag for how consent was given
                                    ConsentHelper.setConsentType(getApplicationContext(), 10);
                                    onConsentResolved();

                                    break;

                                case NON_PERSONALIZED:

                                    // user has already set consent, set flag for how consent was given
                                    ConsentHelper.setConsentType(getApplicationContext(), 11);
                                    onConsentResolved();

                                    break;

                                // in this case, user has not yet set consent
                                default:

                                    // The field is assigned before load() because
                                    // onConsentFormLoaded shows the form through this field.
                                    consentForm = buildConsentForm();
                                    consentForm.load(); // will call onConsentFormLoaded
                                    break;
                            }

                        } else {

                            // set flag that user is NOT in the EEA
                            ConsentHelper.setRegionFlag(getApplicationContext(), 1);

                            // set consent as personalized by default
                            ConsentHelper.setConsentType(getApplicationContext(), 10);

                            FirebaseAnalytics.getInstance(getApplicationContext())
                                    .setAnalyticsCollectionEnabled(true);

                            onConsentResolved();
                        }

                        ConsentHelper.setUpdateFailed(getApplicationContext(), false);
                    }

                    // On failure the update-failed flag is set and the permission step runs
                    // without a consent choice; analytics collection is left unchanged.
                    @Override
                    public void onFailedToUpdateConsentInfo(String errorDescription) {
                        // User's consent status failed to update.

                        ConsentHelper.setUpdateFailed(getApplicationContext(), true);

                        checkPermissionAndProceed();
                    }
                });
    }

    /**
     * The privacy URL comes from a string resource; if it is malformed, null is passed to the
     * builder.
     */
    private ConsentForm buildConsentForm() {

        URL privacyUrl = null;

        try {

            privacyUrl = new URL(getString(com.aiming.mdt.R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Subtitle_Inverse));

        } catch (MalformedURLException e) {

            e.printStackTrace();
        }

        return new ConsentForm.Builder(this, privacyUrl)

                .withListener(new ConsentFormListener() {

                    @Override
                    public void onConsentFormLoaded() {
                        consentForm.show();
                    }

                    @Override
                    public void onConsentFormOpened() {

                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus,
                                                    java.lang.Boolean userPrefersAdFree) {

                        // A personalized or non-personalized choice is recorded and the flow
                        // proceeds; any other status closes this screen.
                        switch (consentStatus) {

                            case PERSONALIZED:

                                // user has already set consent, set flag for how consent was given
                                ConsentHelper.setConsentType(getApplicationContext(), 10);
                                onConsentResolved();

                                break;

                            case NON_PERSONALIZED:

                                // user has already set consent, set flag for how consent was given
                                ConsentHelper.setConsentType(getApplicationContext(), 11);
                                onConsentResolved();

                                break;

                            default:

                                closeActivity();
                                break;
                        }
                    }

                    // A form error also closes this screen, so no path continues without a
                    // recorded consent choice.
                    @Override
                    public void onConsentFormError(String errorDescription) {

                        closeActivity();
                    }
                })

                .withNonPersonalizedAdsOption()
                .withPersonalizedAdsOption()
                .withAdFreeOption()
                .build();
    }

    private void closeActivity() {

        finish();
    }

    // consent resolved do other required actions
    private void onConsentResolved() {

        // Each resolved consent path, from the info update or from the form, comes through here.
        checkPermissionAndProceed();
    }

    // check Write permission and requests if not granted
    private void checkPermissionAndProceed() {

        // Uses the cached flag set in onCreate or by later checks, not a fresh permission query.
        if (! hasStoragePermission) {

            requestStoragePermission();

        } else if (hasStoragePermission && hasInputImage) {

            openCrop();
        }

        // there is third case also but here it is not handled
        // i.e. when hasStoragePermission == true && !hasInputImage
    }

    /**
     * Reads a mute flag (false when absent), initializes the ads library with an app id from
     * resources and sets the ad volume; any exception is swallowed.
     */
    private void initAds() {

        boolean adVolumeMuted = false;

        try {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            adVolumeMuted = prefs.getBoolean(getString(com.aiming.mdt.R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Query), false);

        } catch (Exception e) {

            // shared preference value doesn't exist so no volume muted
        }

        try {
            MobileAds.initialize(getApplicationContext(), getString(com.aiming.mdt.R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse));

            if (adVolumeMuted) {

                // 0.0 to mute ads
                MobileAds.setAppVolume(0.0f);

            } else {

                // App volume ranges from 0 to 1, so 0.01 plays ads at one percent rather than
                // muting them.
                MobileAds.setAppVolume(0.01f);
            }

        } catch (Exception e) {

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    /**
     * super runs first on resume; onPause reverses the order, pausing the banner and the ad helper
     * before super.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AdLifecycleUtil.onResume(this);
        mAdBannerView.onResume();
    }

    @Override
    protected void onPause() {
        mAdBannerView.onPause();
        AdLifecycleUtil.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mAdBannerView.onDestroy();
        super.onDestroy();

    }

}
