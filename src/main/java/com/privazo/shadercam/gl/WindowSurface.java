package com.privazo.shadercam.gl;

import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * EGL window surface.
 * <p>
 * It's good practice to explicitly {@link #release()} the surface, preferably from a "finally"
 * block.
 */
public class WindowSurface extends EglSurfaceBase {

    private Surface mSurface;
    /**
     * Stays false for the SurfaceTexture constructor, where mSurface also stays null.
     */
    private boolean mReleaseSurface;

    /**
     * Associates an EGL surface with the native window surface.
     * <p>
     * Set releaseSurface to true if you want the Surface to be released when release() is
     * called.
     */
    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        super(eglCore);
        createWindowSurface(surface);

        mSurface = surface;
        mReleaseSurface = releaseSurface;
    }

    /**
     * Associates an EGL surface with the given SurfaceTexture.
     */
    public WindowSurface(EglCore newEglCore, SurfaceTexture st){
        super(newEglCore);
        // No Surface is stored here, so release() frees only the EGL surface and recreate()
        // throws.
        createWindowSurface(st);
    }

    /**
     * Releases any resources associated with the EGL surface (and, if configured to do so,
     * with the Surface as well).
     */
    public void release() {
        releaseEglSurface();
        if (mSurface != null) {
            if (mReleaseSurface) {
                mSurface.release();
            }
            // Cleared so a second release() does not release the Surface again.
            mSurface = null;
        }
    }

    /**
     * Recreate the EGLSurface, using the new EglCore.  The caller should have already
     * freed the old EGLSurface with releaseEglSurface().
     */
    public void recreate(EglCore newEglCore) {
        if (mSurface == null) {
            throw new RuntimeException("not yet implemented for SurfaceTexture");
        }
        // Must happen before createWindowSurface so the new surface is made with the new core.
        mEglCore = newEglCore;          // switch to new context
        createWindowSurface(mSurface);  // create new surface
    }
}
