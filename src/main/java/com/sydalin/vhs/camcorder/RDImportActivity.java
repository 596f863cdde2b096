/*
 * Shows one imported photo or video through a shader renderer chosen by filter id, with a time and
 * date stamp, and saves the filtered result. onCreate reads the "Type" and "Path" extras, hands
 * the path to the base player, writes the current date and time to shared preferences and copies
 * them into the two stamp views. getRenderer maps currentFilterId to a renderer class, and
 * changeFilter stores a new id before rebuilding it. Saving a video first extracts the source
 * audio; the extractor callback drives a progress dialog and calls saveRenderedVideo only after a
 * finish without failure or cancel, while a photo is saved through takePicture.
 */
package com.sydalin.vhs.camcorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.privazo.shadercam.gl.MediaPlayerRenderer;
import com.privazo.shadercam.gl.playerFilters.VHSPlayerBlackWhite;
import com.privazo.shadercam.gl.playerFilters.VHSPlayerChromaticAberration;
import com.privazo.shadercam.gl.playerFilters.VHSPlayerChromatik;
import com.privazo.shadercam.gl.playerFilters.VHSPlayerDistortion;
import com.privazo.shadercam.gl.playerFilters.VHSPlayerInterference;
import com.privazo.shadercam.gl.playerFilters.VHSPlayerTracking;
import com.sydalin.vhs.camcorder.base.RDSimpleShaderPlayerActivity;
import com.sydalin.vhs.camcorder.camera.RDFiltersType;
import com.sydalin.vhs.camcorder.dialogs.RDImportPremiumDialog;
import com.sydalin.vhs.camcorder.interfaces.RDAudioExtractorCallback;
import com.sydalin.vhs.camcorder.utils.RDAudioExtractor;
import com.sydalin.vhs.camcorder.utils.RDFiltersUtil;
import com.sydalin.vhs.camcorder.utils.RDPathUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import nl.bravobit.ffmpeg.FFtask;

public class RDImportActivity extends RDSimpleShaderPlayerActivity implements View.OnClickListener {

    //these are passed in via intent to show different types
    private String type;
    private String path;

    private TextView date_text, date_time;
    private FrameLayout save_button;
    private ImageView closeButton, play_button, pause_button;
    private Button trimButton;
    /**
     * Filter list scanned by getRenderer to turn currentFilterId into a filter type; the id stays
     * 1 until changeFilter sets another.
     */
    private ArrayList<RDFiltersType> filtersTypes = RDFiltersUtil.getFiltersTypes();
    private int currentFilterId = 1;
    /**
     * True only for the "video" type; passed to every filter renderer except the plain
     * MediaPlayerRenderer.
     */
    private boolean isDynamic;
    private SharedPreferences sharedPreferences;
    /**
     * Created on first need and then reused by showDialog.
     */
    private RDImportPremiumDialog importPremiumDialog;
    private MediaPlayerRenderer customRenderer;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;
    private RDAudioExtractor audioExtractor;
    /**
     * Callbacks for the RDAudioExtractor started by the save button for videos. They share
     * isExtractError and isDialogCanceled with the progress dialog, so the save goes ahead only
     * when no failure was reported since the last start and Cancel was not tapped.
     */
    private RDAudioExtractorCallback extractorCallback = new RDAudioExtractorCallback() {
        @Override
        public void onStartExtract(FFtask ffTask) {
            // Clears a failure left from an earlier save attempt before this extraction is
            // tracked.
            isExtractError = false;
            showMProgressDialog();
            Log.d("VHSRAD", "ffmpeg.execute onStartExtract");
        }

        @Override
        public void onProgressExtract(String s, FFtask ffTask) {
            Log.d("VHSRAD", "ffmpeg.execute onProgressExtract, message = " + s);
        }

        @Override
        public void onFailureExtract(String s, FFtask ffTask) {
            Log.d("VHSRAD", "ffmpeg.execute onFailureExtract, message = " + s);
            // Recorded so that onFinishExtract skips the save.
            isExtractError = true;
            hideMProgressDialog();
        }

        @Override
        public void onSuccessExtract(String s, FFtask ffTask) {
            Log.d("VHSRAD", "ffmpeg.execute onSuccessExtract, message = " + s);
            isExtractError = false;
        }

        @Override
        public void onFinishExtract(FFtask ffTask) {
            hideMProgressDialog();
            Log.d("VHSRAD", "ffmpeg.execute onFinishExtract");
            // The dialog is hidden on every finish, while the save itself depends on both flags.
            if (!isDialogCanceled && !isExtractError) {
                saveRenderedVideo();
            }
        }
    };

