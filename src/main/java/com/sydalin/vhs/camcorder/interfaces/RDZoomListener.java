/*
 * Zoom callbacks: one receives current and minimum values, the other supplies the maximum zoom
 * level.
 */
package com.sydalin.vhs.camcorder.interfaces;

public interface RDZoomListener {

    void onZoom(float currentX, float minX);

    float needMaxZoomLevel();
}
