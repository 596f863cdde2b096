/*
 * Builds a GL program from two raw-resource GLSL files. readRaw loads each one as UTF-8 text, and
 * ShaderUtils.createProgram compiles and links them, so any read, compile or link failure surfaces
 * as a RuntimeException.
 */
package com.sydalin.vhs.camcorder.camera;

import android.content.Context;

import com.privazo.shadercam.utils.ShaderUtils;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;

public class MyGLUtils {

	/**
	 * Compiles and links the two raw GLSL resources; the program id.
	 */
	public static int buildProgram(Context context, int vertexSourceRawId, int fragmentSourceRawId) {
		return ShaderUtils.createProgram(readRaw(context, vertexSourceRawId), readRaw(context, fragmentSourceRawId));
	}

	private static String readRaw(Context context, int rawId) {
		try (InputStream in = context.getResources().openRawResource(rawId)) {
			return IOUtils.toString(in, "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException("cannot read shader resource " + rawId, e);
		}
	}
}
