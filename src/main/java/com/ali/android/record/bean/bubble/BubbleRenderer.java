/*
 * Draws text inside a nine-patch bubble background and returns the result as a bitmap. Callers set
 * the text and the bubble, and optionally a maximum width, then call render. render lays the text
 * out with the bubble's colour, font size and padding, sizes the bitmap from the text plus padding
 * (no smaller than the bubble's minimums), stretches the bubble image over it and draws the text
 * offset by the padding. Each render recycles the bitmap it returned before, so that bitmap must
 * not be used after the next call. composeImage separately stretches a cover bitmap over an image
 * decoded from a file.
 */
package com.ali.android.record.bean.bubble;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;
import com.calbenor.base.util.ScreenUtils;

public class BubbleRenderer {
    private String text = "";
    private boolean allowEmpty = false;

    private DynamicLayout layout;
    /**
     * Maximum bubble width in pixels, padding included; 240 dp unless changed.
     */
    private int maxWidth;
    private TextPaint paint;
    private Bitmap cachedBitmap;
    private IBubble bubble;
    private Context context;

    public BubbleRenderer(Context context) {
        this.context = context;
        paint = new TextPaint();
        paint.setAntiAlias(true);
        setMaxWidthDp(240);
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setMaxWidthDp(int maxWidth) {
        this.maxWidth = (int) dpToPx(maxWidth);
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public void setBubble(IBubble bubble) {
        this.bubble = bubble;
    }

    public IBubble getBubble() {
        return bubble;
    }

    public String getText() {
        return text;
    }

    /**
     * Returns false when the text or the bubble is null. The wrap width is the smaller of the
     * text's single-line width and maxWidth, minus the padding. For example, 300 px of text with
     * 40 px padding and a 600 px maximum wraps at 300 px.
     */
    private boolean prepareLayout() {
        if (text == null || bubble == null) {
            return false;
        }
        paint.setColor(bubble.getTextColor());
        paint.setTextSize(ScreenUtils.spToPx(context, bubble.getFontSize(text.length())));
        int padding = (int) dpToPx(bubble.getPaddingLeft() + bubble.getPaddingRight());
        int textWidth = (int) paint.measureText(text) + padding;
        int maxWidth = textWidth >= this.maxWidth ? this.maxWidth : textWidth;
        DynamicLayout layout = new DynamicLayout(text, paint, maxWidth - padding,
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);
        this.layout = layout;
        return true;
    }

    private float dpToPx(int dp) {
        return ScreenUtils.dpToPx(dp);
    }

    public void setAllowEmpty(boolean allowEmpty) {
        this.allowEmpty = allowEmpty;
    }

    public Bitmap render() {
        if (!prepareLayout()) {
            return null;
        }
        // The old bitmap is recycled before the empty-text check, so a null result for empty text
        // also invalidates the previous bitmap.
        if (cachedBitmap != null) {
            cachedBitmap.recycle();
            cachedBitmap = null;
        }
        if (text.length() <= 0 && !allowEmpty) {
            return null;
        }
        // A single line makes a bubble as wide as its text plus padding. Wrapped text always takes
        // the full maxWidth.
        int w = (int) (layout.getLineWidth(0) +
                dpToPx(bubble.getPaddingLeft() + bubble.getPaddingRight()));
        if (layout.getLineCount() != 1) {
            w = maxWidth;
        }
        // The minimum sizes are in dp, so they are converted before they are compared with the
        // pixel width and height.
        if (w < dpToPx(bubble.getMinWidth())) {
            w = (int) dpToPx(bubble.getMinWidth());
        }
        int h = (int) (layout.getHeight() +
                dpToPx(bubble.getPaddingTop() + bubble.getPaddingBottom()));
        if (h < dpToPx(bubble.getMinHeight())) {
            h = (int) dpToPx(bubble.getMinHeight());
        }
        cachedBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cachedBitmap);
        // The nine-patch chunk from the bubble bitmap stretches that image across the whole output
        // bitmap.
        Bitmap bmp = this.bubble.getBitmap(context);
        if (bmp != null) {
            byte[] chunk = bmp.getNinePatchChunk();
            NinePatch patch = new NinePatch(bmp, chunk, "temp");
            patch.draw(canvas, new Rect(0, 0,
                    cachedBitmap.getWidth(), cachedBitmap.getHeight()));
        }
        // The text is drawn inside the padding, and the canvas is moved back afterwards.
        canvas.translate(dpToPx(bubble.getPaddingLeft()), dpToPx(bubble.getPaddingTop()));
        layout.draw(canvas);
        canvas.translate(-dpToPx(bubble.getPaddingLeft()), -dpToPx(bubble.getPaddingTop()));
        canvas.save();
        // render takes ownership of the bitmap from getBitmap and recycles it once it has been
        // drawn.
        if(bmp != null)
            bmp.recycle();
        return cachedBitmap;
    }

    /**
     * Returns null if the file cannot be decoded. Otherwise returns a mutable ARGB_8888 copy of
     * the image with bubbleCover stretched over its full area, or the plain copy when bubbleCover
     * is null.
     */
    public Bitmap composeImage(String cover, Bitmap bubbleCover) {
        Bitmap bmp = BitmapFactory.decodeFile(cover);
        if (bmp == null) {
            return null;
        }
        Bitmap result = bmp.copy(Bitmap.Config.ARGB_8888, true);
        if (bubbleCover != null) {
            Canvas canvas = new Canvas(result);
            Rect src = new Rect(0, 0, bubbleCover.getWidth(), bubbleCover.getHeight());
            Rect dst = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
            canvas.drawBitmap(bubbleCover, src, dst, paint);
            canvas.save();
        }
        return result;
    }
}
