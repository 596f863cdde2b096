package com.privazo.shadercam.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaRecorder;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.privazo.shadercam.fragments.CameraFragment;
import com.privazo.shadercam.utils.ShaderUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Render thread: draws each frame of the preview texture (which the camera or a player fills)
 * through a shader program onto the given SurfaceTexture, and, while recording, onto a
 * MediaRecorder's input surface too. Subclasses set their shader's uniforms in
 * {@link #setUniformsAndAttribs()}.
 */
public class CameraRenderer extends Thread implements SurfaceTexture.OnFrameAvailableListener {

    private static final String TAG = "CameraRenderer";

    /**
     * Full-screen quad as a triangle strip, with the texture coordinates of its corners.
     */
    private static final FloatBuffer VERTICES = floatBuffer(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f);
    private static final FloatBuffer TEXTURE_COORDINATES = floatBuffer(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f);

    protected Context mContext;
    private final SurfaceTexture mSurfaceTexture;
    protected final int mSurfaceWidth;
    protected final int mSurfaceHeight;
    private final String mFragmentShaderPath;
    private final String mVertexShaderPath;

    private OnRendererReadyListener mOnRendererReadyListener;
    private RenderHandler mHandler;

    private EglCore mEglCore;
    private WindowSurface mWindowSurface;
    private WindowSurface mRecordSurface;
    private SurfaceTexture mPreviewTexture;
    private int mCameraTextureId;
    protected int mCameraShaderProgram;
    private final float[] mCameraTransformMatrix = new float[16];

    /**
     * Bitmaps handed in by setBitmapAndUniform, uploaded on the render thread, by sampler name.
     */
    private final Map<String, Bitmap> mPendingBitmaps = new HashMap<>();
    private final Map<String, Integer> mTextures = new LinkedHashMap<>();

    private MediaRecorder mMediaRecorder;
    private volatile boolean mIsRecording;
    private int mOrientationHint;
    private int mRecordWidth;
    private int mRecordHeight;
    protected boolean mRecordAudio = true;

    public CameraRenderer(Context context, SurfaceTexture texture, int width, int height) {
        this(context, texture, width, height, "camera.frag.glsl", "camera.vert.glsl");
    }

    public CameraRenderer(Context context, SurfaceTexture texture, int width, int height, String fragPath, String vertPath) {
        super(TAG);
        mContext = context;
        mSurfaceTexture = texture;
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        mFragmentShaderPath = fragPath;
        mVertexShaderPath = vertPath;
    }

    @Override
    public void run() {
        Looper.prepare();
        synchronized (this) {
            mHandler = new RenderHandler(Looper.myLooper());
            notifyAll();
        }
        mEglCore = new EglCore();
        mWindowSurface = new WindowSurface(mEglCore, mSurfaceTexture);
        mWindowSurface.makeCurrent();

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mCameraTextureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mCameraTextureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        mPreviewTexture = new SurfaceTexture(mCameraTextureId);
        mPreviewTexture.setOnFrameAvailableListener(this, mHandler);

        mCameraShaderProgram = ShaderUtils.createProgram(
                ShaderUtils.getStringFromFileInAssets(mContext, mVertexShaderPath),
                ShaderUtils.getStringFromFileInAssets(mContext, mFragmentShaderPath));

        if (mOnRendererReadyListener != null) {
            notifyRendererReady(mOnRendererReadyListener);
        }
        Looper.loop();

        releaseRecorder();
        mPreviewTexture.release();
        GLES20.glDeleteProgram(mCameraShaderProgram);
        GLES20.glDeleteTextures(1, textures, 0);
        mWindowSurface.release();
        mEglCore.release();
        if (mOnRendererReadyListener != null) {
            mOnRendererReadyListener.onRendererFinished();
        }
    }

    /**
     * Called on the render thread once GL is set up and {@link #getPreviewTexture()} is ready.
     */
    protected void notifyRendererReady(OnRendererReadyListener listener) {
        listener.onRendererReady();
    }

    /**
     * A new frame in the preview texture: draw it to the screen and, while recording, to the
     * recorder. Runs on the render thread.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        mPreviewTexture.updateTexImage();
        mPreviewTexture.getTransformMatrix(mCameraTransformMatrix);

        mWindowSurface.makeCurrent();
        GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight);
        draw();
        mWindowSurface.swapBuffers();

        if (mRecordSurface != null) {
            mRecordSurface.makeCurrent();
            GLES20.glViewport(0, 0, mRecordWidth, mRecordHeight);
            draw();
            mRecordSurface.setPresentationTime(mPreviewTexture.getTimestamp());
            mRecordSurface.swapBuffers();
        }
    }

    public void draw() {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(mCameraShaderProgram);
        setUniformsAndAttribs();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * The quad, the camera texture with its transform, and the bitmaps given to
     * setBitmapAndUniform. Subclasses add their own uniforms after calling this.
     */
    protected void setUniformsAndAttribs() {
        int position = GLES20.glGetAttribLocation(mCameraShaderProgram, "position");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, VERTICES);
        int texCoordinate = GLES20.glGetAttribLocation(mCameraShaderProgram, "camTexCoordinate");
        GLES20.glEnableVertexAttribArray(texCoordinate);
        GLES20.glVertexAttribPointer(texCoordinate, 2, GLES20.GL_FLOAT, false, 0, TEXTURE_COORDINATES);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mCameraTextureId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mCameraShaderProgram, "camTexture"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mCameraShaderProgram, "camTextureTransform"),
                1, false, mCameraTransformMatrix, 0);

        synchronized (mPendingBitmaps) {
            for (Map.Entry<String, Bitmap> entry : mPendingBitmaps.entrySet()) {
                Integer texture = mTextures.get(entry.getKey());
                if (texture == null) {
                    int[] id = new int[1];
                    GLES20.glGenTextures(1, id, 0);
                    texture = id[0];
                    mTextures.put(entry.getKey(), texture);
                }
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, entry.getValue(), 0);
            }
            mPendingBitmaps.clear();
        }
        int unit = 1;
        for (Map.Entry<String, Integer> entry : mTextures.entrySet()) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, entry.getValue());
            GLES20.glUniform1i(GLES20.glGetUniformLocation(mCameraShaderProgram, entry.getKey()), unit++);
        }
    }

    /**
     * Binds the bitmap as a 2D texture to the shader's sampler of that name from the next frame on.
     */
    public void setBitmapAndUniform(Bitmap bitmap, String uniformName) {
        synchronized (mPendingBitmaps) {
            mPendingBitmaps.put(uniformName, bitmap);
        }
    }

    /**
     * The texture the camera or a video player draws into.
     */
    public SurfaceTexture getPreviewTexture() {
        return mPreviewTexture;
    }

    /**
     * The render thread's handler, once the thread has started; null before start().
     */
    public synchronized RenderHandler getRenderHandler() {
        while (mHandler == null && isAlive()) {
            try {
                wait();
            } catch (InterruptedException e) {
                break;
            }
        }
        return mHandler;
    }

    public void setOnRendererReadyListener(OnRendererReadyListener listener) {
        mOnRendererReadyListener = listener;
    }

    /**
     * The fragment's camera draws into {@link #getPreviewTexture()}; the renderer needs nothing
     * else of it.
     */
    public void setCameraFragment(CameraFragment cameraFragment) {
    }

    /**
     * The orientation hint, in degrees, of the next recording; kept while one is running.
     */
    public void setMediaRecorderOrientation(int orientation, boolean isRecording) {
        if (!isRecording) {
            mOrientationHint = orientation;
        }
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    /**
     * Records what is drawn, with the microphone's sound unless muted, as H.264/AAC MPEG-4 to the
     * file.
     */
    public void startRecording(File outputFile) {
        int[] size = getVideoSize();
        mRecordWidth = size[0] & ~1;
        mRecordHeight = size[1] & ~1;
        final MediaRecorder recorder = new MediaRecorder();
        if (mRecordAudio) {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(outputFile.getAbsolutePath());
        recorder.setVideoEncodingBitRate(10000000);
        recorder.setVideoFrameRate(30);
        recorder.setVideoSize(mRecordWidth, mRecordHeight);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        if (mRecordAudio) {
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }
        recorder.setOrientationHint(mOrientationHint);
        try {
            recorder.prepare();
        } catch (IOException e) {
            Log.e(TAG, "cannot prepare MediaRecorder", e);
            recorder.release();
            return;
        }
        mIsRecording = true;
        getRenderHandler().post(new Runnable() {
            @Override
            public void run() {
                mMediaRecorder = recorder;
                mRecordSurface = new WindowSurface(mEglCore, recorder.getSurface(), false);
                recorder.start();
            }
        });
    }

    /**
     * Width and height of the recorded video: the surface's.
     */
    protected int[] getVideoSize() {
        return new int[]{mSurfaceWidth, mSurfaceHeight};
    }

    /**
     * Stops the recorder after the frames already queued, which closes the file.
     */
    public void stopRecording() {
        if (!mIsRecording) {
            return;
        }
        mIsRecording = false;
        getRenderHandler().post(new Runnable() {
            @Override
            public void run() {
                releaseRecorder();
            }
        });
    }

    private void releaseRecorder() {
        if (mMediaRecorder == null) {
            return;
        }
        try {
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            // thrown when no frame reached the encoder
            Log.e(TAG, "recording stopped without data", e);
        }
        mMediaRecorder.release();
        mMediaRecorder = null;
        mRecordSurface.release();
        mRecordSurface = null;
    }

    private static FloatBuffer floatBuffer(float... values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    public static class RenderHandler extends Handler {

        RenderHandler(Looper looper) {
            super(looper);
        }

        /**
         * Ends the render loop after the messages already queued; the thread then releases GL
         * and the recorder and calls onRendererFinished.
         */
        public void sendShutdown() {
            getLooper().quitSafely();
        }
    }

    public interface OnRendererReadyListener {

        /**
         * GL is set up and the preview texture exists.
         */
        void onRendererReady();

        /**
         * The thread has released everything and is ending.
         */
        void onRendererFinished();
    }
}
