package com.calbenor.android.ui.widgets.pickerview.lib;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class FlingListener
  extends GestureDetector.SimpleOnGestureListener
{
  final WheelView wheelView;
  
  FlingListener(WheelView paramWheelView)
  {
    this.wheelView = paramWheelView;
  }
  
  @Override
  public final boolean onFling(MotionEvent paramMotionEvent1, MotionEvent paramMotionEvent2, float paramFloat1, float paramFloat2)
  {
    // Only the vertical velocity is used; returning true consumes the fling.
    this.wheelView.scrollBy(paramFloat2);
    return true;
  }
}
