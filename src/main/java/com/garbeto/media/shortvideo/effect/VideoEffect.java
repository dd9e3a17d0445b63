package com.garbeto.media.shortvideo.effect;

import java.io.Serializable;

/**
 * 点播视频特效
 *
 */

class VideoEffect implements Serializable {
    //特效类型，默认为1
    int effectType = 1;
    //应用特效的时间
    float startTime = 0;
    //特效持续的时间
    float lastTime = 0;
}
