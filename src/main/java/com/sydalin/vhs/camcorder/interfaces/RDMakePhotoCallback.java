/*
 * Photo callbacks: when a photo is made, when it is saved with its path, and when it fails with an
 * error text.
 */
package com.sydalin.vhs.camcorder.interfaces;

public interface RDMakePhotoCallback {

    void onMakePhoto ();

    void onPhotoSaved(final String photoPath);

    void onPhotoError(final String error);
}
