package com.privazo.shadercam.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

import com.google.labs.androidexperiments.shadercamera.R;

/**
 * Subclass of {@link CameraRenderer}, this renderer simply takes a couple of
 * variables and pumps them into fire.frag.glsl and fire.vert.glsl gl shaders. Feel free to tweak
 * these uniforms if you'd like.
 */
public class VHSFire extends CameraRenderer {

    /**
     * Kept so the bundled texture can be read from resources whenever a bitmap is set.
     */
    private Context context;

    public VHSFire(Context context, SurfaceTexture st, int width, int height) {
        super(context, st, width, height, "fire.frag.glsl", "fire.vert.glsl");
        this.context = context;
    }

    /**
     * Shader time for this effect is measured from construction.
     */
    final long START_TIME = System.currentTimeMillis();

    @Override
    public void setBitmapAndUniform(Bitmap bitmap, String textureKey) {
        // ignore the given bitmap and upload the bundled texture as "imageTexture"
        Bitmap imageBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.f4);
        // The resource is decoded again on every call rather than cached.
        super.setBitmapAndUniform(imageBitmap,  "imageTexture");
    }

    private float
            mTileAmount = 1.0f;

    @Override
    protected void setUniformsAndAttribs() {
        super.setUniformsAndAttribs();

        // Elapsed milliseconds as seconds, e.g. 3000 ms after construction gives 3.0.
        float elapsedTime = ((float)(System.currentTimeMillis() - START_TIME)) / 1000.0f;

        GLES20.glUniform1f(GLES20.glGetUniformLocation(mCameraShaderProgram, "iGlobalTime"), elapsedTime);
        // The tile amount becomes x and y of iResolution; z is always 1.
        GLES20.glUniform3f(GLES20.glGetUniformLocation(mCameraShaderProgram, "iResolution"), mTileAmount, mTileAmount, 1.0f);
    }

    public void setTileAmount(float tileAmount) {
        mTileAmount = tileAmount;
    }

}
