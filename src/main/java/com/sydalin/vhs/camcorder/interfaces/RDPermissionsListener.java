/*
 * Single callback asking the implementer to request camera permission.
 */
package com.sydalin.vhs.camcorder.interfaces;

public interface RDPermissionsListener {

    void onRequestCameraPermission();
}
