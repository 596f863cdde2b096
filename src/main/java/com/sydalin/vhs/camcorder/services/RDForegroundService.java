/*
 * Runs FFmpeg renders of a recorded video as a foreground service and reports each outcome to
 * bound clients. A start intent supplies the source path and camcorder flag and, with the start
 * action, posts the notification and enters the foreground; rendering itself begins only when a
 * client sends MSG_REGISTER_CLIENT through the Messenger binder. The render crops the video to a
 * square, overlays an arrow image plus a watermark when enabled, draws the stored time and date
 * and a PLAY label, and writes to the rendered-video path. Results go back as bare message codes
 * to every registered client, and MSG_UNREGISTER_CLIENT kills the task and stops the service.
 */
package com.sydalin.vhs.camcorder.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.sydalin.vhs.camcorder.R;
import com.sydalin.vhs.camcorder.RDResultActivity;
import com.sydalin.vhs.camcorder.utils.RDPathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;
import nl.bravobit.ffmpeg.FFmpeg;
import nl.bravobit.ffmpeg.FFtask;

public class RDForegroundService extends Service {

    /**
     * The same id is set on the builder and given to the channel created on Android O and later,
     * so the two must stay equal.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "10001";
    /**
     * Reply Messengers of registered clients; each result code is sent to each of them.
     */
    ArrayList<Messenger> mClients = new ArrayList<>();
    /**
     * Its binder is what onBind returns; the IncomingHandler is created with the service, so
     * incoming messages run on the main thread.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    /**
     * Handle of the most recent FFmpeg run, kept so MSG_UNREGISTER_CLIENT can kill it; null until
     * a client first registers.
     */
    private FFtask task;
    private FFmpeg ffmpeg;
    private NotificationManager mNotificationManager;
    private boolean isFromCamcorder;
    /**
     * Set by onFailure and read in onFinish to choose between the OK and ERROR finish codes;
     * onStart and onSuccess clear it.
     */
    private boolean isRenderingError;
    /**
     * Static so callers can ask whether an instance exists without binding; true from onCreate
     * until onDestroy.
     */
    private static boolean isRunning;
    /**
     * Comes from the start intent, so that intent must be handled before a client registers;
     * otherwise the render runs with a null source.
     */
    private String sourcePath;
    private String renderedSourcePath;
    private SharedPreferences sharedPreferences;
    /**
     * Codes shared with clients: 0 and 4 arrive from clients, 1 to 3 are sent back. A failed run
     * sends MSG_ON_FAILURE from onFailure and then MSG_ON_FINISH_ERROR from onFinish.
     */
    public static final int MSG_UNREGISTER_CLIENT = 0;
    public static final int MSG_ON_FAILURE = 1;
    public static final int MSG_ON_FINISH_ERROR = 2;
    public static final int MSG_ON_FINISH_OK = 3;

    public static final int MSG_REGISTER_CLIENT = 4;

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        Log.i("VHSRAD", "My foreground service onCreate().");
        // Holds the time and date stamps and the watermark switch, all read at render time.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart after the process was killed brings no intent, and so nothing to render.
        if (intent == null) {
            stopSelf();
            return Service.START_STICKY;
        }
        // Extras are read before the action is checked, so a stop intent also overwrites them; a
        // missing isFromCamcorder extra counts as true.
        sourcePath = intent.getStringExtra("sourcePath");
        isFromCamcorder = intent.getBooleanExtra("isFromCamcorder", true);

