/*
 * Shows the app's running uploads as a list of UGCVideoUploadItem rows that the view hides when no
 * row is left. init registers an upload observer with UploadManager and an init callback with
 * RecordUploadImpl. These callbacks add, redraw and remove rows from mDatas, the same list the
 * adapter reads. Finished and errored uploads, and a "continue" tap, are passed to an
 * UploadHeaderListener as a model built by UploadShareManager. Both registrations stay until
 * unregisterUploadObserver is called.
 */
package com.calbenor.android.ui.widgets.uploadheader;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ali.android.record.bean.DraftVideoInfo;
import com.ali.android.record.bridge.upload.bean.UploadBean;
import com.ali.android.record.bridge.upload.manager.UploadManager;
import com.ali.android.record.bridge.upload.inter.IUploadObserver;
import com.alibaba.vaka.video.R;
import com.calbenor.android.manager.UploadShareManager;
import com.calbenor.android.record.impl.RecordUploadImpl;
import com.calbenor.android.ui.widgets.item.UGCVideoUploadItem;
import com.calbenor.base.util.FP;
import com.calbenor.base.util.SharedPrefsUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UGCUploadingHeader extends LinearLayout implements RecordUploadImpl.RecordInitCallback {
    private Context mContext;
    private RecyclerView mListView;
    private UploadAdapter mAdpater;
    /**
     * The adapter holds this same list instance, so every change to it must be followed by a
     * notify call on mAdpater.
     */
    private List<UploadBean> mDatas;
    private UploadHeaderListener uploadHeaderListener;

    /**
     * Given to every row through the adapter: deleting an errored row only removes it from this
     * header, and a continue request is forwarded as a built model.
     */
    private UGCVideoUploadItem.OnUploadFinishDeleteListener mOnUploadFinishDeleteListener = new UGCVideoUploadItem.OnUploadFinishDeleteListener() {
        @Override
        public void onUpLoadErrorDelete(UploadBean bean) {
            removeUpload(bean);
        }

        @Override
        public void continueUpload(UploadBean bean) {
            if (uploadHeaderListener != null) {
                uploadHeaderListener.continueUpload(UploadShareManager.buildModel(bean));
            }
        }
    };

    private IUploadObserver mUploadObserver = new IUploadObserver() {
        @Override
        public void onStart(UploadBean uploadBean) {
            if (uploadBean != null) {
                addData(uploadBean);
                // The counter goes up on every start, including a restart of an uploadId that
                // addData only replaces.
                SharedPrefsUtils.putInt("key_video_nums", SharedPrefsUtils.getInt("key_video_nums", 0) + 1);
            }
        }

        @Override
        public void onProgress(UploadBean uploadBean) {
            // Progress and errors share updateUpload, while interruptions change nothing here.
            updateUpload(uploadBean, null);
        }

        @Override
        public void onInterrupted(UploadBean uploadBean) {
        }

        @Override
        public void onFinished(UploadBean uploadBean) {
            updateFinishedUpload(uploadBean);
        }

        @Override
        public void onError(UploadBean uploadBean, DraftVideoInfo draftVideoInfo) {
            updateUpload(uploadBean, draftVideoInfo);
        }

        @Override
        public void onDelete(final UploadBean uploadBean) {
            if (mListView != null) {
                // The removal is posted to the list's message queue so that it runs on the UI
                // thread, and it is skipped when the list view is null.
                mListView.post(() -> handleDelete(uploadBean));
            }
        }

        private void handleDelete(final UploadBean uploadBean) {
            removeUpload(uploadBean);
        }
    };

    /**
     * Detaches from both singletons that init registered with; until this runs they keep calling
     * back into this view.
     */
    public void unregisterUploadObserver() {
        RecordUploadImpl.getInstance().removeInitCallback(this);
        UploadManager.getInstance().removeObserver(mUploadObserver);
    }

    public UGCUploadingHeader(Context context) {
        super(context);
        mContext = context;
        mDatas = new ArrayList<>();
        // mDatas must exist before init, because init hands it to the adapter and loads it through
        // resume.
        init();
    }

    public UGCUploadingHeader(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mDatas = new ArrayList<>();
        init();
    }

    public UGCUploadingHeader(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        mDatas = new ArrayList<>();
        init();
    }

    private void init() {
        // Attaching to this layout makes the inflated children ours, so the findViewById below can
        // find the list.
        LayoutInflater.from(mContext).inflate(R.layout.ugc_video_uploading_header, this, true);
        UploadManager.getInstance().addObserver(mUploadObserver);
        RecordUploadImpl.getInstance().addInitCallback(this);
        mListView = findViewById(R.id.ugc_uploading_header_list);
        mListView.setLayoutManager(new LinearLayoutManager(mContext));
        mAdpater = new UploadAdapter(mContext, mDatas, mOnUploadFinishDeleteListener);
        mListView.setAdapter(mAdpater);
        // Loads the tasks UploadManager already has, so uploads started before this view existed
        // show up at once.
        resume();
    }

    public void setUploadHeaderListener(UploadHeaderListener uploadHeaderListener) {
        this.uploadHeaderListener = uploadHeaderListener;
    }

    /**
     * Fills the list only while it is empty, so later resume or initFinish calls never overwrite
     * live rows. datas must not be null. Beans with uploadStatus 2 are dropped; for example,
     * statuses [1, 2, 3] give two rows and a visible header.
     */
    public void setDatas(List<UploadBean> datas) {
        if (mDatas.size() > 0) {
            return;
        }
        List<UploadBean> list = new ArrayList<>();
        for (UploadBean bean : datas) {
            if (bean.uploadStatus != 2) {
                list.add(bean);
            }
        }
        mDatas.clear();
        mDatas.addAll(list);
        if (mDatas.isEmpty()) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
        }
        mAdpater.notifyDataSetChanged();
    }

    public void resume() {
        setDatas(UploadManager.getInstance().getUploadTasks());
    }

    /**
     * Removes every row with the same uploadId and then appends the bean, so a restarted upload
     * moves to the bottom instead of being listed twice.
     */
    public void addData(UploadBean data) {
        Iterator<UploadBean> iterator = mDatas.iterator();
        while (iterator.hasNext()) {
            UploadBean next = iterator.next();
            if (next.uploadId == data.uploadId) {
                iterator.remove();
            }
        }
        mDatas.add(data);
        if (mDatas.isEmpty()) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
        }
        mAdpater.notifyDataSetChanged();
    }

    /**
     * Only the attached child views are asked to render the bean, and the loop stops at the first
     * item whose renderView returns true. mDatas is left unchanged, so an off-screen row shows its
     * old bound state until it is rebound.
     */
    public void updateUpload(UploadBean bean, DraftVideoInfo info) {
        boolean hasBreak = false;
        for (int i = 0; i < mListView.getChildCount(); i++) {
            View childAt = mListView.getChildAt(i);
            if (childAt != null && childAt instanceof UGCVideoUploadItem) {
                hasBreak = ((UGCVideoUploadItem) childAt).renderView(bean, info);
                if (hasBreak) {
                    break;
                }
            }
        }
        // The error callback fires for status 3 whether or not any visible row matched the bean.
        if (bean.uploadStatus == 3 && uploadHeaderListener != null) {
            uploadHeaderListener.uploadError(UploadShareManager.buildModel(bean));
        }
    }

    public void updateFinishedUpload(final UploadBean bean) {
        boolean hasBreak = false;
        for (int i = 0; i < mListView.getChildCount(); i++) {
            View childAt = mListView.getChildAt(i);
            if (childAt != null && childAt instanceof UGCVideoUploadItem) {
                hasBreak = ((UGCVideoUploadItem) childAt).renderView(bean, null);
                if (hasBreak) {
                    break;
                }
            }
        }
        // After 2400 ms the row is removed first and uploadFinish is called after it; any other
        // status only redraws the row.
        if (bean.uploadStatus == 2) {
            // Keep the finished item on screen briefly before removing it
            mListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeUpload(bean);
                    if (uploadHeaderListener != null) {
                        uploadHeaderListener.uploadFinish(UploadShareManager.buildModel(bean));
                    }
                }
            }, 2400);
        }
    }

    /**
     * Removes the first row with a matching uploadId and animates just that position. The header
     * is hidden once the list is empty, even when nothing matched; it becomes visible again only
     * through addData or setDatas.
     */
    public void removeUpload(final UploadBean bean) {
        int position = -1;
        for (int i = 0; i < mDatas.size(); i++) {
            if (bean.uploadId == mDatas.get(i).uploadId) {
                position = i;
                break;
            }
        }
        if (position >= 0) {
            mDatas.remove(position);
            mAdpater.notifyItemRemoved(position);
        }
        if (mDatas.isEmpty()) {
            setVisibility(View.GONE);
        }
    }

    /**
     * Empty or null lists are ignored so they cannot hide the header; a non-empty list still loads
     * only if no rows exist yet.
     */
    @Override
    public void initFinish(List<UploadBean> list) {
        if (!FP.isEmpty(list)) {
            setDatas(list);
        }
    }

    private static class UploadAdapter extends RecyclerView.Adapter<UploadAdapter.UploadViewHolder> {
        private List<UploadBean> datas;
        private Context context;
        private UGCVideoUploadItem.OnUploadFinishDeleteListener listener;

        public UploadAdapter(Context context, List<UploadBean> datas,
                             UGCVideoUploadItem.OnUploadFinishDeleteListener listener) {
            this.datas = datas;
            this.context = context;
            this.listener = listener;
        }

        @Override
        public void onViewRecycled(UploadViewHolder holder) {
            super.onViewRecycled(holder);
        }

        @Override
        public UploadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows are built in code rather than inflated, so each holder wraps a fresh
            // UGCVideoUploadItem.
            UGCVideoUploadItem view = new UGCVideoUploadItem(context);
            return new UploadViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final UploadViewHolder holder, int position) {
            UploadBean bean = datas.get(position);
            // Full bind with the row position and the shared delete/continue listener; the
            // observer paths above use the two-argument renderView instead.
            holder.item.renderView(bean, position, listener, true, null);
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows.
            return datas == null ? 0 : datas.size();
        }

        /**
         * Keeps the typed item so binding needs no cast.
         */
        class UploadViewHolder extends RecyclerView.ViewHolder {
            UGCVideoUploadItem item;

            UploadViewHolder(UGCVideoUploadItem itemView) {
                super(itemView);
                item = itemView;
            }
        }
    }
}
