/*
 * Runs a full-screen camera screen that draws the camera preview through a CameraRenderer onto a
 * TextureView, while a headless CameraFragment drives the camera itself. onCreate connects
 * RDCameraService to the listener fields below and binds the buttons. onResume adds the fragment,
 * checks permissions and then calls setReady, either at once or when the surface becomes
 * available. The renderer then calls onRendererReady, which hands the preview texture to the
 * fragment and opens the camera. Stopping a recording shuts the renderer down with mRestartCamera
 * set, so onRendererFinished builds a new one, and every button tap disables all buttons for one
 * second.
 */
package com.sydalin.vhs.camcorder.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.privazo.shadercam.fragments.CameraFragment;
import com.privazo.shadercam.fragments.PermissionsHelper;
import com.privazo.shadercam.gl.CameraRenderer;
import com.sydalin.vhs.camcorder.interfaces.RDCameraCaptureSessionListener;
import com.privazo.shadercam.interfaces.RDCameraChangeListener;
import com.privazo.shadercam.interfaces.RDCameraTorchListener;
import com.privazo.shadercam.utils.ShaderUtils;
import com.facebook.appevents.AppEventsLogger;
import com.sydalin.vhs.camcorder.R;
import com.sydalin.vhs.camcorder.RDSettingsActivity;
import com.sydalin.vhs.camcorder.camera.RDCameraService;
import com.sydalin.vhs.camcorder.customviews.RDCustomFontTextView;
import com.sydalin.vhs.camcorder.interfaces.RDChangeButtonStatesListener;
import com.sydalin.vhs.camcorder.interfaces.RDMakePhotoCallback;
import com.sydalin.vhs.camcorder.interfaces.RDTimerViewInteraction;
import com.sydalin.vhs.camcorder.interfaces.RDZoomListener;
import com.sydalin.vhs.camcorder.utils.RDPathUtil;
import com.sydalin.vhs.camcorder.views.RDTimerView;

import java.io.File;

public class RDSimpleShaderActivity extends FragmentActivity implements CameraRenderer.OnRendererReadyListener, PermissionsHelper.PermissionsListener, View.OnClickListener {


    /**
     * Tag under which the headless camera fragment is registered; setupCameraFragment checks it to
     * avoid adding a second copy.
     */
    private static final String TAG_CAMERA_FRAGMENT = "tag_camera_frag";

    @BindView(R.id.right_c_button)
    ImageButton mRightFilterBtn;

    @BindView(R.id.zoom_in_button)
    ImageButton mZoomInBtn;

    @BindView(R.id.left_c_button)
    ImageButton mLeftFilterBtn;

    @BindView(R.id.zoom_out_button)
    ImageButton mZoomOutBtn;

    @BindView(R.id.rec_button)
    ImageButton mRecordBtn;

    @BindView(R.id.change_cam_button)
    ImageButton mChangeCamBtn;

    @BindView(R.id.photo_button)
    ImageButton mPhotoBtn;

    @BindView(R.id.home_button)
    ImageButton mHomeBtn;

    @BindView(R.id.settings_button)
    ImageButton mSettingsBtn;

    @BindView(R.id.temp_button)
    ImageButton mTempBtn;

    @BindView(R.id.flash_button)
    ImageButton mFlashBtn;

    /**
     * Set by shutdownCamera and read by onRendererFinished to decide whether a new renderer is
     * built once the old render thread has finished.
     */
    private boolean mRestartCamera = false;
    /**
     * Gates onResume and shutdownCamera on devices where PermissionsHelper.isMorHigher() is true;
     * elsewhere it is never consulted.
     */
    private boolean mPermissionsSatisfied = false;
    private PermissionsHelper mPermissionsHelper;
    private CameraRenderer mRenderer;
    private CameraFragment mCameraFragment;

    @BindView(R.id.texture)
    TextureView mTextureView;


    @BindView(R.id.record_video_timer)
    RDCustomFontTextView recordTimerView;

    private RDCameraService cameraService;
    /**
     * Flash state as this activity last requested it; onClick flips it on each flash tap and
     * resets it to false when the camera is switched.
     */
    private boolean flashLightStatus;
    private RDTimerView timerView;

