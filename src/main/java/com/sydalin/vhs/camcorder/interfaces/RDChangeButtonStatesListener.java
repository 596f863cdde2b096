package com.sydalin.vhs.camcorder.interfaces;

import android.view.View;

/**
 * Zoom changes pass the touch action, the zoom button view and the new zoom level.
 */
public interface RDChangeButtonStatesListener {

    void onZoomButtonChanged(int action, View zoomBtn, float zoomLevel);

    void onSplashButtonChanged(int currSplashIdx);
}
