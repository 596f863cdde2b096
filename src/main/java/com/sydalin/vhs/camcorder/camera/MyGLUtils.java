package com.sydalin.vhs.camcorder.camera;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import java.io.InputStream;
import java.util.Scanner;

public class MyGLUtils {

	private static final String TAG = "MyGLUtils";

	/**
	 * Compiles the two raw GLSL resources and links them; the program id, or 0 when either fails.
	 */
	public static int buildProgram(Context context, int vertexSourceRawId, int fragmentSourceRawId) {
		int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, readRaw(context, vertexSourceRawId));
		int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, readRaw(context, fragmentSourceRawId));
		if (vertexShader == 0 || fragmentShader == 0) {
			return 0;
		}
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);
		int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		if (status[0] == 0) {
			Log.e(TAG, "link: " + GLES20.glGetProgramInfoLog(program));
			GLES20.glDeleteProgram(program);
			return 0;
		}
		return program;
	}

	private static int compileShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0) {
			Log.e(TAG, "compile: " + GLES20.glGetShaderInfoLog(shader));
			GLES20.glDeleteShader(shader);
			return 0;
		}
		return shader;
	}

	private static String readRaw(Context context, int rawId) {
		InputStream in = context.getResources().openRawResource(rawId);
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String text = scanner.hasNext() ? scanner.next() : "";
		scanner.close();
		return text;
	}
}
