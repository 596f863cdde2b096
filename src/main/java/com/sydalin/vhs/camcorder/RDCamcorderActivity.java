/*
 * Camera screen that picks a VHS-style shader renderer from the stored filter id, lets the user
 * step through filters, and shows date, time and watermark overlays. At creation it writes the
 * current time and date into the default shared preferences, and each resume reads them back along
 * with the "watermark" and "premium" flags to set up the overlays. An orientation listener turns
 * the camera preview toward landscape while nothing is being recorded. Filter changes store the
 * new id first and then rebuild the renderer, because getRenderer reads the id back from storage.
 */
package com.sydalin.vhs.camcorder;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privazo.shadercam.gl.CameraRenderer;
import com.privazo.shadercam.gl.VHSBlackWhite;
import com.privazo.shadercam.gl.VHSChromaticAberration;
import com.privazo.shadercam.gl.VHSChromatik;
import com.privazo.shadercam.gl.VHSDistortion;
import com.privazo.shadercam.gl.VHSInterference;
import com.privazo.shadercam.gl.VHSTracking;
import com.sydalin.vhs.camcorder.base.RDSimpleShaderActivity;
import com.sydalin.vhs.camcorder.camera.RDFiltersType;
import com.sydalin.vhs.camcorder.utils.RDFiltersUtil;
import com.sydalin.vhs.camcorder.utils.RDStorageUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import pl.droidsonroids.gif.GifImageView;

public class RDCamcorderActivity extends RDSimpleShaderActivity {
    private ImageView simpleFilter;
    private CameraRenderer customRenderer;
    private ProgressBar progressBar;
    /**
     * Ordered list of filter types; changeFilter uses positions in this list for stepping and
     * wrap-around.
     */
    private ArrayList <RDFiltersType> filtersTypes= RDFiltersUtil.getFiltersTypes();
    private RDStorageUtil storageUtil;
    private static final int REQUEST_STORAGE_ACCESS_PERMISSION = 102;
    private SharedPreferences sharedPreferences;
    private GifImageView watermark_gif;
    private ImageView watermark_picture;

    private TextView date_time;
    private OrientationEventListener mOrientationEventListener;
    /**
     * Last raw angle reported by the orientation listener, written on every callback, including
     * while recording.
     */
    private int mDeviceOrientation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        storageUtil = new RDStorageUtil(getApplicationContext());

        initViews();

        initDate();

