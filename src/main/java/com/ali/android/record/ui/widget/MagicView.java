/*
 * Shows a sliding panel that lists MagicInfo items in a grid and reports the user's choice to a
 * MagicViewCallback. showData refills the list the adapter was given, and switchViewStatus decides
 * whether the loading view, the error text or the grid is visible. A tap on an item goes to
 * onItemClick: the item at position 0 and already downloaded items are selected at once, and items
 * with status NONE are passed to MagicFileDownloader, whose reports come back through
 * handleDownloadStateChanged. updateMagicInfo clears the flag on the previous item, sets it on the
 * new one and records it in mLastMagicInfo. Tapping the error text asks the IRequestLoader to load
 * again.
 */
package com.ali.android.record.ui.widget;

import android.animation.Animator;
import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ali.android.R;
import com.ali.android.record.bean.MagicInfo;
import com.ali.android.record.bean.bubble.PopupSlideAnimator;
import com.ali.android.record.listener.PopupAnimationListener;
import com.ali.android.record.magic.MagicFileDownloader;
import com.ali.android.record.ui.adapter.MagicViewAdapter;
import com.calbenor.base.common.LoadingStatus;
import com.calbenor.base.util.FP;
import com.calbenor.base.widget.loading.LoadingView;

import java.util.ArrayList;
import java.util.List;

public class MagicView extends LinearLayout implements MagicViewAdapter.MagicItemClickListener {

    private View mViewSpace;
    private RecyclerView mRecyclerView;
    private LoadingView mLvLoading;
    private TextView mTvError;

    /**
     * showData refills this same instance rather than assigning a new list; it is the instance
     * passed to the adapter in initView.
     */
    private List<MagicInfo> mMagicList = new ArrayList();
    private MagicViewAdapter mAdapter;

    /**
     * Item selected most recently, compared by reference in onItemClick; updateMagicInfo clears
     * its flag when another item is chosen.
     */
    private MagicInfo mLastMagicInfo;
    private MagicViewCallback mMagicViewCallback;
    private PopupSlideAnimator mPopupBoardAnimation;
    /**
     * Null means tapping the error text does nothing.
     */
    private IRequestLoader mRequestLoader;

    public MagicView(Context context) {
        this(context, null);
    }


