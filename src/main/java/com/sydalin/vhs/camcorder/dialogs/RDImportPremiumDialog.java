/*
 * A plain Dialog bound to an activity. Both buttons share one click handler, and either click
 * dismisses the dialog.
 */
package com.sydalin.vhs.camcorder.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.sydalin.vhs.camcorder.R;
import com.sydalin.vhs.camcorder.RDGoPremiumActivity;

/**
 * Tells that saving imports needs premium; go premium opens the premium screen, close dismisses.
 */
public class RDImportPremiumDialog extends Dialog implements View.OnClickListener {

    private Activity activity;

    public RDImportPremiumDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because a window feature cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_import_premium);
        findViewById(R.id.import_premium_go).setOnClickListener(this);
        findViewById(R.id.import_premium_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.import_premium_go) {
            // The premium screen is started from the held activity, and then the dialog is
            // dismissed just as on close.
            activity.startActivity(new Intent(activity, RDGoPremiumActivity.class));
        }
        dismiss();
    }
}
