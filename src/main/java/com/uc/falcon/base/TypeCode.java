/*
 * Effect element type codes, each a distinct power of two, so several can be combined in one mask.
 */
package com.uc.falcon.base;

public final class TypeCode {

    public static final int TYPE_IMAGE = 0x01;

    public static final int TYPE_MUSIC_BG = 0x20000; //背景音乐
    public static final int TYPE_MUSIC_EFFECT = 0x10000; //音效

    public static final int TYPE_FACE_MASK = 0x100000; //人脸面具
    public static final int TYPE_FACE_BUFF = 0x80000; //Buff
    public static final int TYPE_FACE_DISTORTION = 0x40000; //脸型变换

}
