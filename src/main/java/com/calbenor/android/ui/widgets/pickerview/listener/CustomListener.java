/*
 * Callback handed a view through customLayout for the caller to set up.
 */
package com.calbenor.android.ui.widgets.pickerview.listener;

import android.view.View;

public abstract interface CustomListener
{
  public abstract void customLayout(View view);
}
