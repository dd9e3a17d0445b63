/*
 * Shows a list of hashtag suggestions fetched from the server and passes a tapped one to a
 * HashTagListener. showSuggest queries the suggestion endpoint with the typed keyword. An empty
 * keyword goes to showRecommend, which reuses cached recommendations or fetches them with an empty
 * keyword and caches a non-empty result. Every request takes a new mSuggestRequestSeq number, and
 * only the latest may bind its result to the adapter and tell the caller's callback whether
 * anything was found. The footer methods add a blank footer sized from a bottom offset, or
 * collapse it.
 */
package com.ali.android.record.ui.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ali.android.R;
import com.calbenor.base.model.video.UGCVideoTag;
import com.calbenor.base.network.ServerUrls;
import com.calbenor.base.network.apimodel.base.BaseListDataApiModel;
import com.calbenor.base.network.base.HttpRequester;
import com.calbenor.base.network.base.common.MGHttpCallback;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.FP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HashTagSuggestLayout extends RelativeLayout implements View.OnClickListener {

    private ListView mListView;
    private SuggestionAdapter mAdapter;
    /**
     * Cached recommendations for the empty keyword; they are replaced only by a non-empty response
     * and never cleared here.
     */
    private List<UGCVideoTag> mRecommendDatas = new ArrayList<>();
    private HashTagListener mHashTagListener;
    /**
     * Created once and afterwards resized rather than removed.
     */
    private View mFooterView;
    // Incremented for every new suggestion request; responses to older requests are not shown.
    private int mSuggestRequestSeq;

    public HashTagSuggestLayout(Context context) {
        super(context);
    }

    public HashTagSuggestLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public HashTagSuggestLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mListView = (ListView) findViewById(R.id.lv_content);
        if (mListView != null) {
            mListView.setDivider(null);
            mAdapter = new SuggestionAdapter(getContext());
            mAdapter.setClickListener(this);
            mListView.setAdapter(mAdapter);
        }
    }

    @Override
    public void onClick(View v) {
        // The adapter stores each row's tag under R.id.hashtag, apart from the ViewHolder kept as
        // the row's plain tag.
        Object param = v.getTag(R.id.hashtag);
        if (param instanceof UGCVideoTag) {
            UGCVideoTag ugcVideoTag = (UGCVideoTag) param;
            if(mHashTagListener != null){
                mHashTagListener.onTagSelected(v,ugcVideoTag);
            }
        }
    }

    /**
     * Does nothing for a zero or negative offset. The footer height is 75% of the offset, so 400
     * px gives 300 px.
     */
    public void showFooterViewIfNeed(int bottomOffset) {
        if (bottomOffset <= 0) {
            return;
        }

        // The first call adds the footer; later calls only restore a collapsed footer and do not
        // resize a visible one to a new offset.
        if (mListView.getFooterViewsCount() == 0) {
            if (mFooterView == null) {
                View footer = new View(getContext());
                AbsListView.LayoutParams layoutParam = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, (int) (bottomOffset * 0.75f));
                footer.setLayoutParams(layoutParam);
                mFooterView = footer;
            }
            mListView.addFooterView(mFooterView);
        } else {
            if (mFooterView != null && mFooterView.getHeight() <= 0) {
                mFooterView.getLayoutParams().height = (int) (bottomOffset * 0.75f);
                mFooterView.requestLayout();
            }
        }
    }

    public void hideFooterViewIfNeed() {
        if (mListView.getFooterViewsCount() > 0) {
            // Collapses the footer to height 0 instead of removing it, so showFooterViewIfNeed can
            // bring it back by resizing.
            if (mFooterView != null && mFooterView.getHeight() != 0) {
                mFooterView.getLayoutParams().height = 0;
                mFooterView.requestLayout();
            }
        }
    }

    public void showSuggest(String tagName, Callback<Boolean> callback) {
        if (TextUtils.isEmpty(tagName)) {
            showRecommend(callback);
        } else {
            // The number is taken before the request, so any later showSuggest or showRecommend
            // call makes this response stale.
            final int requestSeq = ++mSuggestRequestSeq;
            requestData(tagName, new Callback<List<UGCVideoTag>>() {
                @Override
                public void callback(List<UGCVideoTag> result) {
                    // The response may arrive later; it is dropped when ActivityUtils.isAlive
                    // reports false for this view or a newer request has been made.
                    if (!ActivityUtils.isAlive(HashTagSuggestLayout.this) || requestSeq != mSuggestRequestSeq) {
                        return;
                    }
                    // A failed request yields null, which clears the list, and the callback then
                    // gets false.
                    mAdapter.bindData(result);
                    if (callback != null) {
                        callback.callback(!FP.isEmpty(result));
                    }
                }
            });
        }
    }

    public void showRecommend(Callback<Boolean> callback) {
        // Incremented even on the cached path, so any keyword request still in flight is dropped
        // when it returns.
        final int requestSeq = ++mSuggestRequestSeq;

        // Cached data is bound at once and reports true synchronously.
        if (!FP.isEmpty(mRecommendDatas)) {
            mAdapter.bindData(mRecommendDatas);
            if (callback != null) {
                callback.callback(true);
            }
        } else {
            requestData(null, new Callback<List<UGCVideoTag>>() {
                @Override
                public void callback(List<UGCVideoTag> result) {
                    if (!ActivityUtils.isAlive(HashTagSuggestLayout.this)) {
                        return;
                    }

                    // The cache is filled before the staleness check, so a recommendation fetch
                    // overtaken by newer typing still serves the next empty keyword.
                    if (!FP.isEmpty(result)) {
                        mRecommendDatas.clear();
                        mRecommendDatas.addAll(result);
                    }
                    if (requestSeq != mSuggestRequestSeq) {
                        return;
                    }

                    mAdapter.bindData(result);
                    if (callback != null) {
                        callback.callback(!FP.isEmpty(result));
                    }
                }
            });
        }


    }

    private void requestData(String tagName, final Callback<List<UGCVideoTag>> callback) {
        String url = ServerUrls.getUrl("/gateway/hashtag/v1/sugg");
        Map<String, String> params = new HashMap<>();
        // Always asks for page 1 with at most 10 items.
        params.put("pageId", String.valueOf(1));   //列表页数
        params.put("pageSize", String.valueOf(10));   //每页显示的条数
        // A null keyword is sent as an empty string.
        params.put("keyWord", tagName == null? "":tagName);
        HttpRequester.getInstance().request(1, url, params,
                new MGHttpCallback<BaseListDataApiModel<UGCVideoTag>>() {
                    @Override
                    public void onResponseFail(Throwable throwable) {
                        if (callback != null) {
                            // A failure is reported as a null list, the same as an unsuccessful
                            // response.
                            callback.callback(null);
                        }
                    }

                    @Override
                    public void handleResponse(BaseListDataApiModel<UGCVideoTag> response) {
                        deliverResult(response);
                    }

                    public void deliverResult(BaseListDataApiModel<UGCVideoTag> response) {
                        // Null when there is no response or isSuccessful reports false.
                        List<UGCVideoTag> model = response != null && response.isSuccessful() ? response.getData() : null;
                        if (callback != null) {
                            callback.callback(model);
                        }
                    }
                });
    }


    public void setHashTagListener(HashTagListener mHashTagListener) {
        this.mHashTagListener = mHashTagListener;
    }

    public interface HashTagListener {
        void onTagSelected(View v, UGCVideoTag tag);
    }

    // 适配器
    static class SuggestionAdapter extends BaseAdapter {
        List<UGCVideoTag> dataList = new ArrayList<>();
        Context context;
        View.OnClickListener clickListener;

        SuggestionAdapter(Context context) {
            this.context = context;
        }

        void setClickListener(View.OnClickListener clickListener) {
            this.clickListener = clickListener;
        }

        /**
         * Null and empty input both clear the rows, and notifyDataSetChanged runs in every case.
         */
        void bindData(List<UGCVideoTag> list) {
            if (!FP.isEmpty(list)) {
                dataList.clear();
                dataList.addAll(list);
            } else {
                dataList.clear();
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return FP.isEmpty(dataList) ? 0 : dataList.size();
        }

        @Override
        public Object getItem(int position) {
            return FP.isEmpty(dataList) ? null : dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View targetView = null;
            // Rows are recycled through a ViewHolder kept as the view's plain tag, so reused rows
            // skip findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                targetView = LayoutInflater.from(context).inflate(R.layout.hashtag_suggest_item_layout, parent, false);
                holder.tagView = (TextView) targetView.findViewById(R.id.tv_tag);
                holder.countView = (TextView) targetView.findViewById(R.id.tv_count);
                targetView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                targetView = convertView;
            }

            UGCVideoTag tag = dataList.get(position);
            String tagName = tag.getOriHashTag();
            String useCounter = context.getString(R.string.hashtag_suggest_video_count, tag.videos_total);

            holder.tagView.setText(tagName);
            holder.countView.setText(useCounter);

            // The click listener and the data tag are reset on every bind, so a recycled row
            // always reports the tag it currently shows.
            targetView.setOnClickListener(clickListener);
            targetView.setTag(R.id.hashtag, tag);

            return targetView;
        }

        class ViewHolder {
            TextView tagView;
            TextView countView;
        }
    }

    /**
     * One-method result callback, used both for raw request results and for reporting to callers.
     */
    public interface Callback<T> {
        void callback(T result);
    }
}
