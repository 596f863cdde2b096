/*
 * Runs RDTrimmerActivity and RDImportActivity under Robolectric with native graphics, making real
 * test clips and pictures with the host's ffmpeg and inspecting outputs with ffprobe through
 * Host.run. The trimmer hands its result path to the import screen, asking first for results of
 * 180000 ms or more. The import screen plays the media through a filter renderer, encodes pictures
 * to a one-frame video, and on save either extracts the audio and records the filtered video or
 * writes a JPEG. Recording ends when the file observer reports video.mp4 closed, which opens the
 * result screen. Every shadow player reports 5000 ms, and purchases set by a test are cleared
 * afterwards.
 */
package com.sydalin.vhs.camcorder;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.FileObserver;
import android.os.Looper;
import android.support.media.ExifInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.TextureView;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.privazo.shadercam.gl.CameraRenderer;
import com.privazo.shadercam.gl.playerFilters.VHSPlayerBlackWhite;
import com.privazo.shadercam.gl.playerFilters.VHSPlayerInterference;
import com.sydalin.vhs.camcorder.dialogs.RDImportPremiumDialog;
import com.sydalin.vhs.camcorder.managers.RDMediaPlayer;
import com.sydalin.vhs.camcorder.host.Host;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import life.knowledge4.videotrimmer.K4LVideoTrimmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

