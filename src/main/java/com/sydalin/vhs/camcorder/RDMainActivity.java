/*
 * Runs the launch screen: a timed background and logo reveal, a fading-in menu, and buttons that
 * play a click sound and open the camcorder or an import file chooser. At start it resets the
 * stored "premium" flag to false and sets it again only if the billing client reports a "premium"
 * subscription, and it asks for the camera permission. Importing needs storage and audio
 * permissions; once they are granted, the chosen file's extension sends mp4 files to
 * RDTrimmerActivity and jpg, jpeg or png files to RDImportActivity with "Path" and "Type" extras.
 * Each resume empties the cache and the relative video folder.
 */
package com.sydalin.vhs.camcorder;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.facebook.appevents.AppEventsLogger;
import com.sydalin.vhs.camcorder.base.RDBaseActivity;
import com.sydalin.vhs.camcorder.customviews.RDCustomFontTextView;
import com.sydalin.vhs.camcorder.utils.RDPathUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

import pl.droidsonroids.gif.GifImageView;

public class RDMainActivity extends RDBaseActivity implements View.OnClickListener {
    /**
     * Request codes that tell the two permission flows apart in onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 101;
    private static final int REQUEST_STORAGE_PERMISSION = 102;
    /**
     * Request code for the file chooser result.
     */
    private static final int FILE_SELECT_CODE = 0;

