/*
 * A TextureView that only passes the context and XML attributes to its superclass.
 */
package com.sydalin.vhs.camcorder.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class RDAutoFitTextureView extends TextureView {

	public RDAutoFitTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
