/*
 * Warps the input frame with face-driven distortions by drawing a fixed 64 by 64 grid over the
 * unit square through a shader. The shader gets a mode, two key points, a radius and an intensity
 * for each face and each distortion entry. glInit compiles the shader from two assets, looks up
 * its attribute and uniform locations and builds the grid's vertex and index arrays on the CPU.
 * onEvent stores the latest detection result. When at least one face is present, glProcess uploads
 * the grid to GPU buffers on its first run, fills the uniform arrays from face points and draws
 * the mesh into the frame buffer object.
 */
package com.uc.falcon.graphics.filter;

import android.opengl.GLES20;

import com.uc.falcon.Falcon;
import com.uc.falcon.base.FBO;
import com.uc.falcon.base.math.Matrix4;
import com.uc.falcon.base.model.DetectResult;
import com.uc.falcon.base.model.FaceInfo;
import com.uc.falcon.base.model.FalconEvent;
import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.core.GlUtils;
import com.uc.falcon.graphics.texture.ITexture;
import com.uc.falcon.parser.effect.DistortionPoint;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

public class FaceMagicFilter extends AFilter {

    int imageSize, unitLen, progress;
    /**
     * Uniform locations filled by glInit; mode, keyPoints, radius and intensity are arrays indexed
     * by distortion slot.
     */
    int mode, keyPoints, radius, intensity, inputImageTexture, steps;
    private DetectResult result;
    private ITexture texture;
    int programId;
    float progressChange = 0;

    /**
     * GPU buffer names for grid vertices and triangle indices, created by the first glProcess that
     * sees a face and released by dispose.
     */
    int vbo, ibo;
    int[] buffers;
    FaceInfo[] faceInfo;

    /**
     * Point array of the face being processed, stored as x,y pairs, so point n sits at floats 2n
     * and 2n+1.
     */
    float[] testTarget;

    int vPosition;
    private ShortBuffer drawListBuffer;
    ArrayList<DistortionPoint> faceMagicParams = null;
    FloatBuffer vertexFloatBuffer;
    float[] vertices;
    short[] indices;
    /**
     * Grid cells per side; with 64 the mesh has 64*64*4 = 16384 vertices, and the largest index,
     * 16383, still fits the signed short used for indices.
     */
    int division = 64;
    float unitLenValue = 0;
    private Matrix4 mat = new Matrix4();

    public FaceMagicFilter(EngineContext context) {
        super(context);
    }

    /**
     * Only this constructor sets the distortion list that glProcess iterates and sizes its uniform
     * arrays from; assetPath is not read.
     */
    public FaceMagicFilter(EngineContext context, String assetPath, ArrayList<DistortionPoint> faceMagicParams) {
        super(context);
        this.faceMagicParams = faceMagicParams;

    }

    @Override
    public int glInit() {
        programId = GlUtils.createProgram(Falcon.load("assets://glsl/faceMagic.vert", String.class),
                Falcon.load("assets://glsl/faceMagic.frag", String.class));
        vPosition = GLES20.glGetAttribLocation(programId, "vPosition");
        mode = GLES20.glGetUniformLocation(programId, "mode");
        keyPoints = GLES20.glGetUniformLocation(programId, "keyPoints");
        radius = GLES20.glGetUniformLocation(programId, "radius");
        intensity = GLES20.glGetUniformLocation(programId, "intensity");
        imageSize = GLES20.glGetUniformLocation(programId, "imageSize");
        unitLen = GLES20.glGetUniformLocation(programId, "unitLen");
        progress = GLES20.glGetUniformLocation(programId, "progress");
        inputImageTexture = GLES20.glGetUniformLocation(programId, "inputImageTexture");
        steps = GLES20.glGetUniformLocation(programId, "steps");
        // The CPU arrays are rebuilt here, and isInitVertex is cleared so the next glProcess with
        // a face uploads them into new GPU buffers.
        vertexFloatBuffer = createPositiontBuffer();
        drawListBuffer = createIndicsBuffer();
        isInitVertex = false;

        return 0;
    }

    @Override
    public void onEvent(FalconEvent event) {
        // result is replaced on every event, even by null, while faceInfo keeps the last non-empty
        // face array; glProcess reads point data from faceInfo but the face count from result.
        result = event.detectResult;
        if (event.detectResult != null && event.detectResult.faceCount > 0) {
            faceInfo = event.detectResult.faces;
        }
    }

    /**
     * Each cell gets four unshared vertices, in the order (x,y), (x+s,y), (x,y+s), (x+s,y+s) with
     * s = 1/64 = 0.015625; for row j=1, column k=2 the first corner is (0.03125, 0.015625).
     */
    public FloatBuffer createPositiontBuffer() {
        vertices = new float[division * division * 4 * 2];
        int count = 0;
        for (int j = 0; j < division; j++) {
            for (int k = 0; k < division; k++) {
                float x = (1.0f / division);
                float y = (1.0f / division);
                vertices[count] = k * x;
                vertices[count + 1] = j * y;

                vertices[count + 2] = vertices[count] + x;
                vertices[count + 3] = vertices[count + 1];

                vertices[count + 4] = vertices[count];
                vertices[count + 5] = vertices[count + 1] + y;

                vertices[count + 6] = vertices[count] + x;
                vertices[count + 7] = vertices[count + 1] + y;
                count += 8;
            }
        }
        return genFloatBuffer(vertices);
    }