    private RDCustomFontTextView camcorderButton, importButton, vaporwaveButton;
    private GifImageView logoGif, backgroundGif;
    /**
     * The logo hides and the menu fades in 2700 ms after onCreate, which is 700 ms after the
     * background appears at SHOW_BACKGROUND_TIME.
     */
    private final int HIDE_LOGO_TIME = 2700;
    private final int SHOW_BACKGROUND_TIME = 2000;
    private LinearLayout menuLayout;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        initViews();
        initListeners();
        hideLogo();
        showBackGround();
        // Runs before any button is tapped, so the premium flag starts as false on each launch
        // until the billing check finishes.
        openPayment();
        // Only the camera is asked for at launch; storage and audio are requested from the import
        // button.
        requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, so cached files are removed each time the menu is
        // shown again.
        clearCaches();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, int[] grantResults) {
        // Other request codes fall through without action.
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION:
                // A camera denial re-requests at once, unless the user chose not to be asked again.
                // An empty result array, from an interrupted request, does nothing.
                if (grantResults.length > 0) {
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED
                            && shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA},
                                REQUEST_CAMERA_PERMISSION);
                    }
                }
                break;
            case REQUEST_STORAGE_PERMISSION:
                if (grantResults.length > 0) {
                    // A single denied entry re-requests all three storage and audio permissions,
                    // unless every denied one is not to be asked again.
                    boolean permissionGranted = true;
                    boolean mayAskAgain = false;
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            permissionGranted = false;
                            mayAskAgain |= shouldShowRequestPermissionRationale(permissions[i]);
                        }
                    }
                    if (!permissionGranted && mayAskAgain) {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
                                REQUEST_STORAGE_PERMISSION);
                    }
                }
                break;
        }
    }

    private void initViews() {
        logoGif = findViewById(R.id.logo_gif);
        backgroundGif = findViewById(R.id.background_gif);
        camcorderButton = findViewById(R.id.camcorder_button);
        importButton = findViewById(R.id.import_button);
        vaporwaveButton = findViewById(R.id.vaporwave_button);
        menuLayout = findViewById(R.id.menu_layout);
    }

    private void initListeners() {
        camcorderButton.setOnClickListener(this);
        importButton.setOnClickListener(this);
        vaporwaveButton.setOnClickListener(this);
    }

    private void hideLogo() {
        // The Handler is created on the main thread here, so the delayed runnable changes views on
        // that thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                logoGif.setVisibility(View.GONE);
                showMenu();
            }
        }, HIDE_LOGO_TIME);
    }

    private void showMenu() {
        menuLayout.setVisibility(View.INVISIBLE);
        // Fades from fully transparent to opaque over 1000 ms on a decelerating curve; fillAfter
        // keeps the final alpha after the animation ends.
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(1000);
        fadeIn.setFillAfter(true);
        menuLayout.startAnimation(fadeIn);
    }

    private void showBackGround() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                backgroundGif.setVisibility(View.VISIBLE);
            }
        }, SHOW_BACKGROUND_TIME);
    }

    /**
     * Acts only when both the relative video folder and the cache folder exist; both are emptied
     * but kept. An IOException is printed, and if the cache cleaning fails the video folder is not
     * cleaned.
     */
    private void clearCaches() {
        if (new File(RDPathUtil.getInternalRelativeVideoFilePath(getApplicationContext())).exists()) {
            if (getCacheDir().exists()) {
                try {
                    FileUtils.cleanDirectory(getCacheDir());
                    FileUtils.cleanDirectory(new File(RDPathUtil.getInternalRelativeVideoFilePath(getApplicationContext())));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Resets "premium" to false with a synchronous commit, then connects the billing client. The
     * flag returns to true only when setup answers OK and a purchase with SKU "premium" is found.
     * Setup finishes asynchronously, so screens opened before then read false.
     */
    private void openPayment() {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("premium", false);
        editor.commit();

        final BillingClient mBillingClient;
        final PurchasesUpdatedListener mPurchasesUpdatedListener;

        mPurchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {

            }
        };

        mBillingClient = BillingClient.newBuilder(this)
                .setListener(mPurchasesUpdatedListener)
                .build();

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    // Only subscriptions are queried, not one-time products.
                    Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    List<Purchase> purchasesList = purchasesResult.getPurchasesList();
                    for (Purchase purchase : purchasesList) {
                        if (purchase.getSku().equals("premium")) {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean("premium", true);
                            editor.commit();
                        }
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void deleteHiddenFiles() {
        try {
            FileUtils.cleanDirectory(new File(Environment.getExternalStorageDirectory() + "/DCIM/HiddenFolder"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * ACTION_GET_CONTENT with the image type plus EXTRA_MIME_TYPES lets pickers that honour the
     * extra offer both images and videos; CATEGORY_OPENABLE limits results to files that can be
     * opened as a stream.
     */
    private void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(Intent.createChooser(intent, "Select a File to Import"), FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Please install a File Manager.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from the chooser is handled; a canceled pick goes straight to the base
        // class call.
        switch (requestCode) {
            case FILE_SELECT_CODE:
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    // Resolves the URI to a file path; null means it could not be resolved and
                    // gives the same message as an unsupported extension.
                    String filePath = RDPathUtil.getPath(this, uri);
                    if (filePath != null) {
                        // the characters after the last dot, in lower case
                        String format = filePath.substring(filePath.lastIndexOf(".") + 1)
                                .toLowerCase(Locale.US);
                        // Examples: "clip.MP4" gives "mp4", and "photo.jpeg" gives "jpeg". With no
                        // dot, lastIndexOf is -1, so the whole path is used and rejected.
                        if (format.equals("mp4")) {
                            Intent intent = new Intent(this, RDTrimmerActivity.class);
                            // Videos receive the resolved file path, and the URI is resolved a
                            // second time for it.
                            intent.putExtra("Path", RDPathUtil.getPath(this, data.getData()));
                            intent.putExtra("Type", "video");

                            AppEventsLogger logger = AppEventsLogger.newLogger(getApplicationContext());
                            logger.logEvent("Uploading video");

                            startActivity(intent);
                        } else if (format.equals("jpg") || format.equals("jpeg") || format.equals("png")) {
                            Intent intent = new Intent(this, RDImportActivity.class);
                            // Images receive the raw URI string, not the resolved path; a content
                            // URI then takes the setVideoPath branch in RDImportActivity.
                            intent.putExtra("Path", uri.toString());
                            intent.putExtra("Type", "image");

                            AppEventsLogger logger = AppEventsLogger.newLogger(getApplicationContext());
                            logger.logEvent("Uploading picture");

                            startActivity(intent);
                        } else {
                            Toast.makeText(this, "Unknown media format", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, "Unknown media format", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // A new player is created and started on every click, before the button is dispatched. It
        // is released when the sound has played.
        MediaPlayer clickSound = MediaPlayer.create(this, R.raw.click_button);
        clickSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        clickSound.start();
        switch (view.getId()) {
            case R.id.camcorder_button:
                Intent intent = new Intent(this, RDCamcorderActivity.class);
                startActivity(intent);

                AppEventsLogger logger = AppEventsLogger.newLogger(getApplicationContext());
                logger.logEvent("Opening Camcorder");

                break;

            case R.id.import_button:
                // All three permissions must be granted. If any is missing they are requested and
                // the chooser is not opened, and onRequestPermissionsResult does not open it
                // either, so the user has to tap Import again after granting.
                int writePermission = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                int readPermission = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE);
                int recordPermission = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.RECORD_AUDIO);
                boolean permissionGranted =
                        writePermission == PackageManager.PERMISSION_GRANTED
                                && readPermission == PackageManager.PERMISSION_GRANTED
                                && recordPermission == PackageManager.PERMISSION_GRANTED;

                if (!permissionGranted) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, REQUEST_STORAGE_PERMISSION);
                } else {
                    AppEventsLogger logger2 = AppEventsLogger.newLogger(getApplicationContext());
                    logger2.logEvent("Opening Import");

                    showFileChooser();
                }

        }
    }
}
