package com.sydalin.vhs.camcorder.camera.models;

/**
 * A frame handed to RDVideoEditor.addFrame.
 */
public class RDFrameImage {
}
