package com.privazo.shadercam.gl;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

/**
 * Subclass of {@link CameraRenderer}, this renderer simply takes a couple of
 * variables and pumps them into tracking.frag.glsl and tracking.vert.glsl gl shaders. Feel free
 * to tweak these uniforms if you'd like.
 */
public class VHSTracking extends CameraRenderer {

    public VHSTracking(Context context, SurfaceTexture st, int width, int height) {
        super(context, st, width, height, "tracking.frag.glsl", "tracking.vert.glsl");
    }

    /**
     * Captured at construction, so shader time restarts whenever a new renderer is made.
     */
    final long START_TIME = System.currentTimeMillis();

    @Override
    public void draw() {
        super.draw();
    }

    private float
            mTileAmount = 1.0f;

    @Override
    protected void setUniformsAndAttribs() {
        super.setUniformsAndAttribs();

        // Elapsed seconds since construction, e.g. 1500 ms gives 1.5.
        float elapsedTime = ((float)(System.currentTimeMillis() - START_TIME)) / 1000.0f;

        GLES20.glUniform1f(GLES20.glGetUniformLocation(mCameraShaderProgram, "iGlobalTime"), elapsedTime);
        // Both x and y hold the tile amount, and z is always 1.
        GLES20.glUniform3f(GLES20.glGetUniformLocation(mCameraShaderProgram, "iResolution"), mTileAmount, mTileAmount, 1.0f);
    }

    public void setTileAmount(float tileAmount) {
        mTileAmount = tileAmount;
    }

}
