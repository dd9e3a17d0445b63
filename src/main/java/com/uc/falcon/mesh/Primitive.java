/*
 * Plain holder for a named primitive's material name, short index list and draw mode.
 */
package com.uc.falcon.mesh;

public class Primitive {

    public String name;
    public String material;
    public short[] indices;
    public int drawMode = 4;
}
