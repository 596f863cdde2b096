/*
 * Renders through the chromatic_aberration shader pair on top of MediaPlayerRenderer, pushing a
 * time uniform and a tile-based resolution uniform after the base class sets its own. A false
 * dynamic flag freezes the time uniform at a constant, so every frame gets identical shader input.
 */
package com.privazo.shadercam.gl.playerFilters;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.Log;

import com.privazo.shadercam.gl.MediaPlayerRenderer;

/**
 * Subclass of {@link com.privazo.shadercam.gl.MediaPlayerRenderer}, this renderer simply takes a couple of
 * variables and pumps them into chromatic_aberration.frag.glsl and chromatic_aberration.vert.glsl gl shaders. Feel free
 * to tweak these uniforms if you'd like.
 */
public class VHSPlayerChromaticAberration extends MediaPlayerRenderer {


    private boolean isDynamic;


    public VHSPlayerChromaticAberration(Context context, SurfaceTexture st, int width, int height, boolean dynamic) {
        super(context, st, width, height, "chromatic_aberration.frag.glsl", "chromatic_aberration.vert.glsl");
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
        // The base call comes first; the uniforms below then go to whichever program is current,
        // which must be mCameraShaderProgram for them to take effect.
        super.setUniformsAndAttribs();

        float elapsedTime;
        if (isDynamic) {
            // Example: 1500 ms after construction this gives 1.5f; the log line then runs once per
            // uniform pass.
            elapsedTime = ((float)(System.currentTimeMillis() - START_TIME)) / 1000.0f;
            Log.d("TIMER chromatic_aberration", "time = "+elapsedTime);

        } else {
            elapsedTime = 36.242f;
        }

        GLES20.glUniform1f(GLES20.glGetUniformLocation(mCameraShaderProgram, "iGlobalTime"), elapsedTime);
        GLES20.glUniform3f(GLES20.glGetUniformLocation(mCameraShaderProgram, "iResolution"), mTileAmount, mTileAmount, 1.0f);
    }

    public void setTileAmount(float tileAmount) {
        mTileAmount = tileAmount;
    }

}