    public MagicView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MagicView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // initView must run first, because initListener attaches listeners to the views that
        // initView looks up.
        initView();
        initListener();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_record_magic, this, true);

        mViewSpace = findViewById(R.id.record_magic_view_space);
        mRecyclerView = (RecyclerView) findViewById(R.id.rv_magics);
        mLvLoading = (LoadingView) findViewById(R.id.lv_loading);
        mTvError = (TextView) findViewById(R.id.tv_error);


        // Four columns, so items at positions 0 to 3 fill the first row.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));

        mAdapter = new MagicViewAdapter();
        mAdapter.setMagicInfos(mMagicList);
        mAdapter.setItemClickListener(this);
        mRecyclerView.setAdapter(mAdapter);
    }

    private void initListener() {

        mViewSpace.setOnClickListener((v)-> hideMagicView());
        mTvError.setOnClickListener((v)-> {
            if (mRequestLoader != null) {
                mRequestLoader.request();
            }
        });
    }

    /**
     * May stay null; every call site checks before invoking it.
     */
    public void setMagicViewCallback(MagicViewCallback magicViewCallback) {
        mMagicViewCallback = magicViewCallback;
    }

    public interface MagicViewCallback {
        void onShown();
        void onHidden();
        void onSelected(MagicInfo magicInfo);
    }


    /**
     *
     * @param magicInfo used for magic previous selected
     */
    public void setLastMagicInfo(MagicInfo magicInfo) {
        mLastMagicInfo = magicInfo;
    }

    public void showMagicView() {

        // Created lazily and reused; hideMagicView does the same, so hiding before any show also
        // works.
        if (mPopupBoardAnimation == null) {
            mPopupBoardAnimation = new PopupSlideAnimator(this);
        }

        mPopupBoardAnimation.setDuration(300);
        mPopupBoardAnimation.show();

        // onShown fires as soon as the show animation starts, not when it ends.
        if (mMagicViewCallback != null) {
            mMagicViewCallback.onShown();
        }

    }

    public void hideMagicView() {

        if (mPopupBoardAnimation == null) {
            mPopupBoardAnimation = new PopupSlideAnimator(this);
        }

        mPopupBoardAnimation.hide(new PopupAnimationListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // onHidden fires at the start of the slide-out, before the view becomes GONE in
                // onAnimationEnd.
                if (mMagicViewCallback != null) {
                    mMagicViewCallback.onHidden();
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // 动画结束后隐藏此 view
                if (getVisibility() == VISIBLE) {
                    setVisibility(GONE);
                }
            }
        });
    }

    /**
     * Stays true until showData accepts a non-empty list, because showData ignores null and empty
     * input.
     */
    public boolean isDataEmpty() {
        return FP.isEmpty(mMagicList);
    }

    public void showData(List<MagicInfo> magicList) {

        // Null or empty input keeps the previous items, so the grid cannot be cleared through this
        // method.
        if (magicList == null || magicList.isEmpty()) {
            return;
        }

        mMagicList.clear();
        mMagicList.addAll(magicList);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(MagicInfo magicInfo) {

        if (magicInfo == null) {
            return;
        }

        // Ignores taps on the item that is already chosen, so onSelected is not sent twice for the
        // same item.
        if (magicInfo.selected || mLastMagicInfo == magicInfo) {
            return;
        }

        // 第一项直接选择，并调用回调方法
        if (magicInfo.position == 0) {
            updateMagicInfo(mLastMagicInfo, magicInfo);

            if (mMagicViewCallback != null) {
                mMagicViewCallback.onSelected(magicInfo);
            }

            return;
        }

        // 需要特效文件，先判断特效文件是否已经下载
        if (magicInfo.status == MagicInfo.Status.NONE) {
            // The download callback ignores its first argument and reads the status from the
            // returned MagicInfo; any status other than NONE or DOWNLOADED, such as DOWNLOADING,
            // makes the tap do nothing, so repeated taps do not start another download.
            MagicFileDownloader.download(magicInfo, (status, magicInfo1) -> handleDownloadStateChanged(magicInfo1));
        } else if (magicInfo.status == MagicInfo.Status.DOWNLOADED) {
            // 如果已下载 直接回调选择事件
            updateMagicInfo(mLastMagicInfo, magicInfo);

            if (mMagicViewCallback != null) {
                mMagicViewCallback.onSelected(magicInfo);
            }
        }

    }


    /**
     * DOWNLOADING redraws only that cell; DOWNLOADED selects the item and sends onSelected; every
     * other status is ignored. A finished download selects its item even if another item was
     * chosen while it was downloading.
     */
    private void handleDownloadStateChanged(MagicInfo magicInfo) {

        if (magicInfo == null) {
            return;
        }

        switch (magicInfo.status) {
            case DOWNLOADING:
                if (mAdapter != null) {
                    mAdapter.notifyItemChanged(magicInfo.position);
                }
                break;
            case DOWNLOADED:
                // 已经下载完成 直接回调选择事件
                updateMagicInfo(mLastMagicInfo, magicInfo);

                if (mMagicViewCallback != null) {
                    mMagicViewCallback.onSelected(magicInfo);
                }
                break;
            default:
                break;
        }
    }

    /**
     * currentMagic must be non-null. Cells are redrawn by MagicInfo.position, so each position
     * must match its adapter index; with the last item at 2 and the new one at 5, cells 2 and 5
     * are redrawn.
     */
    private void updateMagicInfo(MagicInfo lastMagic, MagicInfo currentMagic) {

        if (lastMagic != null) {
            lastMagic.selected = false;
            mAdapter.notifyItemChanged(lastMagic.position);
        }

        currentMagic.selected = true;
        mAdapter.notifyItemChanged(currentMagic.position);
        mLastMagicInfo = currentMagic;
    }

    public void switchViewStatus(LoadingStatus status) {

        // Each of the four handled statuses leaves exactly one of the three views visible; any
        // other status leaves visibility unchanged. FAILED and NO_CONTENT share the error text and
        // differ only in its wording, and both can be tapped to retry.
        if (status == LoadingStatus.SUCCESS) {
            mLvLoading.setVisibility(GONE);
            mTvError.setVisibility(GONE);
            mRecyclerView.setVisibility(VISIBLE);
        } else if (status == LoadingStatus.FAILED) {
            mLvLoading.setVisibility(GONE);
            mTvError.setVisibility(VISIBLE);
            mRecyclerView.setVisibility(GONE);
            mTvError.setText(R.string.ugc_retry_tips);
        } else if (status == LoadingStatus.LOADING) {
            mLvLoading.setVisibility(VISIBLE);
            mTvError.setVisibility(GONE);
            mRecyclerView.setVisibility(GONE);
        } else if (status == LoadingStatus.NO_CONTENT) {
            mLvLoading.setVisibility(GONE);
            mTvError.setVisibility(VISIBLE);
            mRecyclerView.setVisibility(GONE);
            mTvError.setText(R.string.g_data_error);
        }
    }

    /**
     * Only delegates to switchViewStatus.
     */
    public void showView(LoadingStatus loadingStatus) {

        switchViewStatus(loadingStatus);
    }

    public interface IRequestLoader {
        void request();
    }

    public void setRequestLoader(IRequestLoader reqLoader) {
        mRequestLoader = reqLoader;
    }
}
