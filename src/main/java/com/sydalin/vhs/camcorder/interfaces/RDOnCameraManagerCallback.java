/*
 * Single callback receiving a CameraManager, a camera id, a device StateCallback and a Handler,
 * the arguments CameraManager.openCamera takes.
 */
package com.sydalin.vhs.camcorder.interfaces;

import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;

public interface RDOnCameraManagerCallback {

    void onCameraManager(CameraManager cameraManager, String cameraId, CameraDevice.StateCallback mCameraOpenCloseCallback, Handler mBackgroundHandler);
}
