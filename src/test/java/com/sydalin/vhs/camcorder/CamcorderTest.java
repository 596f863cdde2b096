/*
 * Drives RDCamcorderActivity under Robolectric against a shadow camera service and checks its
 * preview, filter arrows, recording, photo capture, zoom, flash, camera switch, navigation, sensor
 * use and zoomed photo cropping. Most tests call start to grant permissions and build the
 * activity, then openPreview to hand the texture view a surface and poll until the camera fragment
 * has a capture session wired to the current renderer. Private state such as the fragment,
 * renderer, preview request builder and file observer is read by reflection, so renamed fields
 * break these tests. tearDown pauses the last started activity so its render thread and camera do
 * not outlive the test.
 */
package com.sydalin.vhs.camcorder;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.MediaRecorder;
import android.os.FileObserver;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.privazo.shadercam.fragments.CameraFragment;
import com.privazo.shadercam.gl.CameraRenderer;
import com.privazo.shadercam.gl.VHSBlackWhite;
import com.privazo.shadercam.gl.VHSDistortion;
import com.privazo.shadercam.gl.VHSInterference;
import com.privazo.shadercam.gl.VHSTracking;
import com.sydalin.vhs.camcorder.camera.RDAutoFitTextureView;
import com.sydalin.vhs.camcorder.camera.RDAutoFitTextureView2;
import com.sydalin.vhs.camcorder.interfaces.RDMakePhotoCallback;
import com.sydalin.vhs.camcorder.utils.RDPathUtil;
import com.sydalin.vhs.camcorder.utils.RDStorageUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J5 to J10: the camcorder's preview, filters, recording, photo, camera controls and links. */
@RunWith(RobolectricTestRunner.class)
public class CamcorderTest {

    /**
     * Active array of every shadow camera; at the maximum zoom of 2 the expected crop is its
     * centre half, 500,250 to 1500,750.
     */
    private static final Rect SENSOR = new Rect(0, 0, 2000, 1000);

    /**
     * Both prefs and storage read the application's default preferences, so values stored here are
     * what the activity sees when it starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final RDStorageUtil storage = new RDStorageUtil(app);
    /**
     * Set by start; tests that manage the activity themselves reset it to null so tearDown skips
     * it.
     */
    private ActivityController<RDCamcorderActivity> controller;
    private RDCamcorderActivity camcorder;

