/*
 * Trims a video whose file path arrives in the "Path" extra, then hands the trimmed Uri to
 * RDImportActivity with Type "video". onCreate reads the file's duration and sets it as the
 * trimmer's maximum before attaching the listeners and the video. The trimmer then reports through
 * onTrimStarted, getResult, cancelAction and onError. One non-cancelable progress dialog is shown
 * when trimming starts and dismissed on each of these outcomes. Results of 180000 ms or more must
 * be confirmed in a dialog before import.
 */
package com.sydalin.vhs.camcorder;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;
import com.sydalin.vhs.camcorder.dialogs.RDFileDurationAlertDialog;
import com.sydalin.vhs.camcorder.interfaces.RDVideoSizeAlertCallback;

import java.io.IOException;

import life.knowledge4.videotrimmer.K4LVideoTrimmer;
import life.knowledge4.videotrimmer.interfaces.OnK4LVideoListener;
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

public class RDTrimmerActivity extends AppCompatActivity implements OnTrimVideoListener, OnK4LVideoListener {

    private ProgressDialog mProgressDialog;
    private K4LVideoTrimmer mVideoTrimmer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trimmer);

        // The path has to be contain 'file://' in front
        String path = "file://" + getIntent().getStringExtra("Path");

        mProgressDialog = new ProgressDialog(this);
        // Back cannot dismiss it, so each callback below must dismiss it itself.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage("Trimming");
        mVideoTrimmer = findViewById(R.id.timeLine);
        if (mVideoTrimmer != null) {
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(this, Uri.parse(path));
                String durationStr = retriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_DURATION);
                // The duration metadata is a millisecond string, for example "95000" becomes
                // 95000. If it is absent, parseLong throws a RuntimeException, which is caught
                // below.
                int duration = (int) Long.parseLong(durationStr);
                retriever.release();

                mVideoTrimmer.setMaxDuration(duration);
                mVideoTrimmer.setOnTrimVideoListener(this);
                mVideoTrimmer.setOnK4LVideoListener(this);
                mVideoTrimmer.setVideoURI(Uri.parse(path));
                mVideoTrimmer.setVideoInformationVisibility(true);
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onTrimStarted() {
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    /**
     * Kept as a field so the anonymous callback can dismiss it; it is assigned before being shown.
     */
    private RDFileDurationAlertDialog durationAlertDialog;

    @Override
    public void getResult(final Uri uri) {
        // A result of 180000 or more needs confirmation in a dialog. The progress dialog stays up
        // until the user answers.
        if (mVideoTrimmer.getResultDuration() >= 180000) {
            durationAlertDialog = RDFileDurationAlertDialog.newInstance(new RDVideoSizeAlertCallback() {
                @Override
                public int describeContents() {
                    return 0;
                }

                @Override
                public void writeToParcel(Parcel parcel, int i) {

                }

                @Override
                public void onDialogPositiveClick() {
                    durationAlertDialog.dismiss();
                    // Confirming imports the video and closes the trimmer.
                    startImportActivity(uri);
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }

                    finish();
                }

                @Override
                public void onDialogNegativeClick() {
                    // Declining keeps the trimmer open so the user can trim again.
                    durationAlertDialog.dismiss();
                    mProgressDialog.dismiss();
                }
            });
            FragmentManager fm = getSupportFragmentManager();
            durationAlertDialog.show(fm, "fragment_size");
        } else {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            startImportActivity(uri);
        }
    }

    /**
     * Passes the full Uri string, scheme included, and logs a "Trimming video" event after
     * launching.
     */
    private void startImportActivity(Uri uri) {
        Intent intent = new Intent(RDTrimmerActivity.this, RDImportActivity.class);
        intent.putExtra("Path", uri.toString());
        intent.putExtra("Type", "video");

        startActivity(intent);

        AppEventsLogger logger = AppEventsLogger.newLogger(getApplicationContext());
        logger.logEvent("Trimming video");
    }

    @Override
    public void cancelAction() {
        mProgressDialog.dismiss();

        // The trimmer is destroyed before the activity finishes.
        mVideoTrimmer.destroy();
        finish();
    }

    /**
     * After an error only the progress dialog is hidden, and the trimmer stays open.
     */
    @Override
    public void onError(String message) {
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onVideoPrepared() {
        Log.d("VHSRAD", "onVideoPrepared");
    }
}
