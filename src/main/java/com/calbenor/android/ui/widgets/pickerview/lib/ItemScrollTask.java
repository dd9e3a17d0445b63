/*
 * A timer task that eases the wheel over a fixed pixel distance. Each run adds about a tenth of
 * what remains to totalScrollY and posts a redraw (1000). It stops, cancelling future runs and
 * posting 3000 for item selection, once at most one pixel remains. On a non-looping wheel it also
 * stops when a step reaches the first or last item.
 */
package com.calbenor.android.ui.widgets.pickerview.lib;

import java.util.TimerTask;

final class ItemScrollTask
  extends TimerTask
{
  int initialDistance;
  int remainingDistance;
  int step;
  final WheelView wheelView;
  
  ItemScrollTask(WheelView wheelView, int initialDistance)
  {
    this.wheelView = wheelView;
    this.initialDistance = initialDistance;
    // Sentinel; the first run copies initialDistance in.
    this.remainingDistance = Integer.MAX_VALUE;
    this.step = 0;
  }
  
  @Override
  public final void run()
  {
    if (this.remainingDistance == Integer.MAX_VALUE) {
      this.remainingDistance = this.initialDistance;
    }
    // Move a tenth of the remaining distance, at least one pixel
    this.step = ((int)(this.remainingDistance * 0.1F));
    if (this.step == 0)
    {
      if (this.remainingDistance < 0) {
        this.step = -1;
      } else {
        this.step = 1;
      }
    }
    if (Math.abs(this.remainingDistance) <= 1)
    {
      this.wheelView.cancelFuture();
      this.wheelView.handler.sendEmptyMessage(3000);
    }
    else
    {
      this.wheelView.totalScrollY += this.step;
      if (!this.wheelView.isLoop)
      {
        float itemHeight = this.wheelView.itemHeight;
        float top = -this.wheelView.initPosition * itemHeight;
        float bottom = (this.wheelView.getItemsCount() - 1 - this.wheelView.initPosition) * itemHeight;
        if ((this.wheelView.totalScrollY <= top) || (this.wheelView.totalScrollY >= bottom))
        {
          // Undo the step so the wheel stays inside its range.
          this.wheelView.totalScrollY -= this.step;
          this.wheelView.cancelFuture();
          this.wheelView.handler.sendEmptyMessage(3000);
          return;
        }
      }
      this.wheelView.handler.sendEmptyMessage(1000);
      this.remainingDistance -= this.step;
    }
  }
}
