/*
 * A TextureView subclass adding nothing but the constructor used when it is inflated from layout
 * XML.
 */
package com.sydalin.vhs.camcorder.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class RDAutoFitTextureView2 extends TextureView {

	public RDAutoFitTextureView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
