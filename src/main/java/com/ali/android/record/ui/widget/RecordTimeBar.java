/*
 * Draws a horizontal recording-progress strip whose fill, clip-boundary ticks, minimum-time flag
 * and cursor are all placed by scaling a millisecond value against mMaxTime across the padded
 * width, with a time bubble along the bottom edge. The time comes from a RecordProcessListener.
 * start() stores the previous time as a clip boundary in mGapList and begins polling the listener
 * through mHandler, while pause() takes one last reading and stops the polling. Every state change
 * ends in invalidate(), so onDraw repaints from the shared fields. markDeleteClip() tints the
 * newest clip, deleteGap() rolls the time back to the last boundary, and quitMarkDeleteClip()
 * animates toward that boundary or drops the tint. getGapList() and setGapList() save and restore
 * the boundaries with the current time as the final entry.
 */
package com.ali.android.record.ui.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ali.android.R;
import com.garbeto.media.codec.WeakRunnableHandler;

import java.util.LinkedList;
import java.util.List;

public class RecordTimeBar extends View {

    /**
     * Defaults in milliseconds, used when the layout gives no value: a 3 s minimum, a 15 s maximum
     * and a 32 ms polling interval.
     */
    private static final int DEFAULT_MIN_TIME = 3 * 1000;
    private static final int DEFAULT_MAX_TIME = 15 * 1000;
    private static final int DEFAULT_CURRENT_TIME = 0;
    private static final int DEFAULT_REFRESH_TIME = 32;

    /**
     * Default ARGB colours; the background and text-bubble defaults are partly transparent.
     */
    private static final int DEFAULT_RECORDED_COLOR = 0xFFFFD855;
    private static final int DEFAULT_LAST_CLIP_COLOR = 0xFFFF6060;
    private static final int DEFAULT_GAP_COLOR = 0xFFFFFFFF;
    private static final int DEFAULT_CURRENT_COLOR = 0xFFFFFFFF;
    private static final int DEFAULT_BACKGROUND_COLOR = 0x4C000000;
    private static final int DEFAULT_MIN_FLAG_COLOR = 0xFFFFFFFF;
    private static final int DEFAULT_TEXT_BACKGROUND_COLOR = 0x80000000;
    private static final int DEFAULT_TEXT_COLOR = 0xFFFFFFFF;

    /**
     * isPaused keeps start() from posting the polling runnable twice; reachMax lets the max-time
     * handling run once until something clears it.
     */
    private boolean isPaused = true;
    private boolean drawText = true;
    private boolean reachMax = false;

    /**
     * Fills the recorded span while the time is still below the minimum; its colour comes from a
     * resource, not from the view attributes.
     */
    private Paint mRecordMinColorPaint;
    private Paint mRecordedColorPaint;
    private Paint mLastClipColorPaint;

    private Paint mBackgroundColorPaint;
    private Paint mGapColorPaint;
    private Paint mCurrentColorPaint;
    private Paint mMinFlagColorPaint;
    private Paint mTextBackgroundPaint;
    private Paint mTextPaint;

    private RectF mBackgroundRect = new RectF();
    private RectF mRecordedRect = new RectF();
    private RectF mLastClipRect = new RectF();
    private RectF mGapRect = new RectF();
    private RectF mMinFlagRect = new RectF();
    private RectF mCurrentRect = new RectF();
    private RectF mTextBackgroundRect = new RectF();

    private long mMinTime;
    private long mMaxTime;
    /**
     * Current position in milliseconds; every drawing step scales it by content width divided by
     * mMaxTime.
     */
    private long mCurrentTime;
    private long mRefreshTime;

    /**
     * When set, drawRecorded splits the fill at the last boundary and paints the newest clip with
     * mLastClipColor.
     */
    private boolean mMarkDeleteClip = false;
    private int mRecordedColor;
    private int mLastClipColor;

    private float mProgressHeight;
    private float mProgressBgHeight;
    private float mCurrentWidth;
    private int mBackgroundColor;
    private boolean mDrawMinFlag = true;
    private float mMinFlagWidth;
    private int mMinFlagColor;
    private boolean mDrawGap = true;
    private float mGapWidth;
    private int mGapColor;
    private int mCurrentColor;

    private float mTextSize;
    private float mTextYPadding;
    private float mTextXPadding;
    private float mTextMargin;
    private int mTextColor;
    private int mTextBackgroundColor;

