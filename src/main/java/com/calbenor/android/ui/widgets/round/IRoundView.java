/*
 * A contract for an object that draws a rounded, state-dependent gradient background on a view.
 * init reads attributes, setUp installs the background on the target view, and the setters then
 * adjust corners and per-state colors.
 */
package com.calbenor.android.ui.widgets.round;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public interface IRoundView {

    void init(final Context context, final @Nullable AttributeSet attrs, int defStyle);

    void setUp(View targetView);
    void setRound(boolean round, int height);
    void setRadius(float[] radii);
    void setNormalStateColor(int startColor, int endColor);
    void setPressedStateColor(int startColor, int endColor);
    void setSelectedStateColor(int startColor, int endColor);
    void setDisableStateColor(int startColor, int endColor);
    boolean getRound();
}
