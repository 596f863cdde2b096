/*
 * Built through newInstance, which puts the callback in the argument bundle as a Parcelable.
 * onCreateDialog reads it back and wires OK to onDialogPositiveClick and Cancel to
 * onDialogNegativeClick.
 */
package com.sydalin.vhs.camcorder.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.sydalin.vhs.camcorder.R;
import com.sydalin.vhs.camcorder.interfaces.RDVideoSizeAlertCallback;

/**
 * Asks whether to go on with a long video; the buttons answer through the callback kept in the
 * arguments.
 */
public class RDFileDurationAlertDialog extends DialogFragment {

    private static final String CALLBACK = "callback";

    /**
     * Use this factory and not the bare constructor. The fragment keeps its arguments when it is
     * recreated, so the callback can be read again after a configuration change, and the callback
     * type must be Parcelable for putParcelable.
     */
    public static RDFileDurationAlertDialog newInstance(RDVideoSizeAlertCallback callback) {
        RDFileDurationAlertDialog dialog = new RDFileDurationAlertDialog();
        Bundle args = new Bundle();
        args.putParcelable(CALLBACK, callback);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Needs the arguments set by newInstance; a fragment made with the plain constructor has
        // none, and getArguments returns null here.
        final RDVideoSizeAlertCallback callback = getArguments().getParcelable(CALLBACK);
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.file_duration_message)
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onDialogPositiveClick();
                    }
                })
                .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onDialogNegativeClick();
                    }
                })
                .create();
    }
}
