/*
 * Shows a horizontal strip of eight thumbnails taken from a video, with a draggable selection
 * frame on top, and turns the frame position into a time in the video. setVideoPath reads the
 * duration and starts a frame loader. Each frame the loader returns is encoded to JPEG bytes and
 * posted through FrameUpdateHandler to the adapter. The indicator's position callback scales its
 * pixel offset by the duration and passes the result to PickTimeListener. setItemHeight sets
 * mItemHeight, which setVideoPath hands to the loader, and release needs the loader created by
 * setVideoPath.
 */
package com.ali.android.record.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ali.android.R;
import com.ali.android.record.bean.VideoCropInfo;
import com.ali.android.record.ui.adapter.VideoCoverAdapter;
import com.garbeto.media.facade.frame.FrameLoaderFactory;
import com.garbeto.media.facade.frame.IFrameCallback;
import com.garbeto.media.facade.frame.IFrameLoader;
import com.calbenor.base.util.BitmapUtils;
import com.calbenor.base.util.ScreenUtils;

import java.lang.ref.WeakReference;

/**
 * 点击封面 从视频中选择
 */
public class VideoCoverPicker extends RelativeLayout {

    private static final int MSG_SAVE_SUCCESS = 0;


    private int mThumbnailCount = 8;//封面数量
    private VideoCoverAdapter mAdapter;
    private float mCurrent;
    private long mDuration;
    private int mItemHeight;
    private int mItemWidth;//缩略图宽度
    private Context mContext;
    private FrameUpdateHandler mFrameUpdateHandler;
    private PickTimeListener mListener;
    private IFrameLoader mFrameLoader;
    /**
     * Invalid bitmaps and failed encodings are dropped, so the strip can end up with fewer than
     * mThumbnailCount items; onFail does nothing.
     */
    private IFrameCallback mFrameListener = new IFrameCallback() {
        @Override
        public void onFrame(Bitmap bitmap, long timeStampMs, int requestCount) {
            if (BitmapUtils.isBitmapInvalid(bitmap)) {
                return;
            }
            byte[] datas = BitmapUtils.toJpegBytes(bitmap);
            if (datas == null) {
                return;
            }
            VideoCropInfo info = new VideoCropInfo();
            info.bytes = datas;
            // The callback may arrive on the loader's thread, so the bytes go through the handler,
            // which updates the adapter on the thread whose looper it was created with.
            Message msg = mFrameUpdateHandler.obtainMessage(MSG_SAVE_SUCCESS);
            msg.obj = info;
            mFrameUpdateHandler.sendMessage(msg);
        }

        @Override
        public void onFail() {

        }
    };

    public VideoCoverPicker(Context context) {
        this(context, null);
    }

    public VideoCoverPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoCoverPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;

