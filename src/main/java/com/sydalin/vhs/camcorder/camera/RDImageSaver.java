package com.sydalin.vhs.camcorder.camera;

import android.graphics.Rect;
import android.media.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class RDImageSaver implements Runnable {

	private final File mFile;
	private RDAutoFitTextureView mTextureView;
	private float mZoomLevel;

	private final Image mImage;

	RDImageSaver(Image image, File file, RDAutoFitTextureView textureView, float zoomLevel) {
		mZoomLevel = zoomLevel;
		mTextureView = textureView;
		mImage = image;
		// Must run after the three fields it reads are assigned.
		cropImage();
		mFile = file;
	}

	/**
	 * Centres a rect 1/zoom of the view size: zoom 2 on a 1000-wide view gives dw 500, left 250,
	 * right 750.
	 */
	private void cropImage() {
		float scale = 1 / mZoomLevel;
		int dw = mTextureView.getWidth() - Math.round(mTextureView.getWidth() * scale);
		int dh = mTextureView.getHeight() - Math.round(mTextureView.getHeight() * scale);
		Rect rect = new Rect(dw / 2, dh / 2, mTextureView.getWidth() - dw / 2, mTextureView.getHeight() - dh / 2);
		mImage.setCropRect(rect);
	}

	@Override
	public void run() {
		ByteBuffer buffer = mImage.getPlanes()[0].getBuffer();
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		FileOutputStream output = null;
		try {
			output = new FileOutputStream(mFile);
			output.write(bytes);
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