        watermark_gif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent= new Intent(RDCamcorderActivity.this,RDGoPremiumActivity.class);
                startActivity(intent);
            }
        });

        // Created here but only enabled in onResume and disabled in onPause, so no callbacks
        // arrive while the activity is paused.
        mOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                mDeviceOrientation = orientation;
                // The rotation is left alone during a recording so the angle cannot change partway
                // through a clip.
                if (!isRecording()) {
                    // orientation is landscape?
                    if (orientation >= 260 && orientation <= 280) {
                        changeCameraRotation(360-90);
                    }
                    if (orientation >= 80 && orientation <= 100) {
                        changeCameraRotation(90);
                    }
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Enabling is skipped on devices without a usable orientation sensor, and the preview then
        // keeps its current rotation.
        if (mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.enable();
        }
        // Runs on every resume, so watermark and premium changes made on other screens show up
        // when the user returns.
        applySettings();
        setScreenOrientationSettings();
    }


    private void initViews() {
        simpleFilter = findViewById(R.id.simple_filter);
        progressBar = findViewById(R.id.progress_bar);
        date_time = findViewById(R.id.date_time);
        watermark_gif = findViewById(R.id.watermark_gif);
        watermark_picture = findViewById(R.id.watermark_picture);
    }
    /**
     * Captures the moment the activity is created, not the moment of display. The time pattern
     * puts the AM/PM marker before the hour, for example "PM 3:05". The date uses a short month
     * name with a dot, then the day and year. commit() writes synchronously, so applySettings in
     * the first onResume reads these values.
     */
    private void initDate() {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Calendar calendar = Calendar.getInstance(Locale.US);
        String time = new SimpleDateFormat("a h:mm", Locale.US).format(calendar.getTime());
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM.d y", Locale.US);
        String day =  dateFormat.format(calendar.getTime());
        editor.putString("date",day);
        editor.putString("time",time);
        editor.commit();

    }

    /**
     * Shows time on the first line and date on the second, falling back to fixed defaults when the
     * keys are missing. With the defaults (watermark on, not premium) the animated watermark is
     * shown. Premium with watermark on swaps it for the static picture, and watermark off hides
     * both.
     */
    private void applySettings() {
        String time = sharedPreferences.getString("time","PM 12:00")+"\n";
        String date = sharedPreferences.getString("date","Jan. 01 2018");
        String timeAndDate = time+date;
        date_time.setText(timeAndDate);

        boolean isWatermark_on = sharedPreferences.getBoolean("watermark",true);
        boolean isGopremium = sharedPreferences.getBoolean("premium",false);

        if(isWatermark_on&&isGopremium){
            watermark_gif.setVisibility(View.GONE);
            watermark_picture.setVisibility(View.VISIBLE);
        }
        else if(isWatermark_on){
            watermark_gif.setVisibility(View.VISIBLE);
            watermark_picture.setVisibility(View.GONE);
        }
        else {
            watermark_gif.setVisibility(View.GONE);
            watermark_picture.setVisibility(View.GONE);
        }

    }

    @Override
    public void startResultActivity(boolean isPhoto) {
        super.startResultActivity(isPhoto);
        setMProgressBarVisibility(false);
        startResActivity(isPhoto);

    }

    @Override
    public void setVisibility(boolean visibility) {
        setMProgressBarVisibility(visibility);
    }

    /**
     * runOnUiThread makes the activity start happen on the main thread no matter which thread
     * calls this. The "IsFromCamcorder" extra tells the result screen where it was opened from.
     */
    private void startResActivity(final boolean isPhoto) {
        runOnUiThread(new Runnable() {
            public void run() {
                Intent intent = new Intent(RDCamcorderActivity.this, RDResultActivity.class);
                intent.putExtra("isPhoto", isPhoto);
                intent.putExtra("IsFromCamcorder",true);
                startActivity(intent);
            }
        });
    }

    private void setMProgressBarVisibility(boolean isVisible) {
        int visibility;
        if(isVisible) {
           visibility = View.VISIBLE;
        }else
            visibility = View.GONE;
       progressBar.setVisibility(visibility);
    }

    @Override
    protected CameraRenderer getRenderer(SurfaceTexture texture, int width, int height) {
        // If no entry in the list has a matching id, the interference filter is used. The loop
        // runs to the end, so with duplicate ids the last match wins.
        int filterId = storageUtil.loadFilterId();

        RDFiltersType filterType = RDFiltersType.GL_INTERFERENCE_FILTER;
        for(int i=0;i<filtersTypes.size();i++){
            if(filterId==filtersTypes.get(i).getIntValue()) filterType=filtersTypes.get(i);
        }

        // The new renderer is also kept in customRenderer. The caller decides whether to install
        // it, as changeFilter does through setRenderer.
        switch (filterType) {
            case NO_FILTERS:
                customRenderer = new CameraRenderer(this, texture,width,height);
                break;
            case GL_INTERFERENCE_FILTER:
                customRenderer = new VHSInterference(this, texture,width,height);
                break;
            case GL_CHROMATIC_ABERRATION_FILTER:
                customRenderer = new VHSChromaticAberration(this, texture,width,height);
                break;
            case GL_BLACK_WHITE_FILTER:
                customRenderer = new VHSBlackWhite(this, texture,width,height);
                break;
            case GL_CHROMATIC_FILTER:
                customRenderer = new VHSChromatik(this, texture,width,height);
                break;
            case GL_DISTORTION_FILTER:
                customRenderer = new VHSDistortion(this, texture,width,height);
                break;
            case GL_TRACKING_FILTER:
                customRenderer = new VHSTracking(this, texture,width,height);
                break;

        }
        return customRenderer;
    }

    @Override
    protected void changeFilter(boolean isPrevious, SurfaceTexture texture, int width, int height) {
        int filterId = storageUtil.loadFilterId();
        int size = filtersTypes.size();
        if(isPrevious){
            // Going back from an id of 1 or less wraps to the last entry in the list.
            if(filterId<=1){
                int newFilter = filtersTypes.get(size-1).getIntValue();

                storageUtil.storeFilterId(newFilter);
                setSimpleFilter(filtersTypes.get(size-1));
                setRenderer(getRenderer(texture,width,height),texture,width,height);
            }else {
                int newFilterId=  filterId-1;
                storageUtil.storeFilterId(newFilterId);
                setSimpleFilter(filtersTypes.get(filterId-1));
                setRenderer(getRenderer(texture,width,height),texture,width,height);
            }

        }
        else {
            // Going forward from the last entry wraps to position 1 rather than position 0.
            if(filterId==filtersTypes.get(size-1).getIntValue()){
                int newFilter = filtersTypes.get(1).getIntValue();
                storageUtil.storeFilterId(newFilter);
                setSimpleFilter(filtersTypes.get(1));
                setRenderer(getRenderer(texture,width,height),texture,width,height);
            }else {
                int newFilterId=  filterId+1;
                storageUtil.storeFilterId(newFilterId);
                setSimpleFilter(filtersTypes.get(filterId+1));
                setRenderer(getRenderer(texture,width,height),texture,width,height);
            }

        }
    }

    /**
     * Every case sets the same background and hides the view, so the overlay stays hidden
     * whichever filter is chosen.
     */
    private void setSimpleFilter(RDFiltersType filtersType) {
        switch (filtersType) {
            case GL_INTERFERENCE_FILTER:
                simpleFilter.setBackgroundResource(R.mipmap.px);
                simpleFilter.setVisibility(View.GONE);
                break;
            case NO_FILTERS:
                simpleFilter.setBackgroundResource(R.mipmap.px);
                simpleFilter.setVisibility(View.GONE);
                break;
            case GL_CHROMATIC_ABERRATION_FILTER:
                simpleFilter.setBackgroundResource(R.mipmap.px);
                simpleFilter.setVisibility(View.GONE);
                break;
            case GL_BLACK_WHITE_FILTER:
                simpleFilter.setBackgroundResource(R.mipmap.px);
                simpleFilter.setVisibility(View.GONE);
                break;
            case GL_CHROMATIC_FILTER:
                simpleFilter.setBackgroundResource(R.mipmap.px);
                simpleFilter.setVisibility(View.GONE);
                break;
            case GL_DISTORTION_FILTER:
                simpleFilter.setBackgroundResource(R.mipmap.px);
                simpleFilter.setVisibility(View.GONE);
                break;
            case GL_TRACKING_FILTER:
                simpleFilter.setBackgroundResource(R.mipmap.px);
                simpleFilter.setVisibility(View.GONE);
                break;



        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode==REQUEST_STORAGE_ACCESS_PERMISSION && grantResults.length>0){
            int requestRes= grantResults[0];
        }

    }

    @Override
    protected void onPause() {
        // The listener is stopped before super.onPause(), so the sensor is not kept running in the
        // background.
        mOrientationEventListener.disable();
        setMProgressBarVisibility(false);
        super.onPause();
    }
}
