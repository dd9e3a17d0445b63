/*
 * Builds the shared mesh for distortion filters: a grid of texture coordinates over the unit
 * square and an index list that snakes through it row by row. Both are uploaded once into GL
 * buffers, and subclasses read their ids from vbo and ibo. The grid is built only on the first
 * valid call, and later calls reuse it whatever size they pass. After dispose, only the buffers
 * are rebuilt from the same arrays.
 */
package com.uc.falcon.graphics.filter;

import android.opengl.GLES20;

import com.uc.falcon.context.EngineContext;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 动态美型Filter的基类，实现动态美型的基本功能
 */
abstract class DistortionFilterBase extends AFilter{

    protected float[] myTextures = null;
    protected short[] mIndexs = null;
    protected int vbo  = 0;
    protected int ibo  = 0;

    protected DistortionFilterBase(EngineContext mContext) {
        super(mContext);
    }

    public void glMakeGridIfNeeded(int width,int height,float divide,int gridX,int gridY){
        // Needs a positive size, plus either a nonzero divide or two nonzero grid counts.
        if (width<=0 || height<=0 || (divide == 0 && (gridX==0 || gridY==0))) return;

        if (myTextures == null){
            // A positive divide replaces gridX and gridY. For example, 720x1280 with divide 40
            // gives an 18x32 grid, which means 19x33 = 627 vertices and 19*32*2 = 1216 indices.
            if (divide > 0d){
                // divide 影响网格分的块的稀疏与稠密
                gridX = (int) Math.ceil(width / divide);
                gridY = (int) Math.ceil(height / divide);
            }
            int myUStep = gridX+1;
            int myVStep = gridY+1;
            float dU = 1.0f / gridX;
            float dV = 1.0f / gridY;
            myTextures = new float[myUStep*myVStep*2];

            for (int i = 0;i<myVStep;i++){
                for (int j = 0; j < myUStep; j++) {
                    myTextures[(i * myUStep + j) * 2]  = j * dU;
                    myTextures[(i * myUStep + j) * 2 + 1]= i * dV;
                }
            }

            // Each of the gridY rows adds one pair per column. Even rows run left to right and odd
            // rows right to left, so each row's last pair sits beside the next row's first.
            // Indices are cast to short, so the vertex count has to stay within the short range.
            mIndexs = new short[myUStep*gridY*2];

            int wrIdx = 0;
            for (int i = 0;i<gridY;i++){
                if (i % 2 == 0) {
                    for(int j = 0;j<myUStep;j++){
                        mIndexs[wrIdx++] = (short) (i*myUStep+j);
                        mIndexs[wrIdx++] = (short) ((i+1)*myUStep+j);
                    }
                }else{
                    for (int j = gridX;j>=0;j--){
                        mIndexs[wrIdx++] = (short) (i*myUStep+j);
                        mIndexs[wrIdx++] = (short) ((i+1)*myUStep+j);
                    }
                }

            }
        }




        if (vbo == 0){

            ByteBuffer vByteBuffer = ByteBuffer.allocate(myTextures.length * 4);
            vByteBuffer.order(ByteOrder.nativeOrder());
            vByteBuffer.position(0);
            vByteBuffer.asFloatBuffer().put(myTextures);
            vByteBuffer.position(0);

            ByteBuffer iByteBuffer = ByteBuffer.allocate(mIndexs.length*4);
            iByteBuffer.order(ByteOrder.nativeOrder());
            iByteBuffer.position(0);
            iByteBuffer.asShortBuffer().put(mIndexs);
            iByteBuffer.position(0);

            // The local array shadows the field. Its two ids become vbo and ibo.
            int vbo[] = new int[2];
            GLES20.glGenBuffers(2,vbo,0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,vbo[0]);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,myTextures.length*4,vByteBuffer,GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER,vbo[1]);
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER,mIndexs.length*4,iByteBuffer,GLES20.GL_STATIC_DRAW);
            this.vbo = vbo[0];
            this.ibo = vbo[1];
        }
    }

    @Override
    public void dispose() {
        if (vbo != 0){
            int vbos[] = new int[]{
                    vbo,
                    ibo
            };
            GLES20.glDeleteBuffers(2,vbos,0);
            vbo  = 0;
            ibo = 0;
        }
        // Reads and clears one pending GL error.
        GLES20.glGetError();
    }
}
