package com.sydalin.vhs.camcorder.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.support.media.ExifInterface;

import java.io.File;
import java.io.IOException;

/**
 * Orientation and size helpers for turning a photo into a video frame.
 */
public class RDBitmapUtil {

    /**
     * The EXIF orientation of the image, ORIENTATION_NORMAL when it has none or can't be read.
     */
    public static int getBitmapRotation(File file) {
        try {
            return new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            e.printStackTrace();
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * The clockwise rotation in degrees that the EXIF orientation asks for, 0 when unknown.
     */
    public static int getBitmapRotationInDegrees(File file) {
        try {
            return new ExifInterface(file.getAbsolutePath()).getRotationDegrees();
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Mirrors the bitmap first when the orientation is a flipped one, then rotates it by degrees.
     */
    public static Bitmap rotateBitmap(int orientation, Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        if (orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL || orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL
                || orientation == ExifInterface.ORIENTATION_TRANSPOSE || orientation == ExifInterface.ORIENTATION_TRANSVERSE) {
            matrix.setScale(-1, 1);
        }
        matrix.postRotate(degrees);
        if (matrix.isIdentity()) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Scales the frame to the nearest multiple of 16 in both dimensions (at least 16), whole
     * macroblocks for the H.264 encoder.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap) {
        int width = Math.max(16, Math.round(bitmap.getWidth() / 16f) * 16);
        int height = Math.max(16, Math.round(bitmap.getHeight() / 16f) * 16);
        if (width == bitmap.getWidth() && height == bitmap.getHeight()) {
            return bitmap;
        }
        return scaleBitmap(bitmap, width, height);
    }
}