/** J14 to J17: trimming a video, the import preview and saving an imported video or picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImportTest {

    /**
     * Clips and pictures are made here per test and deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Every shadow player source reports a 5000 ms duration and prepares with no delay,
        // matching the five-second clips.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    @After
    public void tearDown() {
        // Clears any premium purchase a test set, so later tests start as non-premium users.
        BillingClient.setPurchasesForTest();
    }

    @Test
    public void trimmerShowsVideoSavesTrimmedFileToImportAndCancelFinishes() throws Exception {
        // A five-second clip with sound.
        File clip = video("clip.mp4", true);
        // Registers a 5000 ms duration so the timeline covers the whole clip.
        K4LVideoTrimmer timeLine = trimmer(clip.getPath(), 5000).findViewById(R.id.timeLine);
        RDTrimmerActivity trimmer = (RDTrimmerActivity) timeLine.getContext();
        // The full range is selected at first, 0:00 to 0:05.
        assertEquals(View.VISIBLE, withText(timeLine, "0:00 - 0:05 (0:05)").getVisibility());

        withText(timeLine, "SAVE").performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The trim runs in the background, so the test polls until the import screen is started.
        waitFor(() -> shadowOf(trimmer).peekNextStartedActivity() != null);
        Intent intent = shadowOf(trimmer).getNextStartedActivity();
        assertEquals(RDImportActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("video", intent.getStringExtra("Type"));
        String trimmed = intent.getStringExtra("Path");
        // The trimmed copy is a new file, not the source.
        assertNotEquals(clip.getPath(), trimmed);
        double seconds = Double.parseDouble(probe(new File(trimmed), "format=duration"));
        // ffprobe reports seconds; the file's length in ms must match the selected duration within
        // 100 ms.
        assertEquals(timeLine.getResultDuration(), seconds * 1000, 100);
        assertFalse(progress.isShowing());
        // A result under the limit leaves the trimmer open.
        assertFalse(trimmer.isFinishing());

        withText(timeLine, "CANCEL").performClick();
        assertTrue(trimmer.isFinishing());
    }

    @Test
    public void resultsOf180000MsOrMoreAskBeforeImportingAndClosingTheTrimmer() {
        // The path need not exist; only the registered duration of exactly 180000 ms matters here.
        RDTrimmerActivity longer = trimmer("/sdcard/long.mp4", 180000);
        Dialog progress = getField(longer, "mProgressDialog");
        // Starts the trim callbacks as the trimmer library would before getResult.
        longer.onTrimStarted();
        // The Uri is a bare path, which is also the Path extra passed on.
        longer.getResult(Uri.parse("/cache/long_trimmed.mp4"));
        idle();
        // At the limit, nothing starts until the fragment_size dialog is answered.
        assertNull(shadowOf(longer).peekNextStartedActivity());
        answer(longer, DialogInterface.BUTTON_NEGATIVE);
        // Declining hides the progress dialog and keeps the trimmer open without importing.
        assertFalse(progress.isShowing());
        assertNull(shadowOf(longer).peekNextStartedActivity());
        assertFalse(longer.isFinishing());

        // A second result asks again.
        longer.getResult(Uri.parse("/cache/long_trimmed.mp4"));
        idle();
        answer(longer, DialogInterface.BUTTON_POSITIVE);
        idle();
        Intent intent = shadowOf(longer).getNextStartedActivity();
        assertEquals(RDImportActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("/cache/long_trimmed.mp4", intent.getStringExtra("Path"));
        // Accepting passes the trimmed path on and closes the trimmer.
        assertTrue(longer.isFinishing());

        // One millisecond under the limit goes straight through without the dialog.
        RDTrimmerActivity shorter = trimmer("/sdcard/short.mp4", 179999);
        shorter.getResult(Uri.parse("/cache/short_trimmed.mp4"));
        idle();
        assertNull(shorter.getSupportFragmentManager().findFragmentByTag("fragment_size"));
        assertEquals("/cache/short_trimmed.mp4", shadowOf(shorter).getNextStartedActivity().getStringExtra("Path"));
    }

    @Test
    public void videoOpensPausedThroughCheckedFilterAndPlayPauseToggle() throws Exception {
        File clip = video("clip.mp4", true);
        RDImportActivity screen = open(clip.getPath(), "video");
        View play = screen.findViewById(R.id.play_button);
        View pause = screen.findViewById(R.id.pause_button);
        // The surface must be available before the renderer and player are set up.
        available(screen.findViewById(R.id.surface_view));
        // With no filter chosen, the import screen starts on the interference filter.
        assertEquals(VHSPlayerInterference.class, renderer(screen).getClass());
        MediaPlayer player = player(screen);
        assertEquals(DataSource.toDataSource(clip.getPath()), shadowOf(player).getDataSource());
        // The clip opens paused at its start rather than playing.
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        assertEquals(0, player.getCurrentPosition());

        // Play and pause swap which button is visible along with the player state.
        play.performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, pause.getVisibility());
        pause.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, pause.getVisibility());

        // Choosing filter 3 drops the current renderer at once.
        screen.findViewById(R.id.effect_3).performClick();
        assertNull(renderer(screen));
        // The new black-and-white renderer appears between 90 and 100 ms later.
        idle(90);
        assertNull(renderer(screen));
        idle(10);
        assertEquals(VHSPlayerBlackWhite.class, renderer(screen).getClass());
    }

    @Test
    public void pictureIsEncodedToOneFrameVideoWithoutPlayControls() throws Exception {
        // A picture is encoded to encoded.mp4 before it can play.
        RDImportActivity screen = open(picture().getPath(), "image");
        available(screen.findViewById(R.id.surface_view));
        MediaPlayer player = player(screen);
        File encoded = RDPathUtil.getEncodedOutputMediaFile(app, 2);
        assertEquals(DataSource.toDataSource(encoded.getPath()), shadowOf(player).getDataSource());
        // The values come back as width, height and frame count.
        String[] stream = probe(encoded, "stream=nb_read_frames,width,height").split(",");
        assertEquals("1", stream[2]);
        // Only evenness of width and height is checked here; exact sizes are checked for the
        // turned picture.
        assertEquals(0, Integer.parseInt(stream[0]) % 2);
        assertEquals(0, Integer.parseInt(stream[1]) % 2);
        // Encoding is finished, so its progress bar is hidden, and a single frame gets no play
        // controls.
        assertEquals(View.GONE, screen.findViewById(R.id.encoding_progress_bar).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play_button).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause_button).getVisibility());

        // a picture taken turned is encoded upright, at its turned aspect
        File turned = picture();
        // EXIF rotation by 90 marks the 500x375 picture as 375x500 when upright.
        ExifInterface exif = new ExifInterface(turned.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        screen = open(turned.getPath(), "image");
        available(screen.findViewById(R.id.surface_view));
        player(screen);
        // The 3:4 upright shape comes out as 960x1280.
        assertEquals("960,1280", probe(encoded, "stream=width,height"));
    }

    @Test
    public void dateOpensPickerCloseFinishesAndOnlyNonPremiumUsersSeeThePremiumDialog() throws Exception {
        String picture = picture().getPath();
        RDImportActivity screen = open(picture, "image");
        // A non-premium user sees RDImportPremiumDialog as soon as the screen opens.
        Dialog premium = ShadowDialog.getLatestDialog();
        assertTrue(premium instanceof RDImportPremiumDialog && premium.isShowing());
        premium.findViewById(R.id.import_premium_go).performClick();
        assertEquals(RDGoPremiumActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Going to the premium screen also dismisses the dialog.
        assertFalse(premium.isShowing());

        screen.findViewById(R.id.date_text).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(RDDatePickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        // The date picker is started for a result with request code 1.
        assertEquals(1, picker.requestCode);
        screen.findViewById(R.id.close_button).performClick();
        assertTrue(screen.isFinishing());

        // The test marks the user premium by offering a premium purchase and building the main
        // activity, then idling 10 ms; after that the import screen shows no dialog.
        BillingClient.setPurchasesForTest(new Purchase("premium"));
        Robolectric.buildActivity(RDMainActivity.class).setup();
        idle(10);
        // Clears earlier dialogs so only one shown by the new screen would be found.
        ShadowDialog.reset();
        open(picture, "image");
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void savedVideoHasItsAudioExtractedThenIsRecordedAndOpensResult() throws Exception {
        RDImportActivity screen = recording(video("clip.mp4", true));
        CameraRenderer renderer = renderer(screen);
        // The recorder appears on the render thread some time after recording starts.
        waitFor(() -> getField(renderer, "mMediaRecorder") != null);
        Object recorder = Shadow.extract((MediaRecorder) getField(renderer, "mMediaRecorder"));
        // The import is recorded to the same internal video file the camcorder uses.
        assertEquals(RDPathUtil.getInternalOutputMediaFile(app, 2).getAbsolutePath(), getField(recorder, "outputPath"));
        // The latest dialog at this point is the one shown during recording.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        closeWrite(screen);
        Intent result = shadowOf(screen).getNextStartedActivity();
        assertEquals(RDResultActivity.class.getName(), result.getComponent().getClassName());
        assertFalse(result.getBooleanExtra("isPhoto", true));
        // Unlike the camcorder, the import screen passes IsFromCamcorder false.
        assertFalse(result.getBooleanExtra("IsFromCamcorder", true));
        assertFalse(progress.isShowing());

        // once the recorded playback has ended, play loops the clip
        idle(6000);
        screen.findViewById(R.id.play_button).performClick();
        assertTrue(player(screen).isLooping());
    }

    @Test
    public void cancelWhileRecordingRestoresThePreviewWithoutResult() throws Exception {
        RDImportActivity screen = recording(video("clip.mp4", true));
        TextureView surface = screen.findViewById(R.id.surface_view);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancel on the recording dialog stops recording: the renderer is dropped and the hidden
        // view hidden again.
        idle();
        assertNull(renderer(screen));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.hidden_texture_view).getVisibility());
        // After a second a preview renderer is back on the visible surface's texture.
        idle(1000);
        CameraRenderer preview = renderer(screen);
        assertFalse(preview.isRecording());
        assertEquals(surface.getSurfaceTexture(), getField(preview, "mSurfaceTexture"));
        // A late close of video.mp4 after cancelling must not open the result screen.
        closeWrite(screen);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void failedAudioExtractionHidesItsDialogAndRecordsNothing() throws Exception {
        // A clip without an audio stream, so extraction fails.
        RDImportActivity screen = open(video("silent.mp4", false).getPath(), "video");
        available(screen.findViewById(R.id.surface_view));
        player(screen);
        screen.findViewById(R.id.save_button_layout).performClick();
        idle();
        Dialog extracting = ShadowDialog.getLatestDialog();
        assertTrue(extracting instanceof AlertDialog);
        // The extraction dialog closes on failure too.
        waitFor(() -> !extracting.isShowing());
        // No audio file is left behind, and recording never starts.
        assertFalse(new File(RDPathUtil.getOutputAudioFile(app)).exists());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.hidden_texture_view).getVisibility());
        assertFalse(renderer(screen).isRecording());
    }

    @Test
    public void savedPictureIsCapturedAsJpegAndOpensResult() throws Exception {
        RDImportActivity screen = open(picture().getPath(), "image");
        available(screen.findViewById(R.id.surface_view));
        player(screen);
        File photo = RDPathUtil.getInternalOutputMediaFile(app, 1);
        // photo.jpg must not exist before, so the checks below see a file written by this save.
        assertFalse(photo.exists());
        screen.findViewById(R.id.save_button_layout).performClick();
        idle();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getPath(), bounds);
        assertEquals("image/jpeg", bounds.outMimeType);
        // A 500x375 picture is saved 960 pixels wide.
        assertEquals(960, bounds.outWidth);
        Intent result = shadowOf(screen).getNextStartedActivity();
        assertEquals(RDResultActivity.class.getName(), result.getComponent().getClassName());
        assertTrue(result.getBooleanExtra("isPhoto", false));
        assertFalse(result.getBooleanExtra("IsFromCamcorder", true));
    }

    private static void answer(RDTrimmerActivity trimmer, int button) {
        // The ask dialog is a DialogFragment tagged fragment_size.
        DialogFragment ask = (DialogFragment) trimmer.getSupportFragmentManager().findFragmentByTag("fragment_size");
        ((AlertDialog) ask.getDialog()).getButton(button).performClick();
        idle();
    }

    private RDTrimmerActivity trimmer(String path, int durationMs) {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.parse("file://" + path)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        // The trimmer takes its source from the Path extra.
        return Robolectric.buildActivity(RDTrimmerActivity.class, new Intent().putExtra("Path", path)).setup().get();
    }

    private RDImportActivity open(String path, String type) {
        // Type is video or image; Path is a file path.
        Intent intent = new Intent(app, RDImportActivity.class).putExtra("Path", path).putExtra("Type", type);
        return Robolectric.buildActivity(RDImportActivity.class, intent).setup().get();
    }

    /** Saves the video and makes the hidden view available once the audio is out, as Android would. */
    private RDImportActivity recording(File clip) throws Exception {
        RDImportActivity screen = open(clip.getPath(), "video");
        available(screen.findViewById(R.id.surface_view));
        player(screen);
        screen.findViewById(R.id.save_button_layout).performClick();
        // Runs the work the save click posted, which shows the extraction dialog.
        idle();
        Dialog extracting = ShadowDialog.getLatestDialog();
        assertTrue(extracting instanceof AlertDialog);
        TextureView hidden = screen.findViewById(R.id.hidden_texture_view);
        // The hidden view is shown once the audio is extracted, and the extraction dialog is gone
        // by then.
        waitFor(() -> hidden.getVisibility() == View.VISIBLE);
        assertFalse(extracting.isShowing());
        // Output of exactly audio means the extracted file has one stream and it is audio.
        assertEquals("audio", probe(new File(RDPathUtil.getOutputAudioFile(app)), "stream=codec_type"));
        // Giving the hidden view a surface is what starts the recording renderer.
        available(hidden);
        assertTrue(renderer(screen).isRecording());
        return screen;
    }

    private static void closeWrite(RDImportActivity screen) {
        ((FileObserver) getField(screen, "fileObserver")).onEvent(FileObserver.CLOSE_WRITE, "video.mp4");
        idle();
    }

    private static void available(TextureView view) {
        SurfaceTexture texture = new SurfaceTexture(0);
        // Attached to the view as well, so getSurfaceTexture returns the same texture the listener
        // received.
        view.setSurfaceTexture(texture);
        // Uses the view's laid-out size.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
    }

    private static CameraRenderer renderer(RDImportActivity screen) {
        return getField(screen, "mRenderer");
    }

    /** Waits for the renderer to get ready and the app's RDMediaPlayer to prepare. */
    private static MediaPlayer player(RDImportActivity screen) throws Exception {
        // The field is filled asynchronously; idling afterwards lets the prepare callbacks run.
        waitFor(() -> getField(screen, "mediaPlayer") != null);
        idle();
        MediaPlayer player = ((RDMediaPlayer) getField(screen, "mediaPlayer")).getMediaPlayer();
        assertNotNull(player);
        return player;
    }

    private static View withText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view may carry the text, or the match is ambiguous.
        assertEquals(1, found.size());
        return found.get(0);
    }

    private File video(String name, boolean withAudio) throws Exception {
        File file = new File(folder.getRoot(), name);
        if (withAudio) {
            // Five seconds of 320x240 test pattern at 25 fps, H.264 in yuv420p, with an AAC sine
            // tone when withAudio is true.
            Host.run("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-f", "lavfi", "-i", "sine",
                    "-t", "5", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", file.getPath());
        } else {
            Host.run("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25",
                    "-t", "5", "-c:v", "libx264", "-pix_fmt", "yuv420p", file.getPath());
        }
        // The shadow retriever has no real decoder, so a blank 320x240 frame is registered at time
        // 1 for whoever asks for a frame.
        ShadowMediaMetadataRetriever.addFrame(app, Uri.parse(file.getPath()), 1, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        return file;
    }

    private File picture() throws Exception {
        File file = new File(folder.getRoot(), "picture.jpg");
        // One 500x375 test-pattern frame; every call overwrites picture.jpg.
        Host.run("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=size=500x375", "-frames:v", "1", file.getPath());
        return file;
    }

    private static String probe(File file, String entries) throws Exception {
        // csv=p=0 prints only the values, comma-separated, and -count_frames makes nb_read_frames
        // available.
        return Host.run("ffprobe", "-v", "error", "-count_frames", "-show_entries", entries, "-of", "csv=p=0", file.getPath());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1200 rounds of 50 ms, about a minute, for ffmpeg and render threads; sleeping
        // first gives them time before the looper runs.
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void idle() {
        // Runs only tasks due now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle(long millis) {
        // Advances the main looper clock and runs tasks that become due, for delays such as the
        // filter swap.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }
}
