/*
 * Attaches sticker textures to every detected face and keeps each face's sticker set stable across
 * frames by face id. lib is the pool of sticker sets. getMaterialList assigns a set to each face
 * id, at random or in face order, and releases the textures of sets whose face has gone. glProcess
 * then builds a matrix per sticker from the anchor key point, the face scale, the head rotation
 * and a perspective camera, and blends the sticker into the framebuffer. lastList carries the
 * previous frame's assignment from one glProcess to the next, and textures load on first use.
 */
package com.uc.falcon.graphics.filter;

import android.opengl.GLES20;
import android.util.SparseArray;

import com.uc.falcon.context.EngineContext;
import com.uc.falcon.base.FBO;
import com.uc.falcon.base.math.Matrix4;
import com.uc.falcon.base.math.MatrixUtils;
import com.uc.falcon.base.math.Quaternion;
import com.uc.falcon.base.model.FaceInfo;
import com.uc.falcon.base.model.FalconEvent;
import com.uc.falcon.graphics.core.GlUtils;
import com.uc.falcon.graphics.core.Model;
import com.uc.falcon.graphics.program.GlProgram;
import com.uc.falcon.parser.effect.FaceTexture;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * @description : 多脸
 **/

public class MultiFaceFilter extends AFilter {
    // 解析得到的人脸信息
    private FalconEvent event;
    private ArrayList<FaceTexture[]> lib;
    /**
     * "random" picks sets at random; any other value gives face i the set at lib index i.
     */
    private String showType = "random";
    private GlProgram program;
    private Model model;
    private Matrix4 camera = new Matrix4();

    private Matrix4 matrix = new Matrix4();
    // 上一帧每张人脸对应的素材
    private SparseArray<FaceTexture[]> lastList = new SparseArray<FaceTexture[]>();

    public MultiFaceFilter(EngineContext framework, ArrayList<FaceTexture[]> lib) {
        super(framework);
        this.lib = lib;
        this.program = framework.getProgramManager().getProgram("default");
        this.model = framework.getProgramManager().getModel();
        // These values are overwritten at the start of every glProcess, so they are never used for
        // drawing.
        this.camera.setToProjection(1f, 10f, 45.0f, 1.0f);
    }

    public MultiFaceFilter setShowType(String showType) {
        this.showType = showType;
        return this;
    }

    @Override
    public int glInit() {
        this.program.compile();
        this.program.use();
        this.program.setUniform1i("uTexture", 0);
        this.program.setUniformMatrix(MatrixUtils.getOriginalMatrix());
        GlUtils.checkGlError();
        return 0;
    }

    @Override
    public void dispose() {
        // Removes every texture of every set from the texture manager.
        if (this.lib != null) {
            Iterator<FaceTexture[]> lite = lib.iterator();
            while (lite.hasNext()) {
                FaceTexture[] array = lite.next();
                for (FaceTexture t : array) {
                    context.getTextureManager().removeTexture(t.texture);
                }
            }
        }
    }

    @Override
    public void onEvent(FalconEvent event) {
        this.event = event;
    }

    private SparseArray<FaceTexture[]> getMaterialList(FaceInfo[] faces) {
        SparseArray<FaceTexture[]> result = new SparseArray<FaceTexture[]>();
        List<FaceInfo> lites = new ArrayList<FaceInfo>();
        // Working pool of the sets still free this frame, starting as the whole lib.
        List<FaceTexture[]> temps = new ArrayList<FaceTexture[]>(this.lib);
        if ("random".equals(this.showType)) {
            for (FaceInfo info : faces) {
                // Example: lib holds A, B and C; last frame had 7→A and 9→B, and now faces 7 and
                // 12 appear. Face 7 keeps A and A leaves the pool, so face 12 draws from B and C,
                // while 9→B stays in lastList to be released below.
                FaceTexture[] texs = this.lastList.get(info.id);
                if (texs == null) {
                    lites.add(info);
                } else {
                    result.put(info.id, texs);
                    // Arrays compare by identity, so this removes exactly the kept set from the
                    // pool.
                    temps.remove(texs);
                    this.lastList.remove(info.id);
                }
            }
            for (int i = 0; i < lites.size(); i++) {
                FaceInfo info = lites.get(i);
                // When there are more new faces than free sets, the pool is refilled with the
                // whole lib, so two faces can get the same set.
                if (temps.size() == 0) {
                    temps.addAll(this.lib);
                }
                // Gives an index from 0 to size-1; with 2 sets left and a random value of 0.7, 1.4
                // floors to 1.
                int index = (int) Math.floor(Math.random() * temps.size());
                FaceTexture[] texs = temps.remove(index);
                result.put(info.id, texs);
            }
        } else {
            int[] indecs = new int[faces.length];
            for (int i = 0; i < faces.length; i++) {
                indecs[i] = faces[i].id;
            }
            // lib must hold at least as many sets as there are faces, or get throws
            // IndexOutOfBoundsException.
            for (int i = 0; i < indecs.length; i++) {
                result.put(indecs[i], this.lib.get(i));
                this.lastList.remove(indecs[i]);
            }
        }

        // 释放不再使用的素材纹理
        for (int i = 0; i < this.lastList.size(); i++) {
            FaceTexture[] array = this.lastList.valueAt(i);
            for (FaceTexture t : array) {
                if (t.texture != null) {
                    t.texture.dispose();
                    t.texture = null;
                }
            }
        }
        return result;
    }

