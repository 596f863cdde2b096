/*
 * Single no-argument callback, named for a camera device state error.
 */
package com.sydalin.vhs.camcorder.interfaces;

public interface RDCameraDeviceStateCallbackListener {

    void onCameraDeviceStateCallbackError();
}
