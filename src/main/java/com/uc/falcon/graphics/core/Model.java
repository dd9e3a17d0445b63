/*
 * Turns a ModelData into GL client-side arrays. The constructor lays out vertex attributes, copies
 * the vertices into a direct float buffer and, when primitives exist, builds index buffers and
 * material textures. A draw runs bindAttributes, then draw, then unbindAttributes with the same
 * GlProgram, because draw uses the attribute arrays that bindAttributes set up. Builder fills in a
 * default full-screen quad when attributes or vertices are left unset.
 */
package com.uc.falcon.graphics.core;

import android.opengl.GLES20;

import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.program.GlProgram;
import com.uc.falcon.mesh.MeshData;
import com.uc.falcon.mesh.ModelData;
import com.uc.falcon.mesh.Primitive;
import com.uc.falcon.mesh.VertexAttribute;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds one interleaved vertex buffer built from meshData.vertices, one index buffer per primitive
 * name, and one texture holder per material key.
 */
public class Model {

    private EngineContext context;
    private ModelData meshData;
    /**
     * Stride in bytes of one interleaved vertex, the sum of all attribute byte sizes, passed with
     * every attribute.
     */
    private int vertexSize;
    private FloatBuffer vertexBuffer;
    private HashMap<String, ShortBuffer> indexBuffers;
    private HashMap<String, TextureHolder> textures;
    private boolean loaded = false;

