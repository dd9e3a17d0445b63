/*
 * Holds one active attribute or uniform name together with its location, and is created only
 * through the two factories.
 */
package com.uc.falcon.graphics.program;

import android.opengl.GLES20;

public class GlVariable {
    private int location;
    private String name;

    private GlVariable(){}
    /**
     * Returns null when GL reports -1, which happens when the name is absent from the linked
     * program or inactive in it, so no instance ever holds a -1 location.
     */
    public static GlVariable createAttrib(int programId,String name) {
        int location = GLES20.glGetAttribLocation(programId,name);
        if(location != -1) {
            GlVariable var = new GlVariable();
            var.name = name;
            var.location = location;
            return var;
        }
        return null;
    }

    public static GlVariable createUniform(int programId,String name) {
        int location = GLES20.glGetUniformLocation(programId,name);
        if(location != -1) {
            GlVariable var = new GlVariable();
            var.name = name;
            var.location = location;
            return var;
        }
        return null;
    }

    public int getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }
}
