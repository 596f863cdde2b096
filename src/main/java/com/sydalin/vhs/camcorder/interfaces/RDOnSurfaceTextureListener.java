/*
 * Mirrors the four TextureView surface texture callbacks, with an extra recordVideo flag on the
 * update callback and a boolean result on the destroy callback like its framework counterpart.
 */
package com.sydalin.vhs.camcorder.interfaces;

import android.graphics.SurfaceTexture;

public interface RDOnSurfaceTextureListener {
    void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height);

    void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height);

    boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture);

    void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture, boolean recordVideo);
}
