/*
 * Turns the timer tasks' message codes into wheel actions on the handler's thread: 1000 redraws,
 * 2000 starts a settling scroll, and 3000 reports the selection.
 */
package com.calbenor.android.ui.widgets.pickerview.lib;

import android.os.Handler;
import android.os.Message;

final class ScrollHandler
  extends Handler
{
  final WheelView wheelView;
  
  ScrollHandler(WheelView wheelView)
  {
    this.wheelView = wheelView;
  }
  
  @Override
  public final void handleMessage(Message msg)
  {
    switch (msg.what)
    {
    case 1000:
      this.wheelView.invalidate();
      break;
    case 2000:
      this.wheelView.smoothScroll(WheelView.ACTION.FLING);
      break;
    case 3000:
      this.wheelView.onItemSelected();
      // Any other code is ignored.
      break;
    }
  }
}
