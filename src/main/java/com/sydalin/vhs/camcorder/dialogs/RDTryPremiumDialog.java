/*
 * Holds the premium activity so its buttons can act on it. Both buttons dismiss the dialog first;
 * yes then calls openPayment and no finishes the activity.
 */
package com.sydalin.vhs.camcorder.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.sydalin.vhs.camcorder.R;
import com.sydalin.vhs.camcorder.RDGoPremiumActivity;

/**
 * Offers the free trial when leaving the premium screen: yes starts the payment, no leaves.
 */
public class RDTryPremiumDialog extends Dialog implements View.OnClickListener {

    private RDGoPremiumActivity activity;

    public RDTryPremiumDialog(Context context, RDGoPremiumActivity activity) {
        super(context);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because a window feature cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_try_premium);
        findViewById(R.id.try_premium_yes).setOnClickListener(this);
        findViewById(R.id.try_premium_no).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Dismissed before acting, so the dialog is closed before finish ends the activity or the
        // payment starts.
        dismiss();
        if (view.getId() == R.id.try_premium_yes) {
            activity.openPayment();
        } else {
            activity.finish();
        }
    }
}