    /**
     * Times in ms at which each earlier clip ended, oldest first; the clip in progress ends at
     * mCurrentTime and is not stored here.
     */
    private LinkedList<Long> mGapList = new LinkedList<>();

    private Context mContext;
    private WeakRunnableHandler mHandler = new WeakRunnableHandler();
    private RecordProcessListener mListener;
    private ValueAnimator mAnimator;

    /**
     * Polls the listener every mRefreshTime ms and re-posts itself only while the time is below
     * mMaxTime, so polling stops by itself at the max. The reachMax flag records that the max was
     * reached and is cleared only by deleteGap(), reset() and detaching.
     */
    private Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (null == mListener) return;
            // Each tick replaces the time with the listener's value instead of adding
            // mRefreshTime, so a late tick causes no drift.
            mCurrentTime = mListener.updateCurrentTime();
            invalidate();
            if (mCurrentTime >= mMaxTime) {
                if (reachMax) {
                    return;
                }
                reachMax = true;
            } else {
                mHandler.postDelayed(this, mRefreshTime);
            }
        }
    };

    public RecordTimeBar(Context context) {
        this(context, null);
    }

    public RecordTimeBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public RecordTimeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;

        // Attributes are read from the RecordProgressBar styleable; each dimension default is
        // given in dp and converted with dip2px.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RecordProgressBar, defStyleAttr, 0);

        mRefreshTime = a.getInt(R.styleable.RecordProgressBar_progress_refresh_time, DEFAULT_REFRESH_TIME);
        mCurrentTime = a.getInt(R.styleable.RecordProgressBar_progress_current_time, DEFAULT_CURRENT_TIME);
        mMaxTime = a.getInt(R.styleable.RecordProgressBar_progress_max_time, DEFAULT_MAX_TIME);
        mMinTime = a.getInt(R.styleable.RecordProgressBar_progress_min_time, DEFAULT_MIN_TIME);

        mProgressHeight = a.getDimension(R.styleable.RecordProgressBar_progress_height, dip2px(mContext, 6));
        mProgressBgHeight = a.getDimension(R.styleable.RecordProgressBar_progress_bg_height, dip2px(mContext, 3));
        mCurrentWidth = a.getDimension(R.styleable.RecordProgressBar_progress_current_width, dip2px(mContext, 2.5f));
        mGapWidth = a.getDimension(R.styleable.RecordProgressBar_progress_gap_width, dip2px(mContext, 2));
        mMinFlagWidth = a.getDimension(R.styleable.RecordProgressBar_progress_min_flag_width, dip2px(mContext, 2));

        mRecordedColor = a.getColor(R.styleable.RecordProgressBar_progress_recorded_color, DEFAULT_RECORDED_COLOR);
        mLastClipColor = a.getColor(R.styleable.RecordProgressBar_progress_last_clip_color, DEFAULT_LAST_CLIP_COLOR);
        mBackgroundColor = a.getColor(R.styleable.RecordProgressBar_progress_background_color, DEFAULT_BACKGROUND_COLOR);
        mGapColor = a.getColor(R.styleable.RecordProgressBar_progress_gap_color, DEFAULT_GAP_COLOR);
        mCurrentColor = a.getColor(R.styleable.RecordProgressBar_progress_current_color, DEFAULT_CURRENT_COLOR);
        mMinFlagColor = a.getColor(R.styleable.RecordProgressBar_progress_min_flag_color, DEFAULT_MIN_FLAG_COLOR);
        mTextColor = a.getColor(R.styleable.RecordProgressBar_progress_text_color, DEFAULT_TEXT_COLOR);
        mTextBackgroundColor = a.getColor(R.styleable.RecordProgressBar_progress_text_background_color, DEFAULT_TEXT_BACKGROUND_COLOR);

        mTextSize = a.getDimension(R.styleable.RecordProgressBar_progress_text_size, dip2px(mContext, 12));
        mTextMargin = a.getDimension(R.styleable.RecordProgressBar_progress_text_margin, dip2px(mContext, 6));
        mTextXPadding = a.getDimension(R.styleable.RecordProgressBar_progress_text_padding_x, dip2px(mContext, 12));
        mTextYPadding = a.getDimension(R.styleable.RecordProgressBar_progress_text_padding_y, dip2px(mContext, 6));

        initPaints();
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        // Enough width for a text-size square plus horizontal padding when text is shown,
        // otherwise no minimum.
        return drawText ? (int) (2 * mTextXPadding + mTextSize) : 0;
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        // Stacks the text bubble (text size plus vertical padding), the margin and the bar; with
        // the dp defaults this is 6 + 12 + 6 + 6 + 6 = 36 dp.
        return (int) (2 * mTextYPadding + mTextSize + mTextMargin + mProgressHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        int height;
        width = measure(widthMeasureSpec, true);
        height = measure(heightMeasureSpec, false);

        setMeasuredDimension(width, height);
    }

    /**
     * EXACTLY uses the given size; otherwise the suggested minimum plus padding is used, except
     * that under AT_MOST the width grows to the full available size while the height is capped by
     * it. Example: an AT_MOST width of 1080 px with a 100 px minimum gives 1080, and an AT_MOST
     * height of 50 px with a 99 px minimum gives 50.
     */
    private int measure(int measureSpec, boolean isWidth) {
        int result;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        int padding = isWidth ? getPaddingLeft() + getPaddingRight()
                : getPaddingTop() + getPaddingBottom();
        if (mode == MeasureSpec.EXACTLY) {
            result = size;
        } else {
            result = padding + (isWidth ? getSuggestedMinimumWidth() : getSuggestedMinimumHeight());
            if (mode == MeasureSpec.AT_MOST) {
                if (isWidth) {
                    result = Math.max(result, size);
                } else {
                    result = Math.min(result, size);
                }
            }
        }

        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Later layers cover earlier ones, so the ticks, min flag, cursor and bubble sit on top of
        // the fill.
        drawBackground(canvas);
        drawRecorded(canvas);
        drawGaps(canvas);
        drawTips(canvas);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clears the same state as reset() without the redraw, so a view attached again starts
        // from zero.
        mHandler.cancelCallbacks(null);
        reachMax = false;
        mGapList.clear();
        mCurrentTime = 0;
        isPaused = true;
        super.onDetachedFromWindow();
    }

    private void initPaints() {
        mRecordMinColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRecordMinColorPaint.setColor(mContext.getResources().getColor(R.color.app_red));

        mRecordedColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRecordedColorPaint.setColor(mRecordedColor);

        mLastClipColorPaint = new Paint();
        mLastClipColorPaint.setColor(mLastClipColor);

        mBackgroundColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundColorPaint.setColor(mBackgroundColor);

        mGapColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGapColorPaint.setColor(mGapColor);

        mCurrentColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCurrentColorPaint.setColor(mCurrentColor);

        mMinFlagColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMinFlagColorPaint.setColor(mMinFlagColor);

        mTextBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextBackgroundPaint.setColor(mTextBackgroundColor);

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(mTextColor);
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setFakeBoldText(true);
    }

    private void drawBackground(Canvas canvas) {
        mBackgroundRect.left = getPaddingLeft();
        mBackgroundRect.top = getPaddingTop();
        // Simplifies to width minus right padding; the strip is mProgressHeight tall at the top of
        // the content area.
        mBackgroundRect.right = getWidth() - getPaddingLeft() - getPaddingRight() + getPaddingLeft();
        mBackgroundRect.bottom = getPaddingTop() + mProgressHeight;
        drawRect(canvas, mBackgroundRect, mBackgroundColorPaint);
    }

    private void drawRecorded(Canvas canvas) {
        mRecordedRect.left = getPaddingLeft();
        mRecordedRect.top = getPaddingTop();
        // In mark mode the main fill stops at the last boundary (or at 0 with no boundaries), and
        // the newest clip is drawn separately below.
        if (mMarkDeleteClip) {
            mRecordedRect.right = mGapList.isEmpty()
                    ? 0 : (float) ((getWidth() - getPaddingLeft() - getPaddingRight()) * mGapList.getLast()) / mMaxTime + getPaddingLeft();
        } else {
            // Example: 1000 px of content at 6000 of 15000 ms gives a right edge 400 px past the
            // left padding.
            mRecordedRect.right = (float) ((getWidth() - getPaddingLeft() - getPaddingRight()) * mCurrentTime) / mMaxTime + getPaddingLeft();
        }
        mRecordedRect.bottom = getPaddingTop() + mProgressHeight;

        // A right edge of 0, as in mark mode with no boundaries, skips the fill; below mMinTime
        // the whole span uses the minimum-time paint.
        if (mRecordedRect.right > 0) {
            if (passedMin()) {
                drawRect(canvas, mRecordedRect, mRecordedColorPaint);
            } else {
                drawRect(canvas, mRecordedRect, mRecordMinColorPaint);
            }
        }
        if (mMarkDeleteClip) {
            // The newest clip runs from the last boundary to the current time, at the same height
            // as the main fill.
            mLastClipRect.left = mRecordedRect.right;
            mLastClipRect.right = (float) ((getWidth() - getPaddingLeft() - getPaddingRight()) * mCurrentTime) / mMaxTime + getPaddingLeft();
            mLastClipRect.top = mRecordedRect.top;
            mLastClipRect.bottom = mRecordedRect.bottom;

            drawRect(canvas, mLastClipRect, mLastClipColorPaint);
        }
    }

    private void drawGaps(Canvas canvas) {
        if (!mDrawGap) {
            return;
        }

        // Each tick is centred on its boundary, with half of mGapWidth on each side, over the full
        // bar height.
        for (long gap : mGapList) {
            float gap2Left = (float) ((getWidth() - getPaddingLeft() - getPaddingRight()) * gap) / mMaxTime + getPaddingLeft();
            mGapRect.left = gap2Left - mGapWidth / 2;
            mGapRect.top = getPaddingTop();
            mGapRect.right = gap2Left + mGapWidth / 2;
            mGapRect.bottom = getPaddingTop() + mProgressHeight;

            drawRect(canvas, mGapRect, mGapColorPaint);
        }
    }

    private void drawTips(Canvas canvas) {
        // The bubble appears only once something is recorded, the min flag only while below the
        // minimum, and the cursor only strictly between 0 and the max.
        if (drawText && mCurrentTime > 0) {
            drawText(canvas);
        }
        if (mCurrentTime < mMinTime) {
            drawMinFlag(canvas);
        }
        if (mCurrentTime > 0 && mCurrentTime < mMaxTime) {
            drawCurrent(canvas);
        }
    }

    private void drawMinFlag(Canvas canvas) {
        if (!mDrawMinFlag) {
            return;
        }

        // With the defaults, 3000 of 15000 ms puts the flag one fifth of the way along the content
        // width.
        float minPosition = (float) ((getWidth() - getPaddingLeft() - getPaddingRight()) * mMinTime) / mMaxTime + getPaddingLeft();
        mMinFlagRect.left = minPosition - mMinFlagWidth / 2;
        mMinFlagRect.top = getPaddingTop();
        mMinFlagRect.right = minPosition + mMinFlagWidth / 2;
        mMinFlagRect.bottom = getPaddingTop() + mProgressHeight;

        drawRect(canvas, mMinFlagRect, mMinFlagColorPaint);
    }

    private void drawCurrent(Canvas canvas) {
        float currentPosition = (float) ((getWidth() - getPaddingLeft() - getPaddingRight()) * mCurrentTime) / mMaxTime + getPaddingLeft();
        // The cursor extends left of the position, so its right edge lines up with the end of the
        // fill.
        mCurrentRect.left = currentPosition - mCurrentWidth;
        mCurrentRect.top = getPaddingTop();
        mCurrentRect.right = currentPosition;
        mCurrentRect.bottom = getPaddingTop() + mProgressHeight;

        drawRect(canvas, mCurrentRect, mCurrentColorPaint);
    }

    private void drawText(Canvas canvas) {
        float textX;
        if (passedMin()) {
            // Past the minimum the bubble is centred on the content (integer halving); before that
            // it is centred over the min flag position.
            textX = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
        } else {
            textX = (float) ((getWidth() - getPaddingLeft() - getPaddingRight()) * mMinTime) / mMaxTime + getPaddingLeft();
        }

        String currentTime = formatCurrentTime();
        float textWidth = mTextPaint.measureText(currentTime);
        float textBackgroundWidth = textWidth + 2 * mTextXPadding;
        float textBackgroundHeight = mTextSize + 2 * mTextYPadding;

        // Keeps the bubble inside the right padding by shifting its centre left by the overflow.
        if (textX > (getWidth() - getPaddingRight() - textBackgroundWidth / 2)) {
            textX = getWidth() - getPaddingRight() - textBackgroundWidth / 2;
        }

        // 闪烁动画（可以作为动画效果）
        if (!passedMin()) {
            // Triangle wave with a 1200 ms period peaking at half opacity: 300 ms gives 0.25
            // (alpha 63), 600 ms gives 0.5 (alpha 127), and 900 ms falls back to 63.
            float alpha = (mCurrentTime % 1200) / (float) 1200;
            alpha = alpha < 0.5 ? alpha : 1 - alpha;
            int alphaInt = (int) (255 * alpha);
            mTextBackgroundPaint.setAlpha(alphaInt);
            mTextPaint.setAlpha(alphaInt);
        } else {
            // setAlpha replaces the alpha of the configured colours, so the alpha in the colour
            // attributes has no effect on the bubble.
            mTextBackgroundPaint.setAlpha(128);
            mTextPaint.setAlpha(255);
        }

        mTextBackgroundRect.left = textX - textBackgroundWidth / 2;
        // The bubble is anchored to the bottom of the view, below the bar and margin that
        // measuring reserves.
        mTextBackgroundRect.top = getHeight() - textBackgroundHeight;
        mTextBackgroundRect.right = textX + textBackgroundWidth / 2;
        mTextBackgroundRect.bottom = getHeight();

        // A corner radius of half the height gives fully rounded ends.
        float rx = textBackgroundHeight / 2;
        float ry = rx;

        canvas.save();
        canvas.clipRect(mTextBackgroundRect);
        canvas.drawRoundRect(mTextBackgroundRect, rx, ry, mTextBackgroundPaint);
        canvas.restore();

        // Subtracting the average of descent and ascent centres the glyphs vertically on the
        // bubble's middle line.
        float y = getHeight() - ry - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        canvas.drawText(currentTime, textX - textWidth / 2, y, mTextPaint);
    }

    /**
     * Clipping to the rect keeps each shape inside its own bounds; save and restore undo the clip
     * before the next draw.
     */
    private void drawRect(Canvas canvas, RectF rect, Paint paint) {
        canvas.save();
        canvas.clipRect(rect);
        canvas.drawRect(rect, paint);
        canvas.restore();
    }

    private String formatCurrentTime() {
        // Below the minimum a fixed string resource is shown instead of the time.
        if (!passedMin()) {
            return getResources().getString(R.string.ugc_record_time_less_min);
        }

        // Examples: 75300 ms gives 1m15s, 65000 ms gives 1m05s, and 5300 ms gives 5.3s, the tenths
        // taken from the hundreds digit.
        int seconds = (int) (mCurrentTime / 1000);
        int minute = seconds / 60;
        int second = seconds % 60;

        if (minute > 0) {
            return "" + minute + "m" + (second > 9 ? second : "0" + second) + "s";
        } else {
            return "" + second + "." + (mCurrentTime / 100) % 10 + "s";
        }
    }

    public void setDrawGap(boolean drawGap) {
        this.mDrawGap = drawGap;
    }

    public void setDrawMinFlag(boolean drawMinFlag) {
        this.mDrawMinFlag = drawMinFlag;
    }

    public void setDrawText(boolean drawText) {
        this.drawText = drawText;
    }

    public long getMinTime() {
        return mMinTime;
    }

    /**
     * Changing either limit only redraws; the boundaries and current time are kept, so every
     * position rescales.
     */
    public void setMinTime(long minTime) {
        this.mMinTime = minTime;
        invalidate();
    }

    public long getMaxTime() {
        return mMaxTime;
    }

    public void setMaxTime(long maxTime) {
        this.mMaxTime = maxTime;
        invalidate();
    }

    public long getCurrentTime() {
        return mCurrentTime;
    }

    public void setCurrentTime(long currentTime) {
        this.mCurrentTime = currentTime;
        invalidate();
    }

    /**
     * Takes effect from the next post of the polling runnable.
     */
    public void setRefreshTime(long refreshTime) {
        this.mRefreshTime = refreshTime;
    }

    public long getRefreshTime() {
        return mRefreshTime;
    }

    /**
     * Both checks are inclusive: exactly mMinTime counts as passed and exactly mMaxTime as
     * reached.
     */
    public boolean passedMin() {
        return mCurrentTime >= mMinTime;
    }

    public boolean reachMax() {
        return mCurrentTime >= mMaxTime;
    }

    public boolean isNoRecord() {
        return mCurrentTime == 0;
    }

    public void setRecordListener(RecordProcessListener listener) {
        this.mListener = listener;
    }

    /**
     * Takes a final reading even when already paused, so the drawn time matches the listener;
     * polling stops only if it was running.
     */
    public void pause() {
        if (null != mListener) {
            mCurrentTime = mListener.updateCurrentTime();
            invalidate();
        }

        if (!isPaused) {
            mHandler.cancelCallbacks(null);
            isPaused = true;
        }
    }

    /**
     * Resuming from a nonzero time records that time as the end of the previous clip; the first
     * start at 0 adds no boundary. The isPaused check keeps repeated calls from adding boundaries
     * or posting twice.
     */
    public void start() {
        if (isPaused) {
            if (mCurrentTime != 0) {
                mGapList.add(mCurrentTime);
            }

            mHandler.postDelayed(mProgressRunnable, mRefreshTime);
            isPaused = false;
        }
    }

    /**
     * Pops the latest boundary and rolls the time back to it, dropping the newest clip; with no
     * boundaries the time returns to 0. Example: boundaries [4000, 9000] at time 12000 become
     * [4000] at 9000.
     */
    public void deleteGap() {
        reachMax = false;
        mMarkDeleteClip = false;

        if (mGapList.size() > 0) {
            long lastGap = mGapList.getLast();
            mGapList.removeLast();
            mCurrentTime = lastGap;
            invalidate();
        } else {
            mCurrentTime = 0;
            invalidate();
        }
    }

    public void markDeleteClip() {
        // Nothing can be marked before anything is recorded.
        if (mCurrentTime > 0) {
            mMarkDeleteClip = true;
            invalidate();
        }
    }

    public void quitMarkDeleteClip(boolean needAnimator, final OnAnimatorCallback callback) {
        if (needAnimator) {
            // Animates the time from its current value down to the last boundary (or 0) over 150
            // ms; the values are cast to int, so they must fit an int.
            mAnimator = ValueAnimator.ofInt((int) mCurrentTime, (int) (mGapList.isEmpty() ? 0 : mGapList.getLast()));
            mAnimator.setDuration(150);
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mCurrentTime = (int) animation.getAnimatedValue();
                    invalidate();
                }
            });
            mAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (null != callback) {
                        callback.onAnimatorEnd();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            mAnimator.start();
        } else {
            // Without animation, any running rollback stops where it is and the tint is dropped,
            // leaving the time unchanged.
            if (null != mAnimator && mAnimator.isRunning()) {
                mAnimator.cancel();
            }
            mMarkDeleteClip = false;
            invalidate();
        }
    }

    public void reset() {
        // Stops polling and discards every boundary at once, unlike deleteGap(), which removes
        // only the last one.
        mHandler.cancelCallbacks(null);
        reachMax = false;
        mGapList.clear();
        mCurrentTime = 0;
        invalidate();
        isPaused = true;
    }

    public int getGapSize() {
        return mGapList.size();
    }

    /**
     * Returns a new list of the boundaries with the current time appended, e.g. [4000, 9000,
     * 12000]; setGapList() reads this same shape back.
     */
    public List<Long> getGapList() {
        List<Long> originGaps = new LinkedList<>();
        originGaps.addAll(mGapList);
        originGaps.add(mCurrentTime);
        return originGaps;
    }

    public void setGapList(List<Long> gaps) {
        if (gaps != null) {
            mGapList.clear();
            mGapList.addAll(gaps);
            // The last entry becomes the current time and is removed from the boundaries; a
            // non-null list must hold at least one entry, because getLast throws
            // NoSuchElementException on an empty one.
            mCurrentTime = mGapList.getLast();
            mGapList.removeLast();
            invalidate();
        }
    }

    /**
     * Idempotent until reachMax is cleared. It pins the time to the max.
     */
    public void setReachMaxTime() {
        if (reachMax) {
            return;
        }

        reachMax = true;
        mCurrentTime = mMaxTime;
        invalidate();
        // Stopping the polling keeps a later tick from replacing the pinned time with the
        // listener's value.
        mHandler.cancelCallbacks(null);
    }

    /**
     * Rounds to the nearest pixel: 6 dp at density 2.75 gives 16.5 + 0.5, so 17 px.
     */
    private static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Supplies the elapsed recording time in ms; called on each polling tick and by pause().
     */
    public interface RecordProcessListener {

        long updateCurrentTime();

    }

    /**
     * Notified when the rollback animation started by quitMarkDeleteClip(true, ...) ends.
     */
    public interface OnAnimatorCallback {

        void onAnimatorEnd();

    }
}
