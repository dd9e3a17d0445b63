/*
 * Builds a dialog pinned to the bottom of the window, with an optional title, a content area
 * filled by the subclass, and an optional tail text. The constructor binds the shared views, then
 * calls initContent and initViews so subclasses can use the protected fields. show and dismiss
 * wrap the platform calls with a slide animation on the container view, and both share one lazily
 * built animator.
 */
package com.ali.android.record.ui.widget;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ali.android.R;
import com.ali.android.record.bean.bubble.PopupSlideAnimator;
import com.ali.android.record.listener.PopupAnimationListener;
import com.calbenor.base.util.FP;

public abstract class BottomPopupDialog extends Dialog {

    protected Context context;

    protected ViewGroup rootView;

    protected TextView titleView;

    protected View topDivider;

    protected LinearLayout contentList;

    protected View bottomDivider;

    protected TextView tailView;

    private View container;

    private PopupSlideAnimator bubbleAnimator;

    /**
     * Both abstract hooks run inside this super constructor, so a subclass's own field
     * initializers have not yet run when initContent and initViews execute. An empty title hides
     * both the title and the top divider, while an empty tail hides only the tail view.
     */
    public BottomPopupDialog(Context context, String title, int contentLayoutId, String tail) {
        super(context, R.style.DialogFullscreen);
        this.context = context;
        this.rootView = (ViewGroup) View.inflate(getContext(), R.layout.layout_bottom_popup_dialog, null);
        this.titleView = (TextView) rootView.findViewById(R.id.bottom_popup_dialog_title);
        this.topDivider = rootView.findViewById(R.id.diviver1);
        this.contentList = (LinearLayout) rootView.findViewById(R.id.bottom_popup_dialog_content_list);
        this.bottomDivider = rootView.findViewById(R.id.diviver2);
        this.tailView = (TextView) rootView.findViewById(R.id.bottom_popup_dialog_tail);
        this.container = rootView.findViewById(R.id.container);
        if (!FP.isEmpty(title)) {
            this.titleView.setText(title);
        } else {
            topDivider.setVisibility(View.GONE);
            titleView.setVisibility(View.GONE);
        }
        initContent(contentLayoutId);
        if (!FP.isEmpty(tail)) {
            this.tailView.setText(tail);
        } else {
            tailView.setVisibility(View.GONE);
        }
        initViews();
        setContentView(rootView);
        // WRAP_CONTENT height with bottom gravity makes the window hug the sheet at the screen
        // bottom instead of filling it.
        Window window = this.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.BOTTOM);
        window.setAttributes(params);
    }

    protected abstract void initContent(int layoutId);

    @Override
    public void show() {
        super.show();
        // The animator is built on the first show or dismiss and then reused, so both directions
        // act on the same container.
        if (bubbleAnimator == null) {
            bubbleAnimator = new PopupSlideAnimator(container);
        }
        bubbleAnimator.show();
    }

    @Override
    public void dismiss() {
        if (bubbleAnimator == null) {
            bubbleAnimator = new PopupSlideAnimator(container);
        }
        // The platform dismiss waits until the hide animation ends, so the window stays up while
        // the slide-out plays.
        bubbleAnimator.hide(new PopupAnimationListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                BottomPopupDialog.super.dismiss();
            }
        });
    }

    protected abstract void initViews();

}
