package com.privazo.shadercam.gl;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;

/**
 * {@link CameraRenderer} for the import screen: a video player fills the preview texture, and a
 * recording takes the video's own orientation and, muted, no microphone sound.
 */
public class MediaPlayerRenderer extends CameraRenderer {

    private boolean mIsHorizontal = true;

    public MediaPlayerRenderer(Context context, SurfaceTexture texture, int width, int height) {
        super(context, texture, width, height);
    }

    public MediaPlayerRenderer(Context context, SurfaceTexture texture, int width, int height, String fragPath, String vertPath) {
        super(context, texture, width, height, fragPath, vertPath);
    }

    /**
     * The context the shaders are read with, e.g. the application's instead of the activity's.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * The renderer records only when startRecording is called, so it needs no other sign of it.
     */
    public void setIsRecordingFromImportScreen(boolean isRecordingFromImportScreen) {
    }

    /**
     * Landscape (true) or portrait (false) video: the recorded frame is wide or tall to match.
     */
    public void setOrientation(boolean isHorizontal) {
        mIsHorizontal = isHorizontal;
    }

    public void muteMicrophone() {
        mRecordAudio = false;
    }

    public void unmuteMicrophone() {
        mRecordAudio = true;
    }

    @Override
    protected int[] getVideoSize() {
        int longSide = Math.max(mSurfaceWidth, mSurfaceHeight);
        int shortSide = Math.min(mSurfaceWidth, mSurfaceHeight);
        return mIsHorizontal ? new int[]{longSide, shortSide} : new int[]{shortSide, longSide};
    }

    /**
     * The import screen opens its player and touches its views in onRendererReady, so it is
     * called on the main thread.
     */
    @Override
    protected void notifyRendererReady(final OnRendererReadyListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onRendererReady();
            }
        });
    }
}