    /**
     * Cell j,k's vertices start at (j*64 + k)*4, matching the order createPositiontBuffer emits
     * them, and are split into triangles 0,1,2 and 1,3,2; for j=0, k=1 the six indices are
     * 4,5,6,5,7,6.
     */
    public ShortBuffer createIndicsBuffer() {
        indices = new short[division * division * 6];
        int count = 0;
        for (int j = 0; j < division; j++) {
            for (int k = 0; k < division; k++) {
                indices[count] = (short) (j * division * 4 + k * 4);
                indices[count + 1] = (short) (indices[count] + 1);
                indices[count + 2] = (short) (indices[count] + 2);
                indices[count + 3] = (short) (indices[count] + 1);
                indices[count + 4] = (short) (indices[count] + 3);
                indices[count + 5] = (short) (indices[count] + 2);
                count += 6;
            }
        }
        return genShortBuffer(indices);
    }

    /**
     * Both texture coordinate helpers return the unit square's four corners in the same order as a
     * grid cell; createTextureTwoBuffer builds its buffer inline the way genFloatBuffer does.
     */
    public static FloatBuffer createTextureOneBuffer() {
        float[] textureCoords = new float[]{0, 0, 1, 0, 0, 1, 1, 1};
        return genFloatBuffer(textureCoords);
    }

