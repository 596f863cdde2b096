/*
 * Positive and negative dialog button callbacks; Parcelable so an implementation can be passed in
 * a Bundle or Intent.
 */
package com.sydalin.vhs.camcorder.interfaces;

import android.os.Parcelable;

public interface RDVideoSizeAlertCallback extends Parcelable {

    void onDialogPositiveClick();

    void onDialogNegativeClick();
}
