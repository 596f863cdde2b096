package com.sydalin.vhs.camcorder.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class RDImageSaver2 implements Runnable {

	private final File mFile;
	private RDAutoFitTextureView2 mTextureView;
	private float mZoomLevel;

	private final Image mImage;

	RDImageSaver2(Image image, File file, RDAutoFitTextureView2 textureView, float zoomLevel) {
		mZoomLevel = zoomLevel;
		mTextureView = textureView;
		mImage = image;
		// Must run after the two fields it reads are assigned.
		cropImage();
		mFile = file;
	}

	/**
	 * Centres a rect 1/zoom of the image size: zoom 2 on a 1000-wide image gives dw 500, left 250,
	 * right 750.
	 */
	private void cropImage() {
		float scale = 1 / mZoomLevel;
		int dw = mImage.getWidth() - Math.round(mImage.getWidth() * scale);
		int dh = mImage.getHeight() - Math.round(mImage.getHeight() * scale);
		Rect rect = new Rect(dw / 2, dh / 2, mImage.getWidth() - dw / 2, mImage.getHeight() - dh / 2);
		mImage.setCropRect(rect);
	}

	@Override
	public void run() {
		ByteBuffer buffer = mImage.getPlanes()[0].getBuffer();
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		// The crop rect is only metadata, so the JPEG is cut to it before it is written.
		Rect crop = mImage.getCropRect();
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		Bitmap cropped = Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height());
		FileOutputStream output = null;
		try {
			output = new FileOutputStream(mFile);
			cropped.compress(Bitmap.CompressFormat.JPEG, 100, output);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closed even when writing fails, so the image is released on every path.
			mImage.close();
			if (null != output) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
