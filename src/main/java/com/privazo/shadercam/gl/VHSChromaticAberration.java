package com.privazo.shadercam.gl;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

/**
 * Subclass of {@link CameraRenderer}, this renderer simply takes a couple of
 * variables and pumps them into chromatic_aberration.frag.glsl and chromatic_aberration.vert.glsl gl shaders. Feel free to tweak
 * these uniforms if you'd like.
 */
public class VHSChromaticAberration extends CameraRenderer {

    public VHSChromaticAberration(Context context, SurfaceTexture st, int width, int height) {
        super(context, st, width, height, "chromatic_aberration.frag.glsl", "chromatic_aberration.vert.glsl");
    }

    /**
     * Set once when the renderer is built, so every new instance starts its shader clock at zero.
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

        // Milliseconds since construction as seconds, e.g. 2500 ms gives 2.5.
        float elapsedTime = ((float)(System.currentTimeMillis() - START_TIME)) / 1000.0f;

        GLES20.glUniform1f(GLES20.glGetUniformLocation(mCameraShaderProgram, "iGlobalTime"), elapsedTime);
        // The tile amount fills both x and y of iResolution; z always stays 1.
        GLES20.glUniform3f(GLES20.glGetUniformLocation(mCameraShaderProgram, "iResolution"), mTileAmount, mTileAmount, 1.0f);
    }

    public void setTileAmount(float tileAmount) {
        mTileAmount = tileAmount;
    }

}
