package com.privazo.shadercam.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.sydalin.vhs.camcorder.interfaces.RDMakePhotoCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a picture taken from the preview texture as a JPEG, turned by the given degrees, and
 * reports the file's path or the error to the callback.
 */
public class RDImageSaverFromTexture implements Runnable {

    private final RDMakePhotoCallback mCallback;
    private final Bitmap mBitmap;
    private final File mFile;
    private final float mOrientation;

    public RDImageSaverFromTexture(RDMakePhotoCallback callback, Bitmap bitmap, File file, float orientation) {
        mCallback = callback;
        mBitmap = bitmap;
        mFile = file;
        mOrientation = orientation;
    }

    @Override
    public void run() {
        Matrix matrix = new Matrix();
        matrix.postRotate(mOrientation);
        Bitmap rotated = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
        try (FileOutputStream out = new FileOutputStream(mFile)) {
            rotated.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            mCallback.onPhotoError(e.getMessage());
            return;
        }
        mCallback.onPhotoSaved(mFile.getAbsolutePath());
    }
}
