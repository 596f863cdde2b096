package com.privazo.shadercam.fragments;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.sydalin.vhs.camcorder.interfaces.RDCameraCaptureSessionListener;
import com.sydalin.vhs.camcorder.interfaces.RDMakePhotoCallback;
import com.sydalin.vhs.camcorder.utils.RDPathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Headless fragment running the camera2 camera: a preview session on the renderer's texture, the
 * torch, digital zoom by crop region and JPEG photos. The camera's callbacks run on a background
 * thread that lives from openCamera to closeCamera; errors end in a log or onPhotoError.
 */
public class CameraFragment extends Fragment {

    private static final String TAG = "CameraFragment";

    private static final int CAMERA_PRIMARY = 0;
    private static final int CAMERA_FRONT = 1;

    private int mCameraToUse = CAMERA_PRIMARY;
    private TextureView mTextureView;
    private SurfaceTexture mPreviewTexture;
    private RDCameraCaptureSessionListener mCaptureSessionListener;
    private RDMakePhotoCallback mMakePhotoCallback;

    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    private CameraCharacteristics mCharacteristics;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private Surface mPreviewSurface;
    private ImageReader mImageReader;
    private File mPhotoFile;

    private int mViewWidth;
    private int mViewHeight;
    private boolean mTorchOn;
    private float mZoom = 1f;
    private int mRotation = -1;

    public static CameraFragment getInstance() {
        return new CameraFragment();
    }

    public void setCameraToUse(int cameraToUse) {
        mCameraToUse = cameraToUse;
    }

    /**
     * The view the renderer draws on; its context reaches the camera service and the app's files.
     */
    public void setTextureView(TextureView textureView) {
        mTextureView = textureView;
    }

    public void setCameraCaptureSessionListener(RDCameraCaptureSessionListener listener) {
        mCaptureSessionListener = listener;
    }

    public void setMakePhotoCallback(RDMakePhotoCallback callback) {
        mMakePhotoCallback = callback;
    }

    public void setPreviewTexture(SurfaceTexture previewTexture) {
        mPreviewTexture = previewTexture;
    }

    /**
     * Remembers the view size; the next preview session picks the camera size closest to its
     * aspect ratio, so the renderer's full-screen quad shows the frame unstretched.
     */
    public void configureTransform(int viewWidth, int viewHeight) {
        mViewWidth = viewWidth;
        mViewHeight = viewHeight;
    }

