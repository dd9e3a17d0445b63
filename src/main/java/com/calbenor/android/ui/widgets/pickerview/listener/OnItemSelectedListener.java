/*
 * Callback that receives the index of the item chosen on a wheel.
 */
package com.calbenor.android.ui.widgets.pickerview.listener;

public abstract interface OnItemSelectedListener
{
  public abstract void onItemSelected(int index);
}