    public static FloatBuffer createTextureTwoBuffer() {
        float[] textureCoords = new float[]{
                0f, 0f,
                1f, 0f,
                0f, 1f,
                1f, 1f,

        };

        ByteBuffer bb = ByteBuffer.allocateDirect(textureCoords.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(textureCoords);
        vertexBuffer.position(0);
        return vertexBuffer;
    }

    /**
     * Copies into a direct, native-order buffer at 4 bytes per float and rewinds to 0 so GL reads
     * from the first element; genShortBuffer does the same at 2 bytes per short.
     */
    public static FloatBuffer genFloatBuffer(float[] array) {
        ByteBuffer bb = ByteBuffer.allocateDirect(array.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer buffer = bb.asFloatBuffer();
        buffer.put(array);
        buffer.position(0);
        return buffer;
    }

    public static ShortBuffer genShortBuffer(short[] array) {
        ByteBuffer bb = ByteBuffer.allocateDirect(array.length * 2);
        bb.order(ByteOrder.nativeOrder());
        ShortBuffer vertexIndicsBuffer = bb.asShortBuffer();
        vertexIndicsBuffer.put(array);
        vertexIndicsBuffer.position(0);
        return vertexIndicsBuffer;
    }

    private boolean isInitVertex = false;

    @Override
    public void glProcess(FBO mFBO, int width, int height, int mInputTextureID) {
        // Nothing is drawn, and no GPU buffers are created, until a result with at least one face
        // arrives.
        if (result != null && result.faceCount > 0) {
            testTarget = result.faces[0].points;
            // Scale taken from the first face: the distance between points 73 and 76 (floats
            // 146..147 and 152..153) times 300; points (0,0) and (0.3,0.4) give distance 0.5 and
            // unitLen 150.
            float p1x = testTarget[146];
            float p1y = testTarget[147];
            float p2x = testTarget[152];
            float p2y = testTarget[153];
            float abs = Math.abs(((p1x - p2x) * (p1x - p2x)) + ((p1y - p2y) * (p1y - p2y)));

            unitLenValue = (float) (Math.sqrt(abs) * 300);

            GLES20.glUseProgram(programId);

            // First face-bearing frame only: uploads 32768 floats (131072 bytes) and 24576 indices
            // (49152 bytes) into static buffers that every later draw reuses.
            if (!isInitVertex) {
                isInitVertex = true;
                buffers = new int[2];

                GLES20.glGenBuffers(2, buffers, 0);
                vbo = buffers[0];
                ibo = buffers[1];

                vertexFloatBuffer.position(0);
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
                GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexFloatBuffer.capacity() * 4, vertexFloatBuffer,
                        GLES20.GL_STATIC_DRAW);
                GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ibo);
                GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, drawListBuffer.capacity() * 2, drawListBuffer,
                        GLES20.GL_STATIC_DRAW);
            }
            // The input texture goes to unit 1, and the sampler uniform is set to 1 to match.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mInputTextureID);
            GLES20.glUniform1i(inputImageTexture, 1);

            float[] imgSize = new float[2];
            imgSize[0] = width;
            imgSize[1] = height;
            GLES20.glUniform2f(imageSize, imgSize[0], imgSize[1]);


            if (result.faceCount > 3) {
                result.faceCount = 2;
            }
            // Slots are laid out face by face as params.size() * face + entry, so with 3 entries
            // the second face's first entry is slot 3; keyPoints takes four floats per slot.
            int count = faceMagicParams.size() * result.faceCount;
            float[] radiusValues = new float[count];
            float[] intensityValues = new float[count];
            float[] keyPointValues = new float[count * 4];
            int[] modes = new int[count];

            for (int i = 0; i < result.faceCount; i++) {
                testTarget = faceInfo[i].points;
                int index = faceMagicParams.size() * i;
                for (int j = 0; j < faceMagicParams.size(); j++, index++) {
                    // bloatWrinkle uses mode 3 and takes target as its point index, so both halves
                    // of the vec4 hold the same point. Detected coordinates in -1..1 become 0..1
                    // through (p+1)/2; for example, -0.5 becomes 0.25. If the index is out of
                    // range, the slot keeps zeros.
                    if ("bloatWrinkle".equals(faceMagicParams.get(j).type)) {
                        modes[index] = 3;
                        int downRight = faceMagicParams.get(j).target;
                        int allPointsCount = testTarget.length / 2;
                        if (downRight < allPointsCount) {
                            //位置关键点坐标转换为取值范围为0～1
                            keyPointValues[4 * index + 0] = (float) ((testTarget[downRight * 2] + 1) / 2);
                            keyPointValues[4 * index + 1] = (float) ((testTarget[downRight * 2 + 1] + 1) / 2);
                            //方向关键点坐标转换为取值范围为0～1
                            keyPointValues[4 * index + 2] = (float) ((testTarget[downRight * 2] + 1) / 2);
                            keyPointValues[4 * index + 3] = (float) ((testTarget[downRight * 2 + 1] + 1) / 2);
                        }

                    } else if ("forward".equals(faceMagicParams.get(j).type)) {
                        // forward uses mode 0, with start and end as point numbers. Any
                        // other type leaves mode 0 and zero key points, but still sets radius and
                        // intensity.
                        int centerPoint = faceMagicParams.get(j).start;
                        int dragPoint = faceMagicParams.get(j).end;
                        modes[index] = 0;

                        int allPointsCount = testTarget.length / 2;
                        if (centerPoint < allPointsCount && dragPoint < allPointsCount) {

                            //拖动关键点坐标转换为取值范围为0～1
                            keyPointValues[4 * index + 0] = (float) ((testTarget[centerPoint * 2] + 1) / 2);
                            keyPointValues[4 * index + 1] = (float) ((testTarget[centerPoint * 2 + 1] + 1) / 2);
                            //固定点坐标转换为取值范围为0～1
                            keyPointValues[4 * index + 2] = (float) ((testTarget[dragPoint * 2] + 1) / 2);
                            keyPointValues[4 * index + 3] = (float) ((testTarget[dragPoint * 2 + 1] + 1) / 2);
                        }
                    }
                    // Radius and intensity are set whatever the type.
                    radiusValues[index] = faceMagicParams.get(j).radius;
                    intensityValues[index] = faceMagicParams.get(j).intensity;
                }
            }
            // Each array is uploaded with count elements, and steps tells the shader how many
            // slots are filled.
            GLES20.glUniform4fv(keyPoints, count, keyPointValues, 0);
            GLES20.glUniform1iv(mode, count, modes, 0);
            GLES20.glUniform1fv(intensity, count, FloatBuffer.wrap(intensityValues));
            GLES20.glUniform1fv(radius, count, FloatBuffer.wrap(radiusValues));
            GLES20.glUniform1i(steps, count);
            GLES20.glUniform1f(unitLen, unitLenValue);
            if (progressChange > 1) {
                progressChange = 0;
            }
            progressChange += 0.1f;
            GLES20.glUniform1f(progress, 1.0f);
            // Drawing happens between bind and unBind, and the target is cleared to opaque green
            // before the mesh is drawn.
            mFBO.swap();
            mFBO.bind();
            GLES20.glClearColor(0.0f, 1.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ibo);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
            GLES20.glEnableVertexAttribArray(vPosition);
            // Two tightly packed floats per vertex, read from offset 0 of the bound vertex buffer
            // rather than from a client array.
            GLES20.glVertexAttribPointer(vPosition, 2, GLES20.GL_FLOAT, false,
                    0, 0);


            // The full grid, 24576 indices or 8192 triangles, is drawn from the bound index
            // buffer; both buffers are unbound afterwards.
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.length,
                    GLES20.GL_UNSIGNED_SHORT, 0);
            GLES20.glDisableVertexAttribArray(vPosition);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
            mFBO.unBind();
        }

    }

    @Override
    public void dispose() {
        // buffers are only created once a face has been processed
        if (buffers != null) {
            GLES20.glDeleteBuffers(2, IntBuffer.wrap(buffers));
        }
    }
}
