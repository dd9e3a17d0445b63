/*
 * Defines a detector that is initialized, fed raw frames with flags, size, rotation and a
 * pixel-format code, and then released.
 */
package com.uc.falcon.base;

import com.uc.falcon.base.model.DetectResult;

public interface IDetector {

    int TYPE_DEFAULT = 0xff;
    /**
     * These are OR-able bits: ACTION is bit 1 and SEGMENT is bit 2, and TYPE_DEFAULT 0xff sets all
     * four.
     */
    int TYPE_FLAG_FACE = 1 << 0;
    int TYPE_FLAG_SEGMENT = 1 << 2;
    int TYPE_FLAG_ACTION = 1 << 1;
    int TYPE_FLAG_HAND = 1 << 3;
    /**
     * The face sub-flags reuse the low bits, so TYPE_FACE_DEFAULT is 1 | 2 = 3.
     */
    int TYPE_FACE_LANDMARK = 1;
    int TYPE_FACE_POSE = 1 << 1;
    int TYPE_FACE_DEFAULT = TYPE_FACE_LANDMARK | TYPE_FACE_POSE;
    int TYPE_FACE_ATTRIBUTES = 4;

    int FLAG_NORMAL_IMAGE = 0;
    int FLAG_NORMAL_FRONT_CAMERA = 0x1f;
    int FLAG_NORMAL_BACK_CAMERA = 0x5;

    int PIX_FMT_GRAY8 = 0;
    int PIX_FMT_YUV420P = 1;
    int PIX_FMT_NV12 = 2;
    int PIX_FMT_NV21 = 3;
    int PIX_FMT_BGRA8888 = 4;
    int PIX_FMT_BGR888 = 5;
    int PIX_FMT_RGBA8888 = 6;

    int init();

    DetectResult detect(int flags, int width, int height, byte[] data, int imageRotation, int imageFormat);

    void release();

}
