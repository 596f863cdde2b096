package com.privazo.shadercam.gl;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

/**
 * Subclass of {@link CameraRenderer}, this renderer simply takes a couple of
 * variables and pumps them into distortion.frag.glsl and distortion.vert.glsl gl shaders. Feel free
 * to tweak these uniforms if you'd like.
 */
public class VHSDistortion extends CameraRenderer {

    public VHSDistortion(Context context, SurfaceTexture st, int width, int height) {
        super(context, st, width, height, "distortion.frag.glsl", "distortion.vert.glsl");
    }

    /**
     * Taken once at construction; each frame's time is measured from it, so a new renderer
     * restarts the effect.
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

        // Converts elapsed milliseconds to seconds: 1250 ms becomes 1.25.
        float elapsedTime = ((float)(System.currentTimeMillis() - START_TIME)) / 1000.0f;

        GLES20.glUniform1f(GLES20.glGetUniformLocation(mCameraShaderProgram, "iGlobalTime"), elapsedTime);
        // x and y both carry the tile amount, and z is fixed at 1.
        GLES20.glUniform3f(GLES20.glGetUniformLocation(mCameraShaderProgram, "iResolution"), mTileAmount, mTileAmount, 1.0f);
    }

    public void setTileAmount(float tileAmount) {
        mTileAmount = tileAmount;
    }

}
