/*
 * Plain holder of mesh data, with vertices, their attribute layout, primitives and per-material
 * data, all kept in public fields with no checks or logic.
 */
package com.uc.falcon.mesh;

import java.util.HashMap;

public class ModelData {

    /**
     * Default of 5; nothing in this class reads or enforces it.
     */
    public int drawMode = 5;

    public Primitive primitives[];

    public float[] vertices;

    public HashMap<String, MeshData> materials;

    public VertexAttribute[] attributes;

    public int vertexCount;
}
