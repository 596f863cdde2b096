/*
 * Plays an imported video, or a photo turned into a one-frame video, through a shader renderer
 * onto a TextureView, and lets the user pan and pinch-zoom it, switch filters, grab a still, or
 * record the rendered output to a file. Control runs from the TextureView surface becoming
 * available to setReady, which builds a MediaPlayerRenderer; its onRendererReady callback opens
 * the video directly, or first encodes the photo on a background task. An RDMediaPlayer then feeds
 * frames into the renderer's preview texture, and its prepared and completion callbacks drive the
 * state fields and the end of a recording. For recording, saveRenderedVideo moves rendering to a
 * hidden TextureView, and a file observer opens the result screen once the recorded file is
 * closed. setMediaType, a video path setter and initRelativeViews must run before onResume and the
 * surface callbacks, which use type and the views without null checks.
 */
package com.sydalin.vhs.camcorder.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.support.v4.math.MathUtils;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.privazo.shadercam.fragments.PermissionsHelper;
import com.privazo.shadercam.gl.MediaPlayerRenderer;
import com.sydalin.vhs.camcorder.interfaces.RDMakePhotoCallback;
import com.privazo.shadercam.utils.RDImageSaverFromTexture;
import com.sydalin.vhs.camcorder.R;
import com.sydalin.vhs.camcorder.RDResultActivity;
import com.sydalin.vhs.camcorder.interfaces.RDFileObserverCallback;
import com.sydalin.vhs.camcorder.managers.RDMediaPlayer;
import com.sydalin.vhs.camcorder.observer.RDFileObserver;
import com.sydalin.vhs.camcorder.utils.RDBitmapUtil;
import com.sydalin.vhs.camcorder.utils.RDPathUtil;

import java.io.File;
import java.io.IOException;

import org.jcodec.api.android.AndroidSequenceEncoder;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Rational;

/**
 * Base player screen; changeFilter, setPlayIcon and setPauseIcon are empty here so that subclasses
 * can supply filter switching and play-button visuals, and getRenderer is a protected factory for
 * the renderer.
 */
public class RDSimpleShaderPlayerActivity extends AppCompatActivity implements PermissionsHelper.PermissionsListener, MediaPlayerRenderer.OnRendererReadyListener {

