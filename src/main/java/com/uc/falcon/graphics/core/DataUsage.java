/*
 * Names three vertex data kinds, each pairing a numeric code returned by value() with a shader
 * attribute name returned by toString().
 */
package com.uc.falcon.graphics.core;

public enum DataUsage {
    Position(1, "aVertexCo"),
    TextureCoordinate(2, "aTextureCo"),
    Normal(4, "aNormal");


    private int type;
    private String value;

    DataUsage(int type, String value) {
        this.type = type;
        this.value = value;
    }

    public int value() {
        return type;
    }

    @Override
    public String toString() {
        return value;
    }
}
