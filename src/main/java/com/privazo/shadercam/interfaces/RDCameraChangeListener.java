package com.privazo.shadercam.interfaces;

/**
 * Asks the receiver to switch between the back and the front camera.
 */
public interface RDCameraChangeListener {

    void onSwitchCamera();
}
