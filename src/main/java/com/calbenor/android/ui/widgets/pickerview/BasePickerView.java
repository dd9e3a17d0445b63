/*
 * Builds the shared picker panel once, in the constructor, from a builder that subclasses extend.
 * Subclasses add their wheels with addWheel and implement returnData. show places that one panel
 * either in a bottom Dialog created on first use, or inside a full-screen overlay added to a decor
 * view. isShowing and dismiss check whichever mode the builder chose. Both buttons report to
 * onClick, which calls returnData only for submit and dismisses in either case.
 */
package com.calbenor.android.ui.widgets.pickerview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.ui.widgets.pickerview.lib.WheelView;

/**
 * What the option and date pickers share: a panel with Cancel and Submit over a row of wheels,
 * shown at the bottom of the screen in a dialog or over the given decor view, and the styling
 * their builders set.
 */
public abstract class BasePickerView implements View.OnClickListener {

    protected final Context context;
    /**
     * The builder itself is kept, and addWheel and show read their settings from it later.
     */
    protected final Builder<?> style;
    protected final LinearLayout wheelsLayout;
    private final View panel;
    private final View submitView;
    /**
     * The dialog and overlay are made on the first show and reused, so the panel only ever has one
     * of them as its parent.
     */
    private Dialog dialog;
    private FrameLayout overlay;

    protected BasePickerView(Builder<?> builder) {
        context = builder.context;
        style = builder;
        // Inflated with no parent, so the dialog or overlay that shows it decides its layout
        // params.
        panel = LayoutInflater.from(context).inflate(R.layout.pickerview_base, null);
        wheelsLayout = panel.findViewById(R.id.optionspicker);
        wheelsLayout.setBackgroundColor(builder.bgColor);
        TextView cancel = panel.findViewById(R.id.btnCancel);
        cancel.setTextColor(builder.cancelColor);
        cancel.setOnClickListener(this);
        TextView submit = panel.findViewById(R.id.btnSubmit);
        submit.setTextColor(builder.submitColor);
        submit.setOnClickListener(this);
        submitView = submit;
    }

    /**
     * A wheel styled as the builder says, added to the row with an equal share of the width.
     */
    protected WheelView addWheel(String label) {
        WheelView wheel = new WheelView(context);
        wheel.setTextSize(style.contentSize);
        wheel.setDividerColor(style.dividerColor);
        wheel.setTextColorCenter(style.textColorCenter);
        wheel.setTextColorOut(style.textColorOut);
        wheel.setLineSpacingMultiplier(style.lineSpacingMultiplier);
        wheel.isCenterLabel(style.centerLabel);
        wheel.setLabel(label);
        // Width 0 with weight 1 makes the wheels share the row evenly; two wheels get half each.
        wheelsLayout.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return wheel;
    }

    public void show() {
        // Without this check a second show would add the overlay to the decor again while it still
        // has a parent, which ViewGroup rejects.
        if (isShowing()) {
            return;
        }
        if (style.dialog) {
            if (dialog == null) {
                dialog = new Dialog(context, R.style.DialogTransparent);
                dialog.setContentView(panel);
                dialog.setCancelable(true);
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setGravity(Gravity.BOTTOM);
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    window.setWindowAnimations(R.style.DialogBottomAnim);
                }
            }
            dialog.show();
        } else {
            ViewGroup decor = style.decorView;
            // With no decor view set, the activity's window is used. With a context that is not an
            // Activity and no decor view, show does nothing.
            if (decor == null && context instanceof Activity) {
                decor = (ViewGroup) ((Activity) context).getWindow().getDecorView();
            }
            if (decor == null) {
                return;
            }
            if (overlay == null) {
                overlay = new FrameLayout(context);
                overlay.setBackgroundColor(0x60000000);
                // A tap on the overlay dismisses the picker.
                overlay.setOnClickListener(v -> dismiss());
                overlay.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            }
            // dismiss removes the overlay, and the next show adds the same instance back here.
            decor.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public boolean isShowing() {
        if (style.dialog) {
            return dialog != null && dialog.isShowing();
        }
        // In overlay mode, showing means the overlay is still attached to a parent.
        return overlay != null && overlay.getParent() != null;
    }

    public void dismiss() {
        // dismiss handles both modes without checking the builder, so it is harmless when nothing
        // is showing.
        if (dialog != null) {
            dialog.dismiss();
        }
        if (overlay != null && overlay.getParent() != null) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
    }

    @Override
    public void onClick(View v) {
        // Cancel skips returnData and only dismisses.
        if (v.getId() == R.id.btnSubmit) {
            returnData(submitView);
        }
        dismiss();
    }

    /**
     * Hands the chosen values to the picker's listener.
     */
    protected abstract void returnData(View submitView);

    /**
     * Settings shared by both pickers; every setter returns the concrete builder.
     */
    public abstract static class Builder<B extends Builder<B>> {
        final Context context;
        /**
         * Defaults that stay in effect for any setter that is not called.
         */
        int dividerColor = 0xffd5d5d5;
        int contentSize = 18;
        int bgColor = 0xffffffff;
        int cancelColor = 0xff057dff;
        int submitColor = 0xff057dff;
        int textColorCenter = 0xff2a2a2a;
        int textColorOut = 0xffa8a8a8;
        float lineSpacingMultiplier = 1.6f;
        boolean centerLabel = true;
        boolean dialog;
        ViewGroup decorView;

        protected Builder(Context context) {
            this.context = context;
        }

        @SuppressWarnings("unchecked")
        private B self() {
            // The unchecked cast holds as long as each subclass passes itself as B, as
            // OptionsPickerView.Builder does.
            return (B) this;
        }

        public B setDividerColor(int color) {
            dividerColor = color;
            return self();
        }

        /**
         * Text size of the wheels, in sp.
         */
        public B setContentSize(int sizeSp) {
            contentSize = sizeSp;
            return self();
        }

        /**
         * Background of the wheel row; 0 leaves the panel's own white showing.
         */
        public B setBgColor(int color) {
            bgColor = color;
            return self();
        }

        /**
         * Where a picker that is not a dialog is shown; null means the activity's window.
         */
        public B setDecorView(ViewGroup decorView) {
            this.decorView = decorView;
            return self();
        }

        public B setCancelColor(int color) {
            cancelColor = color;
            return self();
        }

        public B setSubmitColor(int color) {
            submitColor = color;
            return self();
        }

        public B setTextColorCenter(int color) {
            textColorCenter = color;
            return self();
        }

        public B setTextColorOut(int color) {
            textColorOut = color;
            return self();
        }

        public B setLineSpacingMultiplier(float multiplier) {
            lineSpacingMultiplier = multiplier;
            return self();
        }

        /**
         * true shows each wheel's label once beside its centre row, false after every row.
         */
        public B isCenterLabel(boolean centerLabel) {
            this.centerLabel = centerLabel;
            return self();
        }

        /**
         * true shows the picker in a Dialog; false, the default, shows it in an overlay on the
         * decor view.
         */
        public B isDialog(boolean dialog) {
            this.dialog = dialog;
            return self();
        }
    }
}
