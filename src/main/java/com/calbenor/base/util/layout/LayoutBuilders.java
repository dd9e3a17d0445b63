/*
 * Two ways to build layouts in code. ViewGroupBuilder subclasses queue many children with their
 * params and add them all in build. LinearChildBuilder sets up one LinearLayout child, weight
 * included, and adds it. The static factories pick the builder for each parent type.
 */
package com.calbenor.base.util.layout;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calbenor.base.widget.KeyboardLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds child views to a parent in code. setView starts a child (wrap_content by default), the
 * size calls apply to the current child, and build adds them all in order.
 */
public class LayoutBuilders {

    public static FrameLayoutBuilder forFrame(FrameLayout parent) {
        return new FrameLayoutBuilder(parent);
    }

    public static RelativeLayoutBuilder forRelative(RelativeLayout parent) {
        return new RelativeLayoutBuilder(parent);
    }

    /**
     * A KeyboardLayout goes to the RelativeLayout builder, so its children get RelativeLayout
     * params.
     */
    public static RelativeLayoutBuilder forKeyboard(KeyboardLayout parent) {
        return new RelativeLayoutBuilder(parent);
    }

    public static LinearChildBuilder forLinear(LinearLayout parent) {
        return new LinearChildBuilder(parent);
    }

    /**
     * Base of the builders; B is the builder's own type, so chained calls keep it.
     */
    public abstract static class ViewGroupBuilder<B extends ViewGroupBuilder<B, G>, G extends ViewGroup> {
        protected final G parent;
        /**
         * views and params are parallel lists: entry i of one belongs to entry i of the other.
         */
        private final List<View> views = new ArrayList<>();
        private final List<ViewGroup.LayoutParams> params = new ArrayList<>();

        protected ViewGroupBuilder(G parent) {
            this.parent = parent;
        }

        protected abstract ViewGroup.LayoutParams createParams(int width, int height);

        @SuppressWarnings("unchecked")
        public B setView(View view) {
            views.add(view);
            // The subclass makes the params, so each child gets its parent's own LayoutParams
            // type.
            params.add(createParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        public B matchParent() {
            // Changes only the latest child, and does nothing if called before any setView.
            if (!params.isEmpty()) {
                ViewGroup.LayoutParams current = params.get(params.size() - 1);
                current.width = ViewGroup.LayoutParams.MATCH_PARENT;
                current.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            return (B) this;
        }

        public G build() {
            for (int i = 0; i < views.size(); i++) {
                parent.addView(views.get(i), params.get(i));
            }
            // Both lists are cleared, so the builder can start a new batch and a second build adds
            // nothing again.
            views.clear();
            params.clear();
            return parent;
        }
    }

    /**
     * One child of a LinearLayout: in a horizontal parent a weight shares out the width, in a
     * vertical one the height.
     */
    public static class LinearChildBuilder {
        private final LinearLayout parent;
        private View view;
        private float weight;

        LinearChildBuilder(LinearLayout parent) {
            this.parent = parent;
        }

        public LinearChildBuilder view(View view) {
            this.view = view;
            return this;
        }

        public LinearChildBuilder weight(float weight) {
            this.weight = weight;
            return this;
        }

        public LinearChildBuilder applyParams() {
            boolean horizontal = parent.getOrientation() == LinearLayout.HORIZONTAL;
            int wrap = ViewGroup.LayoutParams.WRAP_CONTENT;
            // With a weight, the size along the orientation is 0, so the weight alone shares out
            // the space. E.g. weight 1 in a horizontal parent gives width 0, wrap_content height
            // and weight 1, while weight 0 keeps wrap_content both ways.
            int weighted = weight > 0 ? 0 : wrap;
            // view must be set first, or this throws NullPointerException.
            view.setLayoutParams(horizontal
                    ? new LinearLayout.LayoutParams(weighted, wrap, weight)
                    : new LinearLayout.LayoutParams(wrap, weighted, weight));
            return this;
        }

        public LinearLayout addToParent() {
            // addView without params keeps the params applyParams set; without applyParams the
            // parent's default params are used.
            parent.addView(view);
            return parent;
        }
    }
}
