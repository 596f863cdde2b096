/*
 * Single callback reporting an exception from setting up camera outputs.
 */
package com.sydalin.vhs.camcorder.interfaces;

public interface RDSetUpCameraOutputsListener {

    void onSetUpCameraOutputsError(final Exception e);
}
