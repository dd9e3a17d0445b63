/*
 * A disposable background music player that is told when it initializes and when the track
 * changes.
 */
package com.uc.falcon.sound;

import com.uc.falcon.base.Disposable;

public interface IBgMusicPlayer extends Disposable {
    /**
     * 播放完成的音乐
     */
    public void onMusicChanged(String preSrc, String nextSrc);

    public void onInit();
}
