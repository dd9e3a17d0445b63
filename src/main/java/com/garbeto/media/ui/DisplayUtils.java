/*
 * Converts dp to pixels by the display density: 16 dp at density 3.0 is 48 px.
 */
package com.garbeto.media.ui;

import android.content.Context;

public class DisplayUtils {

    public static float dpToPx(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
