/*
 * Draws media frames through the tracking shader pair on top of MediaPlayerRenderer, adding a time
 * uniform and a resolution uniform on each uniform pass. Dynamic instances send seconds since
 * construction; static ones send one constant, so every frame receives the same time value.
 */
package com.privazo.shadercam.gl.playerFilters;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.Log;

import com.privazo.shadercam.gl.MediaPlayerRenderer;

/**
 * Subclass of {@link com.privazo.shadercam.gl.MediaPlayerRenderer}, this renderer simply takes a couple of
 * variables and pumps them into tracking.frag.glsl and tracking.vert.glsl gl shaders. Feel free
 * to tweak these uniforms if you'd like.
 */
public class VHSPlayerTracking extends MediaPlayerRenderer {


    private boolean isDynamic;


    public VHSPlayerTracking(Context context, SurfaceTexture st, int width, int height, boolean dynamic) {
        super(context, st, width, height, "tracking.frag.glsl", "tracking.vert.glsl");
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
        // Called first so the base uniforms are set before these two are added.
        super.setUniformsAndAttribs();

        float elapsedTime;
        if (isDynamic) {
            elapsedTime = ((float)(System.currentTimeMillis() - START_TIME)) / 1000.0f;
            Log.d("TIMER tracking", "time = "+elapsedTime);

        } else {
            elapsedTime = 7.022f;
        }

        GLES20.glUniform1f(GLES20.glGetUniformLocation(mCameraShaderProgram, "iGlobalTime"), elapsedTime);
        // Uniform locations are looked up by name on every call rather than cached; a missing name
        // gives -1, which GL ignores.
        GLES20.glUniform3f(GLES20.glGetUniformLocation(mCameraShaderProgram, "iResolution"), mTileAmount, mTileAmount, 1.0f);
    }

    public void setTileAmount(float tileAmount) {
        mTileAmount = tileAmount;
    }

}
