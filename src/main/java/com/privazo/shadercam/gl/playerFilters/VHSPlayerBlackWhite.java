/*
 * Draws frames through the black_white shader pair on top of MediaPlayerRenderer, adding two
 * uniforms each time the base asks for them: iGlobalTime, either live seconds since construction
 * or a constant, and iResolution, built from the tile amount. The dynamic flag fixed at
 * construction picks live or constant time.
 */
package com.privazo.shadercam.gl.playerFilters;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.Log;

import com.privazo.shadercam.gl.MediaPlayerRenderer;

/**
 * Subclass of {@link com.privazo.shadercam.gl.MediaPlayerRenderer}, this renderer simply takes a couple of
 * variables and pumps them into black_white.frag.glsl and black_white.vert.glsl gl shaders. Feel free
 * to tweak these uniforms if you'd like.
 */
public class VHSPlayerBlackWhite extends MediaPlayerRenderer {


    private boolean isDynamic;


    public VHSPlayerBlackWhite(Context context, SurfaceTexture st, int width, int height, boolean dynamic) {
        super(context, st, width, height, "black_white.frag.glsl", "black_white.vert.glsl");
        isDynamic = dynamic;
    }

    /**
     * Captured when field initializers run, after the superclass constructor returns, so elapsed
     * time counts from that point.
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
            Log.d("TIMER black_white", "time = "+elapsedTime);

        } else {
            elapsedTime = 36.269f;
        }

        GLES20.glUniform1f(GLES20.glGetUniformLocation(mCameraShaderProgram, "iGlobalTime"), elapsedTime);
        // Example: setTileAmount(2f) yields iResolution (2, 2, 1) on the next uniform pass.
        GLES20.glUniform3f(GLES20.glGetUniformLocation(mCameraShaderProgram, "iResolution"), mTileAmount, mTileAmount, 1.0f);
    }

    public void setTileAmount(float tileAmount) {
        mTileAmount = tileAmount;
    }

}
