/*
 * Builds OpenGL ES 2.0 shader programs, textures and vertex buffers, and draws one textured quad
 * with them. A caller compiles a program from VERTEX_SHADER plus FRAGMENT_SHADER_2D or
 * FRAGMENT_SHADER_OES with createProgram, wraps QUAD_VERTICES and QUAD_TEX_COORDS with
 * toFloatBuffer, creates a texture, and passes all of these to drawQuad. The fragment shader must
 * match the texture target given to drawQuad. drawQuad leaves no program or texture bound when it
 * returns.
 */
package com.garbeto.media.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Shader, texture and quad helpers shared by the GL classes of the media module. Every call needs
 * a current GL context.
 */
public class GlUtils {
    private static final String TAG = "GlUtils";

    /**
     * Vertex shader of every textured quad: uPosMtx places the quad, uTexMtx maps the texture
     * coordinates (for example a SurfaceTexture transform).
     */
    public static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTexCoord;\n" +
            "uniform mat4 uPosMtx;\n" +
            "uniform mat4 uTexMtx;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "  gl_Position = uPosMtx * aPosition;\n" +
            "  vTexCoord = (uTexMtx * aTexCoord).xy;\n" +
            "}\n";

    public static final String FRAGMENT_SHADER_2D =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D uTexture;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(uTexture, vTexCoord);\n" +
            "}\n";

    /**
     * Needs the GL_OES_EGL_image_external extension and samples textures bound to
     * GL_TEXTURE_EXTERNAL_OES, such as those from createOesTexture.
     */
    public static final String FRAGMENT_SHADER_OES =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform samplerExternalOES uTexture;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(uTexture, vTexCoord);\n" +
            "}\n";

    /**
     * Full-screen quad as a triangle strip: bottom-left, bottom-right, top-left, top-right.
     */
    public static final float[] QUAD_VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * Same corner order as QUAD_VERTICES, so vertex (-1,-1) samples texel (0,0) and (1,1) samples
     * (1,1) before uTexMtx is applied.
     */
    public static final float[] QUAD_TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    public static FloatBuffer toFloatBuffer(float[] values) {
        // Four bytes per float, so QUAD_VERTICES' 8 floats take 32 bytes; glVertexAttribPointer
        // reads client memory from a direct buffer in native byte order.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values);
        // put leaves the position at the end, and GL reads from the current position, so it is
        // rewound.
        buffer.position(0);
        return buffer;
    }

    /**
     * Returns a linked program id, or 0 if either shader fails to compile or the link fails. Each
     * failure path deletes what it created, so callers only need to check for 0.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vertexShader == 0) {
            return 0;
        }
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (fragmentShader == 0) {
            // The vertex shader compiled, so it is deleted here rather than left behind.
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // The shaders stay attached to the program, so they can be flagged for deletion now.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A status of 0 is GL_FALSE; the shader's info log is read before the shader is deleted.
        if (compiled[0] == 0) {
            Log.e(TAG, "Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Logs the pending GL error, if any, with the operation that preceded it.
     */
    public static void checkGlError(String op) {
        // glGetError reports one flag per call, so only the first pending error is logged and any
        // others stay queued.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError 0x" + Integer.toHexString(error));
        }
    }

    public static void deleteTexture(int textureId) {
        // Skips 0, the default texture, and the -1 that createTexture(Bitmap) returns for no
        // texture.
        if (textureId > 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        }
    }

    /**
     * External textures get no storage here; a SurfaceTexture built on this id supplies the
     * images.
     */
    public static int createOesTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        setDefaultParameters(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        // Unbinds so that later texture calls don't change this texture by accident.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        return textures[0];
    }

    /**
     * An empty RGBA texture of the given size, for use as a framebuffer attachment.
     */
    public static int createTexture(int width, int height) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        setDefaultParameters(GLES20.GL_TEXTURE_2D);
        // Null data allocates width*height*4 bytes of storage without uploading any pixels, e.g.
        // 1280x720 takes about 3.7 MB.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return textures[0];
    }

    public static int createTexture(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            // -1 rather than a GL id signals failure; deleteTexture ignores it, and drawQuad
            // treats it as "keep what is bound".
            return -1;
        }
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        setDefaultParameters(GLES20.GL_TEXTURE_2D);
        // GLUtils derives the internal format and type from the bitmap's config.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return textures[0];
    }

    private static void setDefaultParameters(int target) {
        // Without this, the ES 2.0 default minification filter uses mipmaps, and a texture without
        // mipmaps would sample as incomplete. Clamping, together with filters that use no mipmaps,
        // is also what ES 2.0 requires for non-power-of-two sizes.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * Draws one textured quad with a program built from VERTEX_SHADER into the current viewport.
     * target is GL_TEXTURE_2D or GL_TEXTURE_EXTERNAL_OES; a negative texture keeps whatever is
     * bound to target (SurfaceTexture.updateTexImage binds its own texture).
     */
    public static void drawQuad(int program, int target, int texture, float[] posMatrix,
                                float[] texMatrix, FloatBuffer vertices, FloatBuffer texCoords) {
        GLES20.glUseProgram(program);
        int positionLoc = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoordLoc = GLES20.glGetAttribLocation(program, "aTexCoord");
        vertices.position(0);
        // Two floats per vertex with an 8-byte stride match the packed eight-float arrays.
        // Rewinding first matters because GL starts reading at the buffer's position.
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 8, vertices);
        GLES20.glEnableVertexAttribArray(positionLoc);
        texCoords.position(0);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 8, texCoords);
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uPosMtx"), 1, false, posMatrix, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMtx"), 1, false, texMatrix, 0);
        // Unit 0 is the one set into the uTexture sampler below.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        if (texture >= 0) {
            GLES20.glBindTexture(target, texture);
        }
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0);
        // Four vertices make two triangles covering the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(texCoordLoc);
        // Unbinds even when texture was negative, so a texture bound by updateTexImage is unbound
        // here too.
        GLES20.glBindTexture(target, 0);
        GLES20.glUseProgram(0);
    }
}
