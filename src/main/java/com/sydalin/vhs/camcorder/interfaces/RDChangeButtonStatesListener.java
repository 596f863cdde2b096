package com.sydalin.vhs.camcorder.interfaces;

import android.view.View;

/**
 * Zoom changes pass the new x position, the zoom button view and the step size.
 */
public interface RDChangeButtonStatesListener {

    void onZoomButtonChanged(int newX, View zoomBtn, float zoomStep);

    void onSplashButtonChanged(int currSplashIdx);
}
