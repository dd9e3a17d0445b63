/*
 * A timer task that animates a fling on the shared wheel. Each run moves totalScrollY by a step
 * derived from the current speed, slows the speed by 20, and posts a redraw (message 1000) to the
 * wheel's handler. When the speed falls to 20 or less, it cancels the wheel's future runs and
 * posts message 2000, which the handler turns into a settling scroll.
 */
package com.calbenor.android.ui.widgets.pickerview.lib;

import java.util.TimerTask;

final class FlingTask
  extends TimerTask
{
  final float initialVelocity;
  float velocity;
  final WheelView wheelView;
  
  FlingTask(WheelView wheelView, float initialVelocity)
  {
    this.wheelView = wheelView;
    this.initialVelocity = initialVelocity;
    // Sentinel meaning the first-run clamp has not happened yet.
    this.velocity = 2.14748365E9F;
  }
  
  @Override
  public final void run()
  {
    // First run: clamp the starting velocity to +/-2000
    if (this.velocity == 2.14748365E9F) {
      if (Math.abs(this.initialVelocity) > 2000.0F)
      {
        if (this.initialVelocity > 0.0F) {
          this.velocity = 2000.0F;
        } else {
          this.velocity = -2000.0F;
        }
      }
      else
      {
        this.velocity = this.initialVelocity;
      }
    }
    // Slow enough: stop flinging and let the wheel settle on an item
    if ((Math.abs(this.velocity) >= 0.0F) && (Math.abs(this.velocity) <= 20.0F))
    {
      this.wheelView.cancelFuture();
      this.wheelView.handler.sendEmptyMessage(2000);
      return;
    }
    // A speed of 2000 gives a 20-pixel step, and a positive speed lowers totalScrollY.
    int step = (int)(10.0F * this.velocity / 1000.0F);
    this.wheelView.totalScrollY -= step;
    if (!this.wheelView.isLoop)
    {
      float itemHeight = this.wheelView.itemHeight;
      float top = -this.wheelView.initPosition * itemHeight;
      float bottom = (this.wheelView.getItemsCount() - 1 - this.wheelView.initPosition) * itemHeight;
      double scrollY = this.wheelView.totalScrollY;
      // Within a quarter item of an end, the limit becomes the position before this step, so the
      // clamp below undoes the step.
      double quarterItem = itemHeight * 0.25D;
      if (scrollY - quarterItem < top)
      {
        top = this.wheelView.totalScrollY + step;
      }
      else
      {
        if (scrollY + quarterItem > bottom) {
          bottom = this.wheelView.totalScrollY + step;
        }
      }
      // Bounce back when running past the first or last item
      if (this.wheelView.totalScrollY <= top)
      {
        // Setting 40 and then subtracting 20 leaves 20, so the next run ends the fling. At the
        // bottom, -40 becomes -20 the same way.
        this.velocity = 40.0F;
        this.wheelView.totalScrollY = ((int)top);
      }
      else if (this.wheelView.totalScrollY >= bottom)
      {
        this.wheelView.totalScrollY = ((int)bottom);
        this.velocity = -40.0F;
      }
    }
    if (this.velocity < 0.0F) {
      this.velocity += 20.0F;
    } else {
      this.velocity -= 20.0F;
    }
    this.wheelView.handler.sendEmptyMessage(1000);
  }
}
