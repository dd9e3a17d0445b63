/*
 * Callback invoked on dismissal with a single untyped Object argument.
 */
package com.calbenor.android.ui.widgets.pickerview.listener;

public abstract interface OnDismissListener
{
  public abstract void onDismiss(Object o);
}
