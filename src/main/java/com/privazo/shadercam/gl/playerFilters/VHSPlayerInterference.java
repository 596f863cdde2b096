/*
 * Runs the em_interference shader pair on media frames via MediaPlayerRenderer and adds
 * iGlobalTime and iResolution after the base uniforms. The dynamic constructor flag picks between
 * seconds elapsed since construction and a small constant time, and setTileAmount controls the x
 * and y of iResolution.
 */
package com.privazo.shadercam.gl.playerFilters;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.Log;

import com.privazo.shadercam.gl.MediaPlayerRenderer;

/**
 * Subclass of {@link com.privazo.shadercam.gl.MediaPlayerRenderer}, this renderer simply takes a couple of
 * variables and pumps them into em_interference.frag.glsl and em_interference.vert.glsl gl shaders. Feel free
 * to tweak these uniforms if you'd like.
 */
public class VHSPlayerInterference extends MediaPlayerRenderer {


    private boolean isDynamic;


    public VHSPlayerInterference(Context context, SurfaceTexture st, int width, int height, boolean dynamic) {
        super(context, st, width, height, "em_interference.frag.glsl", "em_interference.vert.glsl");
        isDynamic = dynamic;
    }

    /**
     * Instance initializers run after super(...) returns, so the clock starts after the base
     * constructor's work is done.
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

        float elapsedTime;
        if (isDynamic) {
            elapsedTime = ((float)(System.currentTimeMillis() - START_TIME)) / 1000.0f;
            Log.d("TIMER interference", "time = "+elapsedTime);

        } else {
            elapsedTime = 0.1f;
        }

        GLES20.glUniform1f(GLES20.glGetUniformLocation(mCameraShaderProgram, "iGlobalTime"), elapsedTime);
        // z is always 1.0 and x and y always both equal mTileAmount.
        GLES20.glUniform3f(GLES20.glGetUniformLocation(mCameraShaderProgram, "iResolution"), mTileAmount, mTileAmount, 1.0f);
    }

    public void setTileAmount(float tileAmount) {
        mTileAmount = tileAmount;
    }

}
