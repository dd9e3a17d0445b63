/*
 * Public fields holding a named mesh's texture path and three float color arrays.
 */
package com.uc.falcon.mesh;

public class MeshData {

    public String texturePath;
    public float[] diffuse;
    public float[] ambient;
    public float[] specular;
    public String name;
}
