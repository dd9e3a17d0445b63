package com.calbenor.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

import java.lang.reflect.Field;


public class AutoFitVideoView extends VideoView {
    public AutoFitVideoView(Context context) {
        super(context);
    }
    
    public AutoFitVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public AutoFitVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    
    int mVideoWidth = 0;
    int mVideoHeight = 0;
    
    /**
     * Looks only in the direct superclass of the runtime class. Any failure prints the trace and
     * returns null, which onMeasure turns into 0.
     */
    public static Object getSuperField(Object instance, String fieldName) {
        Object field = null;
        
        try {
            Class c = instance.getClass().getSuperclass();
            Field f = c.getDeclaredField(fieldName);
            f.setAccessible(true);
            field = f.get(instance);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return field;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Object wV = getSuperField(this, "mVideoWidth");
        Object hV = getSuperField(this, "mVideoHeight");
        
        // A zero size skips the aspect-ratio block, leaving the getDefaultSize result.
        mVideoWidth = wV instanceof Integer ? (Integer) wV : 0;
        mVideoHeight = hV instanceof Integer ? (Integer) hV : 0;
        
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            
            int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
            width = MeasureSpec.getSize(widthMeasureSpec);
            int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
            
            // for compatibility, we adjust size based on aspect ratio
            if (widthSpecMode == MeasureSpec.EXACTLY
                && heightSpecMode == MeasureSpec.EXACTLY) {
                // the size is fixed: keep the width, the height follows the aspect ratio
                if (mVideoWidth * heightSpecSize < width * mVideoHeight) {
                    // Both branches give the same height, so only the width is kept. Example:
                    // width 1080, video 1920x1080 gives 1080*1080/1920 = 607 after integer
                    // division; this may exceed heightSpecSize.
                    height = width * mVideoHeight / mVideoWidth;
                } else if (mVideoWidth * heightSpecSize > width * mVideoHeight) {
                    height = width * mVideoHeight / mVideoWidth;
                } else {
                    height = heightSpecSize;
                }
            } else if (widthSpecMode == MeasureSpec.EXACTLY) {
                // only the width is fixed, adjust the height to match aspect ratio if possible
                height = width * mVideoHeight / mVideoWidth;
                if (heightSpecMode == MeasureSpec.AT_MOST && height > heightSpecSize) {
                    // couldn't match aspect ratio within the constraints
                    height = heightSpecSize;
                }
            } else if (heightSpecMode == MeasureSpec.EXACTLY) {
                // only the height is fixed, adjust the width to match aspect ratio if possible
                int scaledWidth = heightSpecSize * mVideoWidth / mVideoHeight;
                // if it doesn't fit within the constraints, the given width is kept
                if (widthSpecMode != MeasureSpec.AT_MOST || scaledWidth <= width) {
                    width = scaledWidth;
                }
                height = heightSpecSize;
            } else {
                // neither the width nor the height are fixed, try to use actual video size
                int fitWidth = mVideoWidth;
                int fitHeight = mVideoHeight;
                if (heightSpecMode == MeasureSpec.AT_MOST && mVideoHeight > heightSpecSize) {
                    // too tall, decrease both width and height
                    fitHeight = heightSpecSize;
                    // Example: video 1280x720 with an AT_MOST height of 360 gives fitHeight 360
                    // and fitWidth 640.
                    fitWidth = mVideoWidth * heightSpecSize / mVideoHeight;
                }
                // When too wide, the height is derived from the given width and fitHeight is
                // dropped.
                if (widthSpecMode == MeasureSpec.AT_MOST && fitWidth > width) {
                    // too wide, keep the given width and derive the height from it
                    height = width * mVideoHeight / mVideoWidth;
                } else {
                    width = fitWidth;
                    height = fitHeight;
                }
            }
        }
        
        setMeasuredDimension(width, height);
    }
}
