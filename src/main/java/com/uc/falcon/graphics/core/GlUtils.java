/*
 * Static OpenGL ES 2.0 helpers that compile shaders, link programs, create textures and supply a
 * unit quad. Failures in the shader path are logged and signalled by returning 0 rather than by
 * throwing. createProgramFromAssets loads both sources through Falcon.load, and createProgram
 * checks them, compiles each with compileShader and then links. Every GL call here needs a GL
 * context current on the calling thread.
 */
package com.uc.falcon.graphics.core;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;

import com.uc.falcon.Falcon;
import com.uc.falcon.State;
import com.uc.falcon.base.ILogger;
import com.uc.falcon.base.IReporter;

import javax.microedition.khronos.opengles.GL10;

public class GlUtils {
    /**
     * Returns the shader handle, or 0 when the source is null, glCreateShader yields 0 or
     * compilation fails; a shader that fails to compile is deleted before returning.
     */
    public static int compileShader(int type, String rawData) {
        if (rawData == null) {
            Falcon.log(ILogger.ERROR, "graphics", "Shader source ==null : shaderType =" + type);
            return 0;
        }
        int shader = GLES20.glCreateShader(type);
        if (shader != 0) {
            GLES20.glShaderSource(shader, rawData);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            // A status of 0 is GL_FALSE; the info log is read before the delete because it belongs
            // to the shader object.
            if (compiled[0] == 0) {
                Falcon.log(ILogger.ERROR, "graphics", "Could not compile shader:" + type);
                Falcon.log(ILogger.ERROR, "graphics", "GLES20 Error:" + GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }
        return shader;
    }


    public static int createProgram(String vertexSource, String fragmentSource) {
        // Null or empty sources are rejected before any GL object is created, so the caller gets 0
        // with no GL side effects.
        if (vertexSource == null
                || fragmentSource == null
                || vertexSource.length() == 0
                || fragmentSource.length() == 0) {
            Falcon.log(ILogger.ERROR, "graphics", "shader source param is empty");
            return 0;
        }
        int vertex_shader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vertex_shader == 0) {
            return 0;
        }
        int pixel_shader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (pixel_shader == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        if (program != 0) {
            GLES20.glAttachShader(program, vertex_shader);
            GLES20.glAttachShader(program, pixel_shader);
            GLES20.glLinkProgram(program);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            // On link failure the log is written and reported with ERR_GL_ERROR, and the program
            // is deleted so that 0 is the result.
            if (linkStatus[0] != GLES20.GL_TRUE) {
                Falcon.log(ILogger.ERROR, "graphics", "Could not link program:" + GLES20.glGetProgramInfoLog(program));
                Falcon.report(IReporter.ACTION_ERROR_REPORT, State.ERR_GL_ERROR, "Could not link program:" + GLES20.glGetProgramInfoLog(program), null);
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        return program;
    }

    public static int createProgramFromAssets(String vertexPath, String fragmentPath) {
        // If the loader returns null, the empty check in createProgram turns it into a 0 result.
        String vertexSource = Falcon.load(vertexPath, String.class);
        String fragmentSource = Falcon.load(fragmentPath, String.class);
        return createProgram(vertexSource, fragmentSource);
    }


    /**
     * Returns a fresh array on each call, so callers may change it; the corners run top-left,
     * bottom-left, top-right, bottom-right in clip space.
     */
    public static float[] getVertexCoords() {
        return new float[]{
                -1.f, 1.f,
                -1.f, -1.f,
                1.f, 1.f,
                1.f, -1.f,
        };
    }

    /**
     * Each pair matches the vertex at the same index, so vertex (-1, 1) samples (0, 1) and vertex
     * (1, -1) samples (1, 0).
     */
    public static float[] getTextureCoords() {
        return new float[]{
                0.0f, 1.0f,
                0.0f, 0.0f,
                1.0f, 1.0f,
                1.0f, 0.0f,
        };
    }

    public static void checkGlError() {
        int error = GLES20.glGetError();
        if (error != 0) {
            StackTraceElement caller = (new Throwable()).getStackTrace()[1];
        }
    }

    public static void checkGlError(String glOperation) {
        if (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
            StackTraceElement caller = (new Throwable()).getStackTrace()[1];
        }
    }

    public static int createTexture(boolean external) {
        // Defaults to linear filtering and clamp-to-edge wrapping on both axes.
        return createTexture(external, GLES20.GL_LINEAR, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_CLAMP_TO_EDGE);
    }

    public static int createTexture(boolean external, int min_filter, int mag_filter, int wrap_s, int wrap_t) {
        int type = GLES20.GL_TEXTURE_2D;
        // The external OES target is used only when it is asked for and the API level is at least
        // ICE_CREAM_SANDWICH_MR1; otherwise a plain 2D texture is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && external) {
            type = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        }
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        // The texture stays bound to its target on return and has no image storage yet.
        GLES20.glBindTexture(type, texture[0]);
        GLES20.glTexParameterf(type, GL10.GL_TEXTURE_MIN_FILTER, min_filter);
        GLES20.glTexParameterf(type, GL10.GL_TEXTURE_MAG_FILTER, mag_filter);
        GLES20.glTexParameteri(type, GL10.GL_TEXTURE_WRAP_S, wrap_s);
        GLES20.glTexParameteri(type, GL10.GL_TEXTURE_WRAP_T, wrap_t);
        return texture[0];
    }

    public static int createTexture(Bitmap bitmap) {
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        // Uploads the bitmap as mip level 0 of the texture bound above, with format and type taken
        // from the bitmap.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return texture[0];
    }


}
