/*
 * Feeds the chromatik fragment and chromatick vertex shaders through MediaPlayerRenderer, adding
 * iGlobalTime and iResolution on each uniform pass. Time is live seconds when constructed with
 * dynamic true, otherwise a constant; the tile amount set through setTileAmount fills the x and y
 * of iResolution.
 */
package com.privazo.shadercam.gl.playerFilters;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.Log;

import com.privazo.shadercam.gl.MediaPlayerRenderer;

/**
 * Subclass of {@link com.privazo.shadercam.gl.MediaPlayerRenderer}, this renderer simply takes a couple of
 * variables and pumps them into chromatik.frag.glsl and chromatick.vert.glsl gl shaders. Feel free
 * to tweak these uniforms if you'd like.
 */
public class VHSPlayerChromatik extends MediaPlayerRenderer {


    private boolean isDynamic;


    public VHSPlayerChromatik(Context context, SurfaceTexture st, int width, int height, boolean dynamic) {
        super(context, st, width, height, "chromatik.frag.glsl", "chromatick.vert.glsl");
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
            elapsedTime = ((float)(System.currentTimeMillis() - START_TIME)) / 1000.0f;
            Log.d("TIMER chromatik", "time = "+elapsedTime);

        } else {
            elapsedTime = 20.237f;
        }

        // If the shader lacks a uniform of this name, glGetUniformLocation returns -1 and GL
        // ignores the set call without raising an error.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(mCameraShaderProgram, "iGlobalTime"), elapsedTime);
        GLES20.glUniform3f(GLES20.glGetUniformLocation(mCameraShaderProgram, "iResolution"), mTileAmount, mTileAmount, 1.0f);
    }

    public void setTileAmount(float tileAmount) {
        // No range check: zero or negative values reach the shader unchanged at the next uniform
        // pass.
        mTileAmount = tileAmount;
    }

}