        // The start action only posts the notification and enters the foreground; it does not
        // start rendering.
        if (intent.getAction().equals("com.sydalin.vhs.camcorder.action.startforeground")) {
            Log.i("VHSRAD", "Received Start Foreground Intent ");
            showNotification();
        } else if (intent.getAction().equals("com.sydalin.vhs.camcorder.action.stopforeground")) {
            Log.i("VHSRAD", "Received Stop Foreground Intent");
            // stopSelf alone does not end the service while clients are still bound to it.
            stopForeground(true);
            stopSelf();
        }
        return Service.START_STICKY;
    }

    public static boolean isRunning() {
        return isRunning;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients bind to get this Messenger, then send MSG_REGISTER_CLIENT with replyTo set to
        // their own Messenger.
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i("VHSRAD", "onDestroy");

        isRunning = false;
    }

    private void showNotification() {
        Intent notificationIntent = new Intent(this, RDResultActivity.class);
        notificationIntent.setAction("com.sydalin.vhs.camcorder.action.main");
        // Tapping the notification opens RDResultActivity in a fresh task; FLAG_UPDATE_CURRENT
        // keeps one pending intent for request code 0 and refreshes its extras.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The resource is decoded here and scaled to 128 by 128 pixels for the large icon.
        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.drawable.notification_icon);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setAutoCancel(true)
                .setContentTitle("RAD VHS - Glitch Camcorder")
                .setTicker("RAD VHS - Glitch Camcorder. Processing video...")
                .setContentText("Processing video...")
                .setChannelId(NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_whitte_icon_2)
                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                .setContentIntent(pendingIntent)
                .setOngoing(false);
        Notification notification = notificationBuilder.build();

        NotificationManager mNotificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later a notification must belong to an existing channel; the channel is
        // created here, before startForeground posts the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "NOTIFICATION_CHANNEL_NAME";
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(false);
            notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
            mNotificationManager.createNotificationChannel(mChannel);
        }
        // Notification id 101 puts the service in the foreground; onFinish later calls
        // stopForeground(true), which removes it.
        startForeground(101, notification);
    }

    /**
     * Deletes outputs of an earlier run, measures the source and the watermark, builds one of
     * three FFmpeg commands and runs it asynchronously; the response handler turns the outcome
     * into message codes.
     */
    private void rendererWatermark() {
        deleteFfmpegFile();
        deleteRenderedWatermarkVideo();

        ffmpeg = FFmpeg.getInstance(getApplicationContext());
        // When FFmpeg is unsupported the method only logs, so clients receive no message.
        if (ffmpeg.isSupported()) {
            String watermarkFilePath = RDPathUtil.getWatermarkFile(getApplicationContext());
            Bitmap watermarkBitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.watermark_png);
            int logoHeight = watermarkBitmap.getHeight();
            int logoWidth = watermarkBitmap.getWidth();
            // logoWidth / 143 is integer division, giving a whole-number factor: a 300 by 100
            // bitmap gives 2, so the logo is scaled to 150 by 50. decodeResource scales by screen
            // density, so these sizes vary by device.
            float scaleSize = logoWidth / 143;

            int targetLogoWidthSize = (int) (logoWidth / scaleSize);
            int targetLogoHeightSize = (int) (logoHeight / scaleSize);

            renderedSourcePath = RDPathUtil.getRenderedWatermarkVideo(getApplicationContext());

            // For stored values "PM 03:15" and "Jan.01 2018" the drawn text is two lines, PM
            // 03\:15 and Jan.01 2018, after the escaping below.
            String timeStamp = sharedPreferences.getString("time", "PM 12\\:00");
            String dateStamp = sharedPreferences.getString("date", "Jan.01 2018");
            // colons must be escaped for the drawtext filter
            String dateTimeStamp = (timeStamp + "\n" + dateStamp).replace(":", "\\:");

            // drawtext needs a font file on disk and assets are not files, so the font is copied
            // once into the cache directory and reused by later renders.
            final String TMP_FONT_FILE = getCacheDir() + "/VCR_OSD_MONO_1_001.ttf";
            File fontFile = new File(TMP_FONT_FILE);

            if (!fontFile.exists()) {
                try {
                    InputStream is = getAssets().open("Fonts/VCR_OSD_MONO_1_001.ttf");
                    int size = is.available();
                    byte[] buffer = new byte[size];
                    is.read(buffer);
                    is.close();

                    FileOutputStream fos = new FileOutputStream(TMP_FONT_FILE);
                    fos.write(buffer);
                    fos.close();
                } catch (Exception e) {
                    Log.e("VHSRAD", "RDForegroundService rendererWatermark InputStream Exception = " + e.toString());
                    // A failed copy is rethrown unchecked, abandoning the render before FFmpeg is
                    // started.
                    throw new RuntimeException(e);
                }
            }

            int originalVideoH = 0;
            int originalVideoW = 0;
            // Video width and height are taken from a decoded frame; if that fails they stay 0.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(sourcePath);
                Bitmap bitmap = retriever.getFrameAtTime();

                originalVideoH = bitmap.getHeight();
                originalVideoW = bitmap.getWidth();
                bitmap.recycle();
                retriever.release();
            } catch (Exception e) {
                Log.e("VHSRAD", "RDForegroundService rendererWatermark MediaMetadataRetriever Exception = " + e.toString());

                e.printStackTrace();
            }

            // the video is cropped to a square of the shorter side
            String size;
            int logoPositionX;
            String textMarginSize;
            // Example: a 1080 wide, 1920 tall video gives size 1080, the 150-pixel logo from the
            // example above at x 930, and textMarginSize 960; a landscape or square video uses its
            // height the same way. FFmpeg's crop centres the square when no x or y is given.
            if (originalVideoH > originalVideoW) {
                size = String.valueOf(originalVideoW);
                logoPositionX = originalVideoW - targetLogoWidthSize;
                textMarginSize = String.valueOf(originalVideoW - 120);
            } else {
                size = String.valueOf(originalVideoH);
                logoPositionX = originalVideoH - targetLogoWidthSize;
                textMarginSize = String.valueOf(originalVideoH - 120);
            }
            // Only the non-camcorder command uses this audio file, as its third input.
            String localOutputAudioPath = RDPathUtil.getOutputAudioFile(getApplicationContext());

            // Dimension resources are converted to pixels for the current screen density, so
            // overlay and text positions in the video depend on the device.
            String arrowSizeHeightTopMargin = String.valueOf(getResources().getDimensionPixelSize(R.dimen.arrow_margin_top));
            String arrowSizeWidthLeftMargin = String.valueOf(getResources().getDimensionPixelSize(R.dimen.arrow_margin_left));
            int playTextSize = getResources().getDimensionPixelSize(R.dimen.ffmpeg_play_text_size);
            int playTextLeftMargin = getResources().getDimensionPixelSize(R.dimen.ffmpeg_play_margin_left);
            int playTextTopMargin = getResources().getDimensionPixelSize(R.dimen.ffmpeg_play_margin_top);
            int dateTextTopMargin = getResources().getDimensionPixelSize(R.dimen.ffmpeg_date_margin_top);

            // Arguments are joined with '@' and split apart below, so paths and stamp text must
            // not contain '@'. Each command sets -y to overwrite the output and -vsync 0 to pass
            // frame timestamps through, copies audio unchanged, and re-encodes video with libx264
            // at the ultrafast preset.
            String command = null;
            if (isFromCamcorder) {
                if (sharedPreferences.getBoolean("watermark", true)) {
                    // Inputs are source, watermark and arrow: crop to the square, scale the
                    // watermark and overlay it at the top right at y 10, overlay the arrow, then
                    // draw the stamp and the PLAY label.
                    command = "-y" +
                            "@" + "-vsync" +
                            "@" + "0" +
                            "@" + "-i" +
                            "@" + sourcePath +
                            "@" + "-i" +
                            "@" + watermarkFilePath +
                            "@" + "-i" +
                            "@" + RDPathUtil.getArrowFile(getApplicationContext()) +
                            "@" + "-filter_complex" +
                            "@" + "[0]crop=" + size + ":" + size + "[croped];[1]scale=w=" + targetLogoWidthSize +
                            ":" + "h=" + targetLogoHeightSize + "[tmp];[croped][tmp]overlay=x=" + logoPositionX +
                            ":" + "y=" + 10 + "[overlayed];[overlayed][2]overlay=x=" + arrowSizeWidthLeftMargin + ":y=" + arrowSizeHeightTopMargin + "[overlayed2];" +
                            "[overlayed2]" +
                            "drawtext=fontfile=" + fontFile.getAbsolutePath() +
                            ":text='" + dateTimeStamp + "':fontcolor=white:fontsize=" + playTextSize + ":x=" +
                            playTextLeftMargin + ":y=" + dateTextTopMargin + "[withdate];" +
                            "[withdate]drawtext=fontfile=" + fontFile.getAbsolutePath() +
                            ":text=" + "'PLAY'" + ":fontcolor=white:fontsize=" + playTextSize + ":x=" +
                            playTextLeftMargin + ":y=" + playTextTopMargin +
                            "@" + "-codec:a" +
                            "@" + "copy" +
                            "@" + "-c:v" +
                            "@" + "libx264" +
                            "@" + "-preset" +
                            "@" + "ultrafast" +
                            "@" + renderedSourcePath;
                } else {
                    // Same chain without the watermark, so only source and arrow are inputs and
                    // the arrow is input 1 here.
                    command = "-y" +
                            "@" + "-vsync" +
                            "@" + "0" +
                            "@" + "-i" +
                            "@" + sourcePath +
                            "@" + "-i" +
                            "@" + RDPathUtil.getArrowFile(getApplicationContext()) +
                            "@" + "-filter_complex" +
                            "@" + "[0]crop=" + size + ":" + size + "[croped];[croped][1]overlay=x=" + arrowSizeWidthLeftMargin + ":y=" + arrowSizeHeightTopMargin + "[overlayed];" +
                            "[overlayed]" +
                            "drawtext=fontfile=" + fontFile.getAbsolutePath() +
                            ":text='" + dateTimeStamp + "':fontcolor=white:fontsize=" + playTextSize + ":x=" +
                            playTextLeftMargin + ":y=" + dateTextTopMargin + "[withdate];" +
                            "[withdate]drawtext=fontfile=" + fontFile.getAbsolutePath() +
                            ":text=" + "'PLAY'" + ":fontcolor=white:fontsize=" + playTextSize + ":x=" +
                            playTextLeftMargin + ":y=" + playTextTopMargin +
                            "@" + "-codec:a" +
                            "@" + "copy" +
                            "@" + "-c:v" +
                            "@" + "libx264" +
                            "@" + "-preset" +
                            "@" + "ultrafast" +
                            "@" + renderedSourcePath;
                }
            } else {
                // Inputs are source, arrow and the output audio file; the stamp is drawn at y =
                // size - 120, near the bottom of the square, instead of at the top margin used
                // above.
                command = "-y" +
                        "@" + "-vsync" +
                        "@" + "0" +
                        "@" + "-i" +
                        "@" + sourcePath +
                        "@" + "-i" +
                        "@" + RDPathUtil.getArrowFile(getApplicationContext()) +
                        "@" + "-i" +
                        "@" + localOutputAudioPath +
                        "@" + "-filter_complex" +
                        "@" + "[0]crop=" + size + ":" + size + "[croped];[croped][1]overlay=x=" + arrowSizeWidthLeftMargin + ":y=" + arrowSizeHeightTopMargin + "[overlayed];" +
                        "[overlayed]" +
                        "drawtext=fontfile=" + fontFile.getAbsolutePath() +
                        ":text='" + dateTimeStamp + "':fontcolor=white:fontsize=" + playTextSize + ":x=" +
                        playTextLeftMargin + ":y=" + textMarginSize + "[withdate];" +
                        "[withdate]drawtext=fontfile=" + fontFile.getAbsolutePath() +
                        ":text=" + "'PLAY'" + ":fontcolor=white:fontsize=" + playTextSize + ":x=" +
                        playTextLeftMargin + ":y=" + playTextTopMargin +
                        "@" + "-codec:a" +
                        "@" + "copy" +
                        "@" + "-c:v" +
                        "@" + "libx264" +
                        "@" + "-preset" +
                        "@" + "ultrafast" +
                        "@" + renderedSourcePath;
            }
            // Each piece becomes one argument; since no shell parses them, spaces inside the stamp
            // text do not split the filter string.
            String[] cmdString = command.split("@");

            // The returned task is stored so a later MSG_UNREGISTER_CLIENT can kill this run.
            task = ffmpeg.execute(cmdString, new ExecuteBinaryResponseHandler() {
                @Override
                public void onStart() {
                    // Clears an error left by an earlier run, since the flag is a field shared
                    // across runs.
                    isRenderingError = false;
                    Log.i("VHSRAD", "ffmpeg.execute onStart");
                }

                @Override
                public void onProgress(String s) {
                    Log.i("VHSRAD", "ffmpeg.execute onProgress, message = " + s);
                }

                @Override
                public void onFailure(String s) {
                    isRenderingError = true;
                    Log.e("VHSRAD", "ffmpeg.execute onFailure, message = " + s);

                    sendMessageToUI(MSG_ON_FAILURE);
                }

                @Override
                public void onSuccess(String s) {
                    isRenderingError = false;
                    Log.i("VHSRAD", "ffmpeg.execute onSuccess, message = " + s);
                }

                @Override
                public void onFinish() {
                    if (!isRenderingError) {
                        Log.i("VHSRAD", "ffmpeg.execute onFinish OK");
                        sendMessageToUI(MSG_ON_FINISH_OK);
                    } else {
                        Log.e("VHSRAD", "ffmpeg.execute onFinish ERROR");
                        sendMessageToUI(MSG_ON_FINISH_ERROR);
                    }
                    // This only leaves the foreground and removes the notification; the service
                    // keeps running until it is stopped.
                    stopForeground(true);
                }
            });
            Log.i("VHSRAD", "---------------- ffmpeg is supported");
        } else {
            Log.e("VHSRAD", "---------------------------------" + "ffmpeg is not supported");
        }
    }

    /**
     * Sends only the result code, with no data, to each registered client.
     */
    private void sendMessageToUI(int what) {
        for (int i = mClients.size() - 1; i >= 0; i--) {
            try {
                mClients.get(i).send(Message.obtain(null, what));
            } catch (RemoteException e) {
                // The client is dead.  Remove it from the list;
                // we are going through the list from back to front
                // so this is safe to do inside the loop.
                Log.i("VHSRAD", "RDForegroundService ffmpeg.execute onFinish");
                mClients.remove(i);
            }
        }
    }

    private void deleteRenderedWatermarkVideo() {
        RDPathUtil.deleteWatermarkVideo(getApplicationContext());
    }

    private void deleteFfmpegFile() {
        RDPathUtil.deleteFFMPEGFile(getApplicationContext());
    }

    /**
     * Handler of incoming messages from clients.
     */
    class IncomingHandler extends Handler {
        /**
         * Each MSG_REGISTER_CLIENT starts a new render and replaces task with its handle;
         * MSG_UNREGISTER_CLIENT kills the stored task, removes the client and stops the service
         * even if other clients remain registered.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UNREGISTER_CLIENT:
                    // task is set only after ffmpeg has been assigned, so ffmpeg is non-null here.
                    if (task != null)
                        ffmpeg.killRunningProcesses(task);
                    // Messengers compare equal when they wrap the same binder, so the client's
                    // replyTo finds its entry.
                    mClients.remove(msg.replyTo);
                    stopSelf();
                    break;
                case MSG_REGISTER_CLIENT:
                    mClients.add(msg.replyTo);
                    rendererWatermark();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
