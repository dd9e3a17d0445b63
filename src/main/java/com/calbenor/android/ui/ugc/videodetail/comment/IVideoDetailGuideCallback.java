/*
 * Declares one callback, performGuide, which takes no arguments.
 */
package com.calbenor.android.ui.ugc.videodetail.comment;

public interface IVideoDetailGuideCallback {
  void performGuide();
}
