/*
 * Describes one vertex attribute: its GL component type, component count, normalization flag, and
 * either a DataUsage or a bare name. byteStride is always size * 4 regardless of type, while
 * byteSize scales by the type's width, so they differ for narrower types: three shorts give
 * byteStride 12 but byteSize 6. cursor is public and mutable, and no constructor sets it.
 */
package com.uc.falcon.mesh;

import com.uc.falcon.graphics.core.DataUsage;

public class VertexAttribute {

    public final DataUsage usage;
    public final int type;
    public final int size;
    public final int byteStride;
    public final boolean normalized;
    public int cursor;
    public String name;

    public VertexAttribute(String name, int attrType, int size, boolean normalized) {
        // Name-based attributes have no usage, so code reading usage must handle null.
        this.usage = null;
        this.type = attrType;
        this.size = size;
        this.normalized = normalized;
        this.name = name;
        byteStride = size * 4;
    }

    public VertexAttribute(String name, int numComponents) {
        // 5126: GL_FLOAT
        this(name, 5126, numComponents, true);
    }

    public VertexAttribute(DataUsage usage, int type, int size, boolean normalized) {
        this.usage = usage;
        this.type = type;
        this.size = size;
        this.normalized = normalized;
        // The name is taken from the usage, so usage must not be null here.
        name = usage.toString();
        byteStride = size * 4;
    }

    public VertexAttribute(DataUsage usage, int numComponents) {
        // 5126: GL_FLOAT
        this(usage, 5126, numComponents, true);
    }

    public int byteSize() {
        switch (this.type) {
            case 5126: // GL_FLOAT
            case 5132: // GL_FIXED
            case 5124: // GL_INT
                return 4 * size;
            case 5122: // GL_SHORT
            case 5123: // GL_UNSIGNED_SHORT
                return 2 * size;
            default:
                // Any other type counts one byte per component, so size 4 gives 4.
                return size;
        }
    }

}
