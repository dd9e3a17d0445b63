/*
 * Contract for a watermark that draws onto a canvas and reports its size and placement.
 */
package com.uc.falcon.extend;

import android.graphics.Canvas;

public interface IWaterMark {

	boolean update(Canvas canvas);

	boolean getRect(int width, int height, int[] rect);

	int[] getSize();
}