    /**
     * Read by start(): while false, the player is paused right after it starts, so the first frame
     * shows but playback waits for the play button.
     */
    public boolean recordingOpenGL = false;
    private boolean mPermissionsSatisfied = false;
    /**
     * Built anew by openVideo for each path and freed through release().
     */
    private RDMediaPlayer mediaPlayer;
    /**
     * hiddenTextureView only takes part in a recording pass started by saveRenderedVideo.
     */
    private TextureView textureView, hiddenTextureView;
    /**
     * Set by shutdownRenderer and read in onRendererFinished to decide whether to build a new
     * renderer on the visible view.
     */
    private boolean mRestartPreview = false;
    /**
     * Builds the renderer when a surface appears and frees the player when it goes away; the same
     * listener is moved between the visible and hidden views as recording starts and ends.
     */
    private TextureView.SurfaceTextureListener mSTListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // mSurfaceTexture is assigned after setReady; openVideo returns early while it is
            // still null.
            setReady(surface, width, height, isRecordVideo);
            mSurfaceTexture = surface;
            // Both views are sized from the content's aspect; the hidden one only matters when
            // this pass records.
            updateTextureViewSize(videoPath, textureView, textureView.getWidth(), textureView.getHeight());
            if (isRecordVideo) {
                updateTextureViewSize(videoPath, hiddenTextureView, hiddenTextureView.getWidth(), hiddenTextureView.getHeight());
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // With the texture cleared, openVideo does nothing until a new surface arrives.
            mSurfaceTexture = null;
            release(true);
            // Returning false tells the TextureView not to release the SurfaceTexture itself.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            // Refreshed on every frame so mSurfaceTexture tracks the live texture.
            mSurfaceTexture = surface;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }
    };

    private PermissionsHelper mPermissionsHelper;
    private MediaPlayerRenderer mRenderer;
    private SurfaceTexture mSurfaceTexture;

    // all possible internal states
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;
    /**
     * mCurrentState is where the player is now; mTargetState is where the caller wants it to go,
     * kept even when the player is not ready yet.
     */
    private int mCurrentState = STATE_IDLE;
    private int mTargetState = STATE_IDLE;

    private String videoPath;
    /**
     * Filter number parsed from the checked radio button's label; starts at 1.
     */
    private int checkedId = 1;
    private RadioGroup effectsRadioGroup;
    private boolean isRecordVideo;
    private AlertDialog dialog;
    /**
     * For images it comes from the EXIF rotation in setReady; for videos updateTextureViewSize
     * sets it from the first frame.
     */
    private boolean isHorizontal = true;
    /**
     * Height of the photo once scaled to a width of 960; takePicture sizes its snapshot bitmap
     * with it.
     */
    private int newHeight;
    private File mFile;
    private Bitmap bitmap;
    private AlertDialog.Builder dialogBuilder;
    /**
     * Set by the dialog's Cancel button so a late file-closed event does not open the result
     * screen.
     */
    private boolean isDialogCanceled;
    private RDFileObserver fileObserver;
    /**
     * File written by prepareVideoFromPhoto; openVideo plays it instead of videoPath whenever type
     * is not "video".
     */
    private String encodedVideoPath;
    /**
     * Compared with "video" and "image" by equals without a null check, so it must be set before
     * the surface and renderer callbacks run.
     */
    private String type;
    private CreateVideoTask createVideoTask;
    private ProgressBar progressBar;
    private FrameLayout framelayout;
    /**
     * A no-argument Handler binds to the Looper of the thread that builds the activity, so work
     * posted here runs on that thread.
     */
    private Handler mBackgroundHandler = new Handler();
    private ScaleGestureDetector mScaleDetector;
    /**
     * Set after playback completes during a recording; the next play press then uses
     * startLoopingPlayer.
     */
    private boolean finishedPlaying;
    /**
     * Request code shared by both ways of opening RDResultActivity and matched in
     * onActivityResult.
     */
    private final int RESULT_ACTIVITY_REC_CODE = 2018;

    /**
     * Only onPhotoSaved acts: it opens the result screen in photo mode once the still from
     * takePicture is written.
     */
    private RDMakePhotoCallback makePhotoCallback = new RDMakePhotoCallback() {
        @Override
        public void onMakePhoto() {

        }

        @Override
        public void onPhotoSaved(String photoPath) {
            Intent resultIntent = new Intent(RDSimpleShaderPlayerActivity.this, RDResultActivity.class);
            resultIntent.putExtra("isPhoto", true);
            resultIntent.putExtra("IsFromCamcorder", false);
            startActivityForResult(resultIntent, RESULT_ACTIVITY_REC_CODE);
        }

        @Override
        public void onPhotoError(String message) {

        }
    };
    private boolean isVideoPrepared;

    /**
     * Ends a running recording, marks playback complete and, for a photo clip, stops the renderer
     * after its single frame.
     */
    private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.d("VHSRAD", "onCompletion MediaPlayer");
            if (isRecordVideo) {
                stopRecording();
                Log.d("VHSRAD", "onCompletion MediaPlayer stopRecording");
                finishedPlaying = true;
            }
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            mTargetState = STATE_PLAYBACK_COMPLETED;
            // The icon change is posted to the UI thread whichever thread delivers the completion
            // callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setPlayIcon();
                }
            });

            if (type.equals("image")) {
                // The catch covers mRenderer having been cleared by shutdownRenderer before
                // playback ended.
                try {
                    mRenderer.getRenderHandler().sendShutdown();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Fires when a file in the recording folder is closed after writing, which is how the end of a
     * recording is detected.
     */
    private RDFileObserverCallback observerCallback = new RDFileObserverCallback() {
        @Override
        public void onCloseWrite(int i, String s) {
            RDSimpleShaderPlayerActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Skipped after Cancel so a half-written recording does not open the result
                    // screen.
                    if (!isDialogCanceled) {
                        hideProgressDialog();
                        startResultActivity(false);
                    }
                }
            });
        }
    };
    /**
     * Preparation is asynchronous; once ready, start() applies the target state.
     */
    private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mCurrentState = STATE_PREPARED;
            start();

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Below Android M no helper is attached; every later permission check is also gated on
        // isMorHigher, so those versions skip it.
        if (PermissionsHelper.isMorHigher()) {
            setupPermissions();
        }
    }

    /**
     * Turns a URI string into a file path via RDPathUtil, while setPreparedVideoPath below stores
     * a path unchanged.
     */
    public void setVideoPath(String videoPath) {
        Uri uri = Uri.parse(videoPath);
        this.videoPath = RDPathUtil.getPath(getApplicationContext(), uri);
    }

    public void setMediaType(String type){
        this.type = type;
    }

    public void setPreparedVideoPath(String path) {
        this.videoPath = path;
    }

    /**
     * Wires the progress bar, both texture views and the filter radio group, and resets both
     * states to idle.
     */
    public void initRelativeViews() {
        progressBar = findViewById(R.id.encoding_progress_bar);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        textureView = findViewById(R.id.surface_view);
        hiddenTextureView = findViewById(R.id.hidden_texture_view);
        textureView.setSurfaceTextureListener(mSTListener);

        effectsRadioGroup = findViewById(R.id.effectsGroup);
        effectsRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setPlayIcon();
                    }
                });
                // The label with all whitespace removed must be an integer; for example "1 2"
                // becomes 12, and any other text makes parseInt throw NumberFormatException.
                RadioButton radioButton = findViewById(checkedId);
                String label = radioButton.getText().toString();
                label = label.replaceAll("\\s+", "");
                RDSimpleShaderPlayerActivity.this.checkedId = Integer.parseInt(label);
                changeFilter(RDSimpleShaderPlayerActivity.this.checkedId, textureView.getSurfaceTexture(),
                        textureView.getWidth(), textureView.getHeight(), isRecordVideo);
            }
        });
        mCurrentState = STATE_IDLE;
        mTargetState = STATE_IDLE;
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setupPreview() {
        framelayout = findViewById(R.id.framelayout);
        int pos[] = new int[2];
        framelayout.getLocationOnScreen(pos);
        final int x = pos[0], y = pos[1];
        final int xmax = x + framelayout.getWidth();
        final int ymax = y + framelayout.getHeight();

        mScaleDetector = new ScaleGestureDetector(this, new MyPinchListener(textureView, x, y, xmax, ymax));

        framelayout.setOnTouchListener(new View.OnTouchListener() {
            float dX, dY;
            boolean movingstarted = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getPointerCount() == 1) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Offsets between the view origin and the finger keep the grabbed
                            // point under the finger while moving.
                            dX = textureView.getX() - event.getRawX();
                            dY = textureView.getY() - event.getRawY();
                            movingstarted = true;
                            break;

                        case MotionEvent.ACTION_MOVE:
                            if (movingstarted)
                                textureView.animate()
                                        .x(event.getRawX() + dX)
                                        .y(event.getRawY() + dY)
                                        .setDuration(0)
                                        .start();
                            break;

                        case MotionEvent.ACTION_UP:
                            movingstarted = false;
                            int pos[] = new int[2];
                            textureView.getLocationOnScreen(pos);
                            float newX = pos[0];
                            float newY = pos[1];

                            boolean needX = false, needY = false;
                            float finalX = 0, finalY = 0;

                            // With the pivot at the view centre, e.g. width 1000 and scale 1.5,
                            // the left snap gives 500*1.5 - 500 = 250, putting the scaled left
                            // edge at the parent's left; the right snap gives 500 - 500*1.5 =
                            // -250. Note width/2 is integer division.
                            if (newX > x) {
                                finalX = (textureView.getPivotX()) * textureView.getScaleX() - textureView.getWidth() / 2;
                                needX = true;
                            } else if ((newX + textureView.getWidth() * textureView.getScaleX()) < xmax) {
                                finalX = textureView.getPivotX() - (textureView.getWidth() / 2) * textureView.getScaleX();
                                needX = true;
                            }
                            if (newY > y) {
                                finalY = textureView.getPivotY() * textureView.getScaleY() - textureView.getHeight() / 2;
                                needY = true;
                            } else if ((newY + textureView.getHeight() * textureView.getScaleY()) < ymax) {
                                finalY = textureView.getPivotY() - (textureView.getHeight() / 2) * textureView.getScaleY();
                                needY = true;
                            }

                            // Only the axes that left the frame are animated back, over 300 ms.
                            if (needX && needY) {
                                textureView.animate().x(finalX).y(finalY)
                                        .setDuration(300)
                                        .start();
                            } else if (needX) {
                                textureView.animate().x(finalX)
                                        .setDuration(300)
                                        .start();
                            } else if (needY) {
                                textureView.animate().y(finalY)
                                        .setDuration(300)
                                        .start();
                            }
                            break;
                        default:
                            // Other single-pointer actions, such as cancel, are not consumed.
                            return false;
                    }
                } else {
                    // Clearing the flag stops a drag from jumping when a pinch ends with one
                    // finger still down.
                    movingstarted = false;
                    mScaleDetector.onTouchEvent(event);
                }
                return true;
            }
        });
    }

    /**
     * Asks for external storage write access; the outcome arrives in onPermissionsSatisfied or
     * onPermissionsFailed.
     */
    private void setupPermissions() {
        mPermissionsHelper = PermissionsHelper.attach(this);
        mPermissionsHelper.setRequestedPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the result screen reports OK with isFromImport set, this screen closes as well.
        if (requestCode == RESULT_ACTIVITY_REC_CODE) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    boolean isFromImport = data.getBooleanExtra("isFromImport", false);
                    if (isFromImport) {
                        finish();
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds and starts a renderer on the given surface; its onRendererReady callback then opens
     * playback. For images, an EXIF rotation of 0 or 180 degrees counts as horizontal; for videos
     * isHorizontal keeps its last value, true by default.
     */
    protected void setReady(SurfaceTexture surfaceTexture, int w, int h, boolean isRecordVideo) {
        mRenderer = getRenderer(surfaceTexture, w, h);
        mRenderer.setOnRendererReadyListener(RDSimpleShaderPlayerActivity.this);
        mRenderer.setContext(getApplicationContext());
        mRenderer.setIsRecordingFromImportScreen(isRecordVideo);
        if(type.equals("image")){
            File file = new File(videoPath);
            RDBitmapUtil.getBitmapRotation(file);
            int degrees = RDBitmapUtil.getBitmapRotationInDegrees(file);
            isHorizontal = (degrees == 0 || degrees == 180);
        }
        mRenderer.setOrientation(isHorizontal);
        mRenderer.start();
        // Recording starts at once, before playback is opened; it uses the mRenderer just created.
        if (isRecordVideo) {
            startRecording();
        }
    }

    /**
     * Shuts the current renderer down, then builds a new one 100 ms later on the main looper,
     * after the shutdown message has already been sent to the old one.
     */
    public void setRenderer(final MediaPlayerRenderer mRenderer, final SurfaceTexture surface, final int w, final int h, final boolean isRecordVideo) {
        shutdownRenderer(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setReady(surface, w, h, isRecordVideo);
            }
        }, 100);

    }

    /**
     * send a message to the renderer to shut down
     *
     * @param restartPreview whether afterwards, the preview should be restarted
     */
    private void shutdownRenderer(boolean restartPreview) {
        // The photo-encoding task is cancelled even when the permission check below returns early;
        // a cancelled AsyncTask does not run onPostExecute, so openVideo is not reached from it.
        if (createVideoTask != null) {
            createVideoTask.cancel(true);
        }
        if (PermissionsHelper.isMorHigher() && !mPermissionsSatisfied) {
            return;
        }
        if (mediaPlayer != null) {
            mediaPlayer.stopPlay();
        }
        // Once mRenderer is null, repeated calls only stop the player and return here.
        if (mRenderer == null) {
            return;
        }

        mRestartPreview = restartPreview;

        // this will cause the GLSurface thread to terminate if it isn't already
        mRenderer.getRenderHandler().sendShutdown();
        // Clearing the field makes later calls no-ops until setReady builds a new renderer.
        mRenderer = null;
    }

    protected MediaPlayerRenderer getRenderer(SurfaceTexture surface, int width, int height) {
        return new MediaPlayerRenderer(this, surface, width, height);
    }

    @Override
    public void onPermissionsSatisfied() {
        mPermissionsSatisfied = true;
    }

    @Override
    public void onPermissionsFailed(String[] failedPermissions) {
        mPermissionsSatisfied = false;
        Toast.makeText(this, "VHS recorder needs all permissions to function, please try again.", Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // don't add any functionality pre-permissions check
        if (PermissionsHelper.isMorHigher() && !mPermissionsSatisfied) {

            if (!mPermissionsHelper.checkPermissions()) {
                return;
            } else {
                mPermissionsSatisfied = true;
            }
        }
        if (!textureView.isAvailable()) {
            // onPause detached the listener, so it is attached again to catch the next surface.
            textureView.setSurfaceTextureListener(mSTListener);
        } else {
            setReady(textureView.getSurfaceTexture(), textureView.getWidth(), textureView.getHeight(), isRecordVideo);
        }
    }

    @Override
    protected void onPause() {
        Log.d("VHSRAD", "onPause stopRecording");
        stopRecording();
        stopObserver();

        super.onPause();
        textureView.setSurfaceTextureListener(null);
        hiddenTextureView.setSurfaceTextureListener(null);
        shutdownRenderer(false);
    }

    @Override
    protected void onDestroy() {
        release(true);
        if (mRenderer != null) {
            if (mRenderer.getRenderHandler() != null)
                mRenderer.getRenderHandler().sendShutdown();
        }
        super.onDestroy();
    }

    /*
     * release the media player in any state
     */
    private void release(boolean cleartargetstate) {
        if (mediaPlayer != null) {
            mediaPlayer.releasePlayer();
            mCurrentState = STATE_IDLE;
            if (cleartargetstate) {
                mTargetState = STATE_IDLE;
            }
        }
    }

    /**
     * when the renderer is ready, open the video, or first encode one from the photo
     */
    @Override
    public void onRendererReady() {
        Log.d("VHSRAD", "onRendererReady");
        if (type.equals("video")) {
            Log.d("VHSRAD", "onRendererReady openVideo");
            openVideo();
        } else if (!isVideoPrepared) {
            createVideoTask = new CreateVideoTask();
            createVideoTask.execute();
        } else {
            openVideo();
        }
        setupPreview();
    }

    /**
     * when the renderer is done doing its shutdown routine that was requested,
     * set it up again if a restart of the preview was asked for
     */

    @Override
    public void onRendererFinished() {
        // The rebuild runs on the UI thread and only when shutdownRenderer was asked to restart
        // the preview.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (RDSimpleShaderPlayerActivity.this.mRestartPreview) {
                    setReady(textureView.getSurfaceTexture(), textureView.getWidth(), textureView.getHeight(), isRecordVideo);
                    RDSimpleShaderPlayerActivity.this.mRestartPreview = false;
                }
            }
        });
    }

    /**
     * Needs both the view's surface texture and the renderer's preview texture and returns
     * silently without either. The player decodes into the preview texture so frames pass through
     * the shader, and mPreparedListener continues the flow.
     */
    private void openVideo() {
        if (notReadyForPlaybackJustYetWillTryAgainLater()) {
            return;
        }
        release(false);
        try {
            String path;
            if (type.equals("video")) {
                path = videoPath;
            } else {
                path = encodedVideoPath;
            }
            // For a photo whose encoding failed or has not finished, nothing is played.
            if (path == null) {
                return;
            }
            if (mRenderer != null && mRenderer.getPreviewTexture() != null) {
                mediaPlayer = new RDMediaPlayer(mPreparedListener, mCompletionListener, path, isRecordVideo, mRenderer.getPreviewTexture());
                mCurrentState = STATE_PREPARING;
            } else {
                return;
            }
        } catch (IllegalArgumentException ex) {
            notifyUnableToOpenContent(ex);
        }
    }

    /**
     * Runs on the CreateVideoTask background thread: it decodes the photo, applies its EXIF
     * rotation, scales it to 960 wide and writes it as a video with jcodec.
     */
    private void prepareVideoFromPhoto() {
        try {
            File file = new File(videoPath);
            BitmapFactory.Options options = new BitmapFactory.Options();
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            int ort = RDBitmapUtil.getBitmapRotation(file);
            int degrees = RDBitmapUtil.getBitmapRotationInDegrees(file);

            // Scale the photo to a width of 960 and keep its aspect. Example: 1920x1080 with no
            // rotation gives aspectRatio 2 and height 540. The ratio uses the size after rotation.
            Bitmap rotatedBitmap = RDBitmapUtil.rotateBitmap(ort, bitmap, degrees);
            float aspectRatio = rotatedBitmap.getWidth() / 960f;
            int height = (int) (rotatedBitmap.getHeight() / aspectRatio);
            newHeight = height;

            bitmap = RDBitmapUtil.scaleBitmap(rotatedBitmap, 960, newHeight);
            Bitmap resizedBitmap = RDBitmapUtil.resizeBitmap(bitmap);
            FileChannelWrapper out = null;
            try {
                File videoFile = RDPathUtil.getEncodedOutputMediaFile(getApplicationContext(), 2);
                encodedVideoPath = videoFile.getPath();
                out = NIOUtils.writableFileChannel(videoFile.getPath());
                Log.d("VHSRAD", "Start Encoder");
                // Rational.R(25, 1) sets 25 frames per second, and only one frame is encoded,
                // giving a single-frame clip.
                AndroidSequenceEncoder encoder = new AndroidSequenceEncoder(out, Rational.R(25, 1));
                encoder.encodeImage(resizedBitmap);
                encoder.finish();
            } finally {
                NIOUtils.closeQuietly(out);
                Log.d("VHSRAD", "Stop Encoder");
                // The finally sets the flag before the outer catch runs, so an IOException,
                // OutOfMemoryError or NullPointerException leaves it false.
                isVideoPrepared = true;
            }
        } catch (IOException e) {
            isVideoPrepared = false;
            Log.d("VHSRAD", "Encoder Exception");
            e.printStackTrace();
        } catch (OutOfMemoryError | NullPointerException e) {
            isVideoPrepared = false;
            e.printStackTrace();
        }
    }

    /**
     * Dereferences this.mediaPlayer, so it must be called only after openVideo has built one; it
     * is true once the wrapped MediaPlayer exists and the state is past preparing.
     */
    private boolean isInPlaybackState() {
        MediaPlayer mediaPlayer = this.mediaPlayer.getMediaPlayer();
        return (mediaPlayer != null &&
                mCurrentState != STATE_ERROR &&
                mCurrentState != STATE_IDLE &&
                mCurrentState != STATE_PREPARING);
    }

    /**
     * Called from onPrepared; the target state becomes PLAYING even when the player is not ready,
     * while the current state only changes when it is.
     */
    public void start() {
        if (isInPlaybackState()) {
            mediaPlayer.startPlayer();
            // stay paused after starting unless rendering for a recording
            if (!recordingOpenGL) {
                mediaPlayer.pausePlayer();
            }
            mCurrentState = STATE_PLAYING;
        }
        mTargetState = STATE_PLAYING;
    }

    /**
     * Logs the exception and moves both states to STATE_ERROR.
     */
    private void notifyUnableToOpenContent(Exception e) {
        Log.d("VHSRAD", e.toString());
        mCurrentState = STATE_ERROR;
        mTargetState = STATE_ERROR;
    }

    /**
     * Measures the content and stretches the view to fit it. Images are decoded in full to read
     * their size, with width and height swapped when portrait; videos use their first frame, which
     * also sets isHorizontal. Both fall back to 1920x1080 when no size can be read.
     */
    private void updateTextureViewSize(String path, TextureView textureView, int currentWidth, int currentHeight) {
        // get original video size
        int vw;
        int vh;
        if (this.type.equals("image")) {
            Bitmap bmp = BitmapFactory.decodeFile(path);
            if (bmp != null) {
                if (isHorizontal) {
                    vh = bmp.getHeight();
                    vw = bmp.getWidth();
                } else {
                    vh = bmp.getWidth();
                    vw = bmp.getHeight();
                }
                bmp.recycle();
            } else {
                vw = 1920;
                vh = 1080;
            }
        } else {
            MediaMetadataRetriever ret = new MediaMetadataRetriever();
            try {
                Log.i("VHSRAD", "path == " + path);
                if (path == null) {
                    Log.i("VHSRAD", "path == null");
                }
                String path2 = path.replace("file://", "");
                ret.setDataSource(this.getApplicationContext(), Uri.parse(path2));
                Bitmap bmp = ret.getFrameAtTime();
                if (bmp == null) {
                    Log.i("VHSRAD", "bmp == null");
                }
                vh = bmp.getHeight();
                vw = bmp.getWidth();

                isHorizontal = vw > vh;

                bmp.recycle();
            } catch (Exception ex) {
                ex.printStackTrace();
                vw = 1920;
                vh = 1080;
            }
        }


        float pivot_x = textureView.getPivotX();
        float pivot_y = textureView.getPivotY();


        float xScale = 1;
        float yScale = 1;

        // Fit the content's aspect to the view by stretching one axis with a matrix around the
        // pivot. Example: a 1920x1080 video in a 1080x1920 view gives newViewWidth =
        // 1080*1080/1920 = 607 (integer math), so xScale = 1920/607 ≈ 3.16 and yScale stays 1.
        // Both branches divide by a view dimension, so the view must have a non-zero size here.
        if (vw > vh) {
            int newViewWidth = vh * currentWidth / currentHeight;
            if (newViewWidth < vw) {
                xScale = (float) vw / (float) newViewWidth;
            }
        } else {
            int newViewHeight = vw * currentHeight / currentWidth;
            if (newViewHeight < vh) {
                yScale = (float) vh / (float) newViewHeight;
            }
        }

        Matrix mtx = new Matrix();
        mtx.setScale(xScale, yScale, pivot_x, pivot_y);

        textureView.setTransform(mtx);

        // Layout params are pinned to the size passed in, so later layout passes keep it.
        textureView.setLayoutParams(new FrameLayout.LayoutParams(currentWidth, currentHeight));


    }


    /**
     * Playback is held off only while no surface texture has been seen.
     */
    private boolean notReadyForPlaybackJustYetWillTryAgainLater() {
        if (mSurfaceTexture == null) {
            return true;
        }
        return false;
    }

    /**
     * Starts a recording pass on the hidden view: setReady runs now if its surface exists,
     * otherwise the listener runs it when that surface appears, and with isRecordVideo true it
     * calls startRecording. Completion of playback then stops the recording, and the file observer
     * opens the result screen.
     */
    protected void saveRenderedVideo() {
        shutdownRenderer(false);
        isRecordVideo = true;
        textureView.setSurfaceTextureListener(null);
        hiddenTextureView.setSurfaceTextureListener(mSTListener);
        hiddenTextureView.setVisibility(View.VISIBLE);
        if (hiddenTextureView.getSurfaceTexture() != null) {
            setReady(hiddenTextureView.getSurfaceTexture(), hiddenTextureView.getWidth(), hiddenTextureView.getHeight(), isRecordVideo);
        }
    }

    /**
     * Copies the visible view into a 960 by newHeight RGB_565 bitmap, picks a rotation and posts
     * the save; makePhotoCallback opens the result screen when the file is written. newHeight is
     * set only once a photo has been prepared.
     */
    public void takePicture() {
        createPhotoFile();
        int displayRotation = getResources().getConfiguration().orientation;
        final Bitmap bitmap = Bitmap.createBitmap(960, newHeight, Bitmap.Config.RGB_565);
        textureView.getBitmap(bitmap);
        float orientation = 0;
        // The configuration orientation value is matched against 0, 90 and 270; any other value
        // leaves the rotation at 0.
        switch (displayRotation) {
            case 0:
                orientation = 180;
                break;
            case 90:
                orientation = 270;
                break;
            case 270:
                orientation = 90;
                break;
        }
        mBackgroundHandler.post(new RDImageSaverFromTexture(makePhotoCallback, bitmap, mFile, orientation));
    }

    private void createPhotoFile() {
        mFile = RDPathUtil.getInternalOutputMediaFile(getApplicationContext(), 1);
    }

    /**
     * Shows the blocking dialog, starts watching the internal video folder for a closed write and
     * has the muted renderer record to a new file. The observer is created once and restarted on
     * each call.
     */
    private void startRecording() {
        isDialogCanceled = false;
        showProgressDialog();
        File videoFile = getVideoFile();
        String path = RDPathUtil.getInternalRelativeVideoFilePath(getApplicationContext());
        if (fileObserver == null) {
            fileObserver = new RDFileObserver(path, FileObserver.CLOSE_WRITE, observerCallback);
        }
        fileObserver.startWatching();
        mRenderer.muteMicrophone();
        mRenderer.startRecording(videoFile);
    }

    /**
     * Shows the spinner, encodes the photo off the UI thread, then hides the spinner and opens the
     * encoded clip.
     */
    private class CreateVideoTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        protected Void doInBackground(Void... voids) {
            prepareVideoFromPhoto();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    openVideo();
                }
            });
        }
    }

    private File getVideoFile() {
        return RDPathUtil.getInternalOutputMediaFile(getApplicationContext(), 2);
    }

    public void stopPlaying() {
        mediaPlayer.pausePlayer();
    }

    /**
     * Toggles playback; after a recording-completed run it restarts with looping. Needs a player,
     * so it must follow openVideo.
     */
    public void playButtonClicked() {
        if (mediaPlayer.isPlayerPlaying()) {
            mediaPlayer.pausePlayer();
            setPlayIcon();
        } else {
            if (!mediaPlayer.isPlayerPlaying() && finishedPlaying) {
                finishedPlaying = false;
                this.mediaPlayer.startLoopingPlayer();
                setPauseIcon();
            } else {
                this.mediaPlayer.startPlayer();
                setPauseIcon();
            }
        }

    }

    /**
     * Hook for subclasses, called with the parsed filter number whenever the radio selection
     * changes; it does nothing here.
     */
    protected void changeFilter(int checkedId, SurfaceTexture surface, int w, int h, boolean isRecordVideo) {
    }

    /**
     * The observer stops before the result screen opens so a later write does not fire the
     * callback again.
     */
    public void startResultActivity(boolean isPhoto) {
        stopObserver();
        startResActivity(isPhoto);
    }

    /**
     * isRecordVideo is cleared even when no renderer exists, so the next setReady does not start
     * recording.
     */
    public void stopRecording() {
        isRecordVideo = false;
        if (mRenderer != null) {
            mRenderer.stopRecording();
            mRenderer.unmuteMicrophone();
        }
    }

    private void stopObserver() {
        if (fileObserver != null) {
            fileObserver.stopWatching();
        }
    }

    /**
     * Non-cancelable dialog shown during a recording, with Cancel as its only way out.
     */
    public void showProgressDialog() {
        dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater)
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.progress_dialog_layout, null);

        dialogBuilder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The flag is set first so the observer callback ignores the pending file.
                isDialogCanceled = true;
                hideProgressDialog();
                shutdownRenderer(false);
                hiddenTextureView.setVisibility(View.INVISIBLE);
                stopObserver();
                // After 1000 ms, rendering returns to the visible view without recording: the
                // listeners swap back and a renderer is built on the visible surface.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isRecordVideo = false;
                        textureView.setSurfaceTextureListener(mSTListener);
                        hiddenTextureView.setSurfaceTextureListener(null);
                        setReady(textureView.getSurfaceTexture(), textureView.getWidth(), textureView.getHeight(), isRecordVideo);
                    }
                }, 1000);

            }
        });

        dialogBuilder.setView(dialogLayout);
        dialogBuilder.setCancelable(false);
        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Safe to call before any dialog exists, since it checks for null.
     */
    public void hideProgressDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void setPlayIcon() {
    }

    public void setPauseIcon() {
    }


    /**
     * Opens RDResultActivity marked as not coming from the camcorder, using the request code that
     * onActivityResult checks.
     */
    public void startResActivity(boolean isPhoto) {
        Intent resultIntent = new Intent(RDSimpleShaderPlayerActivity.this, RDResultActivity.class);
        resultIntent.putExtra("isPhoto", isPhoto);
        resultIntent.putExtra("IsFromCamcorder", false);
        startActivityForResult(resultIntent, RESULT_ACTIVITY_REC_CODE);
    }

    /**
     * Pinch handler that recentres the view at the start of a gesture and scales both axes
     * together within 1 to 2.
     */
    static class MyPinchListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        int x, y, xmax, ymax;
        private TextureView textureView;

        MyPinchListener(TextureView textureView, int x, int y, int xmax, int ymax) {
            this.textureView = textureView;
            this.x = x;
            this.y = y;
            this.xmax = xmax;
            this.ymax = ymax;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // With the pivot at the centre, e.g. width 1000 and pivot 500, x becomes 500 - 500 =
            // 0, moving the view back to the parent's origin before zooming.
            textureView.animate().x(textureView.getPivotX() - textureView.getWidth() / 2)
                    .y(textureView.getPivotY() - textureView.getHeight() / 2)
                    .setDuration(100)
                    .start();
            return super.onScaleBegin(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector SGD) {
            // The change in finger span over 100 is added to the scale; fingers spreading 50 px
            // adds 0.5, and the clamp keeps the result between 1 and 2.
            float deltaScaleFactor = (SGD.getCurrentSpan() - SGD.getPreviousSpan()) / 100.0f;
            textureView.setScaleX(MathUtils.clamp(textureView.getScaleX() + deltaScaleFactor, 1f, 2f));
            textureView.setScaleY(MathUtils.clamp(textureView.getScaleY() + deltaScaleFactor, 1f, 2f));
            return true;
        }
    }
}
