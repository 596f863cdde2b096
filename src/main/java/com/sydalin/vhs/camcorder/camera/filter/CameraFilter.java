/*
 * Subclasses implement onDraw and call setupShaderInputs with their linked program before they
 * draw. The quad's four vertices sit in a direct buffer built once in the constructor, and the
 * time uniform counts from construction.
 */
package com.sydalin.vhs.camcorder.camera.filter;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A full-screen quad drawn with a Shadertoy-style program: attribute vPosition (clip-space xy),
 * uniforms iResolution, iGlobalTime (seconds since the filter was built), iChannel0.. (external
 * OES textures) and iChannelResolution[].
 */
public abstract class CameraFilter {

	/**
	 * The corners are in an order that covers the whole clip-space square as a two-triangle strip.
	 */
	private static final float[] SQUARE_COORDS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

	private final long startTime = System.currentTimeMillis();
	private final FloatBuffer vertexBuffer;

	public CameraFilter(Context context) {
		// Direct and in native byte order because glVertexAttribPointer reads it from native
		// memory: 8 floats times 4 bytes gives 32 bytes.
		vertexBuffer = ByteBuffer.allocateDirect(SQUARE_COORDS.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		// The position is reset to 0 so GL reads from the first coordinate.
		vertexBuffer.put(SQUARE_COORDS).position(0);
	}

	public abstract void onDraw(int cameraTexId, int canvasWidth, int canvasHeight);

	protected void setupShaderInputs(int program, int[] iResolution, int[] iChannels, int[][] iChannelResolutions) {
		GLES20.glUseProgram(program);

		GLES20.glUniform3f(GLES20.glGetUniformLocation(program, "iResolution"), iResolution[0], iResolution[1], 1f);
		GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "iGlobalTime"),
				(System.currentTimeMillis() - startTime) / 1000f);

		int position = GLES20.glGetAttribLocation(program, "vPosition");
		GLES20.glEnableVertexAttribArray(position);
		GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);

		// Channel i uses texture unit i, so iChannels[0] is bound to GL_TEXTURE0 and read through
		// sampler iChannel0.
		for (int i = 0; i < iChannels.length; i++) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, iChannels[i]);
			GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "iChannel" + i), i);
		}
		for (int i = 0; i < iChannelResolutions.length; i++) {
			GLES20.glUniform3f(GLES20.glGetUniformLocation(program, "iChannelResolution[" + i + "]"),
					iChannelResolutions[i][0], iChannelResolutions[i][1], 1f);
		}
	}
}
