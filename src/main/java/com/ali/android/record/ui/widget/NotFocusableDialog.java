/*
 * Dialog whose show() adds its window as not focusable, calls DialogUtil.setFullScreen while the
 * window is in that state, then clears the flag so the dialog can take focus afterwards.
 */
package com.ali.android.record.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.view.WindowManager;

import com.ali.android.record.utils.DialogUtil;

public class NotFocusableDialog extends Dialog {

  public NotFocusableDialog( @NonNull Context context,
    @StyleRes int themeResId) {
    super(context, themeResId);
  }

  @Override public void show() {
    getWindow().setFlags(
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    super.show();
    DialogUtil.setFullScreen(this);
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
  }
}