    /**
     * Set by the progress dialog's Cancel button and cleared each time that dialog is shown.
     */
    private boolean isDialogCanceled = false;
    private boolean isExtractError;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_import);

        // get data via the key
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Both extras must be present: a missing one leaves the field null, and the contains and
        // equals calls below then throw.
        type = getIntent().getStringExtra("Type");
        path = getIntent().getStringExtra("Path");
        // RDMainActivity sends images as a URI string, so a content URI takes the setVideoPath
        // branch.
        if (path.contains("content:")) {
            setVideoPath(path);
        } else {
            setPreparedVideoPath(path);
        }
        if (type.equals("video")) {
            isDynamic = true;
        } else {
            isDynamic = false;
        }
        setMediaType(type);
        initViews();
        setListeners();
        // initDate runs before applySettings, so the stamp shows the moment this screen opened
        // rather than older stored values.
        initDate();
        applySettings();
        // Photos have no playback, so both controls are hidden; setPlayIcon and setPauseIcon leave
        // them hidden for this type.
        if (type.equals("image")) {
            play_button.setVisibility(View.GONE);
            pause_button.setVisibility(View.GONE);
        }
        // The "premium" flag defaults to false when absent, so the dialog appears until a premium
        // subscription has been recorded.
        if (!sharedPreferences.getBoolean("premium", false)) {
            showDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the stamp from preferences, so values changed while another screen was in front
        // are shown.
        applySettings();
        // Resets the flag that the save button sets for videos.
        recordingOpenGL = false;
        setPlayIcon();
    }

    @Override
    protected MediaPlayerRenderer getRenderer(SurfaceTexture surface, int width, int height) {
        // Fallback when no entry in filtersTypes has currentFilterId as its int value. The loop
        // does not stop at a match, so with duplicate ids the last one wins.
        RDFiltersType filter = RDFiltersType.GL_INTERFERENCE_FILTER;
        for (int i = 0; i < filtersTypes.size(); i++) {
            if (currentFilterId == filtersTypes.get(i).getIntValue()) {
                filter = filtersTypes.get(i);
            }
        }
        // A filter type not listed below leaves customRenderer as it was, so the previous
        // renderer, or null on the first call, is returned.
        switch (filter) {
            case NO_FILTERS:
                customRenderer = new MediaPlayerRenderer(this, surface, width, height);
                break;
            case GL_INTERFERENCE_FILTER:
                customRenderer = new VHSPlayerInterference(this, surface, width, height, isDynamic);
                break;
            case GL_CHROMATIC_ABERRATION_FILTER:
                customRenderer = new VHSPlayerChromaticAberration(this, surface, width, height, isDynamic);
                break;
            case GL_BLACK_WHITE_FILTER:
                customRenderer = new VHSPlayerBlackWhite(this, surface, width, height, isDynamic);
                break;
            case GL_CHROMATIC_FILTER:
                customRenderer = new VHSPlayerChromatik(this, surface, width, height, isDynamic);
                break;
            case GL_DISTORTION_FILTER:
                customRenderer = new VHSPlayerDistortion(this, surface, width, height, isDynamic);
                break;
            case GL_TRACKING_FILTER:
                customRenderer = new VHSPlayerTracking(this, surface, width, height, isDynamic);
                break;
        }

        return customRenderer;
    }

    protected void initViews() {
        trimButton = findViewById(R.id.trim_button);
        closeButton = findViewById(R.id.close_button);
        date_text = findViewById(R.id.date_text);
        save_button = findViewById(R.id.save_button_layout);
        play_button = findViewById(R.id.play_button);
        date_time = findViewById(R.id.date_time);
        pause_button = findViewById(R.id.pause_button);
        initRelativeViews();
    }

    private void setListeners() {
        closeButton.setOnClickListener(this);
        date_text.setOnClickListener(this);
        save_button.setOnClickListener(this);
        trimButton.setOnClickListener(this);
        play_button.setOnClickListener(this);
        pause_button.setOnClickListener(this);
    }

    /**
     * Formats the current moment with the US locale, so the AM/PM marker and month abbreviation
     * are English on any device, and stores them under "date" and "time". The time pattern puts
     * the marker before the hour, which has no leading zero; the date pattern is abbreviated
     * month, dot, day, space, year. Runs on every onCreate, so earlier stored values are
     * overwritten.
     */
    private void initDate() {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Calendar cal = Calendar.getInstance(Locale.US);
        String timeFormat = "a h:mm";
        String shortTime = new SimpleDateFormat(timeFormat, Locale.US).format(cal.getTime());
        String shortDate = new SimpleDateFormat("MMM.d y", Locale.US).format(cal.getTime());
        editor.putString("date", shortDate);
        editor.putString("time", shortTime);
        editor.commit();
    }

    /**
     * date_time gets time above date on two lines, and date_text gets date then time on one line.
     * The string resources are the fallbacks for a key that was never stored.
     */
    private void applySettings() {
        String stampText = sharedPreferences.getString("time", getResources().getString(R.string.shared_pref_time))
                + "\n"
                + sharedPreferences.getString("date", getResources().getString(R.string.shared_pref_date));
        date_time.setText(stampText);
        date_text.setText(sharedPreferences.getString("date", getResources().getString(R.string.shared_pref_date)) + " " + sharedPreferences.getString("time", getResources().getString(R.string.shared_pref_time)));
    }

    @Override
    protected void changeFilter(int currentFilterId, SurfaceTexture surface, int width, int height, boolean isRecordVideo) {
        // The id must be stored first, because getRenderer reads this field rather than a
        // parameter.
        this.currentFilterId = currentFilterId;
        setRenderer(getRenderer(surface, width, height), surface, width, height, isRecordVideo);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close_button:
                finish();
                break;
            case R.id.date_text:
                Intent intent = new Intent(this, RDDatePickerActivity.class);
                // Request code 1; onActivityResult only passes results on to the base class, and
                // the stamp is refreshed by applySettings in onResume.
                startActivityForResult(intent, 1);
                break;
            case R.id.play_button:
                playButtonClicked();
                break;
            case R.id.pause_button:
                playButtonClicked();
                break;
            case R.id.save_button_layout:
                // Saving a video takes two steps: playback stops, the audio of the source path is
                // extracted to the app's output audio file, and the rendered video is saved later
                // from onFinishExtract. Any other type is saved at once with takePicture.
                if (type.equals("video")) {
                    recordingOpenGL = true;
                    stopPlaying();
                    audioExtractor = new RDAudioExtractor(getApplicationContext(), extractorCallback);
                    String audioPath = RDPathUtil.getOutputAudioFile(getApplicationContext());
                    audioExtractor.extractAudio(path, audioPath);
                } else {
                    takePicture();
                }
                break;
        }
    }

    /**
     * Only videos toggle the icons; for photos both stay hidden as set in onCreate.
     */
    @Override
    public void setPlayIcon() {
        if (type.equals("video")) {
            play_button.setVisibility(View.VISIBLE);
            pause_button.setVisibility(View.GONE);
        }
    }

    @Override
    public void setPauseIcon() {
        if (type.equals("video")) {
            pause_button.setVisibility(View.VISIBLE);
            play_button.setVisibility(View.GONE);
        }
    }

    /**
     * Reuses one dialog instance and shows it only when it is not already visible, so repeated
     * calls do not stack dialogs.
     */
    private void showDialog() {
        if (importPremiumDialog != null) {
            if (!importPremiumDialog.isShowing()) {
                importPremiumDialog.show();
            }
        } else {
            importPremiumDialog = new RDImportPremiumDialog(this);
            importPremiumDialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds a new non-cancelable dialog on each call, so Back and outside taps do not close it;
     * the user can close it only with Cancel, which marks the save as canceled.
     */
    public void showMProgressDialog() {
        // Reset here so a Cancel from an earlier save does not block this one.
        isDialogCanceled = false;

        dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @SuppressLint("InflateParams")
        View dialogView = inflater.inflate(R.layout.progress_dialog_layout, null);
        dialogBuilder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isDialogCanceled = true;
                hideProgressDialog();
            }
        });
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);
        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Does nothing when no dialog was built or it is already closed; errors from dismissing a
     * dialog whose window is gone are printed, not thrown.
     */
    public void hideMProgressDialog() {
        if (null != dialog) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (IllegalStateException iae) {
                iae.printStackTrace();
            } catch (IllegalArgumentException iae) {
                // Dialog not attached to window manager
                iae.printStackTrace();
            }
        }
    }
}
