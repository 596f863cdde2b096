/*
 * Starts the Appsee and Crashlytics (through Fabric) SDKs and shows a full-screen splash layout.
 * After 4080 ms it opens RDMainActivity and finishes itself, so Back does not return to the
 * splash.
 */
package com.sydalin.vhs.camcorder;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.appsee.Appsee;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class RDSplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Appsee.start();
        Fabric.with(this, new Crashlytics());

        // The window feature must be requested before setContentView, otherwise the platform
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        startMainActivityWithDelay();
    }


    private void startMainActivityWithDelay() {
        int SPLASH_DISPLAY_LENGTH = 4080;
        // The Handler is bound to the main looper, so the runnable runs on the UI thread after the
        // delay.
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
               startActivity(new Intent(RDSplashActivity.this, RDMainActivity.class));
                finish();

            }
        }, SPLASH_DISPLAY_LENGTH);
    }


}