    @Override
    public void glProcess(FBO farmebuffer, int width, int height, int printTextureId) {
        if (this.event != null
                && this.event.detectResult != null
                && this.event.detectResult.faceCount > 0) {
            this.camera.idt();
            // The aspect is width/height, which is 0.5625 for 720×1280; the near plane is 1 and
            // the far plane 8.
            this.camera.setToProjection(1f, 8f, 60.0f, (float) width / (float) height);
            FaceInfo[] faces = this.event.detectResult.faces;
            SparseArray<FaceTexture[]> result = this.getMaterialList(faces);
            this.program.use();
            this.program.setUniform1i("uTexture", 0);
            for (int i = 0; i < faces.length; i++) {
                FaceInfo info = faces[i];
                FaceTexture[] array = result.get(info.id);
                if (array == null) continue;
                for (FaceTexture texture : array) {
                    // A texture.scale of 1 gives 0.2.
                    float scale = texture.scale * 0.2f;
                    // texture.refIndex is the key-point index: 46 reads points[92] and points[93].
                    float px = info.points[texture.refIndex * 2];
                    float py = info.points[texture.refIndex * 2 + 1];
                    // 纹理尚未加载时先加载，下一帧再绘制
                    if (texture.texture == null) {
                        texture.texture = context.getTextureManager().addTexture(texture.name);
                        texture.texture.load();
                        continue;
                    }
                    // A zero in either offset triggers recomputation. Example: pixelOffsetX 64 on a
                    // 256-wide texture gives offsetX 0.25.
                    if (texture.offsetX == 0 || texture.offsetY == 0) {
                        texture.offsetX = (float) texture.pixelOffsetX / (float) texture.texture.getWidth();
                        texture.offsetY = (float) texture.pixelOffsetY / (float) texture.texture.getHeight();
                    }
                    texture.texture.bind(0);
                    Quaternion quat = new Quaternion();
                    // Roll is negated before the rotation is built from yaw, pitch and roll.
                    quat.setEulerAngles(info.yaw, info.pitch, -info.roll);
                    this.matrix.idt();
                    this.matrix.translate(px, py, 0);
                    // Example: info.scale 1.0 on a 720×1280 target gives 0.5625 for both x and y.
                    float fscale = info.scale * width / height;
                    this.matrix.scale(fscale, fscale, 1f);
                    this.matrix.mul(this.camera);
                    // The sticker is pushed 2.5 units back, inside the camera's 1-to-8 depth
                    // range, and z is then flipped.
                    this.matrix.translate(0, 0, -2.5f);
                    this.matrix.scale(1f, 1f, -1f);
                    this.matrix.rotate(quat);
                    // y is scaled by the texture's height-to-width ratio so the sticker keeps its
                    // aspect: a 256×512 texture with scale 0.2 gives 0.2 by 0.4.
                    this.matrix.scale(scale, texture.texture.getHeight() * scale / (float) texture.texture.getWidth(), 1f);
                    // The offsets are fractions of the texture size, computed above.
                    this.matrix.translate(texture.offsetX, texture.offsetY, 0);
                    this.program.setUniformMatrix(this.matrix.val);
                    GlUtils.checkGlError();
                    farmebuffer.bind();
                    this.model.bindAttributes(this.program);
                    GLES20.glEnable(GLES20.GL_BLEND);
                    // Composites the sticker as premultiplied alpha.
                    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                    this.model.draw(this.program);
                    GLES20.glDisable(GLES20.GL_BLEND);
                    this.model.unbindAttributes(this.program);
                    farmebuffer.unBind();
                    GlUtils.checkGlError();
                }
            }
            // Only frames with at least one face replace lastList, so the textures of departed
            // faces stay loaded until the next frame that has faces.
            this.lastList = result;
        }
    }
}
