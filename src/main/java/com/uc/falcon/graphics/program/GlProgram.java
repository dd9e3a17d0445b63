/*
 * Base for GLES 2.0 programs: subclasses supply the vertex and fragment source and, after linking,
 * register the attribute and uniform names they need into two GlKeyCollections. Callers compile
 * with a current GL context, call use, and then set uniforms and vertex attributes by name. The
 * setters take their locations from the cached collections and skip, without error, any name that
 * was never registered. dispose deletes the GL program, while clean only forgets the id and the
 * cached locations.
 */
package com.uc.falcon.graphics.program;

import android.opengl.GLES20;

import com.uc.falcon.base.Disposable;
import com.uc.falcon.graphics.core.GlUtils;

import java.nio.Buffer;

public abstract class GlProgram implements Disposable {
    public static final  String ATTRIBUTE_POSITION = "aVertexCo";
    public static final  String ATTRIBUTE_TEXTURE = "aTextureCo";
    public static final String UNIFORM_PROJECTION_MATRIX = "uProjectionMat";
    public static final String UNIFORM_TEXTURE_MATRIX = "uTextureMat";
    public static final String UNIFORM_TEXTURE = "uTexture";
    public static final String UNIFORM_WIDTH = "uWidth";
    public static final String UNIFORM_HEIGHT = "uHeight";
    public int programId;

    private boolean isCompiled = false;
    protected GlKeyCollection attribs= new GlKeyCollection(GlKeyCollection.Type.Attrib);
    protected GlKeyCollection uniforms = new GlKeyCollection(GlKeyCollection.Type.Uniform);

    /**
     * Links at most once: if createProgram returns 0 or less the flag stays false, so a later call
     * rebuilds from getVertex and getFragment. The hook runs with programId already stored and
     * before the flag is set.
     */
    public void compile() {
        if(!isCompiled) {
            programId = GlUtils.createProgram(getVertex(), getFragment());
            if(programId > 0) {
                onProgramCompileSuccess(programId);
                isCompiled = true;
            }
        }
    }

    /**
     * glUniform calls affect only the program in use, so this call must come before the uniform
     * setters.
     */
    public void use() {
        GLES20.glUseProgram(programId);
    }
    protected abstract void onProgramCompileSuccess(int programId);
    protected abstract String getVertex();
    protected abstract String getFragment();

    public int getAttribLocation(String attr) {
        return attribs.getLocation(attr);
    }
    public int getUniformLocation(String uniform ) {
        return uniforms.getLocation(uniform);
    }

    public void setUniform1i(String key,int value) {
        int index = uniforms.getLocation(key);
        if(index != -1) {
            GLES20.glUniform1i(index,value);
        }
    }
    public void setUniform4fv(String key,float[] value,int start) {
        int index = uniforms.getLocation(key);
        if(index != -1) {
            GLES20.glUniform4fv(index,1,value,start);
        }
    }
    /**
     * Lengths 1 to 3 pick the matching call; other lengths fall through to glUniform4iv with a
     * count of 1, so with five values only the first four are sent.
     */
    public void setUniformni(String key,int... value) {
        int index = uniforms.getLocation(key);
        if(index != -1) {
            if(value.length == 1) {
                GLES20.glUniform1i(index,value[0]);
            } else if(value.length == 2) {
                GLES20.glUniform2iv(index,1,value,0);
            } else if(value.length == 3) {
                GLES20.glUniform3iv(index,1,value,0);
            } else {
                GLES20.glUniform4iv(index,1,value,0);
            }
        }
    }
    public void setUniform1f(String key,float value) {
        int index = uniforms.getLocation(key);
        if(index != -1) {
            GLES20.glUniform1f(index,value);
        }
    }
    public void setUniform2f(String key,float value,float value2) {
        int index = uniforms.getLocation(key);
        if(index != -1) {
            GLES20.glUniform2f(index,value,value2);
        }
    }
    public void setUniform3f(String key,float value,float value2,float value3) {
        int index = uniforms.getLocation(key);
        if(index != -1) {
            GLES20.glUniform3f(index,value,value2,value3);
        }
    }
    public void setUniform4f(String key,float value,float value2,float value3,float value4) {
        int index = uniforms.getLocation(key);
        if(index != -1) {
            GLES20.glUniform4f(index,value,value2,value3,value4);
        }
    }
    /**
     * Uploads one 4x4 matrix in column-major order, without transposing.
     */
    public void setUniformMatrix(String key,float[] matrix) {
        int index = uniforms.getLocation(key);
        if(index != -1) {
            GLES20.glUniformMatrix4fv(index, 1, false, matrix, 0);
        }
    }
    /**
     * Shortcut for uProjectionMat; it takes effect only in programs that registered that uniform.
     */
    public void setUniformMatrix(float[] matrix) {
        this.setUniformMatrix(UNIFORM_PROJECTION_MATRIX,matrix);
    }

    /**
     * The int overloads pass the index straight to GL without any lookup, so the caller obtains it
     * from getAttribLocation first.
     */
    public void enableVertexAttribArray(int indx) {
        GLES20.glEnableVertexAttribArray(indx);
    }
    public void enableVertexAttribArray(String key) {
        int index = attribs.getLocation(key);
        if(index != -1) {
            GLES20.glEnableVertexAttribArray(index);
        }
    }

    public void disableVertexAttribArray(int indx) {
        GLES20.glDisableVertexAttribArray(indx);
    }
    public void disableVertexAttribArray(String key) {
        int index = attribs.getLocation(key);
        if(index != -1) {
            GLES20.glDisableVertexAttribArray(index);
        }
    }

    public void setVertexAttribute(int indx, int size, int type, boolean normalized, int stride, int offset) {
        GLES20.glVertexAttribPointer(indx,size,type,normalized,stride,offset);
    }
    public void setVertexAttribute(int indx, int size, int type, boolean normalized, int stride, Buffer buffer) {
        GLES20.glVertexAttribPointer(indx,size,type,normalized,stride,buffer);
    }
    protected abstract void onDispose();

    /**
     * Acts only on a compiled program: the flag is cleared first, and onDispose and the delete run
     * only if GL still recognises the id. The cached locations are kept.
     */
    @Override
    public void dispose() {
        if(isCompiled) {
            isCompiled = false;
            if(GLES20.glIsProgram(programId)) {
                onDispose();
                GLES20.glDeleteProgram(programId);
                programId = -1;
            }
        }
    }

    /**
     * Forgets the id and all cached locations without any GL call, so the next compile links
     * afresh and registers the names again.
     */
    public void clean() {
        isCompiled = false;
        programId = -1;
        attribs.clear();
        uniforms.clear();
    }
}
