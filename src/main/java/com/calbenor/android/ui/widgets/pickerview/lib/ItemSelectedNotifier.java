/*
 * A runnable that reports the wheel's current item index to its onItemSelectedListener, which must
 * be set when this runs.
 */
package com.calbenor.android.ui.widgets.pickerview.lib;

final class ItemSelectedNotifier
  implements Runnable
{
  final WheelView wheelView;
  
  ItemSelectedNotifier(WheelView wheelView)
  {
    this.wheelView = wheelView;
  }
  
  @Override
  public final void run()
  {
    this.wheelView.onItemSelectedListener.onItemSelected(this.wheelView.getCurrentItem());
  }
}
