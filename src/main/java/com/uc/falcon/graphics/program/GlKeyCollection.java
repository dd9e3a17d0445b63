/*
 * Caches the active locations of one kind of GL variable, attributes or uniforms, for a program so
 * that draws can look them up by name. Entries are keyed by location in a SparseArray, so a later
 * key with the same location replaces the earlier one.
 */
package com.uc.falcon.graphics.program;

import android.util.SparseArray;

public class GlKeyCollection {
    private Type type;
    private SparseArray<GlVariable> keys = new SparseArray<>();

    public GlKeyCollection(Type type) {
        this.type = type;
    }

    /**
     * Names the program does not expose return null and are not stored; a null type also returns
     * null.
     */
    public GlVariable addKey(int programId, String name) {
        if(type == Type.Attrib) {
            GlVariable variable = GlVariable.createAttrib(programId,name);
            if(variable != null) {
                keys.put(variable.getLocation(), variable);
            }
            return  variable;
        } else if(type == Type.Uniform) {
            GlVariable variable = GlVariable.createUniform(programId,name);
            if(variable != null) {
                keys.put(variable.getLocation(), variable);
            }
            return  variable;
        } else {
            return null;
        }
    }

    /**
     * Linear scan over the stored entries; -1 means the name was never stored, which matches GL's
     * own not-found value, so callers test a single sentinel.
     */
    public int getLocation(String name) {
        for(int i = 0; i < keys.size(); i++) {
            GlVariable variable = keys.valueAt(i);
            if(name.equals(variable.getName())) {
                return variable.getLocation();
            }
        }
        return -1;
    }

    public void clear() {
        keys.clear();
    }
    public static enum  Type {
        Attrib,
        Uniform
    }
}
