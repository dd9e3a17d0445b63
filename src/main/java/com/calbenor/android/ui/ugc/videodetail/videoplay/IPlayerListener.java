/*
 * Exposes the player view's height to a caller.
 */
package com.calbenor.android.ui.ugc.videodetail.videoplay;

public interface IPlayerListener {
    int getVideoViewHeight();
}
