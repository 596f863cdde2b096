/*
 * Shows a freshly captured photo or video with retro overlays and lets the user save it to shared
 * storage. Once the storage permission is granted, a photo gets its overlays drawn in-process onto
 * a cropped square and is written back over the capture file. A video is instead handed to a
 * foreground service, which the activity binds to and registers with through a Messenger. The
 * service's status messages arrive in IncomingHandler, which dismisses the progress dialog and, on
 * success, plays the rendered file; rendererWatermark is an in-process ffmpeg path that reports
 * through the same dialog and prepareVideo. Saving copies the rendered file to destinationPath
 * after a free-space check, imported media also needs the premium preference, and leaving through
 * back deletes the source capture.
 */
package com.sydalin.vhs.camcorder;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.sydalin.vhs.camcorder.services.RDForegroundService;
import com.sydalin.vhs.camcorder.utils.RDPathUtil;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;
import nl.bravobit.ffmpeg.FFmpeg;
import nl.bravobit.ffmpeg.FFtask;

import org.apache.commons.io.FileUtils;

import tcking.github.com.giraffeplayer2.GiraffePlayer;
import tcking.github.com.giraffeplayer2.VideoView;

public class RDResultActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Matched in onRequestPermissionsResult; results carrying any other request code are ignored
     * there.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    private ImageView photoPreview;

    /**
     * Read from the "isPhoto" intent extra in onCreate; it chooses between the photo and video
     * branches for paths, preview, saving and back handling.
     */
    private boolean isPhoto;
    private ImageView backButton;
    private ImageView save;
    private VideoView video;
    private ImageView instagram;
    private ImageView facebook;
    private ImageView rateApp;
    /**
     * Set in prepareSourceAndDestinationPath and again in rendererWatermark; the save button
     * copies from this path and prepareVideo plays it.
     */
    private String renderedSourcePath;
    private ProgressBar progress_bar;
    private FFmpeg ffmpeg;
    /**
     * Assigned only by rendererWatermark; the progress dialog's Cancel button kills it only when
     * it is non-null.
     */
    private FFtask task;
    private String sourcePath;
    private String destinationPath;
    private SharedPreferences sharedPreferences;
    private AlertDialog.Builder dialogBuilder;
    /**
     * Both showProgressDialog and showConfirmDialog assign this field, so it holds whichever
     * dialog was shown last, and that is the one hideProgressDialog dismisses.
     */
    private AlertDialog dialog;
    /**
     * Defaults to true when the extra is missing; when true, saving skips the premium check and
     * the watermark preference is honoured.
     */
    private boolean isFromCamcorder;
    /**
     * Stays null until addPhotoOverlays has successfully written the marked photo back to disk.
     */
    private String renderedPhotoSourcePath;
    /**
     * Set in the ffmpeg failure callback and read in onFinish to decide whether the result gets
     * played.
     */
    private boolean isRenderingError;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_result);
        // The source and destination paths depend on this flag, so it has to be read before
        // prepareSourceAndDestinationPath runs.
        isPhoto = getIntent().getBooleanExtra("isPhoto", false);
        prepareSourceAndDestinationPath(isPhoto);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        initViews();
        setListeners();
        // The permission result, delivered later to onRequestPermissionsResult, is what starts the
        // photo preview or the video render.
        requestPermission();

        // Although this is read after requestPermission, the permission result only arrives in a
        // later callback, so the flag is already set when onRequestPermissionsResult and
        // addPhotoOverlays use it.
        isFromCamcorder = getIntent().getBooleanExtra("IsFromCamcorder", true);
    }

    private void initViews() {
        photoPreview = findViewById(R.id.photo_preview);
        backButton = findViewById(R.id.backButton);
        save = findViewById(R.id.save);
        instagram = findViewById(R.id.instagram);
        facebook = findViewById(R.id.facebook);
        // Both sharing buttons are hidden at once, and nothing in this class makes them visible
        // again.
        instagram.setVisibility(View.GONE);
        facebook.setVisibility(View.GONE);
        rateApp = findViewById(R.id.rateApp);
        video = findViewById(R.id.video);
        progress_bar = findViewById(R.id.progress_bar);
    }

    private void setListeners() {
        backButton.setOnClickListener(this);
        save.setOnClickListener(this);
        rateApp.setOnClickListener(this);
        instagram.setOnClickListener(this);
        facebook.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backButton:
                onBackPressed();
                break;
            case R.id.save:
                // Saves from the camcorder are only logged. Saves from import open the premium
                // screen and stop here unless the "premium" preference is true.
                if (isFromCamcorder) {
                    AppEventsLogger.newLogger(getApplicationContext()).logEvent("Save video from Camcorder screen");
                } else {
                    AppEventsLogger.newLogger(getApplicationContext()).logEvent("Saving video from Import screen");
                    if (!sharedPreferences.getBoolean("premium", false)) {
                        startActivity(new Intent(this, RDGoPremiumActivity.class));
                        return;
                    }
                }
                if (checkPermission()) {
                    // Free space on the external storage root is compared with the size of the
                    // rendered file. For example, a 40 MB file is copied only when more than 40 MB
                    // is available.
                    StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
                    String message;
                    File source = null;
                    long bytesAvailable = 0;
                    boolean isEnough = false;
                    if (isPhoto) {
                        message = getString(R.string.photo_saved);
                        // The path stays null when the marked photo could not be written. isEnough
                        // then stays false, and the out-of-storage toast is shown.
                        if (renderedPhotoSourcePath != null) {
                            source = new File(renderedPhotoSourcePath);
                            bytesAvailable = FileUtils.sizeOf(new File(renderedPhotoSourcePath));
                            isEnough = stat.getAvailableBytes() > bytesAvailable;
                        }
                    } else {
                        message = getString(R.string.video_saved);
                        source = new File(renderedSourcePath);
                        // If the size lookup throws IllegalArgumentException, isEnough stays false
                        // and the out-of-storage toast is shown instead of a copy.
                        try {
                            bytesAvailable = FileUtils.sizeOf(new File(renderedSourcePath));
                            isEnough = stat.getAvailableBytes() > bytesAvailable;
                        } catch (IllegalArgumentException ex) {
                            ex.printStackTrace();
                        }
                    }

                    if (isEnough) {
                        File destination = new File(destinationPath);
                        try {
                            // The confirm dialog appears only if the copy returns without an
                            // IOException. The media scan in between makes the new file visible to
                            // other apps.
                            FileUtils.copyFile(source, destination);
                            scanMedia(destination);
                            showConfirmDialog(message);
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(this, "Saving failed", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, "Out of storage", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "Storage access is required.", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.rateApp:
                final String appPackageName = getPackageName();
                try {
                    // The market URI needs a store app to handle it; when no app can, the
                    // ActivityNotFoundException falls back to the web store page for the same
                    // package name.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                break;
        }
    }

    private void scanMedia(File destination) {
        // The scan runs asynchronously, and its callback only logs the scanned path and the URI
        // the scanner assigned.
        MediaScannerConnection.scanFile(this, new String[]{
                destination.toString()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("VHSRAD", "ExternalStorage Scanned " + path + ":");
                        Log.i("VHSRAD", "ExternalStorage -> uri=" + uri);
                    }
                });
    }

    /**
     * Called from the in-process ffmpeg onFinish and from IncomingHandler on MSG_ON_FINISH_OK; it
     * swaps the progress bar for the player and starts playing renderedSourcePath.
     */
    public void prepareVideo() {
        progress_bar.setVisibility(View.GONE);
        video.setVisibility(View.VISIBLE);
        video.setVideoPath(renderedSourcePath) //设置视频地址
                .getPlayer()   //返回一个GiraffePlayer
                .start();
        video.getVideoInfo()
                .setPortraitWhenFullScreen(false)
                .setFullScreenAnimation(false)
                .setCurrentVideoAsCover(true);
    }

    /**
     * Only WRITE_EXTERNAL_STORAGE is checked; without it the save button shows a toast and copies
     * nothing.
     */
    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {
        // When a rationale is due, only the toast is shown and no request is made, so
        // onRequestPermissionsResult is not called from this path.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(this, "Storage access is required.", Toast.LENGTH_SHORT).show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Messenger for the bound service; it is null until onServiceConnected and becomes null again
     * after onServiceDisconnected.
     */
    private Messenger mService = null;
    /**
     * Set as soon as a bind is requested, before the connection completes, so doUnbindService
     * still unbinds even if mService never arrived.
     */
    boolean mIsBound = false;
    private Intent service;


    private ServiceConnection serviceConnection =new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder serviceBinder) {
            mService = new Messenger(serviceBinder);
            try {
                // Register this activity as a client of the service
                Message msg = Message.obtain(null, RDForegroundService.MSG_REGISTER_CLIENT);
                // replyTo tells the service where to send its status messages, which then reach
                // IncomingHandler through mMessenger.
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with it
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected - process crashed.
            Log.i("VHSRAD", "RDResultActivity onServiceDisconnected ComponentName =" + className.flattenToString());
            mService = null;
        }
    };

    void doBindService() {
        // BIND_AUTO_CREATE creates the service if it is not already running. The service Intent
        // must already exist, as onRequestPermissionsResult ensures before calling this.
        bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    void doUnbindService() {
        // Does nothing when no bind was ever requested, for example when a photo was shown or the
        // permission was refused.
        if (mIsBound) {
            // If we have received the service, and hence registered with it, then now is the time to unregister.
            if (mService != null) {
                try {
                    Message msg = Message.obtain(null, RDForegroundService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service has crashed.
                }
            }
            // Detach our existing connection.
            unbindService(serviceConnection);
            mIsBound = false;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters and unbinds on destroy. Because the service was started with startService,
        // this does not stop it.
        doUnbindService();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // An empty result array, as the platform returns when the request is interrupted,
                // leaves the screen with neither a preview nor a video.
                if (grantResults.length > 0) {

                    boolean storageAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (storageAccepted) {
                        if (isPhoto) {
                            video.setVisibility(View.GONE);
                            // If the capture file is missing, the preview stays empty and
                            // renderedPhotoSourcePath stays null, so a later save shows the
                            // out-of-storage toast.
                            File photo = RDPathUtil.getInternalOutputMediaFile(getApplicationContext(), 1);
                            photoPreview.setVisibility(View.VISIBLE);
                            if (photo != null && photo.exists()) {
                                // The overlays are written into the same file before Picasso loads
                                // it, and both caches are skipped so the rewritten contents are
                                // shown rather than an earlier decode of that path.
                                addPhotoOverlays(photo);
                                Picasso.get().load(photo).networkPolicy(NetworkPolicy.NO_CACHE).
                                        memoryPolicy(MemoryPolicy.NO_CACHE).into(photoPreview);
                            }
                        } else {
                            // The dialog stays up until IncomingHandler receives any message from
                            // the service, or until the user presses Cancel.
                            showProgressDialog();
                            photoPreview.setVisibility(View.GONE);
                            video.setVisibility(View.VISIBLE);
                            if (service == null) {
                                service = new Intent(this, RDForegroundService.class);
                            }
                            // A service that is already running is not started again, so it keeps
                            // the extras it got before; the activity binds either way to receive
                            // the result.
                            if(!RDForegroundService.isRunning())
                            {
                                Log.d("VHSRAD", "startService");
                                service.setAction("com.sydalin.vhs.camcorder.action.startforeground");
                                service.putExtra("sourcePath", sourcePath);
                                service.putExtra("isFromCamcorder", isFromCamcorder);
                                startService(service);
                            }
                            Log.d("VHSRAD", "doBindService");
                            doBindService();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Only a successful write at the end sets renderedPhotoSourcePath, which is the field the save
     * button checks for photos.
     */
    private void addPhotoOverlays(File file) {
        Bitmap photo = BitmapFactory.decodeFile(file.toString());
        Bitmap watermark = BitmapFactory.decodeFile(RDPathUtil.getWatermarkFile(getApplicationContext()));
        // The watermark is halved in both dimensions, so a 200x80 image becomes 100x40.
        Bitmap resizedWatermark = Bitmap.createScaledBitmap(watermark, watermark.getWidth() / 2, watermark.getHeight() / 2, false);
        Bitmap arrow = BitmapFactory.decodeFile(RDPathUtil.getArrowFile(getApplicationContext()));
        // The output keeps the full photo size, and the square crop is drawn at its top-left
        // corner.
        Bitmap bmOverlay = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), photo.getConfig());

        // Crop the photo to a centered square
        int width, height;
        int x, y;
        // For a 3000x4000 portrait photo the square is 3000 wide, taken from x=0, y=2000-1500=500.
        // For a 4000x3000 landscape photo it is taken from x=500, y=0.
        if(photo.getHeight()>photo.getWidth())
        {
            width= photo.getWidth();
            height=photo.getWidth();
            x=0; y=photo.getHeight()/2-photo.getWidth()/2;
        }
        else
        {
            width=photo.getHeight();
            height=photo.getHeight();
            x=photo.getWidth()/2-photo.getHeight()/2; y=0;
        }
        Bitmap bitmap = Bitmap.createBitmap(photo, x, y, width, height);
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bitmap, new Matrix(), null);
        if(sharedPreferences.getBoolean("watermark", true) && isFromCamcorder)
        canvas.drawBitmap(resizedWatermark, bitmap.getWidth() - resizedWatermark.getWidth() - 50, 30f, null);
        canvas.drawBitmap(arrow, getResources().getDimension(R.dimen.arrow_margin), getResources().getDimension(R.dimen.arrow_margin_top_2), null);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "Fonts/VCR_OSD_MONO_1_001.ttf");
        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(typeface);
        float ffmpeg_play_text_size = getResources().getDimensionPixelSize(R.dimen.ffmpeg_play_text_size);
        float ffmpeg_play_margin_left = getResources().getDimensionPixelSize(R.dimen.ffmpeg_play_margin_left);
        float ffmpeg_play_margin_top = getResources().getDimensionPixelSize(R.dimen.ffmpeg_play_margin_top_2);
        textPaint.setTextSize(ffmpeg_play_text_size);
        canvas.drawText("PLAY", ffmpeg_play_margin_left, ffmpeg_play_margin_top, textPaint);
        // The time and date text come from preferences, falling back to fixed defaults.
        String time = sharedPreferences.getString("time", "PM 12:00");
        String date = sharedPreferences.getString("date", "Jan.01 2018");
        float ffmpeg_time_margin_top = getResources().getDimensionPixelSize(R.dimen.ffmpeg_time_margin_top_2);
        float ffmpeg_date_margin_top = getResources().getDimensionPixelSize(R.dimen.ffmpeg_date_margin_top_2);
        // These baselines are measured up from the bottom of the square. With a 3000 px square and
        // a 200 px time margin, the time is drawn at y=2800.
        int timeY=bitmap.getHeight() - (int)(ffmpeg_time_margin_top);
        int dateY=bitmap.getHeight() - (int)(ffmpeg_date_margin_top);
        if (time != null)
            canvas.drawText(time, ffmpeg_play_margin_left, timeY, textPaint);
        if (date != null)
            canvas.drawText(date, ffmpeg_play_margin_left, dateY, textPaint);
        // The original is deleted first, so the PNG written below replaces it at the same path.
        FileUtils.deleteQuietly(file);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 0 does not lower quality. The bitmaps can be
        // recycled right after this because the encoded bytes already sit in the stream.
        bmOverlay.compress(Bitmap.CompressFormat.PNG, 0, stream);
        bitmap.recycle();
        resizedWatermark.recycle();
        watermark.recycle();
        arrow.recycle();
        bmOverlay.recycle();

        byte[] byteArray = stream.toByteArray();
        // A failed write is only logged, and renderedPhotoSourcePath keeps its previous value.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(byteArray);
            fos.flush();
            renderedPhotoSourcePath = file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses one of three ffmpeg commands and runs it asynchronously. The callbacks drive
     * isRenderingError, the progress dialog and prepareVideo. When ffmpeg is not supported on the
     * device, it only logs.
     */
    private void rendererWatermark() {
        // Earlier output files are removed first, so none remains at the output path when the new
        // render starts.
        deleteFfmpegFile();
        deleteRenderedWatermarkVideo();

        ffmpeg = FFmpeg.getInstance(getApplicationContext());

        if (ffmpeg.isSupported()) {
            // ffmpeg is supported
            String watermarkFile = RDPathUtil.getWatermarkFile(getApplicationContext());
            Bitmap watermark = BitmapFactory.decodeResource(getApplicationContext().getResources(),
                    R.drawable.watermark_png);
            int height = watermark.getHeight();
            int width = watermark.getWidth();
            // width / 143 is integer division. For example, a 300 px wide watermark gives scale 2,
            // so it is resized to 150 px wide and half its height.
            float scale = width / 143;
            int resizeWidth = (int) (width / scale);
            int resizeHeight = (int) (height / scale);

            renderedSourcePath = RDPathUtil.getRenderedWatermarkVideo(getApplicationContext());
            String time = sharedPreferences.getString("time", "PM 12\\:00");
            String date = sharedPreferences.getString("date", "Jan.01 2018");

            // Colons must be escaped for the ffmpeg drawtext filter
            String dateTimeText = (time + "\n" + date).replace(":", "\\:");
            File fontFile = new File(getCacheDir() + "/VCR_OSD_MONO_1_001.ttf");

            // Copy the font out of the assets so ffmpeg can read it from a file
            if (!fontFile.exists()) {
                try {
                    InputStream in = getAssets().open("Fonts/VCR_OSD_MONO_1_001.ttf");
                    byte[] buffer = new byte[in.available()];
                    in.read(buffer);
                    in.close();

                    FileOutputStream fos = new FileOutputStream(fontFile);
                    fos.write(buffer);
                    fos.close();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            int height_crop = 0;
            int width_crop = 0;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The first frame supplies the video dimensions. If it cannot be read, both values
            // stay 0 and the else branch below produces size "0".
            try {
                retriever.setDataSource(sourcePath);
                Bitmap thumb = retriever.getFrameAtTime();
                height_crop = thumb.getHeight();
                width_crop = thumb.getWidth();
                thumb.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }

            String size;
            String datePositionX;
            String datePositionY;
            // The square side is the shorter dimension. For a 1280x720 video, size is 720, the
            // watermark x is 720 minus resizeWidth, and the import date y is 720-120=600.
            if (height_crop > width_crop) {
                size = String.valueOf(width_crop);
                datePositionX = String.valueOf(width_crop - resizeWidth);
                datePositionY = String.valueOf(width_crop - 120);
            } else {
                size = String.valueOf(height_crop);
                datePositionX = String.valueOf(height_crop - resizeWidth);
                datePositionY = String.valueOf(height_crop - 120);
            }
            String arrowY = String.valueOf(getResources().getDimensionPixelSize(R.dimen.arrow_margin_top));
            String outputAudioFileImport = RDPathUtil.getOutputAudioFile(getApplicationContext());
            // Arguments are joined with "@" and split again before execution
            String cmd = isFromCamcorder ? sharedPreferences.getBoolean("watermark", true) ?
                    "-i" + "@" + sourcePath + "@" + "-i" +
                            "@" + watermarkFile + "@" +
                            "-i" + "@" + RDPathUtil.getArrowFile(getApplicationContext()) +
                            "@" + "-filter_complex" + "@" + "[0]crop=" +
                            size + ":" + size + "[croped];[1]scale=w=" + resizeWidth + ":h=" + resizeHeight +
                            "[tmp];" + "[croped]" + "[tmp]overlay=x=" + datePositionX + ":y=10[overlayed];" +
                            "[overlayed][2]overlay=x=150:y=" + arrowY + "[overlayed2];" +
                            "[overlayed2]drawtext=fontfile=" + fontFile.getAbsolutePath() +
                            ":text='" + dateTimeText + "':fontcolor=white:fontsize=48:x=50:y=600[withdate];" +
                            "[withdate]drawtext=fontfile=" + fontFile.getAbsolutePath() +
                            ":text='Play':fontcolor=white:fontsize=48:x=50:y=30" + "@" + "-codec:a" +
                            "@" + "copy" + "@" + "-c:v" + "@" + "libx264" +
                            "@" + "-preset" + "@" + "ultrafast" + "@" + renderedSourcePath :
                    // NO WATERMARK
                    "-i" + "@" + sourcePath + "@"
                            + "-i" + "@" + RDPathUtil.getArrowFile(getApplicationContext())
                            + "@" + "-filter_complex" + "@"
                            + "[0]crop=" + size + ":" + size + "[croped];" + "[croped][1]overlay=x=150:y=" + arrowY + "[overlayed];" +
                            "[overlayed]drawtext=fontfile=" + fontFile.getAbsolutePath()
                            + ":text='" + dateTimeText + "':fontcolor=white:fontsize=48:x=50:y=600[withdate];" +
                            "[withdate]drawtext=fontfile=" + fontFile.getAbsolutePath() +
                            ":text='Play':fontcolor=white:fontsize=48:x=50:y=30" +
                            "@" + "-codec:a" + "@" + "copy" + "@" + "-c:v" +
                            "@" + "libx264" + "@" + "-preset" + "@" + "ultrafast"
                            + "@" + renderedSourcePath
                    :
                    "-i" + "@" + sourcePath + "@"// video for import
                            + "-i" + "@" + RDPathUtil.getArrowFile(getApplicationContext()) + "@" +
                            "-i" + "@" + outputAudioFileImport +
                            "@" + "-filter_complex" + "@" + "[0]crop=" + size + ":" + size + "[croped];" +
                            "[croped][1]overlay=x=150:y=" + arrowY + "[overlayed];" + "[overlayed]drawtext=fontfile=" +
                            fontFile.getAbsolutePath() + ":text='" + dateTimeText + "':fontcolor=white:fontsize=48:x=50:y=" + datePositionY +
                            "[withdate];" + "[withdate]drawtext=fontfile=" + fontFile.getAbsolutePath() + ":text='Play':fontcolor=white:fontsize=48:x=50:y=30" +
                            "@" + "-codec:a" + "@" + "copy" + "@" + "-c:v" +
                            "@" + "libx264" + "@" + "-preset" + "@" + "ultrafast"
                            + "@" + renderedSourcePath;

            task = ffmpeg.execute(cmd.split("@"), new ExecuteBinaryResponseHandler() {
                @Override
                public void onStart() {
                    isRenderingError = false;
                    Log.d("VHSRAD", "ffmpeg.execute onStart");
                }

                @Override
                public void onProgress(String message) {
                    Log.d("VHSRAD", "ffmpeg.execute onProgress, message = " + message);
                }

                @Override
                public void onFailure(String message) {
                    // onFinish runs after either outcome, so this flag is what keeps a failed
                    // render from being played.
                    isRenderingError = true;
                    Log.d("VHSRAD", "ffmpeg.execute onFailure, message = " + message);
                    hideProgressDialog();
                }

                @Override
                public void onSuccess(String message) {
                    isRenderingError = false;
                    Log.d("VHSRAD", "ffmpeg.execute onSuccess, message = " + message);
                }

                @Override
                public void onFinish() {
                    Log.d("VHSRAD", "ffmpeg.execute onFinish");
                    hideProgressDialog();
                    if(!isRenderingError)
                        prepareVideo();
                }
            });

            Log.i("VHSRAD", "---------------- ffmpeg is supported");
        } else {
            Log.d("VHSRAD", "---------------------------------ffmpeg is not supported");
        }
    }

    private void deleteRenderedWatermarkVideo() {
        RDPathUtil.deleteWatermarkVideo(getApplicationContext());
    }

    private void deleteFfmpegFile() {
        RDPathUtil.deleteFFMPEGFile(getApplicationContext());
    }

    @Override
    public void onBackPressed() {
        // During full-screen video playback, back triggers the player's own close control, which
        // leaves full screen instead of leaving the activity.
        if (GiraffePlayer.isFullScreen && !isPhoto) {
            findViewById(R.id.app_video_finish).performClick();
        } else {
            // The source capture is deleted before finishing, while the rendered file and any
            // saved copy stay on disk.
            FileUtils.deleteQuietly(new File(sourcePath));
            finish();
        }
    }

    private void prepareSourceAndDestinationPath(boolean isPhoto) {
        // renderedSourcePath is set before the try block. sourcePath is assigned before
        // destinationPath, so a NullPointerException can leave sourcePath set while
        // destinationPath stays null.
        renderedSourcePath = RDPathUtil.getRenderedWatermarkVideo(getApplicationContext());
        try {
            if (isPhoto) {
                sourcePath = RDPathUtil.getInternalPhotoFilePath(getApplicationContext());
                destinationPath = RDPathUtil.getSharedOutputMediaFile(1).getPath();
            } else {
                sourcePath = RDPathUtil.getInternalVideoFilePath(getApplicationContext());
                destinationPath = RDPathUtil.getSharedOutputMediaFile(2).getPath();

            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Because the dialog is not cancelable, back presses and outside touches do not close it. Only
     * Cancel does: it kills a running in-process ffmpeg task if there is one and closes the
     * activity. An IllegalArgumentException while showing the dialog is only logged.
     */
    public void showProgressDialog() {
        try {
            dialogBuilder = new AlertDialog.Builder(this);
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.progress_dialog_layout, null);
            dialogBuilder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (task != null) {
                        ffmpeg.killRunningProcesses(task);
                    }
                    hideProgressDialog();
                    finish();
                }
            });
            dialogBuilder.setView(layout);
            dialogBuilder.setCancelable(false);
            dialog = dialogBuilder.create();
            dialog.show();
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }

    public void hideProgressDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Replaces the shared dialog field. On OK, camcorder saves simply finish, while import saves
     * return RESULT_OK with an "isFromImport" extra to the caller.
     */
    public void showConfirmDialog(String message) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // At this point dialog refers to this confirmation itself, so the call dismisses
                // it.
                hideProgressDialog();
                if (isFromCamcorder)
                    finish();
                else {
                    Intent result = new Intent();
                    result.putExtra("isFromImport", true);
                    setResult(RESULT_OK, result);
                    finish();
                }
            }
        });
        dialogBuilder.setCancelable(false);
        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Created while the activity object is being constructed on the main thread, so the Handler
     * runs on the main looper and may touch views. It is passed to the service as replyTo.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    // Receives status messages from the foreground rendering service
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Every incoming message dismisses the current dialog. Only MSG_ON_FINISH_OK starts
            // playback of the rendered file.
            hideProgressDialog();
            // MSG_ON_FAILURE and MSG_ON_FINISH_ERROR only leave the dialog dismissed. Any other
            // code falls through to the default Handler handling.
            switch (msg.what) {
                case RDForegroundService.MSG_ON_FAILURE:
                    break;
                case RDForegroundService.MSG_ON_FINISH_ERROR:
                    break;
                case RDForegroundService.MSG_ON_FINISH_OK:
                {
                    prepareVideo();
                }
                break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

}
