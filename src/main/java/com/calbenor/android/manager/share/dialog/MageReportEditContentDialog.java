/*
 * A bottom-anchored text editor that forwards each edit to a listener and shows how many of 400
 * characters remain. Its window requests a visible keyboard and resizes for it. About 300 ms after
 * construction it starts watching the host activity's layout. Once the keyboard appears hidden,
 * the dialog dismisses itself, so closing the keyboard closes the editor.
 */
package com.calbenor.android.manager.share.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.calbenor.base.util.ScreenUtils;

public class MageReportEditContentDialog extends Dialog {
    private Context context;
    private RelativeLayout rootView;
    private EditText editText;
    private TextView countView;
    private onTextChangeListener textChangeListener;
    /**
     * Starts at -1 so the first layout pass always differs from the stored value and gets
     * evaluated.
     */
    private int keyboardHeight = -1;
    /**
     * Reused on every layout pass instead of allocating a new Rect each time.
     */
    Rect visibleFrame = new Rect();
    private String initialText = "";

    public MageReportEditContentDialog(@NonNull Context context,
                                       String str) {
        super(context, R.style.ReportEditDialog);
        setContentView(R.layout.ugc_report_edit_layout);
        // Must be set before initViews, which reads it; a null str would fail there on length().
        initialText = str;
        this.context = context;
        initViews();


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setWindow();
        super.onCreate(savedInstanceState);
    }


    private void initViews() {
        rootView = (RelativeLayout) findViewById(R.id.report_edit_root_view);
        countView = (TextView) findViewById(R.id.report_text_count);
        editText = (EditText) findViewById(R.id.report_edit_text);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Remaining count is 400 minus the current length, clamped at 0: 120 characters
                // shows 280, 410 shows 0. Only the display is clamped; the input itself is not
                // limited here.
                int count = 400 - editText.getText().length();
                countView.setText(String.valueOf(count < 0 ? 0 : count));
                // During the constructor's setText no listener can be registered yet, so the
                // initial text is not echoed back to the caller.
                if (textChangeListener != null) {
                    textChangeListener.afterTextChanged(s.toString());
                }
            }
        });
        // This setText fires afterTextChanged, which initialises the counter; the cursor is then
        // placed at the end.
        editText.setText(initialText);
        editText.setSelection(initialText.length());

        // Tracking waits 300 ms; a layout pass seen while the keyboard is still closed would
        // otherwise count as hidden and dismiss the dialog immediately.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                trackKeyboard();
            }
        }, 300);
    }

    private void trackKeyboard() {
        // Auto-dismiss works only when the context is an Activity; with any other context the
        // dialog stays until closed some other way.
        if (context instanceof Activity) {
            //  Keyboard detection
            final View decorView = ((Activity) context).getWindow().getDecorView();
            decorView.getViewTreeObserver()
                .addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            decorView.getWindowVisibleDisplayFrame(visibleFrame);
                            int defaultHeight = ScreenUtils.getDefaultHeight();
                            // With a default height of 2000 and a visible bottom of 1200,
                            // coveredHeight is 800, above 2000/5 = 400, so the keyboard counts as
                            // shown. With a visible bottom of 2000 it is 0, which counts as hidden
                            // and dismisses.
                            int coveredHeight = defaultHeight - visibleFrame.bottom;
                            // Layout passes that leave the covered height unchanged are ignored.
                            if (keyboardHeight == coveredHeight) {
                                return;
                            }
                            keyboardHeight = coveredHeight;
                            // Dismiss once the keyboard has been hidden
                            boolean isKeyboardShown = Math.abs(coveredHeight) > defaultHeight / 5;
                            if (!isKeyboardShown) {
                                if (isShowing()) {
                                    dismiss();
                                }
                            }
                        }
                    });
        }
    }

    private void setWindow() {
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // Clearing the decor padding lets the MATCH_PARENT width reach both screen edges.
            window.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.BOTTOM;
            window.setAttributes(params);

        }
    }

    /**
     * Receives the full current text after every change, not just the changed part.
     */
    public interface onTextChangeListener {
        void afterTextChanged(String s);
    }

    public void setTextChangeListener(onTextChangeListener listener) {
        textChangeListener = listener;
    }
}