    @Before
    public void setUp() {
        // Every test has at least the back camera with id 0; switchOpensTheOtherCamera adds a
        // second one.
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK);
    }

    @After
    public void tearDown() {
        // stops the render thread and closes the camera
        if (controller != null && !camcorder.isFinishing()) {
            // Skipped when no activity was started through start or the activity is already
            // finishing.
            controller.pause();
        }
    }

    /**
     * Registers a camera whose digital zoom tops out at 2 and whose sensor is SENSOR; the zoom
     * test's expected crops depend on both values.
     */
    private void addCamera(String id, int facing) {
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(camera).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(camera).set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 2f);
        shadowOf(camera).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, SENSOR);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera(id, camera);
    }

    private void start() {
        // Granting all three permissions first lets the activity build its renderer during setup
        // instead of asking; setup runs create, start and resume.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(RDCamcorderActivity.class).setup();
        camcorder = controller.get();
    }

    /** Makes the TextureView's surface available as Android would, then waits for the camera. */
    private void openPreview() {
        TextureView texture = camcorder.findViewById(R.id.texture);
        SurfaceTexture surface = new SurfaceTexture(0);
        // Calling the listener alone does not attach the surface to the view, so the field is set
        // directly for code that asks the view for its texture.
        ReflectionHelpers.setField(texture, "mSurface", surface);
        // The 320x240 size is what the activity receives as the surface size.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 320, 240);
        awaitCamera();
    }

    private void awaitCamera() {
        // Ready means a renderer exists, its preview texture is the one the fragment uses, so the
        // fragment is not still tied to a replaced renderer, and a capture session is open.
        waitFor(() -> renderer() != null && renderer().getPreviewTexture() != null
                && renderer().getPreviewTexture() == field(fragment(), "mPreviewTexture")
                && field(fragment(), "mCaptureSession") != null);
    }

    private static void waitFor(BooleanSupplier condition) {
        // Up to 1000 rounds of running due main-looper tasks and sleeping 10 ms, about ten
        // seconds, so camera and render threads can post back; the final assert fails if the
        // condition never held.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    private static <T> T field(Object object, String name) {
        return ReflectionHelpers.getField(object, name);
    }

    private CameraFragment fragment() {
        return field(camcorder, "mCameraFragment");
    }

    private CameraRenderer renderer() {
        return field(camcorder, "mRenderer");
    }

    private <T> T preview(CaptureRequest.Key<T> key) {
        // Reads the value the fragment would send with its next repeating preview request.
        return ReflectionHelpers.<CaptureRequest.Builder>getField(fragment(), "mPreviewRequestBuilder").get(key);
    }

    /** A click, then the second during which the camcorder ignores taps. */
    private void click(int id) {
        camcorder.findViewById(id).performClick();
        // Advancing the clock a full second lets the next click through.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
    }

    private void touch(int id, int action) {
        // Down time and event time are both 0 and the touch lands at 1,1 inside the view.
        camcorder.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    private int background(int id) {
        // Compares icons by the resource id the background drawable was created from.
        return shadowOf(camcorder.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private void assertStarted(Class<?> screen, boolean isPhoto) {
        Intent started = shadowOf(camcorder).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // The default is the opposite of the expected value, so a missing extra fails.
        assertEquals(isPhoto, started.getBooleanExtra("isPhoto", !isPhoto));
        // Every result intent checked here must carry IsFromCamcorder true.
        assertTrue(started.getBooleanExtra("IsFromCamcorder", false));
    }

    @Test
    public void previewOpensBackCameraIntoStoredFilterRendererWithStamp() {
        // Stored before start so the activity picks filter 3, the black-and-white renderer, at
        // creation.
        storage.storeFilterId(3);
        start();
        openPreview();
        assertTrue(field(camcorder, "customRenderer") instanceof VHSBlackWhite);
        // The activity's customRenderer and mRenderer must be the same object, the one the camera
        // is feeding.
        assertSame(renderer(), field(camcorder, "customRenderer"));
        assertEquals("0", ReflectionHelpers.<CameraDevice>getField(fragment(), "mCameraDevice").getId());
        // The preview starts with the flash off.
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) preview(CaptureRequest.FLASH_MODE));

        String stamp = ((TextView) camcorder.findViewById(R.id.date_time)).getText().toString();
        // The overlay shows the time and date strings kept in preferences, joined by a newline.
        assertEquals(prefs.getString("time", null) + "\n" + prefs.getString("date", null), stamp);
        // AM or PM and h:mm on the first line, then a three-letter capitalised month, a dot, the
        // day and a four-digit year.
        assertTrue(stamp, stamp.matches("(AM|PM) \\d{1,2}:\\d\\d\n[A-Z][a-z]{2}\\.\\d{1,2} \\d{4}"));
        // With no watermark or premium preference set, the free-user animated watermark shows.
        assertEquals(View.VISIBLE, camcorder.findViewById(R.id.watermark_gif).getVisibility());
        assertEquals(View.GONE, camcorder.findViewById(R.id.watermark_picture).getVisibility());
    }

    @Test
    public void watermarkGifForFreeUsersPictureForPremiumNoneWhenOff() {
        // Each row is watermark on or off, then premium or not; the matching row of shown gives
        // the gif and picture visibility.
        boolean[][] cases = {{true, false}, {true, true}, {false, false}, {false, true}};
        int[][] shown = {{View.VISIBLE, View.GONE}, {View.GONE, View.VISIBLE}, {View.GONE, View.GONE}, {View.GONE, View.GONE}};
        for (int i = 0; i < cases.length; i++) {
            prefs.edit().putBoolean("watermark", cases[i][0]).putBoolean("premium", cases[i][1]).commit();
            start();
            assertEquals(shown[i][0], camcorder.findViewById(R.id.watermark_gif).getVisibility());
            assertEquals(shown[i][1], camcorder.findViewById(R.id.watermark_picture).getVisibility());
            // Paused before the next start overwrites controller, so each activity releases its
            // camera.
            controller.pause();
        }
        // The last activity is already paused, so tearDown must not pause it again.
        controller = null;
    }

    @Test
    public void withoutPermissionsAsksForAllThreeBuildsNoRendererAndClosesOnDenial() {
        // Built without granting permissions, so the activity asks for them.
        RDCamcorderActivity denied = Robolectric.buildActivity(RDCamcorderActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(denied).getLastRequestedPermission();
        // Grant, deny, grant: a single denied permission is enough to show the toast and finish.
        denied.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, -1, 0});
        assertEquals("Camera needs all permissions to function, please try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(denied.isFinishing());

        controller = Robolectric.buildActivity(RDCamcorderActivity.class).setup();
        camcorder = controller.get();
        String[] asked = shadowOf(camcorder).getLastRequestedPermission().requestedPermissions;
        // Camera, audio recording and storage are all requested together.
        assertEquals(3, asked.length);
        TextureView texture = camcorder.findViewById(R.id.texture);
        // No surface listener means no renderer is built while permissions are missing.
        assertNull(texture.getSurfaceTextureListener());

        shadowOf(app).grantPermissions(asked);
        // A pause and resume after granting is what makes the activity install the listener and
        // open the camera.
        controller.pause().resume();
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        awaitCamera();
    }

    @Test
    public void arrowsCycleFilterBothWaysAndReplaceRendererButNotWhileRecording() {
        // Filter 6 is the last id, so a forward step has to wrap.
        storage.storeFilterId(6);
        start();
        openPreview();
        CameraRenderer old = renderer();
        camcorder.findViewById(R.id.right_c_button).performClick();
        // a second tap within the second is ignored
        camcorder.findViewById(R.id.right_c_button).performClick();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // Only one step counted: 6 wrapped to 1, the interference filter.
        assertEquals(1, storage.loadFilterId());
        assertTrue(renderer() instanceof VHSInterference);
        // The replaced renderer's thread must end before the new camera session is awaited.
        waitFor(() -> !old.isAlive());
        awaitCamera();

        click(R.id.left_c_button);
        // Going back from 1 wraps to 6, then the next step to 5 gives the distortion filter.
        assertEquals(6, storage.loadFilterId());
        assertTrue(renderer() instanceof VHSTracking);
        click(R.id.left_c_button);
        assertEquals(5, storage.loadFilterId());
        assertTrue(renderer() instanceof VHSDistortion);
        awaitCamera();

        // Once recording, the arrows must leave both the stored id and the renderer alone.
        click(R.id.rec_button);
        CameraRenderer recording = renderer();
        click(R.id.right_c_button);
        assertEquals(5, storage.loadFilterId());
        assertSame(recording, renderer());
        assertTrue(recording.isRecording());
    }

    @Test
    public void recRecordsToInternalVideoAndCloseWriteOpensVideoResult() {
        start();
        openPreview();
        CameraRenderer renderer = renderer();
        click(R.id.rec_button);
        assertTrue(renderer.isRecording());
        // The recorder is created on the render thread, after the click returns.
        waitFor(() -> field(renderer, "mMediaRecorder") != null);
        ShadowMediaRecorder recorder = shadowOf(ReflectionHelpers.<MediaRecorder>getField(renderer, "mMediaRecorder"));
        // Type 2 is the video file in the internal video folder.
        assertEquals(RDPathUtil.getInternalOutputMediaFile(app, 2).getAbsolutePath(), recorder.getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        View timer = camcorder.findViewById(R.id.record_video_timer);
        waitFor(() -> "00:00".equals(((TextView) timer).getText().toString()));
        assertEquals(View.VISIBLE, timer.getVisibility());
        // Orientation is locked for the length of the recording.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, camcorder.getRequestedOrientation());
        FileObserver observer = field(camcorder, "fileObserver");
        // The observer watches exactly the folder the recording is written to.
        assertEquals(Collections.singleton(RDPathUtil.getInternalRelativeVideoFilePath(app)),
                ReflectionHelpers.<Map<String, ?>>getField(Shadow.extract(observer), "watchedDirectories").keySet());

        click(R.id.rec_button);
        assertFalse(renderer.isRecording());
        assertEquals(View.INVISIBLE, timer.getVisibility());
        // Stopping must release the recorder, not only stop it.
        waitFor(() -> recorder.getState() == ShadowMediaRecorder.STATE_RELEASED);
        // the renderer is rebuilt for the next recording
        awaitCamera();
        assertNotSame(renderer, renderer());

        // Nothing opens when recording stops; the result screen waits for the file to be closed.
        assertNull(shadowOf(camcorder).getNextStartedActivity());
        // Simulates the recorder closing video.mp4 after writing, which opens the video result
        // once the posted task runs.
        observer.onEvent(FileObserver.CLOSE_WRITE, "video.mp4");
        ShadowLooper.idleMainLooper();
        assertStarted(RDResultActivity.class, false);
    }

    @Test
    public void photoButtonCapturesWhenCameraReadyAndSavedPhotoOpensPhotoResult() throws Exception {
        start();
        // Without openPreview there is no capture session, so the tap only toasts.
        click(R.id.photo_button);
        assertEquals("Camera is not ready", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        openPreview();
        click(R.id.photo_button);
        assertNull(ShadowToast.getLatestToast());
        File photo = field(fragment(), "mPhotoFile");
        // Type 1 is photo.jpg in the app's files folder.
        assertEquals(RDPathUtil.getInternalOutputMediaFile(app, 1), photo);

        // the fragment reports a saved photo from its camera thread
        Thread saved = new Thread(() -> ReflectionHelpers.<RDMakePhotoCallback>getField(fragment(), "mMakePhotoCallback").onPhotoSaved(photo.getAbsolutePath()));
        // Run and joined on a separate thread so the callback must hand its work to the main
        // looper, which idleMainLooper then runs.
        saved.start();
        saved.join();
        ShadowLooper.idleMainLooper();
        assertStarted(RDResultActivity.class, true);
    }

    @Test
    public void zoomStepsBetweenOneAndCameraMaximumWithIconsFollowing() {
        start();
        openPreview();
        // Twelve presses overshoot the maximum of 2, which must clamp.
        for (int i = 0; i < 12; i++) {
            touch(R.id.zoom_in_button, MotionEvent.ACTION_DOWN);
        }
        touch(R.id.zoom_in_button, MotionEvent.ACTION_UP);
        // Zoom 2 crops the 2000x1000 array to its centre 1000x500.
        assertEquals(new Rect(500, 250, 1500, 750), preview(CaptureRequest.SCALER_CROP_REGION));
        // The zoom-in button shows zoom_t_h at the maximum.
        assertEquals(R.mipmap.zoom_t_h, background(R.id.zoom_in_button));

        touch(R.id.zoom_out_button, MotionEvent.ACTION_DOWN);
        touch(R.id.zoom_out_button, MotionEvent.ACTION_UP);
        // One step down gives zoom 1.9, so the crop width is 2000 / 1.9 = 1052.6, rounded to 1053.
        assertEquals(Math.round(2000 / 1.9f), preview(CaptureRequest.SCALER_CROP_REGION).width());
        // Between the limits the zoom-out button shows zoom_w.
        assertEquals(R.mipmap.zoom_w, background(R.id.zoom_out_button));

        for (int i = 0; i < 12; i++) {
            // ACTION_MOVE is expected to step the zoom like ACTION_DOWN; twelve steps down from
            // 1.9 clamp at 1.
            touch(R.id.zoom_out_button, MotionEvent.ACTION_MOVE);
        }
        touch(R.id.zoom_out_button, MotionEvent.ACTION_UP);
        // Zoom 1 crops nothing, so the crop equals the whole active array.
        assertEquals(SENSOR, preview(CaptureRequest.SCALER_CROP_REGION));
        assertEquals(R.mipmap.zoom_w_h, background(R.id.zoom_out_button));
    }

    @Test
    public void flashTogglesTorchOrToastsWithoutFlash() {
        // The flash feature is checked on each tap, so turning it off later takes effect without
        // restarting.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        start();
        openPreview();
        click(R.id.flash_button);
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) preview(CaptureRequest.FLASH_MODE));
        click(R.id.flash_button);
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) preview(CaptureRequest.FLASH_MODE));

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        click(R.id.flash_button);
        assertEquals("No flash available on your device", ShadowToast.getTextOfLatestToast());
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) preview(CaptureRequest.FLASH_MODE));
    }

    @Test
    public void switchOpensTheOtherCamera() {
        // A front camera with id 1 gives the switch somewhere to go.
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT);
        start();
        openPreview();
        click(R.id.change_cam_button);
        // The switch closes and reopens asynchronously, so the device field may be null in
        // between.
        waitFor(() -> field(fragment(), "mCameraDevice") != null
                && "1".equals(ReflectionHelpers.<CameraDevice>getField(fragment(), "mCameraDevice").getId()));
        click(R.id.change_cam_button);
        waitFor(() -> field(fragment(), "mCameraDevice") != null
                && "0".equals(ReflectionHelpers.<CameraDevice>getField(fragment(), "mCameraDevice").getId()));
    }

    @Test
    public void settingsAndWatermarkOpenTheirScreensAndHomeFinishes() {
        start();
        click(R.id.settings_button);
        assertEquals(RDSettingsActivity.class.getName(), shadowOf(camcorder).getNextStartedActivity().getComponent().getClassName());
        camcorder.findViewById(R.id.watermark_gif).performClick();
        // Tapping the animated watermark opens the premium screen.
        assertEquals(RDGoPremiumActivity.class.getName(), shadowOf(camcorder).getNextStartedActivity().getComponent().getClassName());
        click(R.id.home_button);
        assertTrue(camcorder.isFinishing());

        // A fresh activity, since the first one is finishing.
        start();
        camcorder.onBackPressed();
        assertTrue(camcorder.isFinishing());
    }

    @Test
    public void orientationIsFollowedOnlyWhileShown() {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // Adds the accelerometer the activity listens to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        start();
        // One listener while resumed, none while paused, one again after resuming.
        assertEquals(1, shadowOf(sensors).getListeners().size());
        controller.pause();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        controller.resume();
        assertEquals(1, shadowOf(sensors).getListeners().size());
    }

    /**
     * Native graphics mode makes Bitmap, Canvas and JPEG encoding real so pixel colours can be
     * checked.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void zoomedCaptureIsSavedCutToTheZoomedCentre() throws Exception {
        // a 400x200 capture: red outside, blue in the middle 200x100 that zoom 2 shows
        Bitmap frame = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.RED);
        canvas.clipRect(100, 50, 300, 150);
        canvas.drawColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        // A minimal JPEG Image with one plane holding the compressed frame, as a camera capture
        // delivers it; mIsImageValid is set so the base class treats it as a valid image.
        Image capture = new Image() {
            { mIsImageValid = true; }
            @Override public int getFormat() { return ImageFormat.JPEG; }
            @Override public int getWidth() { return 400; }
            @Override public int getHeight() { return 200; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public void close() { }
            @Override public Plane[] getPlanes() {
                return new Plane[]{new Plane() {
                    // Stride values do not apply to a single compressed JPEG buffer.
                    @Override public int getRowStride() { return 0; }
                    @Override public int getPixelStride() { return 0; }
                    // A fresh buffer on each call, so every saver reads from position 0.
                    @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(jpeg.toByteArray()); }
                }};
            }
        };
        File photo = RDPathUtil.getInternalOutputMediaFile(app, 1);
        // Both texture view classes are paired with their own saver and must give the same result.
        for (Class<?> view : new Class<?>[]{RDAutoFitTextureView.class, RDAutoFitTextureView2.class}) {
            // Laid out at 400x200, the same size as the capture.
            TextureView shown = (TextureView) view.getConstructor(Context.class, AttributeSet.class).newInstance(app, null);
            shown.layout(0, 0, 400, 200);
            // The saver class is found by name: RDAutoFitTextureView maps to RDImageSaver and
            // RDAutoFitTextureView2 to RDImageSaver2.
            Class<? extends Runnable> saver = (Class<? extends Runnable>) Class.forName(view.getName().replace("AutoFitTextureView", "ImageSaver"));
            // Arguments are the image, the output file, the shown view and a zoom of 2; run must
            // have written the file when it returns.
            ReflectionHelpers.<Runnable>callConstructor(saver, ClassParameter.from(Image.class, capture),
                    ClassParameter.from(File.class, photo), ClassParameter.from(view, shown),
                    ClassParameter.from(float.class, 2f)).run();
            Bitmap saved = BitmapFactory.decodeFile(photo.getPath());
            // Zoom 2 keeps half of each side: 400x200 becomes 200x100.
            assertEquals(200, saved.getWidth());
            assertEquals(100, saved.getHeight());
            // A pixel near the corner of the saved image must be blue from the middle, not red
            // from the border; 30 allows for JPEG error.
            assertEquals(255, Color.blue(saved.getPixel(3, 3)), 30);
            assertEquals(0, Color.red(saved.getPixel(3, 3)), 30);
        }
    }
}
