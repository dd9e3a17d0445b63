/*
 * Drives a slide-in sticker picker panel. When the panel is shown with no list loaded, it fetches
 * the online paster catalogue through RecordBridge. It keeps each entry's cached local folder when
 * that folder still holds at least two entries, then fills a GridView from the shared pasterList.
 * Each cell keeps its download state in its name view's tag. Tapping a downloaded cell reports it
 * to the PasterBoardListener and dismisses; tapping an undownloaded one starts PasterDownloader.
 * The adapterReady and fetching flags stop show() and retry taps from rebuilding the grid or
 * starting parallel requests.
 */
package com.ali.android.record.ui.widget;

import android.animation.Animator;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ali.android.R;
import com.ali.android.record.bean.PasterInfo;
import com.ali.android.record.bean.PasterResponse;
import com.ali.android.record.bean.bubble.PopupSlideAnimator;
import com.ali.android.record.bridge.RecordBridge;
import com.ali.android.record.bridge.callback.RecordPasterCallback;
import com.ali.android.record.listener.PopupAnimationListener;
import com.ali.android.record.manager.PasterDownloader;
import com.calbenor.base.language.LanguageManager;
import com.calbenor.base.util.FileUtil;
import com.calbenor.base.util.image.ImageBinder;
import com.calbenor.base.widget.loading.LoadingView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PasterBoard {
    private View rootView;
    private Context context;
    private LayoutInflater inflater;

    private View spaceView;
    private View errorView;
    private LoadingView loadingView;
    private GridView gridView;
    private String source;

    /**
     * Filled only by a successful fetch and never cleared here; an empty list is what makes
     * updateContent show the loader and fetch.
     */
    private List<PasterInfo> pasterList = new ArrayList<>();
    private PasterBoardListener listener;
    /**
     * True once an adapter has been attached; show() rebuilds content only while this is false.
     */
    private boolean adapterReady;
    /**
     * Held true for the life of one request, so repeated updateContent calls during that time do
     * not start a second fetch.
     */
    private boolean fetching;
    /**
     * Created lazily by whichever of show() or dismiss() runs first, and reused afterwards.
     */
    private PopupSlideAnimator bubble;

    public interface PasterBoardListener {
        /**
         * index is the grid position plus one, so the first sticker is reported as 1; path is the
         * sticker's local folder.
         */
        void onPasterSelected(int index, String path, String name);

        /**
         * Fired when the hide animation starts, not when the panel becomes GONE.
         */
        void onDismiss();
    }

    public void setListener(PasterBoardListener listener) {
        this.listener = listener;
    }

    /**
     * Views are looked up right away, so rootView must already contain every id used in initViews
     * and the adapter.
     */
    public PasterBoard(Context context, View rootView) {
        this.context = context;
        this.rootView = rootView;
        initViews();
    }

    public void setSource(String source) {
        this.source = source;
    }

    private void fetchOnlinePasters() {
        if (fetching) {
            return;
        }
        fetching = true;
        RecordBridge.getInstance().getPaster().getOnlinePaster(new RecordPasterCallback() {
            @Override
            public void onSuccess(PasterResponse response) {
                fetching = false;
                if (response != null) {
                    // Each paster is appended whether or not a cache entry was found; only
                    // localPath is taken from the cached copy.
                    for (int i = 0; i < response.data.size(); i++) {
                        PasterInfo paster = response.data.get(i);
                        Object object = FileUtil.readObject(context, FileUtil.getCacheFileName(paster.url));
                        if (object != null && object instanceof PasterInfo) {
                            PasterInfo pasterInfo = (PasterInfo) object;
                            if (!TextUtils.isEmpty(pasterInfo.localPath)) {
                                // A cached folder counts as downloaded only if it exists and lists
                                // at least two entries; a folder holding a single file is ignored,
                                // and that paster shows its download icon.
                                if (new File(pasterInfo.localPath).exists()
                                        && new File(pasterInfo.localPath).listFiles().length >= 2) {
                                    paster.localPath = pasterInfo.localPath;
                                }
                            }
                        }
                        pasterList.add(paster);
                    }
                    // The list now has items, so updateContent takes its non-empty branch and
                    // attaches a fresh adapter.
                    updateContent();
                }
            }

            @Override
            public void onFailure() {
                // pasterList stays empty, so a tap on the error view goes back through
                // updateContent and fetches again.
                fetching = false;
                gridView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
            }
        });
    }

    private void initViews() {
        inflater = LayoutInflater.from(context);
        View pasterDown = rootView.findViewById(R.id.ugc_edit_paster_down);
        errorView = rootView.findViewById(R.id.err_tis);
        loadingView = (LoadingView) rootView.findViewById(R.id.loadingProgressBar);
        gridView = (GridView) rootView.findViewById(R.id.ugc_edit_paster_list);

        // The close button and the blank space view both route to dismiss(), so the listener hears
        // about either one.
        pasterDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateContent();
            }
        });
        spaceView = rootView.findViewById(R.id.viewSpace);
        spaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    /**
     * Chooses between the loading state and the grid state based only on whether pasterList has
     * items, and it marks adapterReady to match.
     */
    private void updateContent() {
        if (pasterList == null || pasterList.isEmpty()) {
            gridView.setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            fetchOnlinePasters();
            adapterReady = false;
        } else {
            gridView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);
            PasterGridAdapter pasterGridAdapter = new PasterGridAdapter();
            gridView.setAdapter(pasterGridAdapter);
            adapterReady = true;
        }
    }

    public boolean isShowing() {
        // Reads rootView visibility, which dismiss() sets to GONE only when the hide animation
        // ends.
        return rootView.getVisibility() == View.VISIBLE;
    }

    public void show() {
        if (bubble == null) {
            bubble = new PopupSlideAnimator(rootView);
        }
        bubble.show();
        // Builds the grid on first show, or retries the fetch if an earlier attempt left the list
        // empty.
        if (!adapterReady) {
            updateContent();
        }
    }

    public void dismiss() {
        if (bubble == null) {
            bubble = new PopupSlideAnimator(rootView);
        }
        bubble.hide(new PopupAnimationListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (listener != null) {
                    listener.onDismiss();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Hiding the root view here is what makes isShowing() return false afterwards.
                rootView.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Cached in each cell's tag so recycled cells skip the findViewById lookups.
     */
    public class PasterViewHolder {
        public ImageView downloadIcon;
        public ImageView previewImage;
        public ProgressBar loadingBar;
        public TextView nameText;
    }

    private class PasterGridAdapter extends BaseAdapter {

        public PasterGridAdapter() {
        }

        @Override
        public int getCount() {
            return pasterList.size();
        }

        @Override
        public Object getItem(int position) {
            return pasterList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PasterViewHolder holder;
            View view = convertView;
            if (view == null) {
                // Inflated without a parent; the same holder is later read back from the view's
                // tag, which the click handler relies on.
                view = inflater.inflate(R.layout.ugc_paster_item, null);
                holder = new PasterViewHolder();
                holder.downloadIcon = (ImageView) view.findViewById(R.id.ugc_paster_download);
                holder.previewImage = (ImageView) view.findViewById(R.id.ugc_paster_img);
                holder.loadingBar = (ProgressBar) view.findViewById(R.id.ugc_paster_loading);
                holder.nameText = (TextView) view.findViewById(R.id.ugc_paster_name);
                view.setTag(holder);
            } else {
                holder = (PasterViewHolder) view.getTag();
            }

            final PasterInfo info = pasterList.get(position);
            if (LanguageManager.getInstance().isArabic()) {
                holder.nameText.setText(info.arabic);
            } else {
                holder.nameText.setText(info.name);
            }
            ImageBinder.loadWithResPlaceholder(holder.previewImage, info.preview, R.drawable.none);

            // Name tag holds the download state: 2 = downloaded, 1 = downloading, null/0 = not downloaded
            if (!TextUtils.isEmpty(info.localPath)) {
                // Only this branch writes the tag, so a recycled cell can keep a state from an
                // earlier paster; the click handler checks that state against the download icon.
                holder.nameText.setTag(2);
                holder.loadingBar.setVisibility(View.GONE);
                holder.downloadIcon.setVisibility(View.GONE);
            } else {
                holder.loadingBar.setVisibility(View.GONE);
                holder.downloadIcon.setVisibility(View.VISIBLE);
            }

            // The listener captures info and position for this binding; each rebind replaces it.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object object = v.getTag();
                    if (object == null || !(object instanceof PasterViewHolder)) {
                        return;
                    }
                    final PasterViewHolder holder = (PasterViewHolder) object;
                    Object mDownloadStatusTag = holder.nameText.getTag();

                    // An icon still showing with no localPath means this paster is not downloaded,
                    // so any leftover tag is treated as null.
                    if (holder.downloadIcon.getVisibility() == View.VISIBLE && TextUtils.isEmpty(info.localPath)) {
                        mDownloadStatusTag = null;
                    }
                    // Selection needs state 2 and a localPath that still exists on disk; tapping
                    // grid position 0 reports index 1.
                    if (mDownloadStatusTag != null && mDownloadStatusTag.equals(2)
                            && !TextUtils.isEmpty(info.localPath) && new File(info.localPath).exists()) {
                        listener.onPasterSelected(position + 1, info.localPath, info.name);
                        dismiss();
                        RecordBridge.getInstance().getLog().recEditEmotionAction("select", source);
                        return;
                    }
                    // State 1 (downloading) matches neither branch, so taps during a download do
                    // nothing.
                    if (mDownloadStatusTag == null || mDownloadStatusTag.equals(0)) {
                        holder.nameText.setTag(1);
                        holder.loadingBar.setVisibility(View.VISIBLE);
                        holder.downloadIcon.setVisibility(View.GONE);
                        // The downloader is given both the paster info and this cell's holder.
                        new PasterDownloader(context, info, holder).download();
                        RecordBridge.getInstance().getLog().recEditEmotionAction("download", source);
                    }
                }
            });

            return view;
        }
    }

}
