/*
 * Applies the distortion shader pair to media frames through MediaPlayerRenderer, supplying a time
 * uniform and a tile-based resolution uniform whenever the base prepares uniforms. With dynamic
 * set, time advances in seconds from construction; without it, time stays at a constant so the
 * time input never changes between frames.
 */
package com.privazo.shadercam.gl.playerFilters;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.Log;

import com.privazo.shadercam.gl.MediaPlayerRenderer;

/**
 * Subclass of {@link com.privazo.shadercam.gl.MediaPlayerRenderer}, this renderer simply takes a couple of
 * variables and pumps them into distortion.frag.glsl and distortion.vert.glsl gl shaders. Feel free
 * to tweak these uniforms if you'd like.
 */
public class VHSPlayerDistortion extends MediaPlayerRenderer {


    private boolean isDynamic;


    public VHSPlayerDistortion(Context context, SurfaceTexture st, int width, int height, boolean dynamic) {
        super(context, st, width, height, "distortion.frag.glsl", "distortion.vert.glsl");
        // Set once here and read on every uniform pass; nothing else in this class changes it.
        isDynamic = dynamic;
    }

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

        float elapsedTime;
        if (isDynamic) {
            // Milliseconds since START_TIME divided by 1000; for example 2250 ms becomes 2.25f.
            elapsedTime = ((float)(System.currentTimeMillis() - START_TIME)) / 1000.0f;
            Log.d("TIMER distortion", "time = "+elapsedTime);

        } else {
            elapsedTime = 5.022f;
        }

        GLES20.glUniform1f(GLES20.glGetUniformLocation(mCameraShaderProgram, "iGlobalTime"), elapsedTime);
        GLES20.glUniform3f(GLES20.glGetUniformLocation(mCameraShaderProgram, "iResolution"), mTileAmount, mTileAmount, 1.0f);
    }

    public void setTileAmount(float tileAmount) {
        mTileAmount = tileAmount;
    }

}
