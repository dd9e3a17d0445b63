/*
 * View helpers for inflating layouts, setting visibility, text and click listeners on children
 * found by id, expanding touch areas and configuring an ImageSwitcher. Most helpers ignore a null
 * view or parent instead of throwing. Debounced listeners all route through dispatchClick, which
 * shares the single static lastClickTime, so the one-second window applies across every debounced
 * view rather than per view.
 */
package com.calbenor.base.util;

import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

public class ViewUtils {
    public static <T extends View> T inflateTyped(ViewGroup root, int layoutId) {
        View view = inflate(root, layoutId);
        // The cast is unchecked, so a wrong T surfaces as a ClassCastException where the caller
        // assigns the result.
        return view != null ? (T) view : null;
    }

    public static View inflate(ViewGroup root, int layoutId) {
        // With attachToRoot false, root supplies only the layout params and the caller must add
        // the view itself; root must be non-null because its context is read.
        return LayoutInflater.from(root.getContext()).inflate(layoutId, root, false);
    }

    public static void setChildVisibility(View parent, int childId, int visibility) {
        if (parent != null) {
            View childView = parent.findViewById(childId);
            setVisibility(childView, visibility);
        }
    }

    public static void setVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    public static void setChildText(View parent, int childId, String text) {
        if (parent != null) {
            View childView = parent.findViewById(childId);
            setText(childView, text);
        }
    }

    public static void setText(View view, String text) {
        // Views that are not TextViews, including null, are ignored.
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setText(text);
        }
    }

    public static void setChildClickListener(
            View parent, int childId, View.OnClickListener listener) {
        if (parent != null) {
            View childView = parent.findViewById(childId);
            if (childView != null) {
                childView.setOnClickListener(listener);
            }
        }
    }

    public static void setChildClickListenerDebounced(
            View parent, int childId, View.OnClickListener listener) {
        if (parent != null) {
            View view = parent.findViewById(childId);
            if (view != null) {
                setClickListenerDebounced(view, listener);
            }
        }
    }

    public static void setClickListenerDebounced(View view, View.OnClickListener listener) {
        if (view != null) {
            view.setOnClickListener(v -> dispatchClick(listener, v));
        }
    }

    private static void dispatchClick(View.OnClickListener listener, View v) {
        long now = System.currentTimeMillis();
        // A click is passed on only if at least 1000 ms have passed since the last accepted one:
        // clicks at 0, 400 and 1100 ms dispatch the first and third. Math.abs also measures a
        // clock stepped backward by distance.
        if (Math.abs(now - lastClickTime) >= 1000L ) {
            lastClickTime = now;
            listener.onClick(v);
        }
    }
    public static long lastClickTime = 0;

    public static View removeFromParent(View view) {
        if (view == null) {
            return null;
        }
        View ret = view;

        // The parent is cast to ViewGroup, and the same view is returned so calls can be chained.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        return ret;
    }

    /**
     * Posting to the parent defers the work until after pending layout, when the hit rect holds
     * real bounds; the view must already have a View parent.
     */
    public static void expandTouchArea(
            View view, final int top, final int bottom, final int left, final int right) {
        ((View) view.getParent()).post(() -> applyTouchDelegate(view, top, bottom, left, right));
    }

    private static void applyTouchDelegate(
            View view, final int top, final int bottom, final int left, final int right) {
        Rect bounds = new Rect();
        view.setEnabled(true);
        view.getHitRect(bounds);

        // Bounds are in the parent's coordinates: a hit rect (10,10,50,50) expanded by 20 on each
        // side becomes (-10,-10,70,70).
        bounds.top -= top;
        bounds.bottom += bottom;
        bounds.left -= left;
        bounds.right += right;

        // A parent holds one TouchDelegate, so expanding a second child of the same parent
        // replaces the first child's delegate.
        TouchDelegate touchDelegate = new TouchDelegate(bounds, view);
        if (View.class.isInstance(view.getParent())) {
            ((View) view.getParent()).setTouchDelegate(touchDelegate);
        }
    }

    public static View findAncestor(View view, Class<?> clazz) {
        if (view == null) {
            return null;
        }
        // Matches the exact class only, not subclasses, and checks the view itself before walking
        // up; the walk stops at the first parent that is not a View.
        if (view.getClass() == clazz) {
            return view;
        }
        ViewParent parent = view.getParent();
        if (!(parent instanceof View)) {
            return null;
        }
        return findAncestor((View) parent, clazz);
    }

    public static ImageSwitcher setupImageSwitcher(ImageSwitcher switcher) {
        if (switcher == null) {
            return switcher;
        }
        // 创建ViewFactory，用于创建ImageSwitcher要显示的视图
        ViewSwitcher.ViewFactory factory = () -> createImageView(switcher);
        switcher.setFactory(factory);
        // The first image appears without animation, and later switches cross-fade, with the new
        // image fading in and the old fading out over 200 ms with deceleration.
        switcher.setAnimateFirstView(false);
        Animation inAnim = new AnimationSet(true);
        ((AnimationSet) inAnim).addAnimation(new AlphaAnimation(0, 1));
        inAnim.setDuration(200);
        inAnim.setInterpolator(new DecelerateInterpolator());
        inAnim.setFillBefore(true);
        switcher.setInAnimation(inAnim);
        Animation outAnim = new AnimationSet(true);
        ((AnimationSet) outAnim).addAnimation(new AlphaAnimation(1, 0));
        outAnim.setDuration(200);
        outAnim.setInterpolator(new DecelerateInterpolator());
        switcher.setOutAnimation(outAnim);
        return switcher;
    }

    private static View createImageView(ImageSwitcher switcher) {
        // Each view the switcher requests is a new ImageView that fills the switcher.
        ImageView imageView = new ImageView(switcher.getContext());
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(layoutParams);
        return imageView;
    }
}
