package com.privazo.shadercam.gl;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

/**
 * Subclass of {@link CameraRenderer}, this renderer simply takes a couple of
 * variables and pumps them into tape.frag.glsl and tape.vert.glsl gl shaders. Feel free
 * to tweak these uniforms if you'd like.
 */
public class VHSTape extends CameraRenderer {

    public VHSTape(Context context, SurfaceTexture st, int width, int height) {
        super(context, st, width, height, "tape.frag.glsl", "tape.vert.glsl");
    }

    /**
     * Set when the instance is created; all frame times count from this moment.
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

        // Milliseconds to seconds, e.g. 10000 ms gives 10.0.
        float elapsedTime = ((float)(System.currentTimeMillis() - START_TIME)) / 1000.0f;

        GLES20.glUniform1f(GLES20.glGetUniformLocation(mCameraShaderProgram, "iGlobalTime"), elapsedTime);
        // x and y of iResolution take the tile amount; z stays 1.
        GLES20.glUniform3f(GLES20.glGetUniformLocation(mCameraShaderProgram, "iResolution"), mTileAmount, mTileAmount, 1.0f);
    }

    public void setTileAmount(float tileAmount) {
        mTileAmount = tileAmount;
    }

}
