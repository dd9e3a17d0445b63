package com.uc.falcon.mesh;

/**
 * Plain holder; fields start null and nothing here checks array lengths.
 */
public class MeshData {

    public String material;
    public float[] positions;
    public float[] normals;
    public float[] uvs;
    public String name;
}