    /**
     * cached is handed to each TextureHolder; the two-argument constructor passes true.
     */
    public Model(EngineContext context, ModelData meshData, boolean cached) {
        this.context = context;
        this.meshData = meshData;
        // This must run before bindAttributes, because it writes each attribute's cursor into the
        // VertexAttribute objects held by meshData.
        vertexSize = assignOffsets(meshData);
        // Each float takes 4 bytes. Native byte order is required for client-side vertex arrays
        // passed to GL.
        vertexBuffer = ByteBuffer
                .allocateDirect(meshData.vertices.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // After the put, the position is left at the end of the buffer; bindAttributes sets it
        // again for each attribute.
        vertexBuffer.position(0);
        vertexBuffer.put(meshData.vertices);


        // Without primitives, no index buffers or textures are made, and draw uses glDrawArrays
        // instead.
        if (meshData.primitives != null) {
            // Textures are built only when primitives exist too, so materials without primitives
            // produce none.
            if (meshData.materials != null) {
                textures = new HashMap<>();
                for (java.util.Map.Entry<String, MeshData> entry : meshData.materials.entrySet()) {
                    textures.put(entry.getKey(), new TextureHolder(context, entry.getValue(), cached));
                }
            }
            indexBuffers = new HashMap<>();
            for (Primitive primitive : meshData.primitives) {
                // Each short takes 2 bytes. Indices are drawn as GL_UNSIGNED_SHORT, so every
                // vertex index must fit in 16 bits.
                ShortBuffer buffer = ByteBuffer
                        .allocateDirect(primitive.indices.length * 2)
                        .order(ByteOrder.nativeOrder())
                        .asShortBuffer();
                buffer.position(0);
                // put leaves the position at the end; draw resets it to 0 before each
                // glDrawElements.
                buffer.put(primitive.indices);
                // If two primitives share a name, only the last one's buffer is kept.
                indexBuffers.put(primitive.name, buffer);
            }
        }
    }


    public Model(EngineContext context, ModelData meshData) {
        this(context, meshData, true);
    }

    /**
     * Lays attributes out back to back. Each cursor is that attribute's byte offset inside one
     * vertex, and the total is the stride. For example, two attributes of 8 bytes each give
     * cursors 0 and 8 and a stride of 16.
     */
    private int assignOffsets(ModelData meshData) {
        VertexAttribute[] attributes = meshData.attributes;
        int offset = 0;
        for (VertexAttribute attribute : attributes) {
            attribute.cursor = offset;
            offset += attribute.byteSize();
        }

        return offset;
    }

    /**
     * Leaves every matched attribute array enabled; unbindAttributes undoes this after drawing.
     */
    public void bindAttributes(GlProgram program) {
        for (int i = 0; i < meshData.attributes.length; i++) {
            VertexAttribute attribute = meshData.attributes[i];
            // Locations are looked up by name on every call.
            int location = program.getAttribLocation(attribute.name);
            // Attributes that the program does not declare are skipped.
            if (location != -1) {
                program.enableVertexAttribArray(location);
                // The cursor is in bytes but the buffer position counts floats, hence the division
                // by 4.
                vertexBuffer.position(attribute.cursor / 4);
                // Every attribute shares vertexSize as its stride, so each one reads its own slice
                // of every interleaved vertex.
                program.setVertexAttribute(location, attribute.size, attribute.type, attribute.normalized, vertexSize, vertexBuffer);
            }
        }
    }

    public void draw(GlProgram program) {
        // Primitives are drawn in array order, each with its own draw mode and index count.
        if (meshData.primitives != null) {
            for (Primitive primitive : meshData.primitives) {
                if (textures != null) {
                    // Texture holders are looked up by primitive.material, not by primitive name.
                    TextureHolder texture = textures.get(primitive.material);
                    texture.bind();
                }
                ShortBuffer buffer = indexBuffers.get(primitive.name);
                // A primitive without a stored buffer is skipped.
                if (buffer != null) {
                    buffer.position(0);
                    GLES20.glDrawElements(primitive.drawMode, primitive.indices.length, GLES20.GL_UNSIGNED_SHORT, buffer);
                }
            }
        } else {
            // meshData.drawMode is passed as the primitive mode and vertexCount as the vertex
            // count.
            GLES20.glDrawArrays(meshData.drawMode, 0, meshData.vertexCount);
        }
    }

    public void unbindAttributes(GlProgram program) {
        // Called for every attribute by name, including ones bindAttributes skipped.
        int length = meshData.attributes.length;
        for (int i = 0; i < length; i++) {
            program.disableVertexAttribArray(meshData.attributes[i].name);
        }
    }

    public boolean isTextureReady() {
        // Returns true only when every primitive's material texture is loaded. Without primitives
        // or textures it returns false.
        if (meshData.primitives == null || textures == null) {
            return false;
        }
        boolean ready = true;
        Primitive[] primitives = meshData.primitives;
        for (Primitive primitive : primitives) {
            // Once ready is false, && stops calling isLoaded, but the loop still runs over every
            // primitive.
            ready = ready && textures.get(primitive.material).isLoaded();
        }
        return ready;
    }

    public void releaseTextures() {
        if (textures != null) {
            // Each holder is disposed once per material key, even when several primitives share
            // it.
            for (Map.Entry<String, TextureHolder> entry : textures.entrySet()) {
                entry.getValue().dispose();
            }
        }
    }

    public static class Builder {
        /**
         * build passes this same ModelData to the Model, so two builds from one Builder share one
         * data object.
         */
        private ModelData data = new ModelData();
        private EngineContext context;

        public Builder setAttributes(VertexAttribute... attributes) {
            data.attributes = attributes;
            return this;
        }

        /**
         * Values are interleaved per vertex in attribute order, the order assignOffsets lays them
         * out.
         */
        public Builder setVertices(float... vertices) {
            data.vertices = vertices;
            return this;
        }

        /**
         * Defaults to a quad with 2 position floats and 2 texture floats per vertex.
         */
        public Model build() {
            // The default attributes, position then texture coordinate, match the interleaving of
            // the default vertices below.
            if (data.attributes == null) {
                data.attributes = new VertexAttribute[]{
                        new VertexAttribute(DataUsage.Position, 2),
                        new VertexAttribute(DataUsage.TextureCoordinate, 2)
                };
            }
            if (data.vertices == null) {
                // The quad corners are in strip order: bottom-left, bottom-right, top-left,
                // top-right, each followed by its matching texture coordinate.
                data.vertices = new float[]{
                        -1, -1, 0.0f, 0.0f,
                        1, -1, 1.f, 0.0f,
                        -1, 1, 0.0f, 1.0f,
                        1, 1, 1.f, 1.0f
                };
            }
            if (data.vertexCount == 0) {
                int size = 0;
                for (int i = 0; i < data.attributes.length; i++) {
                    // Counts components per vertex from each attribute's size, not its byte size.
                    size += data.attributes[i].size;
                }
                // Vertex count is total floats divided by floats per vertex, e.g. 16 / 4 = 4 for
                // the default quad. It is only derived when vertexCount is still 0.
                data.vertexCount = data.vertices.length / size;
            }
            return new Model(context, data);
        }
    }
}
