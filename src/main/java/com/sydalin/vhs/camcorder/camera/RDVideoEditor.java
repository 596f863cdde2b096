/*
 * Takes an editor listener at construction and offers addFrame for RDFrameImage frames and process
 * for a video File.
 */
package com.sydalin.vhs.camcorder.camera;

import com.sydalin.vhs.camcorder.camera.models.RDFrameImage;
import com.sydalin.vhs.camcorder.interfaces.RDOnVideoEditorListener;

import java.io.File;

public class RDVideoEditor {

	public RDVideoEditor(RDOnVideoEditorListener listener) {

	}

	void addFrame(RDFrameImage frameImage) {

	}

	void process(File videoFile) {

	}

}
