/*
 * Lets LayoutBuilders.ViewGroupBuilder work on a RelativeLayout by making its layout params as
 * RelativeLayout.LayoutParams of the given width and height.
 */
package com.calbenor.base.util.layout;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class RelativeLayoutBuilder extends LayoutBuilders.ViewGroupBuilder<RelativeLayoutBuilder, RelativeLayout> {

    public RelativeLayoutBuilder(RelativeLayout parent) {
        super(parent);
    }

    @Override
    protected ViewGroup.LayoutParams createParams(int width, int height) {
        return new RelativeLayout.LayoutParams(width, height);
    }
}