    public void openCamera() {
        // A renderer that is still starting has no preview texture yet; its ready call opens the camera.
        if (mPreviewTexture == null) {
            Log.e(TAG, "openCamera: no preview texture");
            return;
        }
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        CameraManager manager = (CameraManager) getAppContext().getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameraId = chooseCamera(manager);
            mCharacteristics = manager.getCameraCharacteristics(cameraId);
            manager.openCamera(cameraId, mStateCallback, mBackgroundHandler);
        } catch (CameraAccessException | SecurityException | IllegalArgumentException e) {
            Log.e(TAG, "openCamera " + e);
        }
    }

    public void closeCamera() {
        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
        if (mPreviewSurface != null) {
            mPreviewSurface.release();
            mPreviewSurface = null;
        }
        if (mBackgroundThread != null) {
            mBackgroundThread.quitSafely();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        }
    }

    /**
     * Toggles between the back and the front camera; the new one starts with the torch off.
     */
    public void swapCamera() {
        mCameraToUse = mCameraToUse == CAMERA_FRONT ? CAMERA_PRIMARY : CAMERA_FRONT;
        mTorchOn = false;
        closeCamera();
        openCamera();
    }

    /**
     * The first reported rotation is only remembered; a later different one reopens an open camera.
     */
    public void restartCameraForChangeOrientation(int rotation) {
        if (mRotation != -1 && rotation != mRotation && mCameraDevice != null) {
            closeCamera();
            openCamera();
        }
        mRotation = rotation;
    }

    public void switchTorch(boolean on) {
        mTorchOn = on;
        updatePreview();
    }

    public float getMaximumZoomLevel() {
        Float max = mCharacteristics == null ? null : mCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        return max == null ? 1f : max;
    }

    public void setZoom(float zoom) {
        mZoom = zoom;
        updatePreview();
    }

    /**
     * Captures a JPEG with the preview's torch and zoom into the internal photo file. rotation is
     * the device orientation in degrees (90 or 270 in landscape).
     */
    public void takePicture(int rotation) {
        if (mCameraDevice == null || mCaptureSession == null) {
            mMakePhotoCallback.onPhotoError("Camera is not ready");
            return;
        }
        try {
            mPhotoFile = RDPathUtil.getInternalOutputMediaFile(getAppContext(), 1);
            CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(mImageReader.getSurface());
            applySettings(builder);
            builder.set(CaptureRequest.JPEG_ORIENTATION, getJpegOrientation(rotation));
            mCaptureSession.capture(builder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                    mCaptureSessionListener.onCaptureCompleted(session, request, result, mPhotoFile);
                }

                @Override
                public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
                    mMakePhotoCallback.onPhotoError("Capture failed (" + failure.getReason() + ")");
                }
            }, mBackgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            mMakePhotoCallback.onPhotoError(e.toString());
        }
    }

    private Context getAppContext() {
        return mTextureView.getContext().getApplicationContext();
    }

    /**
     * The first camera facing the chosen way, else the first camera.
     */
    private String chooseCamera(CameraManager manager) throws CameraAccessException {
        int facing = mCameraToUse == CAMERA_FRONT ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        String[] ids = manager.getCameraIdList();
        for (String id : ids) {
            Integer lensFacing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if (lensFacing != null && lensFacing == facing) {
                return id;
            }
        }
        return ids.length > 0 ? ids[0] : null;
    }

    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            mCameraDevice = camera;
            startPreview();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            camera.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            Log.e(TAG, "camera error " + error);
            camera.close();
            mCameraDevice = null;
        }
    };

    private void startPreview() {
        StreamConfigurationMap map = mCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size previewSize = chooseSize(map == null ? null : map.getOutputSizes(SurfaceTexture.class));
        Size photoSize = chooseSize(map == null ? null : map.getOutputSizes(ImageFormat.JPEG));
        mPreviewTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        mPreviewSurface = new Surface(mPreviewTexture);
        mImageReader = ImageReader.newInstance(photoSize.getWidth(), photoSize.getHeight(), ImageFormat.JPEG, 2);
        mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);
        try {
            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewRequestBuilder.addTarget(mPreviewSurface);
            mCameraDevice.createCaptureSession(Arrays.asList(mPreviewSurface, mImageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession session) {
                            mCaptureSession = session;
                            updatePreview();
                        }

                        @Override
                        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                            Log.e(TAG, "preview session configuration failed");
                            mCaptureSessionListener.onConfigureFailed(session);
                        }
                    }, mBackgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "startPreview " + e);
        }
    }

    /**
     * The largest of the sizes whose aspect ratio is closest to the view's; the view size itself
     * when the camera lists none.
     */
    private Size chooseSize(Size[] choices) {
        if (choices == null || choices.length == 0) {
            return new Size(mViewWidth, mViewHeight);
        }
        float aspect = (float) Math.max(mViewWidth, mViewHeight) / Math.max(1, Math.min(mViewWidth, mViewHeight));
        Size best = choices[0];
        for (Size size : choices) {
            float diff = Math.abs((float) size.getWidth() / size.getHeight() - aspect);
            float bestDiff = Math.abs((float) best.getWidth() / best.getHeight() - aspect);
            if (diff < bestDiff || diff == bestDiff && size.getWidth() * size.getHeight() > best.getWidth() * best.getHeight()) {
                best = size;
            }
        }
        return best;
    }

    /**
     * Puts the torch and the zoom's crop region (centred, 1/zoom of the active array) on a request.
     */
    private void applySettings(CaptureRequest.Builder builder) {
        builder.set(CaptureRequest.FLASH_MODE, mTorchOn ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        Rect active = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (active != null) {
            float zoom = Math.min(mZoom, getMaximumZoomLevel());
            int width = Math.round(active.width() / zoom);
            int height = Math.round(active.height() / zoom);
            int left = (active.width() - width) / 2;
            int top = (active.height() - height) / 2;
            builder.set(CaptureRequest.SCALER_CROP_REGION, new Rect(left, top, left + width, top + height));
        }
    }

    private void updatePreview() {
        if (mCaptureSession == null) {
            return;
        }
        try {
            applySettings(mPreviewRequestBuilder);
            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, mBackgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "updatePreview " + e);
        }
    }

    /**
     * The sensor's orientation turned by the device's, the other way for the mirrored front camera.
     */
    private int getJpegOrientation(int rotation) {
        Integer sensor = mCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        Integer facing = mCharacteristics.get(CameraCharacteristics.LENS_FACING);
        int sensorOrientation = sensor == null ? 0 : sensor;
        if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
            return (sensorOrientation - rotation + 360) % 360;
        }
        return (sensorOrientation + rotation) % 360;
    }

    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = reader.acquireNextImage();
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            image.close();
            try (FileOutputStream output = new FileOutputStream(mPhotoFile)) {
                output.write(bytes);
            } catch (IOException e) {
                mMakePhotoCallback.onPhotoError(e.toString());
                return;
            }
            mMakePhotoCallback.onPhotoSaved(mPhotoFile.getAbsolutePath());
        }
    };
}
