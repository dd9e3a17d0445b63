/*
 * Draws the GradientDrawable background, then a play icon centred on it, shrunk to half the icon's
 * size when the bounds are narrow.
 */
package com.calbenor.android.ui.widgets;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;

import com.alibaba.vaka.video.R;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.util.ScreenUtils;

public class PlayButtonDrawable extends GradientDrawable {

    private Paint paint = new Paint();
    private RectF bounds = new RectF();

    private Resources resources = AppHolder.getResources();

    /**
     * Decoded once per drawable instance, when it is constructed.
     */
    private Bitmap playIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_default_play);

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int cx = getBounds().width() / 2;
        int cy = getBounds().height() / 2;
        int width = playIcon.getWidth();
        int height = playIcon.getHeight();
        // Narrow means at most a third of the default screen width. With 1080 px that limit is 360
        // px, and a 96 px icon is then drawn into a 48 px square centred on (cx, cy).
        boolean small = getBounds().width() <= ScreenUtils.getDefaultWidth() / 3;
        if (small) {
            bounds.set(cx - width / 4, cy - height / 4, cx + width / 4, cy + height / 4);
            canvas.drawBitmap(playIcon, null, bounds, paint);
        } else {
            canvas.drawBitmap(playIcon, cx - width / 2, cy - height / 2, paint);
        }
    }
}
