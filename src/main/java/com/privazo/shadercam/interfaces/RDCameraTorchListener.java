package com.privazo.shadercam.interfaces;

/**
 * Asks the receiver to turn the camera's torch on or off.
 */
public interface RDCameraTorchListener {

    void onSwitchTorch(boolean state);
}
