/*
 * Holds one listener of each kind, set through the setters, and forwards control actions to them.
 * Each forwarding method needs its listener set before it is called, and zoom needs both the zoom
 * listener and the button-state listener.
 */
package com.sydalin.vhs.camcorder.camera;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.privazo.shadercam.interfaces.RDCameraChangeListener;
import com.privazo.shadercam.interfaces.RDCameraTorchListener;
import com.sydalin.vhs.camcorder.R;
import com.sydalin.vhs.camcorder.interfaces.RDChangeButtonStatesListener;
import com.sydalin.vhs.camcorder.interfaces.RDMakePhotoCallback;
import com.sydalin.vhs.camcorder.interfaces.RDZoomListener;

/**
 * Turns the camcorder's controls into listener calls. The zoom level lives here: each DOWN or
 * MOVE on the zoom-in button raises it by ZOOM_STEP up to the camera's maximum, on the zoom-out
 * button lowers it down to MIN_ZOOM.
 */
public class RDCameraService {

	private static final float MIN_ZOOM = 1.0f;
	private static final float ZOOM_STEP = 0.1f;

	private RDCameraTorchListener torchListener;
	private RDCameraChangeListener cameraChangeListener;
	private RDChangeButtonStatesListener changeButtonStatesListener;
	private RDZoomListener zoomListener;
	private RDMakePhotoCallback makePhotoCallback;
	/**
	 * Starts at MIN_ZOOM and changes only in zoom, so the level carries over from one touch to the
	 * next.
	 */
	private float zoomLevel = MIN_ZOOM;

	public RDCameraService(Activity activity, Context context) {
	}

	public void setTorchListener(RDCameraTorchListener torchListener) {
		this.torchListener = torchListener;
	}

	public void setCameraChangeListener(RDCameraChangeListener cameraChangeListener) {
		this.cameraChangeListener = cameraChangeListener;
	}

	public void setRDChangeButtonStatesListener(RDChangeButtonStatesListener changeButtonStatesListener) {
		this.changeButtonStatesListener = changeButtonStatesListener;
	}

	public void setRDChangeZoomListener(RDZoomListener zoomListener) {
		this.zoomListener = zoomListener;
	}

	public void setRDMakePhotoCallback(RDMakePhotoCallback makePhotoCallback) {
		this.makePhotoCallback = makePhotoCallback;
	}

	public void changeCamera() {
		cameraChangeListener.onSwitchCamera();
	}

	public void makePhoto() {
		makePhotoCallback.onMakePhoto();
	}

	public void switchFlash(boolean state) {
		torchListener.onSwitchTorch(state);
	}

	public float getMaximumZoomLevel() {
		// Asked on every zoom-in step rather than stored, so the cap follows whatever the listener
		// currently reports.
		return zoomListener.needMaxZoomLevel();
	}

	/**
	 * Every event, whatever its action, is reported with the level it leaves.
	 */
	public void zoom(MotionEvent event, View view) {
		int action = event.getAction();
		// UP and CANCEL leave the level unchanged and skip onZoom, but they still reach
		// onZoomButtonChanged below. MOVE events repeat while a finger stays down, so holding a
		// button keeps stepping.
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			switch (view.getId()) {
				case R.id.zoom_in_button:
					// From 1.0 the first DOWN gives 1.1; with a maximum of 1.15, the next MOVE
					// gives min(1.2, 1.15) = 1.15.
					zoomLevel = Math.min(zoomLevel + ZOOM_STEP, getMaximumZoomLevel());
					break;
				case R.id.zoom_out_button:
					// Clamped at MIN_ZOOM, so zooming out at 1.0 stays at 1.0 but still reports
					// it.
					zoomLevel = Math.max(zoomLevel - ZOOM_STEP, MIN_ZOOM);
					break;
			}
			// Reached for any view on DOWN or MOVE, even one that is neither zoom button, in which
			// case the level is unchanged.
			zoomListener.onZoom(zoomLevel, MIN_ZOOM);
		}
		changeButtonStatesListener.onZoomButtonChanged(action, view, zoomLevel);
	}
}
