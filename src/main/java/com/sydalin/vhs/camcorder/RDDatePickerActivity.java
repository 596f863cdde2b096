/*
 * Reads both pickers only when the save button is clicked. It writes the formatted stamp to the
 * default shared preferences and then finishes with RESULT_OK.
 */
package com.sydalin.vhs.camcorder;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Picks the date and time of the camcorder stamp. Save stores them as "date" and "time" in the
 * formats RDImportActivity.initDate writes and returns RESULT_OK; Back stores nothing.
 */
public class RDDatePickerActivity extends AppCompatActivity implements View.OnClickListener {

    private DatePicker datePicker;
    private TimePicker timePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_picker);
        datePicker = findViewById(R.id.date_picker);
        timePicker = findViewById(R.id.time_picker);
        findViewById(R.id.save_date_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // getInstance starts from the current moment, and set replaces only year, month, day, hour
        // and minute; seconds and milliseconds stay as they are. DatePicker months are zero-based
        // like Calendar's, so they pass straight through.
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getCurrentHour(), timePicker.getCurrentMinute());
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putString("date", new SimpleDateFormat("MMM.d y", Locale.US).format(cal.getTime()));
        // The AM/PM marker comes first, then the 12-hour hour and the two-digit minute.
        editor.putString("time", new SimpleDateFormat("a h:mm", Locale.US).format(cal.getTime()));
        // commit writes synchronously, so both values are stored before finish returns the result
        // to the caller.
        editor.commit();
        setResult(RESULT_OK);
        finish();
    }
}
