/*
 * A ViewGroupBuilder for FrameLayout parents.
 */
package com.calbenor.base.util.layout;

import android.view.ViewGroup;
import android.widget.FrameLayout;

public class FrameLayoutBuilder extends LayoutBuilders.ViewGroupBuilder<FrameLayoutBuilder, FrameLayout> {

    public FrameLayoutBuilder(FrameLayout parent) {
        super(parent);
    }

    @Override
    protected ViewGroup.LayoutParams createParams(int width, int height) {
        // Gives FrameLayout.LayoutParams, so the children build adds take frame settings such as
        // gravity.
        return new FrameLayout.LayoutParams(width, height);
    }
}