    /**
     * Created on the first recording only and reused afterwards, so stopObserver must allow it to
     * be null.
     */
    private MyFileObserver fileObserver;
    /**
     * Given to cameraService, which calls onMakePhoto when a photo is requested; the shot uses the
     * last rotation passed to changeCameraRotation, 90 by default. Results arrive through
     * makePhotoCallbackForFragment instead, so the other two methods are empty.
     */
    private RDMakePhotoCallback makePhotoCallback = new RDMakePhotoCallback() {
        @Override
        public void onMakePhoto() {
            try {
                if (mCameraFragment != null) {
                    mCameraFragment.takePicture(currentRotation);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPhotoSaved(String photoPath) {

        }

        @Override
        public void onPhotoError(String err) {

        }
    };

    /**
     * Lets cameraService read the zoom limit from the fragment. This needs mCameraFragment to
     * exist, which is only true after the first onResume.
     */
    private RDZoomListener zoomListener = new RDZoomListener() {
        @Override
        public float needMaxZoomLevel() {
            return mCameraFragment.getMaximumZoomLevel();
        }

        @Override
        public void onZoom(float val, float delta) {

        }
    };

    /**
     * Applies each zoom level that cameraService computes to the fragment, then updates the zoom
     * button images. Errors such as a missing fragment are printed and the event is dropped.
     */
    RDChangeButtonStatesListener changeButtonStatesListener = new RDChangeButtonStatesListener() {
        @Override
        public void onZoomButtonChanged(int action, View v, float zoomLevel) {
            try {
                mCameraFragment.setZoom(zoomLevel);
                setZoomButtonBackground(action, v, zoomLevel);
            } catch (NullPointerException | IllegalStateException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onSplashButtonChanged(int viewId) {
        }
    };

    /**
     * Created while the activity is constructed on the main thread, so the delayed runnable also
     * runs there and may touch views.
     */
    private Handler handler = new Handler();
    /**
     * Restores every button listener that onClick removed.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            setOnClickListeners();
        }
    };

    /**
     * Passes every touch event to cameraService.zoom and returns true so the button keeps getting
     * the move and release events of the gesture.
     */
    @SuppressLint("ClickableViewAccessibility")
    View.OnTouchListener zoomTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            cameraService.zoom(event, v);
            return true;
        }
    };

    RDCameraTorchListener cameraTorchListener = new RDCameraTorchListener() {
        @Override
        public void onSwitchTorch(boolean state) {
            mCameraFragment.switchTorch(state);
        }
    };
    /**
     * Value -1 means no orientation has been recorded yet.
     */
    private int oldSensorOrientation = -1;
    /**
     * Rotation in degrees used for photos and for the recorder; it starts at 90 until
     * changeCameraRotation is called.
     */
    private int currentRotation = 90;
    /**
     * Receives the fragment's photo results, which may arrive off the UI thread, so both methods
     * move to it with runOnUiThread. A saved photo only leads to startResultActivity(true), which
     * stops the file observer; an error message is shown as a toast.
     */
    RDMakePhotoCallback makePhotoCallbackForFragment = new RDMakePhotoCallback() {
        @Override
        public void onPhotoSaved(String photoPath) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startResultActivity(true);
                }
            });

        }

