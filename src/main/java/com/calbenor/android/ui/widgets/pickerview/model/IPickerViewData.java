/*
 * Lets a data object supply the text a picker shows for it.
 */
package com.calbenor.android.ui.widgets.pickerview.model;

public abstract interface IPickerViewData
{
  public abstract String getPickerViewText();
}
