/*
 * Callbacks that hand over a legacy android.hardware.Camera when it becomes ready or stops.
 */
package com.sydalin.vhs.camcorder.interfaces;

import android.hardware.Camera;

public interface RDCameraListener {

    void onCameraStop(Camera camera);

    void onCameraReady(Camera camera);
}