        init();
    }

    private void init() {
        int offset = ScreenUtils.dpToPx(5);

        int defaultWidth = ScreenUtils.getDefaultWidth();
        // Screen width minus 50dp is split into eight. On a 1080px screen at density 3 this gives
        // 930 / 8 = 116px per thumbnail and a height of 16 * 116 / 9 = 206px.
        mItemWidth = (defaultWidth - ScreenUtils.dpToPx(50)) / mThumbnailCount;
        //按照  9：16 设置缩图宽高
        int height = 16 * mItemWidth / 9;

        View.inflate(mContext, R.layout.lf_layout_cover_picker, this);//RelativeLayout
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager manager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(manager);
        LayoutParams recyclerViewLayoutParams = (LayoutParams) recyclerView.getLayoutParams();
        // The strip and the indicator get the same width, eight thumbnails plus 5dp on each side
        // (958px in the example above), which keeps the frame over the thumbnails.
        recyclerViewLayoutParams.width = mItemWidth * mThumbnailCount + offset * 2;
        recyclerViewLayoutParams.height = height;
        recyclerView.setLayoutParams(recyclerViewLayoutParams);

        mAdapter = new VideoCoverAdapter(mContext, mItemWidth, height);
        recyclerView.setAdapter(mAdapter);

        mFrameUpdateHandler = new FrameUpdateHandler(this);

        VideoCoverPickIndicator indicator = (VideoCoverPickIndicator) findViewById(R.id.chooseBg);
        ViewGroup.LayoutParams lp = indicator.getLayoutParams();
        lp.width = mItemWidth * mThumbnailCount + offset * 2;
        lp.height = height;

        indicator.setLayoutParams(lp);
        indicator.setIndicatorSize(mItemWidth, height, offset);
        indicator.setIPositionListener(new VideoCoverPickIndicator.IPositionListener() {
            @Override
            public void onPositionChange(float current) {
                mCurrent = current;
                if (mListener != null) {
                    // Maps the frame offset linearly to milliseconds over the view's inner width
                    // minus one thumbnail; with a range of 842px, an offset of 421 gives half the
                    // duration.
                    long time = (long) (current * mDuration / (getWidth() - getPaddingLeft() - getPaddingRight() - mItemWidth));
                    mListener.onPickTime(time);
                }
            }
        });
    }

    public float getCurrent() {
        return mCurrent;
    }

    public void setItemHeight(int height) {
        // height is in dp. The strip is rebuilt with a 40dp margin, and a new adapter replaces the
        // old one, dropping any thumbnails already added.
        int offset = ScreenUtils.dpToPx(5);

        mItemHeight = ScreenUtils.dpToPx(height);
        mItemWidth = (ScreenUtils.getDefaultWidth() - ScreenUtils.dpToPx(40)) / mThumbnailCount;

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager manager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(manager);
        LayoutParams recyclerViewLayoutParams = (LayoutParams) recyclerView.getLayoutParams();
        recyclerViewLayoutParams.width = mItemWidth * mThumbnailCount + offset * 2;
        recyclerViewLayoutParams.height = mItemHeight;
        recyclerView.setLayoutParams(recyclerViewLayoutParams);

        mAdapter = new VideoCoverAdapter(mContext, mItemWidth, mItemHeight);
        recyclerView.setAdapter(mAdapter);

        VideoCoverPickIndicator indicator = (VideoCoverPickIndicator) findViewById(R.id.chooseBg);
        ViewGroup.LayoutParams lp = indicator.getLayoutParams();
        lp.width = mItemWidth * mThumbnailCount + offset * 2;
        lp.height = mItemHeight;

        indicator.setLayoutParams(lp);
        indicator.setIndicatorSize(mItemWidth, mItemHeight, offset);
    }


    public void setCurrent(float current) {
        // Forwards to the indicator, which does not redraw until invalidated.
        mCurrent = current;
        ((VideoCoverPickIndicator) findViewById(R.id.chooseBg)).setCurrent(current);
    }


    public void setVideoPath(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            retriever.release();
        } catch (Exception ignored) {
            // release() declares IOException from API 29; the duration is already read.
        }
        // METADATA_KEY_DURATION is in milliseconds; missing metadata gives 0, and every picked
        // time is then 0.
        mDuration = TextUtils.isEmpty(duration) ? 0 : Long.valueOf(duration).longValue();
        mFrameLoader = FrameLoaderFactory.create(path);
        // The loader is asked for mThumbnailCount frames at thumbnail size and reports them to
        // mFrameListener.
        mFrameLoader.setCount(mThumbnailCount);
        mFrameLoader.setImageSize(mItemWidth, mItemHeight);
        mFrameLoader.setFrameCallback(mFrameListener);
        mFrameLoader.start();
    }

    public void setPickTimeListener(PickTimeListener listener) {
        this.mListener = listener;
    }

    public void release() {
        // mFrameLoader is set only in setVideoPath, so this must come after it.
        mFrameLoader.cancel();
    }


    public interface PickTimeListener {
        void onPickTime(long time);
    }

    private static class FrameUpdateHandler extends Handler {
        /**
         * Weak reference so queued messages do not keep the picker alive; messages that arrive
         * after it is collected are dropped.
         */
        private final WeakReference<VideoCoverPicker> ref;

        FrameUpdateHandler(VideoCoverPicker picker) {
            this.ref = new WeakReference<>(picker);
        }

        @Override
        public void handleMessage(Message msg) {

            VideoCoverPicker activity = this.ref.get();
            if (activity != null &&
                    msg.what == VideoCoverPicker.MSG_SAVE_SUCCESS &&
                    activity.mAdapter != null) {
                VideoCropInfo info = ((VideoCropInfo) (msg.obj));
                activity.mAdapter.addItem(info);
            }
        }
    }

}
