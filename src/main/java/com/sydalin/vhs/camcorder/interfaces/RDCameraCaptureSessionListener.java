/*
 * Callbacks for a camera2 capture session: one when configuring the session fails, and one when a
 * capture request completes, which also hands over a video File.
 */
package com.sydalin.vhs.camcorder.interfaces;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.support.annotation.NonNull;

import java.io.File;

public interface RDCameraCaptureSessionListener {

    void onConfigureFailed(@NonNull CameraCaptureSession session);

    void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result, File videoFile);
}
