package com.privazo.shadercam.gl;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

/**
 * Subclass of {@link CameraRenderer}, this renderer simply takes a couple of
 * variables and pumps them into em_interference.frag.glsl and em_interference.vert.glsl gl shaders. Feel free
 * to tweak these uniforms if you'd like.
 */
public class VHSInterference extends CameraRenderer {

    public VHSInterference(Context context, SurfaceTexture st, int width, int height) {
        super(context, st, width, height, "em_interference.frag.glsl", "em_interference.vert.glsl");
    }

    /**
     * Recorded at construction, so the interference animation starts from zero for each new
     * instance.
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

        // Seconds since construction: 750 ms gives 0.75.
        float elapsedTime = ((float)(System.currentTimeMillis() - START_TIME)) / 1000.0f;

        GLES20.glUniform1f(GLES20.glGetUniformLocation(mCameraShaderProgram, "iGlobalTime"), elapsedTime);
        // The tile amount goes into x and y of iResolution, with z held at 1.
        GLES20.glUniform3f(GLES20.glGetUniformLocation(mCameraShaderProgram, "iResolution"), mTileAmount, mTileAmount, 1.0f);
    }

    public void setTileAmount(float tileAmount) {
        mTileAmount = tileAmount;
    }

}
