/*
 * Single callback signalling that a video edit has finished.
 */
package com.sydalin.vhs.camcorder.interfaces;

public interface RDOnVideoEditorListener {

    void onFinishVideoEdit();
}
