/*
 * Single callback signalling that video recording has finished.
 */
package com.sydalin.vhs.camcorder.interfaces;

public interface RDOnVideoRecording {

    void onFinishVideoRecording();
}
