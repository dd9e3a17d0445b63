/*
 * Builds and shows a message dialog from a custom layout with up to two buttons. showDialog is the
 * one-button shortcut: it passes an empty negative text and no listener to showDialogWithButtons.
 */
package com.ali.android.record.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ali.android.R;

public class AlertDialogHelper {

  /** Shows an AlertDialog with only a positive button */
  public static void showDialog(Context context, String message, String positiveButtonText,
    DialogInterface.OnClickListener positiveListener) {
    showDialogWithButtons(context, message, positiveButtonText, positiveListener, "", null);
  }

  /** Shows an AlertDialog with specified button texts and event listeners */
  public static void showDialogWithButtons(Context context, String message,
    String positiveButtonText, DialogInterface.OnClickListener positiveListener,
    String negativeButtonText, DialogInterface.OnClickListener negativeListener) {

    ContextThemeWrapper ctw;
    // Uses the Holo light dialog theme from API 11 on and a plain light no-title theme below that;
    // the builder is created from this wrapper, so the wrapper sets the dialog's styling.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      ctw = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
    } else {
      ctw = new ContextThemeWrapper(context, android.R.style.Theme_Light_NoTitleBar);
    }

    LayoutInflater li = LayoutInflater.from(context);
    View root = li.inflate(R.layout.lf_alert_dialog_view, null);

    TextView messageText = root.findViewById(R.id.alertdialog_message);
    messageText.setText(message);

    AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
    builder.setView(root);
    // A button is added only when its text is non-empty and its listener is non-null, so
    // showDialog's empty negative text gives no negative button; both texts must be non-null
    // because equals is called on them.
    if (!positiveButtonText.equals("") && positiveListener != null) {
      builder.setPositiveButton(positiveButtonText, positiveListener);
    }
    if (!negativeButtonText.equals("") && negativeListener != null) {
      builder.setNegativeButton(negativeButtonText, negativeListener);
    }
    builder.show();
  }
}
