/*
 * Stand-in for the K4LVideoTrimmer view, which no registry here serves: a preview of the video,
 * one bar for the start and one for the end of the cut (at most the max duration apart), the
 * chosen range as text when information is visible, and CANCEL and SAVE buttons. SAVE cuts the
 * file for real through FFmpeg into a new file in the cache folder.
 */
package life.knowledge4.videotrimmer;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import life.knowledge4.videotrimmer.interfaces.OnK4LVideoListener;
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;
import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;
import nl.bravobit.ffmpeg.FFmpeg;
import nl.bravobit.ffmpeg.FFtask;

public class K4LVideoTrimmer extends LinearLayout {

    private final VideoView preview;
    private final TextView information;
    private final SeekBar startBar;
    private final SeekBar endBar;

    private OnTrimVideoListener trimListener;
    private OnK4LVideoListener videoListener;
    private Uri videoUri;
    private int maxDuration;
    private int startMs;
    private int endMs;
    private FFtask task;

    public K4LVideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        preview = new VideoView(context);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        information = new TextView(context);
        information.setVisibility(GONE);
        addView(information);

        SeekBar.OnSeekBarChangeListener rangeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (seekBar == startBar) {
                        setStart(progress);
                    } else {
                        setEnd(progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        startBar = new SeekBar(context);
        startBar.setOnSeekBarChangeListener(rangeListener);
        addView(startBar, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        endBar = new SeekBar(context);
        endBar.setOnSeekBarChangeListener(rangeListener);
        addView(endBar, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        LinearLayout buttons = new LinearLayout(context);
        Button cancel = new Button(context);
        cancel.setText("CANCEL");
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (trimListener != null) {
                    trimListener.cancelAction();
                }
            }
        });
        buttons.addView(cancel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        Button save = new Button(context);
        save.setText("SAVE");
        save.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (trimListener != null) {
                    trim();
                }
            }
        });
        buttons.addView(save, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(buttons, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * The value is taken as milliseconds in this stub, unlike the library, which takes seconds and
     * multiplies them by 1000.
     */
    public void setMaxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
    }

    public void setOnTrimVideoListener(OnTrimVideoListener listener) {
        trimListener = listener;
    }

    public void setOnK4LVideoListener(OnK4LVideoListener listener) {
        videoListener = listener;
    }

    /**
     * Shows the video and selects its start up to the max duration.
     */
    public void setVideoURI(Uri uri) {
        videoUri = uri;
        preview.setVideoURI(uri);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(getContext(), uri);
            int duration = Integer.parseInt(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            retriever.release();
            startBar.setMax(duration);
            endBar.setMax(duration);
            startMs = 0;
            setEnd(Math.min(duration, maxDuration));
            if (videoListener != null) {
                videoListener.onVideoPrepared();
            }
        } catch (RuntimeException | IOException e) {
            Log.e("K4LVideoTrimmer", "cannot read the duration of " + uri, e);
        }
    }

    public void setVideoInformationVisibility(boolean visible) {
        information.setVisibility(visible ? VISIBLE : GONE);
    }

    public int getResultDuration() {
        return endMs - startMs;
    }

    public void destroy() {
        preview.stopPlayback();
        if (task != null) {
            FFmpeg.getInstance(getContext()).killRunningProcesses(task);
        }
    }

    private void setStart(int start) {
        startMs = start;
        endMs = Math.min(Math.max(endMs, startMs), startMs + maxDuration);
        showRange();
        preview.seekTo(startMs);
    }

    private void setEnd(int end) {
        endMs = end;
        startMs = Math.max(Math.min(startMs, endMs), endMs - maxDuration);
        showRange();
    }

    private void showRange() {
        startBar.setProgress(startMs);
        endBar.setProgress(endMs);
        information.setText(time(startMs) + " - " + time(endMs) + " (" + time(getResultDuration()) + ")");
    }

    private static String time(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    private static String seconds(int ms) {
        return String.format(Locale.US, "%.3f", ms / 1000f);
    }

    private void trim() {
        trimListener.onTrimStarted();
        FFmpeg ffmpeg = FFmpeg.getInstance(getContext());
        if (!ffmpeg.isSupported()) {
            trimListener.onError("ffmpeg cannot be run");
            return;
        }
        final File output = new File(getContext().getCacheDir(), "trimmed_" + System.currentTimeMillis() + ".mp4");
        String[] cmd = {"-y", "-ss", seconds(startMs), "-i", videoUri.getPath(), "-t", seconds(getResultDuration()),
                "-c:v", "libx264", "-preset", "ultrafast", output.getPath()};
        task = ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {
            @Override
            public void onSuccess(String message) {
                trimListener.getResult(Uri.parse(output.getPath()));
            }

            @Override
            public void onFailure(String message) {
                trimListener.onError(message);
            }
        });
    }
}
