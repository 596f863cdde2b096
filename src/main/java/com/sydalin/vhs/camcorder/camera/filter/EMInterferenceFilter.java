/*
 * Draws a camera texture through a program built once, at construction, from the vertext and
 * em_interference raw resources, passing the surface size as resolution.
 */
package com.sydalin.vhs.camcorder.camera.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.sydalin.vhs.camcorder.R;
import com.sydalin.vhs.camcorder.camera.MyGLUtils;

public class EMInterferenceFilter extends CameraFilter {

	private int program;

	public EMInterferenceFilter(Context context) {
		super(context);
		program = MyGLUtils.buildProgram(context, R.raw.vertext, R.raw.em_interference);
	}

	@Override
	public void onDraw(int TextureId, int surfaceWidth, int surfaceHeight) {
		setupShaderInputs(
				program,
				new int[]{surfaceWidth, surfaceHeight},  // resolution
				new int[]{TextureId},    // tex
				new int[][]{});

		// Four strip vertices make two triangles, one quad.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}
}
