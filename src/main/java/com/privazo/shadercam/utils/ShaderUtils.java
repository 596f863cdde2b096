/*
 * Static helpers for the renderers. One sets immersive full-screen flags on a window, and the
 * others read GLSL text from the assets and turn two sources into a linked GL program.
 * createProgram compiles each source through loadShader, which throws with the compile log on
 * failure, so it returns only a linked program id. The GL calls need a current GL context on the
 * calling thread.
 */
package com.privazo.shadercam.utils;

import android.content.Context;
import android.opengl.GLES20;
import android.view.View;
import android.view.Window;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Full-screen window flags and the shader loading the renderers use.
 */
public class ShaderUtils {

    /**
     * Hides the status and navigation bars; they come back for a moment on a swipe.
     */
    public static void goFullscreen(Window window) {
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Text of a file in src/main/assets, e.g. "chromatik.frag.glsl".
     */
    public static String getStringFromFileInAssets(Context context, String filename) {
        // try-with-resources closes the asset stream whether the read succeeds or not, and an
        // IOException becomes an unchecked RuntimeException, so callers need no catch.
        try (InputStream in = context.getAssets().open(filename)) {
            return IOUtils.toString(in, "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException("cannot read shader " + filename, e);
        }
    }

    /**
     * Compiles both sources and links them; throws with the GL log when either step fails.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        // Each shader is compiled before it is attached, so a compile failure throws from
        // loadShader before any link is tried.
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            // The program is deleted before throwing, so a failed link hands the caller no id.
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("cannot link program: " + log);
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A status of 0 (GL_FALSE) means the compile failed; the shader object is deleted and its
        // log is carried in the exception.
        if (status[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("cannot compile shader: " + log);
        }
        return shader;
    }
}