        @Override
        public void onPhotoError(final String err) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(RDSimpleShaderActivity.this, err, Toast.LENGTH_SHORT).show();
                }
            });

        }

        @Override
        public void onMakePhoto() {

        }
    };


    RDCameraCaptureSessionListener cameraCaptureSessionListener = new RDCameraCaptureSessionListener() {
        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession session) {

        }

        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                       @NonNull CaptureRequest request,
                                       @NonNull TotalCaptureResult result,
                                       File mFile) {
        }
    };
    /**
     * Called by cameraService to make the fragment switch to the other camera.
     */
    RDCameraChangeListener cameraChangeListener = new RDCameraChangeListener() {
        @Override
        public void onSwitchCamera() {
            mCameraFragment.swapCamera();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title and full-screen flags are set before setContentView, because Android rejects
        // requestWindowFeature once content has been added.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camcorder);
        initViews();
        cameraService = new RDCameraService(this, getApplicationContext());
        cameraService.setTorchListener(cameraTorchListener);
        cameraService.setCameraChangeListener(cameraChangeListener);
        cameraService.setRDChangeButtonStatesListener(changeButtonStatesListener);
        cameraService.setRDChangeZoomListener(zoomListener);
        cameraService.setRDMakePhotoCallback(makePhotoCallback);
        timerView = new RDTimerView(timerViewInteraction);
        // Binding must come before setOnClickListeners, because initViews fills only four of the
        // buttons and the rest stay null until ButterKnife sets them.
        ButterKnife.bind(this);
        setOnClickListeners();
        // mPermissionsHelper is only created here, and onResume uses it under the same condition,
        // so the two checks must stay matched.
        if (PermissionsHelper.isMorHigher())
            setupPermissions();
    }


    private void initViews() {
        mRightFilterBtn = findViewById(R.id.right_c_button);
        mZoomInBtn = findViewById(R.id.zoom_in_button);
        mZoomOutBtn = findViewById(R.id.zoom_out_button);
        mLeftFilterBtn = findViewById(R.id.left_c_button);
    }

    /**
     * Does nothing beyond stopping the folder observer, both after a photo is saved and when a
     * recorded file is closed.
     */
    public void startResultActivity(boolean isPhoto) {
        stopObserver();
    }

    private void setupPermissions() {
        // Asks for camera, audio and storage permissions; the result comes back through
        // onPermissionsSatisfied or onPermissionsFailed.
        mPermissionsHelper = PermissionsHelper.attach(this);
        mPermissionsHelper.setRequestedPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void setupCameraFragment() {
        // onResume calls this every time; an attached fragment is kept so the camera is not
        // rebuilt without need.
        if (mCameraFragment != null && mCameraFragment.isAdded()) {
            return;
        }
        mCameraFragment = CameraFragment.getInstance();
        mCameraFragment.setCameraToUse(0);
        mCameraFragment.setTextureView(mTextureView);
        mCameraFragment.setCameraCaptureSessionListener(cameraCaptureSessionListener);
        mCameraFragment.setMakePhotoCallback(makePhotoCallbackForFragment);
        // If a fragment with this tag is still registered, the new instance is set up but no
        // transaction is made.
        if (getSupportFragmentManager().findFragmentByTag(TAG_CAMERA_FRAGMENT) == null) {
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            if (!mCameraFragment.isAdded()) {
                t.add(mCameraFragment, TAG_CAMERA_FRAGMENT);
            }
            t.commit();
        }
    }

    /**
     * Records the new rotation, restarts the camera for it and, if a renderer exists, passes it on
     * together with the current recording state. The older value is used only for logging: for
     * example, a first call with 270 replaces -1 with 270, and a later call with 90 logs the
     * change and stores 90. The restart happens in every case, so mCameraFragment must not be null
     * here.
     */
    public void changeCameraRotation(int currentSensorOrientation) {
        currentRotation = currentSensorOrientation;
        if (oldSensorOrientation != -1) {
            if (oldSensorOrientation != currentSensorOrientation) {
                Log.i("CameraFragment_", "RDSimpleShaderActivity changeCameraRotation oldSensorOrientation = " + oldSensorOrientation + "; currentSensorOrientation = " + currentSensorOrientation);
                oldSensorOrientation = currentSensorOrientation;
                Log.i("CameraFragment_", "RDSimpleShaderActivity changeCameraRotation Set oldSensorOrientation = " + oldSensorOrientation);
            }
        } else {
            oldSensorOrientation = currentSensorOrientation;
            Log.i("CameraFragment_", "RDSimpleShaderActivity changeCameraRotation Set oldSensorOrientation = " + oldSensorOrientation);
        }
        mCameraFragment.restartCameraForChangeOrientation(currentSensorOrientation);
        if (mRenderer != null) {
            mRenderer.setMediaRecorderOrientation(currentSensorOrientation, isRecording());
        }
    }

    /**
     * Without a renderer, nothing can be recording, so false is returned.
     */
    public boolean isRecording() {
        if (mRenderer != null) {
            return mRenderer.isRecording();
        } else {
            return false;
        }
    }

    /**
     * Keeps the screen rotation fixed while recording, so the video does not change orientation
     * partway through; otherwise it lets the screen follow the sensor between the two landscape
     * orientations.
     */
    public void setScreenOrientationSettings() {
        if (isRecording()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    @Override
    public void onPermissionsSatisfied() {
        mPermissionsSatisfied = true;
    }

    @Override
    public void onPermissionsFailed(String[] failedPermissions) {
        mPermissionsSatisfied = false;
        // Without all three permissions the camera cannot work, so the activity shows a message
        // and closes.
        Toast.makeText(this, "Camera needs all permissions to function, please try again.", Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The fragment is set up first because setReady below passes it to the renderer and calls
        // configureTransform on it.
        setupCameraFragment();
        ShaderUtils.goFullscreen(getWindow());
        if (PermissionsHelper.isMorHigher() && !mPermissionsSatisfied) {
            // While permissions are still missing, onResume returns before any renderer is
            // created; a later onResume tries again.
            if (!mPermissionsHelper.checkPermissions()) return;
            mPermissionsSatisfied = true;
        }
        // A new renderer needs a live SurfaceTexture, so if none exists yet, creating it is left
        // to mTextureListener.
        if (!mTextureView.isAvailable()) {
            mTextureView.setSurfaceTextureListener(mTextureListener);
        } else {
            setReady(mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
        }
    }

    @Override
    protected void onPause() {
        // The observer is stopped first so that closing a file during teardown does not trigger
        // its callback.
        stopObserver();
        if (mCameraFragment.isAdded()) {
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.remove(mCameraFragment);
            t.commit();
        }
        // Runs the removal at once, so the fragment is detached before the camera and renderer are
        // shut down below.
        getSupportFragmentManager().executePendingTransactions();
        super.onPause();
        mRecordBtn.setBackground(getResources().getDrawable(R.mipmap.rec_ipad));
        // Passes false so that onRendererFinished does not rebuild the renderer while the activity
        // is paused.
        shutdownCamera(false);
        // Detached so that surface callbacks cannot call setReady while paused; onResume attaches
        // it again if needed.
        mTextureView.setSurfaceTextureListener(null);
    }

    private void stopObserver() {
        if (fileObserver != null) {
            fileObserver.stopWatching();
        }
    }


    private void setOnClickListeners() {
        // Zoom buttons get the touch listener instead of a click listener, because zooming depends
        // on press and release events.
        mRecordBtn.setOnClickListener(this);
        mHomeBtn.setOnClickListener(this);
        mTempBtn.setOnClickListener(this);
        mSettingsBtn.setOnClickListener(this);
        mPhotoBtn.setOnClickListener(this);
        mFlashBtn.setOnClickListener(this);
        mChangeCamBtn.setOnClickListener(this);
        mZoomOutBtn.setOnTouchListener(zoomTouchListener);
        mZoomInBtn.setOnTouchListener(zoomTouchListener);
        mRightFilterBtn.setOnClickListener(this);
        mLeftFilterBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_cam_button:
                // The tracked flash state is reset to off before switching cameras.
                flashLightStatus = false;
                cameraService.changeCamera();
                break;
            case R.id.rec_button:
                // Without a renderer a tap on record does nothing. With one, the same button
                // starts or stops recording based on the renderer's state.
                if (mRenderer != null) {
                    if (mRenderer.isRecording()) {
                        setVisibility(true);
                        timerView.stopTimer();
                        stopRecording();
                    } else {
                        startRecording();
                        // The screen rotation is locked as recording starts;
                        // setScreenOrientationSettings allows rotation again once isRecording is
                        // false.
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                        Log.i("VHSRAD", "RDCamcorderActivity  ActivityInfo.SCREEN_ORIENTATION_LOCKED");
                        AppEventsLogger logger = AppEventsLogger.newLogger(getApplicationContext());
                        logger.logEvent("Start video");
                        timerView.startTimer();
                    }
                }
                break;
            case R.id.photo_button:
                cameraService.makePhoto();
                break;
            case R.id.home_button:
                finish();
                break;
            case R.id.settings_button:
                startActivity(new Intent(this, RDSettingsActivity.class));
                break;
            case R.id.flash_button:
                // The state is toggled only on devices that report a camera flash, so
                // flashLightStatus stays false on devices without one.
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                    flashLightStatus = !flashLightStatus;
                    cameraService.switchFlash(flashLightStatus);
                } else {
                    Toast.makeText(this, "No flash available on your device", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.left_c_button:
                if (mRenderer != null) {
                    // Filters can only change while not recording; changeFilter does nothing here
                    // unless a subclass overrides it.
                    if (!mRenderer.isRecording()) {
                        changeFilter(true, mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
                    }
                }
                break;
            case R.id.right_c_button:
                if (mRenderer != null) {
                    if (!mRenderer.isRecording()) {
                        changeFilter(false, mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
                    }
                }
                break;
        }
        // Ignore further taps until the listeners are restored a second later
        mZoomOutBtn.setOnTouchListener(null);
        mZoomInBtn.setOnTouchListener(null);
        mRightFilterBtn.setOnClickListener(null);
        mLeftFilterBtn.setOnClickListener(null);
        mRecordBtn.setOnClickListener(null);
        mHomeBtn.setOnClickListener(null);
        mTempBtn.setOnClickListener(null);
        mSettingsBtn.setOnClickListener(null);
        mPhotoBtn.setOnClickListener(null);
        mFlashBtn.setOnClickListener(null);
        mChangeCamBtn.setOnClickListener(null);
        // The runnable puts back the same listeners that setOnClickListeners sets.
        handler.postDelayed(runnable, 1000);
    }

    /**
     * Builds the renderer once the surface exists and keeps the preview transform in step with
     * size changes. Returning true from onSurfaceTextureDestroyed lets the TextureView release the
     * SurfaceTexture itself.
     */
    private TextureView.SurfaceTextureListener mTextureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            setReady(surface, width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            mCameraFragment.configureTransform(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    /**
     * Empty hook; subclasses override it to change the preview filter, with isPrevious true for
     * the left button.
     */
    protected void changeFilter(boolean isPrevious, SurfaceTexture texture, int width, int height) {

    }

    /**
     * Builds a renderer for the given surface through getRenderer, links it to the fragment and to
     * this activity, and sets its recorder orientation to currentRotation with recording off.
     * Starting it leads to onRendererReady, where the camera is opened. The transform is set at
     * once for the given view size.
     */
    protected void setReady(SurfaceTexture texture, int width, int height) {
        mRenderer = getRenderer(texture, width, height);
        mRenderer.setCameraFragment(mCameraFragment);
        mRenderer.setOnRendererReadyListener(this);
        mRenderer.setMediaRecorderOrientation(currentRotation, false);

        mRenderer.start();

        mCameraFragment.configureTransform(width, height);
    }

    /**
     * Shuts down the current renderer without a restart, detaches the surface listener, then
     * builds a fresh renderer on the given texture with setReady.
     */
    public void setRenderer(CameraRenderer renderer, SurfaceTexture texture, int width, int height) {
        shutdownCamera(false);
        mTextureView.setSurfaceTextureListener(null);
        setReady(texture, width, height);
    }

    /**
     * Factory hook that subclasses can override to supply their own CameraRenderer.
     */
    protected CameraRenderer getRenderer(SurfaceTexture texture, int width, int height) {
        return new CameraRenderer(this, texture, width, height);
    }

    /**
     * Watches the relative video folder for a closed written file while recording to the path from
     * getVideoFile. When the recorder closes that file, MyFileObserver calls
     * startResultActivity(false), which stops the watch. Must only run while mRenderer is set, as
     * onClick ensures.
     */
    private void startRecording() {
        File outputFile = getVideoFile();
        String filePath = RDPathUtil.getInternalRelativeVideoFilePath(getApplicationContext());
        if (fileObserver == null) {
            fileObserver = new MyFileObserver(filePath, FileObserver.CLOSE_WRITE);
        }
        fileObserver.startWatching();
        mRenderer.startRecording(outputFile);
        mRecordBtn.setBackground(getResources().getDrawable(R.mipmap.rec_on_ipad));

    }

    /**
     * Passing true to shutdownCamera sets mRestartCamera, so onRendererFinished builds a new
     * renderer on the same surface and the preview comes back.
     */
    public void stopRecording() {

        mRenderer.stopRecording();
        mRecordBtn.setBackground(getResources().getDrawable(R.mipmap.rec_ipad));
        shutdownCamera(true);

    }

    private File getVideoFile() {
        return RDPathUtil.getInternalOutputMediaFile(getApplicationContext(), 2);
    }

    /**
     * Closes the camera and asks the render thread to stop; with reopen set, the renderer is
     * rebuilt once it has finished. It does nothing while permissions are missing or when there is
     * no fragment, renderer or render handler.
     */
    private void shutdownCamera(boolean reopen) {

        if (PermissionsHelper.isMorHigher() && !mPermissionsSatisfied)
            return;

        if (mCameraFragment != null && mRenderer != null && mRenderer.getRenderHandler() != null) {

            mCameraFragment.closeCamera();

            // Set before sendShutdown so the flag is in place by the time onRendererFinished reads
            // it.
            mRestartCamera = reopen;

            mRenderer.getRenderHandler().sendShutdown();
            // Cleared right away, so isRecording reports false and a second shutdown call does
            // nothing.
            mRenderer = null;
        }
    }

    /**
     * Empty hook for subclasses; onClick calls it with true when a recording stops.
     */
    public void setVisibility(boolean make) {
    }

    /**
     * Called by the renderer once it is ready; the camera work is moved to the UI thread. A
     * NullPointerException, for example when shutdownCamera has already cleared mRenderer, is
     * logged and the camera stays closed.
     */
    @Override
    public void onRendererReady() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mCameraFragment.setPreviewTexture(mRenderer.getPreviewTexture());
                    mCameraFragment.openCamera();
                } catch (NullPointerException e) {
                    Log.e("VHSRAD", "onRendererReady " + e.toString());
                }
            }
        });

    }

    /**
     * Rebuilds the renderer only when the shutdown asked for a restart, then clears the flag so a
     * later shutdown without a restart leaves the preview off.
     */
    @Override
    public void onRendererFinished() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mRestartCamera) {
                    setReady(mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
                    mRestartCamera = false;
                }
            }
        });
    }

    class MyFileObserver extends FileObserver {

        // Fires when a file in the watched video folder has been written and closed
        public MyFileObserver(String path, int mask) {
            super(path, mask);

        }

        @Override
        public void onEvent(int event, String path) {
            switch (event) {
                case FileObserver.CLOSE_WRITE:
                    startResultActivity(false);
                    break;
            }
        }
    }

    /**
     * Press and move events highlight the touched button and put the other one back on its
     * selector. On release, the button stays highlighted only at its zoom limit. For example,
     * releasing zoom-in at level 2.5 with a maximum of 4.0 shows the plain zoom_t image, and
     * releasing zoom-out at exactly 1.0 shows zoom_w_h.
     */
    private void setZoomButtonBackground(int action, View v, float zoomLevel) {
        switch (v.getId()) {
            case R.id.zoom_in_button:
                switch (action) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        if (zoomLevel == cameraService.getMaximumZoomLevel()) {
                            mZoomInBtn.setBackground(getResources().getDrawable(R.mipmap.zoom_t_h));
                        } else {
                            mZoomInBtn.setBackground(getResources().getDrawable(R.mipmap.zoom_t));
                        }
                        break;
                    // Any other action highlights the pressed button and puts the opposite button
                    // back on its selector.
                    default:
                        mZoomInBtn.setBackground(getResources().getDrawable(R.mipmap.zoom_t_h));
                        mZoomOutBtn.setBackground(getResources().getDrawable(R.drawable.selector_minus));
                        break;
                }

                break;
            case R.id.zoom_out_button:
                switch (action) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        if (zoomLevel == 1.0f) {
                            mZoomOutBtn.setBackground(getResources().getDrawable(R.mipmap.zoom_w_h));
                        } else {
                            mZoomOutBtn.setBackground(getResources().getDrawable(R.mipmap.zoom_w));
                        }
                        break;
                    default:
                        mZoomOutBtn.setBackground(getResources().getDrawable(R.mipmap.zoom_w_h));
                        mZoomInBtn.setBackground(getResources().getDrawable(R.drawable.selector_plus));
                        break;
                }
                break;
        }
    }

    /**
     * State 0 puts the flash button back on its selector. State 1 shows the highlighted image and
     * also removes its click listener, so taps are ignored until setOnClickListeners runs again.
     */
    private void setSplashButtonBackground(int viewId) {
        switch (viewId) {
            case 0:
                mFlashBtn.setBackground(getResources().getDrawable(R.drawable.selector_flash));
                break;
            case 1:
                mFlashBtn.setBackground(getResources().getDrawable(R.mipmap.flash_ipad_h));
                mFlashBtn.setOnClickListener(null);
                break;
        }
    }

    /**
     * Timer callbacks are moved to the UI thread before touching the label. This field is set
     * while the activity is constructed, so it is ready when onCreate passes it to RDTimerView.
     */
    private RDTimerViewInteraction timerViewInteraction = new RDTimerViewInteraction() {
        @Override
        public void onTimerProgress(final String time) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recordTimerView.setText(time);
                }
            });
        }

        @Override
        public void onTimerStarted() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recordTimerView.setVisibility(View.VISIBLE);
                }
            });

        }

        @Override
        public void onTimerStopped() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recordTimerView.setVisibility(View.INVISIBLE);
                }
            });
        }
    };

}
