/*
 * Holds the state of a recording session: context and activity, an outside surface-texture
 * listener, a recording callback, an RDVideoEditor and the selected filter type. Among the public
 * methods only applyFilter changes state; an inner surface-texture listener relays frame updates
 * outward, and the constructor hands the editor an inner editor listener.
 */
package com.sydalin.vhs.camcorder.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;

import com.sydalin.vhs.camcorder.interfaces.RDOnSurfaceTextureListener;
import com.sydalin.vhs.camcorder.interfaces.RDOnVideoEditorListener;
import com.sydalin.vhs.camcorder.interfaces.RDOnVideoRecording;

public class RDVideoRecorder {

	private Activity activity;
	private Context context;
	private RDOnSurfaceTextureListener mSurfaceTextureListener;
	/**
	 * Starts as NO_FILTERS and changes only through applyFilter.
	 */
	private RDFiltersType currentFilterType = RDFiltersType.NO_FILTERS;
	private RDOnVideoEditorListener onVideoEditorListener = new RDOnVideoEditorListener() {
		@Override
		public void onFinishVideoEdit() {

		}
	};

	public RDVideoRecorder(RDOnVideoRecording onVideoRecording, Context context, Activity activity, RDOnSurfaceTextureListener listener) {
		this.context = context;
		this.activity = activity;
		mSurfaceTextureListener = listener;
		this.onVideoRecording = onVideoRecording;
		// Field initialisers run before this body, so onVideoEditorListener is already built here,
		// though onVideoRecording and videoEditor are declared further down.
		this.videoEditor = new RDVideoEditor(onVideoEditorListener);
	}

	private RDOnSurfaceTextureListener surfaceTextureListener = new RDOnSurfaceTextureListener() {
		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			return false;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface, boolean hasData) {
			// Forwards surface and hasData only when an outside listener was passed, so a null
			// listener given to the constructor is skipped without error.
			if (mSurfaceTextureListener != null) {
				mSurfaceTextureListener.onSurfaceTextureUpdated(surface, hasData);
			}
		}
	};
	private RDOnVideoRecording onVideoRecording;
	private RDVideoEditor videoEditor;

	public void setCameraManager(CameraManager cameraManager, String cameraId, CameraDevice.StateCallback stateCallback, Handler handler) {
	}

	public void setSurfaceTexture(SurfaceTexture mSurfaceTexture) {
	}

	public void setSizes(int width, int height) {
	}

	public void applyFilter(RDFiltersType selectedFilterType) {
		// A null argument makes this switch throw NullPointerException. Only three types are kept:
		// GL_BLACK_WHITE_FILTER, GL_CHROMATIC_FILTER, GL_DISTORTION_FILTER and GL_TRACKING_FILTER
		// fall to default and select NO_FILTERS.
		switch (selectedFilterType) {
			case NO_FILTERS: {
				currentFilterType = RDFiltersType.NO_FILTERS;
			}
			break;
			case GL_INTERFERENCE_FILTER: {
				currentFilterType = RDFiltersType.GL_INTERFERENCE_FILTER;
			}
			break;
			case GL_CHROMATIC_ABERRATION_FILTER: {
				currentFilterType = RDFiltersType.GL_CHROMATIC_ABERRATION_FILTER;
			}
			break;
			default: {
				currentFilterType = RDFiltersType.NO_FILTERS;
			}
		}
	}

	public void onSurfaceTextureDestroyed() {
	}

	public void stopRec() {
	}

	public void prepareThread() {
	}

	public void startRendering() {
	}

	public void startRec() {
	}
}
