/*
 * Turns a fling gesture into wheel movement by passing only its vertical speed to the wheel's
 * scrollBy.
 */
package com.calbenor.android.ui.widgets.pickerview.lib;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class FlingListener
  extends GestureDetector.SimpleOnGestureListener
{
  final WheelView wheelView;
  
  FlingListener(WheelView wheelView)
  {
    this.wheelView = wheelView;
  }
  
  @Override
  public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
  {
    this.wheelView.scrollBy(velocityY);
    // True marks the fling as consumed.
    return true;
  }
}
