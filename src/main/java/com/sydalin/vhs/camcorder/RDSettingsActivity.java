/*
 * Shows and edits settings kept in the default SharedPreferences: the watermark flag, a stored
 * date and time label, and links to the store page and the premium screen. onCreate binds the
 * views first, because every later step uses them. It then loads the stored values, attaches
 * listeners and reads the premium flag. onResume reads the premium flag again, so coming back from
 * the premium screen updates the screen without recreating it. The isPremium field decides how the
 * watermark switch behaves, and the date picker's result makes the label reload from preferences.
 */
package com.sydalin.vhs.camcorder;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.sydalin.vhs.camcorder.base.RDBaseActivity;

public class RDSettingsActivity extends RDBaseActivity implements View.OnClickListener {

    ImageView backButton;
    CheckBox watermark_switch;
    TextView date, rate_button, gopremium_button, go_premium_text;
    SharedPreferences sharedPreferences;

    /**
     * Starts false and is set only by checkPremium, which runs in onCreate and in every onResume.
     */
    private boolean isPremium = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        initViews();
        // Runs before setListeners, so setting the switch from preferences here does not fire the
        // listener and write the value back.
        initSettings();
        setListeners();

        checkPremium();

        AppEventsLogger logger = AppEventsLogger.newLogger(getApplicationContext());
        logger.logEvent("Opening Settings");
    }

    @Override
    protected void onResume() {
        super.onResume();

        checkPremium();
    }

    private void initViews() {
        date = findViewById(R.id.date);
        backButton = findViewById(R.id.backButton);
        rate_button = findViewById(R.id.rate_button);
        gopremium_button = findViewById(R.id.gopremium_button);
        watermark_switch = findViewById(R.id.watermark_switch);
        go_premium_text = findViewById(R.id.go_premium_text);
    }

    private void setListeners() {
        date.setOnClickListener(this);
        backButton.setOnClickListener(this);
        rate_button.setOnClickListener(this);
        gopremium_button.setOnClickListener(this);

        watermark_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Premium users can store either value directly; synchronous commit means the
                // value is on disk before the callback returns.
                if (isPremium){
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("watermark", isChecked);
                    editor.commit();
                }else{
                    // Goto go premium
                    if (!isChecked) {
                        // Re-checking fires this listener again with isChecked true, which takes
                        // the else branch below and stores true.
                        watermark_switch.setChecked(true);

                        Intent intent2 = new Intent(RDSettingsActivity.this, RDGoPremiumActivity.class);
                        startActivity(intent2);
                    } else {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("watermark", isChecked);
                        editor.commit();
                    }
                }
            }
        });
    }


    private void initSettings() {
        // With no stored key the watermark counts as on.
        boolean isWatermarkOn = sharedPreferences.getBoolean("watermark", true);
        watermark_switch.setChecked(isWatermarkOn);

        // With nothing stored, the label reads "Jan. 01 2018 PM 12:00".
        String date = sharedPreferences.getString("date", "Jan. 01 2018");
        String time = sharedPreferences.getString("time", "PM 12:00");
        date = date + " " + time;
        this.date.setText(date);
    }

    private void checkPremium() {
        // This local shadows the field; the field is set in each branch below, which also shows or
        // hides both premium views.
        boolean isPremium = sharedPreferences.getBoolean("premium", false);
        if( isPremium ){
            go_premium_text.setVisibility(View.GONE);
            gopremium_button.setVisibility(View.GONE);
            this.isPremium = true;
        }else{
            go_premium_text.setVisibility(View.VISIBLE);
            gopremium_button.setVisibility(View.VISIBLE);
            this.isPremium = false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backButton:
                finish();
                break;

            case R.id.date:

                Intent intent = new Intent(RDSettingsActivity.this, RDDatePickerActivity.class);
                // Request code 1 is matched in onActivityResult to refresh the date label.
                startActivityForResult(intent, 1);
                break;

            case R.id.rate_button:
                final String appPackageName = getPackageName();
                AppEventsLogger logger = AppEventsLogger.newLogger(getApplicationContext());
                logger.logEvent("Opening Rate us");
                try {
                    // The market scheme opens the store app; if no app handles it,
                    // ActivityNotFoundException falls back to the web page for the same package.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                break;

            case R.id.gopremium_button:
                Intent intent1 = new Intent(RDSettingsActivity.this, RDGoPremiumActivity.class);
                startActivity(intent1);
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {

            // The new values are read back from preferences, not from the returned Intent, and are
            // applied only on RESULT_OK.
            if (resultCode == Activity.RESULT_OK) {
                String date = sharedPreferences.getString("date", "Jan. 01 2018");
                String time = sharedPreferences.getString("time", "12:00");
                date = date + " " + time;
                this.date.setText(date);
            }
        }
    }
}
