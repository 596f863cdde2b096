/*
 * Runs the result screen end to end with native graphics and ffmpeg and ffprobe command lines
 * passed to Host.run, checking the image and video files it writes. The open helper acts as the
 * camcorder or import screen, then answers the storage request; openVideo first puts an
 * RDForegroundService instance behind bindService, then creates it and starts it with the intent
 * the screen sent, so rendering goes on in the background. Test media come from putPhoto, a banded
 * JPEG whose bands show the crop, and putVideo, an ffmpeg test pattern whose first frame is
 * registered with the metadata retriever. Background work is waited on by await, which alternates
 * real sleeps with main looper steps, and any service that was built is destroyed after each test.
 */
package com.sydalin.vhs.camcorder;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.sydalin.vhs.camcorder.host.Host;
import com.sydalin.vhs.camcorder.services.RDForegroundService;
import com.sydalin.vhs.camcorder.utils.RDPathUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J18 to J20: the photo and video result screen, its rendering service and the rate button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultTest {

    /**
     * The colour of the central band that the crop keeps; plain() tests pixels against it.
     */
    private static final int CROP = Color.rgb(40, 80, 200);

    /**
     * Holds the frame image extracted by putVideo.
     */
    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Set by openVideo and by the restart test; tearDown destroys it only when set.
     */
    private ServiceController<RDForegroundService> serviceController;

    @Before
    public void setUp() {
        Host.startProviders();
        // the stamp that the camcorder and import screens store before they open the result
        prefs.edit().putString("time", "PM 3:07").putString("date", "Jan.5 2024").commit();
        // Reports 100000 total, free and available blocks for external storage, so a free-space
        // query there finds room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    @After
    public void tearDown() {
        if (serviceController != null) {
            serviceController.destroy();
        }
    }

    @Test
    public void photoIsCroppedMarkedShownAndSavedToDcim() throws Exception {
        // open(true, true, true) is a photo from the camcorder with storage granted.
        File photo = putPhoto();
        RDResultActivity activity = open(true, true, true).get();

        byte[] png = Files.readAllBytes(photo.toPath());
        // The file putPhoto wrote as JPEG is replaced in place by a PNG, checked by its four
        // signature bytes, and keeps its 640x480 size.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        Bitmap marked = BitmapFactory.decodeFile(photo.getPath());
        assertEquals(640, marked.getWidth());
        assertEquals(480, marked.getHeight());
        // the red and green side bands are cut off
        assertTrue(plain(marked.getPixel(2, 240)));
        assertTrue(plain(marked.getPixel(477, 240)));
        // Each box must hold at least one pixel off the crop colour; the watermark test shows the
        // box at (280,30) is the watermark's and the one at (180,40) is also drawn on imported
        // photos.
        assertTrue(markedIn(marked, 50, 40, 170, 80));
        assertTrue(markedIn(marked, 180, 40, 220, 80));
        assertTrue(markedIn(marked, 50, 330, 250, 372));
        assertTrue(markedIn(marked, 50, 390, 250, 432));
        assertTrue(markedIn(marked, 280, 30, 430, 80));

        ImageView preview = activity.findViewById(R.id.photo_preview);
        assertEquals(View.VISIBLE, preview.getVisibility());
        // The preview is filled asynchronously, so the test polls for it.
        await(() -> preview.getDrawable() != null);
        assertEquals(640, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());

        activity.findViewById(R.id.save).performClick();
        File saved = savedFile();
        assertTrue(saved.getName().endsWith(".jpg"));
        // The saved .jpg holds the marked file's PNG bytes unchanged, and the media scanner is
        // told its path.
        assertArrayEquals(png, Files.readAllBytes(saved.toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
        // Pressing OK on the confirmation finishes the screen once the looper runs.
        confirmation(R.string.photo_saved).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void watermarkOnlyOnCamcorderPhotosWithWatermarkOn() throws Exception {
        // With the watermark off, the watermark box stays plain even on a camcorder photo.
        prefs.edit().putBoolean("watermark", false).commit();
        File photo = putPhoto();
        open(true, true, true);
        assertFalse(markedIn(BitmapFactory.decodeFile(photo.getPath()), 280, 30, 430, 80));

        prefs.edit().putBoolean("watermark", true).commit();
        // The second capture overwrites the same path and is read back through the first call's
        // File.
        putPhoto();
        // open(true, false, true) is an imported photo: it gets no watermark with the setting on,
        // but the (180,40) mark is still drawn.
        open(true, false, true);
        Bitmap imported = BitmapFactory.decodeFile(photo.getPath());
        assertFalse(markedIn(imported, 280, 30, 430, 80));
        assertTrue(markedIn(imported, 180, 40, 220, 80));
    }

    @Test
    public void importSaveNeedsPremiumThenReturnsImportResult() throws Exception {
        putPhoto();
        RDResultActivity activity = open(true, false, true).get();
        activity.findViewById(R.id.save).performClick();
        // Without premium, saving opens the premium screen, writes nothing and shows no dialog.
        assertEquals(RDGoPremiumActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, dcim().listFiles().length);
        assertNull(ShadowDialog.getLatestDialog());

        // Once the flag is set, the same screen saves on the next click, so premium is read at
        // click time.
        prefs.edit().putBoolean("premium", true).commit();
        activity.findViewById(R.id.save).performClick();
        assertEquals(1, dcim().listFiles().length);
        confirmation(R.string.photo_saved).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The import caller gets RESULT_OK with isFromImport set to true.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("isFromImport", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videoIsRenderedSquareWithItsAudioPlayedSavedAndBackDeletesSource() throws Exception {
        String source = RDPathUtil.getInternalVideoFilePath(app);
        // Two seconds of 320x240 video with an AAC sine track at the internal video path.
        putVideo(source, 2, true);
        RDResultActivity activity = openVideo(true).get();
        // Right after openVideo the progress dialog shows and the service is in the foreground
        // under notification id 101.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(101, shadowOf(serviceController.get()).getLastForegroundNotificationId());
        VideoView player = player(activity);
        // Once playback starts, the dialog is gone and no notification is left.
        await(player::isPlaying);
        assertEquals(0, shadowOf(notifications).size());

        assertFalse(progress.isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video).getVisibility());
        String rendered = RDPathUtil.getRenderedWatermarkVideo(app);
        assertEquals(rendered, shadowOf(player).getVideoPath());
        // ffprobe prints one line per stream: the 320x240 input came out as a 240x240 square video
        // plus an audio stream.
        assertEquals("video,240,240\naudio", probe(rendered));
        // Equal packet hashes mean the source audio was copied into the render, not encoded again.
        assertEquals(audioHash(source), audioHash(rendered));

        activity.findViewById(R.id.save).performClick();
        File saved = savedFile();
        assertTrue(saved.getName().endsWith(".mp4"));
        // The saved .mp4 is a byte copy of the rendered file.
        assertArrayEquals(Files.readAllBytes(new File(rendered).toPath()), Files.readAllBytes(saved.toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
        confirmation(R.string.video_saved);

        // Back deletes the recorded source and finishes the screen.
        activity.findViewById(R.id.backButton).performClick();
        assertFalse(new File(source).exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void importedVideoIsRenderedWithTheExtractedAudio() throws Exception {
        String source = RDPathUtil.getInternalVideoFilePath(app);
        // The source has no audio; the sound comes from the separate two-second AAC file at
        // getOutputAudioFile.
        putVideo(source, 2, false);
        String audio = RDPathUtil.getOutputAudioFile(app);
        Host.run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine", "-t", "2", "-c:a", "aac", audio);
        RDResultActivity activity = openVideo(false).get();
        await(player(activity)::isPlaying);
        String rendered = RDPathUtil.getRenderedWatermarkVideo(app);
        assertEquals("video,240,240\naudio", probe(rendered));
        // The render carries that file's audio packets unchanged.
        assertEquals(audioHash(audio), audioHash(rendered));
    }

    @Test
    public void cancelKillsTheRenderAndFinishes() throws Exception {
        // A 30-second source keeps the render running long enough to cancel it.
        putVideo(RDPathUtil.getInternalVideoFilePath(app), 30, true);
        ActivityController<RDResultActivity> controller = openVideo(true);
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        // The progress dialog's negative button cancels.
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(progress.isShowing());
        assertTrue(controller.get().isFinishing());
        // Android then destroys the finished screen, which unbinds from the service
        controller.pause().stop().destroy();
        // The render logs an error ending under VHSRAD and never a success, and the service then
        // stops itself.
        await(() -> logged("onFinish ERROR"));
        assertFalse(logged("onFinish OK"));
        assertTrue(shadowOf(serviceController.get()).isStoppedBySelf());
        assertFalse(player(controller.get()).isPlaying());
    }

    @Test
    public void restartWithoutItsIntentStopsTheService() {
        serviceController = Robolectric.buildService(RDForegroundService.class).create();
        // A redelivered start with a null intent and startId 2 makes the service stop itself.
        serviceController.get().onStartCommand(null, Service.START_FLAG_RETRY, 2);
        assertTrue(shadowOf(serviceController.get()).isStoppedBySelf());
    }

    @Test
    public void renderFailureHidesProgressAndPlaysNothing() throws Exception {
        String source = RDPathUtil.getInternalVideoFilePath(app);
        // Text bytes in place of a video make the render fail.
        Files.write(new File(source).toPath(), "not a video".getBytes());
        RDResultActivity activity = openVideo(true).get();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Waits for the progress dialog to close; the failure is logged, nothing plays and no
        // rendered file is left.
        await(() -> !progress.isShowing());
        assertTrue(logged("onFailure"));
        assertFalse(player(activity).isPlaying());
        assertFalse(new File(RDPathUtil.getRenderedWatermarkVideo(app)).exists());
    }

    @Test
    public void deniedStorageRendersAndShowsNothing() throws Exception {
        // open(false, true, false) is a video with storage denied: no service starts, no progress
        // shows and the video view stays hidden.
        RDResultActivity video = open(false, true, false).get();
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.GONE, video.findViewById(R.id.video).getVisibility());

        File photo = putPhoto();
        byte[] jpeg = Files.readAllBytes(photo.toPath());
        RDResultActivity photoResult = open(true, true, false).get();
        // With storage denied the photo keeps its JPEG bytes, so no marked file was written, and
        // no preview shows.
        assertArrayEquals(jpeg, Files.readAllBytes(photo.toPath()));
        assertEquals(View.GONE, photoResult.findViewById(R.id.photo_preview).getVisibility());
    }

    @Test
    public void rateOpensMarketElseTheStorePage() {
        RDResultActivity activity = open(true, true, true).get();
        View rate = activity.findViewById(R.id.rateApp);
        rate.performClick();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());

        String web = "https://play.google.com/store/apps/details?id=" + app.getPackageName();
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        // A browser now resolves the store web URL, and checkActivities(true) makes starting an
        // intent that nothing resolves throw, so the market intent fails and the click falls back
        // to the web page.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(app).checkActivities(true);
        rate.performClick();
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** Opens the result screen as the camcorder or import screen does and answers its storage request. */
    private ActivityController<RDResultActivity> open(boolean isPhoto, boolean fromCamcorder, boolean granted) {
        // Extras as the camcorder or import screen send them; the key IsFromCamcorder starts with
        // a capital while isPhoto does not.
        Intent intent = new Intent(app, RDResultActivity.class)
                .putExtra("isPhoto", isPhoto).putExtra("IsFromCamcorder", fromCamcorder);
        ActivityController<RDResultActivity> controller = Robolectric.buildActivity(RDResultActivity.class, intent).setup();
        RDResultActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Every open must ask for write storage alone.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        if (granted) {
            // Granted before the result is delivered, so a later permission check on the app
            // agrees with the answer.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{granted ? 0 : -1});
        // Clears starts made so far, so callers see only those made after this point.
        shadowOf(activity).clearNextStartedActivities();
        return controller;
    }

    /** Opens the video result; Android creates and starts the service before it connects the screen. */
    private ActivityController<RDResultActivity> openVideo(boolean fromCamcorder) {
        // Built but not yet created; its binder is registered first so the screen's bindService
        // during open reaches this instance.
        serviceController = Robolectric.buildService(RDForegroundService.class);
        RDForegroundService service = serviceController.get();
        Intent bind = new Intent(app, RDForegroundService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), service.onBind(bind));
        ActivityController<RDResultActivity> controller = open(false, fromCamcorder, true);
        // The screen starts the service with the startforeground action, and that intent is then
        // replayed into the service after onCreate.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.sydalin.vhs.camcorder.action.startforeground", started.getAction());
        service.onCreate();
        // Flags 0 and startId 1.
        serviceController.withIntent(started).startCommand(0, 1);
        return controller;
    }

    /** A 640x480 capture: a red band, the square that a centred crop keeps, a green band. */
    private File putPhoto() throws Exception {
        // Red fills everything; the first clip leaves x 80 to 640 for the crop colour, and the
        // second clip intersects it down to x 560 to 640 for green, leaving a 480x480 square with
        // an 80-pixel band on each side.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.RED);
        canvas.clipRect(80, 0, 640, 480);
        canvas.drawColor(CROP);
        canvas.clipRect(560, 0, 640, 480);
        canvas.drawColor(Color.GREEN);
        // Saved as a quality 100 JPEG at internal output media file 1.
        File photo = RDPathUtil.getInternalOutputMediaFile(app, 1);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return photo;
    }

    /** A 320x240 recording, registered with the host's retriever by its first frame. */
    private void putVideo(String path, int seconds, boolean withAudio) throws Exception {
        // The fixed part is split on spaces, and the path is appended whole so any spaces in it
        // stay one argument.
        List<String> command = new ArrayList<>(Arrays.asList(("ffmpeg -v error -y -f lavfi -i testsrc=size=320x240:rate=25"
                + (withAudio ? " -f lavfi -i sine -c:a aac" : "") + " -t " + seconds + " -c:v libx264 -preset ultrafast -pix_fmt yuv420p").split(" ")));
        command.add(path);
        Host.run(command.toArray(new String[0]));
        String frame = new File(temp.getRoot(), "frame.png").getPath();
        // The first frame is extracted to the temp folder and registered for time 1 with the
        // shadow retriever, so lookups on this path return it.
        Host.run("ffmpeg", "-v", "error", "-y", "-i", path, "-frames:v", "1", frame);
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(path), 1, BitmapFactory.decodeFile(frame));
    }

    private static String probe(String path) throws Exception {
        // csv=p=0 prints one line per stream with only codec type, width and height, such as
        // video,240,240 followed by audio.
        return Host.run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,width,height", "-of", "csv=p=0", path);
    }

    /** A hash of the audio packets as stored, equal only for a copied stream. */
    private static String audioHash(String path) throws Exception {
        // The md5 muxer hashes the audio packets taken with -c copy and writes the hash to
        // standard output.
        return Host.run("ffmpeg", "-v", "error", "-i", path, "-map", "0:a", "-c", "copy", "-f", "md5", "-");
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 600 rounds of a 100 ms real sleep and a 100 ms looper step, about a minute, so
        // background threads advance while main-thread callbacks run; the last check fails the
        // test if the condition never came true.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }

    private static boolean logged(String text) {
        // Matches any message under tag VHSRAD that contains the text.
        return ShadowLog.getLogsForTag("VHSRAD").stream().anyMatch(log -> log.msg.contains(text));
    }

    private static VideoView player(Activity activity) {
        // The player is the first child of the video container.
        return (VideoView) ((ViewGroup) activity.findViewById(R.id.video)).getChildAt(0);
    }

    private static File dcim() {
        // The VHS Camcorder folder in the public DCIM directory, where saves land.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "VHS Camcorder");
    }

    private static File savedFile() {
        File[] files = dcim().listFiles();
        // Exactly one saved file is expected.
        assertEquals(1, files.length);
        return files[0];
    }

    /** The confirm dialog, checked for its message. */
    private AlertDialog confirmation(int message) {
        // The newest dialog, which must be showing with the given string resource as its message.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    private static boolean plain(int color) {
        // Each channel must be within 40 of CROP to allow for JPEG loss; for example (70,100,180)
        // differs by 30, 20 and 20 and counts as plain, while pure red differs by 215 in red and
        // does not.
        return Math.abs(Color.red(CROP) - Color.red(color)) < 40 && Math.abs(Color.green(CROP) - Color.green(color)) < 40
                && Math.abs(Color.blue(CROP) - Color.blue(color)) < 40;
    }

    /** Whether an overlay was drawn in the rectangle over the plain crop colour. */
    private static boolean markedIn(Bitmap bitmap, int left, int top, int right, int bottom) {
        // Scans columns then rows, left and top inclusive, right and bottom exclusive, and stops
        // at the first pixel that is not plain; an empty box gives false.
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                if (!plain(bitmap.getPixel(x, y))) {
                    return true;
                }
            }
        }
        return false;
    }
}
