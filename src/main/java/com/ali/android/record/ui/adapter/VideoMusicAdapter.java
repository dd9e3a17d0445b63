/*
 * Binds a list of MusicInfo rows, plus one trailing loading row, into a RecyclerView and drives
 * playback and favoriting from row taps. Which row plays is held in playingPosition; tap handlers
 * change it and call notifyDataSetChanged, and onBindViewHolder redraws the playing row from it.
 * In favorites mode a tap first starts a download through MusicDownloadViewModel, whose progress
 * and status observers update the row and report the music through OnMusicSeek; otherwise the tap
 * reports it directly. Favorite toggles share one controller per music id, run their request
 * inside a guest-login action's callback through BGMFavoritesViewModel, and their results come
 * back through a LiveData observer.
 */
package com.ali.android.record.ui.adapter;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import com.ali.android.R;
import com.ali.android.record.analytics.MusicLogInfo;
import com.ali.android.record.bean.MusicInfo;
import com.ali.android.record.bridge.RecordBridge;
import com.ali.android.record.bridge.inter.LoginCallbackAdapter;
import com.ali.android.record.music.MusicDownloadViewModel;
import com.ali.android.record.music.favorites.BGMFavoritesViewModel;
import com.ali.android.record.music.favorites.BGMFavoritesViewModel.FavoriteResult;
import com.ali.android.record.music.favorites.FavoriteToast;
import com.ali.android.record.ui.fragment.VideoMusicFragment;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.calbenor.base.analytics.BaseLogInfo;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.expose.ExposeInfo;
import com.calbenor.base.expose.ExposeLinearLayout;
import com.calbenor.base.task.FrequencyTaskController;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.ToastUtils;
import com.calbenor.base.util.ViewUtils;
import com.calbenor.base.util.image.ImageLoader;
import com.calbenor.base.util.log.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VideoMusicAdapter extends RecyclerView.Adapter {
    public static final String TAG = VideoMusicAdapter.class.getSimpleName();

    /**
     * Callbacks to the host for playback. The result of onPauseOrResume picks the row icon: true
     * shows the pause icon that marks a playing row, false shows the play icon. onAddMusic
     * receives the row position plus one.
     */
    public interface OnMusicSeek {
        void onSelectMusic(MusicInfo musicInfo, int pos);

        void onAddMusic(MusicInfo musicInfo, int pos);

        void onSeekStop(MusicInfo musicInfo, int pos, long positionMs);

        boolean onPauseOrResume(MusicInfo musicInfo);

        void onPause();
    }


    private VideoMusicFragment fragment;
    private Context context;
    private int tabType;
    /**
     * When set, showPlaying smooth-scrolls to the playing row if it is the last music entry.
     */
    private boolean autoScroll;
    /**
     * Switches behaviour throughout: favorites mode downloads before playing, shows the title,
     * favorite switcher and optional more button, and passes posters to Glide as given; otherwise
     * display_name is shown, taps play directly, and posters are read as local file paths.
     */
    private boolean favoritesMode;
    private List<MusicInfo> musicList;


    /**
     * Adapter position of the playing row, or -1 when nothing plays. Adapter positions equal
     * musicList indices, since only the loading row follows them, so this also indexes musicList.
     */
    private int playingPosition = -1;
    private OnMusicSeek onMusicSeek;
    /**
     * Set by the loading-row holder's constructor; it stays null until that row is first created,
     * so showLoading and hideLoading do nothing before then.
     */
    private View loadingView;

    private MusicDownloadViewModel downloadViewModel;
    /**
     * Both download observers are created lazily in startPlay and removed in stopPlay; a non-null
     * value means that observer is registered.
     */
    private Observer<Integer> downloadProgressObserver;
    private Observer<Integer> downloadStateObserver;
    /**
     * updateFavoriteIcon, onDownloadProgress and showPlaying look rows up through this, so
     * setRecyclerView has to be called before they run.
     */
    private RecyclerView recyclerView;

    private boolean showMoreButton;
    private BaseLogInfo logInfo;
    private BGMFavoritesViewModel favoritesViewModel;
    private Observer<FavoriteResult> favoritesObserver;
    /**
     * One controller per music id, created on the first favorite tap for that music and removed
     * when a non-zero favorite result for it arrives.
     */
    private SparseArray<FrequencyTaskController> taskControllers = new SparseArray<>();

    public VideoMusicAdapter(Context context, VideoMusicFragment fragment, int tabType, boolean autoScroll,
                            boolean favoritesMode, boolean showMoreButton, BaseLogInfo logInfo) {
        this.context = context;
        this.fragment = fragment;
        this.tabType = tabType;
        this.autoScroll = autoScroll;
        this.favoritesMode = favoritesMode;
        musicList = new ArrayList<>();
        this.showMoreButton = showMoreButton;
        this.logInfo = logInfo;
        // Only favorites mode attaches to BGMFavoritesViewModel; otherwise favoritesViewModel
        // stays null and toggleFavorite returns at once.
        if (favoritesMode) {
            favoritesViewModel = ViewModelProviders.of(fragment).get(BGMFavoritesViewModel.class);
            favoritesViewModel.clearResult();
            observeFavorites();
        }
    }

    private void observeFavorites() {
        if (favoritesViewModel == null) {
            return;
        }
        // The null check keeps a single registration; release() removes the observer and nulls it,
        // so a later call would attach a fresh one.
        if (favoritesObserver == null) {
            favoritesObserver = result -> onFavoritesChanged(result);
            favoritesViewModel.canLoad().observe(fragment, favoritesObserver);
        }
    }

    private void onFavoritesChanged(FavoriteResult result) {
        if (result == null || result.music == null) {
            return;
        }
        // Code 0 is ignored entirely: the controller for that music stays in place and no toast is
        // shown.
        if (result.code == 0) {
            return;
        }
        taskControllers.remove(result.music.id);
        // -5: favorites page
        if (fragment.getFragmentType() != -5) {
            if (result.code == 1 || result.code == 3) {
                onMusicFavoriteChanged(result.music);
            }
        } else {
            notifyDataSetChanged();
        }
        FavoriteToast.showResultToast(context, result.code);
    }

    private void onMusicFavoriteChanged(MusicInfo music) {
        if (musicList == null || music == null) {
            return;
        }

        // position counts every entry, null ones included, so it stays equal to the adapter
        // position of the match; only the first entry with the same id is updated.
        int position = 0;
        for (MusicInfo item : musicList) {
            if (item == null) {
                position++;
                continue;
            }

            if (item.id == music.id) {
                item.setFavorite(music.isFavorite());
                // While the page is showing, only the on-screen holder is touched; off-screen rows
                // pick up the new state from isFavorite when bound again. A hidden page is redrawn
                // in full instead.
                if (fragment.isPageShow()) {
                    updateFavoriteIcon(position, item.isFavorite());
                } else {
                    notifyDataSetChanged();
                }
                break;
            }
            position++;
        }
    }

    private void updateFavoriteIcon(int position, boolean favorite) {
        // findViewHolderForAdapterPosition returns null for rows not laid out, which are skipped;
        // anything thrown here, such as a failed cast when that position is not a music row, is
        // printed and swallowed.
        try {
            MusicViewHolder vh = (MusicViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
            if (vh != null) {
                vh.setFavorite(favorite);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Detaches only the favorites observer; the download observers are removed by stopPlay alone.
     */
    public void release() {
        if (favoritesViewModel != null && favoritesObserver != null) {
            favoritesViewModel.canLoad().removeObserver(favoritesObserver);
            favoritesObserver = null;
        }
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // View types: 4 and 5 inflate the two search-empty layouts, 3 is the featured heading, 1
        // is the trailing loading row and 6 is a hot-word row; every other type gets the music row
        // layout.
        if (i == 4) {
            View emptyView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.music_online_search_empty, null);
            emptyView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new EmptyViewHolder(emptyView);
        }
        if (i == 5) {
            View emptyView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.music_local_search_empty, null);
            emptyView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new EmptyViewHolder(emptyView);
        }
        if (i == 3) {
            // The featured heading is built in code, bold at 16sp with margins from dimension
            // resources, so its holder needs no binding.
            TextView textView = new TextView(context);
            textView.setTextColor(context.getResources().getColor(R.color.app_black));
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            textView.setText(R.string.music_featured);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            RecyclerView.LayoutParams paddingLayoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            paddingLayoutParams.setMarginStart(context.getResources().getDimensionPixelSize(R.dimen.music_feature_margin_left));
            paddingLayoutParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.music_feature_margin_left);
            paddingLayoutParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.music_feature_margin_left);
            paddingLayoutParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.music_feature_margin_top);
            paddingLayoutParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.music_feature_margin_bottom);
            textView.setLayoutParams(paddingLayoutParams);
            return new FeaturedViewHolder(textView);
        }
        // Built with musicItem false, so the holder finds only the loading view and hands it to
        // the adapter's loadingView.
        if (i == 1) {
            return new MusicViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.loading_more_lottie,
                    viewGroup, false), false);
        }
        if (i == 6) {
            View hotwordView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_music_hot_word_list, null);
            hotwordView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            hotwordView.setOnClickListener(null);
            return new HotWordViewHolder(hotwordView);
        }
        // Only music rows get this listener; the click reads the holder's position as last stored
        // by bindMusicInfo.
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ugc_layout_music_item, viewGroup, false);
        final MusicViewHolder holder = new MusicViewHolder(itemView, true);
        itemView.setOnClickListener((v) -> onItemClick(holder, v));
        return holder;
    }

    /**
     * The view is unused; onFavoriteButtonClick handles the whole-row tap and picks the
     * favorites-mode or normal path.
     */
    private void onItemClick(MusicViewHolder holder, View v) {
        onFavoriteButtonClick(holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // Empty-state rows get fresh wrap-content layout params on every bind; the featured row
        // needs nothing.
        if (getItemViewType(i) == 4) {
            EmptyViewHolder emptyVH = (EmptyViewHolder) viewHolder;
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            emptyVH.itemView.setLayoutParams(lp);
        } else if (getItemViewType(i) == 5) {
            EmptyViewHolder emptyVH = (EmptyViewHolder) viewHolder;
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            emptyVH.itemView.setLayoutParams(lp);
        } else if (getItemViewType(i) == 3) {
            FeaturedViewHolder hw = (FeaturedViewHolder) viewHolder;
        } else if (getItemViewType(i) == 6) {
            HotWordViewHolder hw = (HotWordViewHolder) viewHolder;
            // Hot-word rows are backed by a MusicInfo entry whose title is both shown and used as
            // the search query.
            final MusicInfo music = musicList.get(i);
            hw.titleView.setText(music.title);

            hw.titleView.setOnClickListener((v) -> onSearchClick(music, v));

            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            hw.itemView.setLayoutParams(lp);
        } else {
            MusicViewHolder holder = (MusicViewHolder) viewHolder;
            if (getItemViewType(i) == 0) {
                // Each bind sets the row's view id to its position and resets the favorite icon to
                // off before bindMusicInfo applies the real state, so a recycled holder carries
                // nothing over.
                holder.itemView.setId(i);
                holder.setFavorite(false);
                final MusicInfo musicInfo = musicList.get(i);
                // The expose listener captures this position, and logExpose reports it with the
                // music id.
                musicInfo.setPosition(i);
                musicInfo.setExposeListener(() -> logExpose(i, musicInfo));
                holder.setExposeInfo(musicInfo);
                loadPoster(holder, musicInfo);
                bindMusicInfo(holder, musicInfo, i);
                // Any row other than the playing one is reset to the idle look: no progress cover,
                // play icon shown, add button hidden.
                if (i == playingPosition) {
                    showPlaying(holder, musicInfo, i);
                } else {
                    holder.progressCover.setVisibility(View.GONE);
                    holder.playPauseButton.setVisibility(View.VISIBLE);
                    holder.playPauseButton.setImageResource(R.drawable.ic_ugc_music_play);
                    holder.addButton.setVisibility(View.GONE);
                }
            } else {
                // Reached for the loading row; outside favorites mode each bind hides its loading
                // view again, so it shows only after showLoading.
                if (!favoritesMode) {
                    holder.loadingView.setVisibility(View.GONE);
                }
            }
        }
    }

    private void onSearchClick(MusicInfo music, View v) {
        fragment.search(music.title);
    }

    private void logExpose(int position, MusicInfo musicInfo) {
        DebugLog.debug(TAG, "music expose -> position:" + position +
                ", musicId:" + musicInfo.id + ",title:" + musicInfo.title);
        MusicLogInfo.logMusicExpose(MusicLogInfo.getPageId(fragment.getFragmentType(), fragment.getTabId()),
                String.valueOf(musicInfo.id), position, logInfo);
    }

    @Override
    public int getItemCount() {
        // One extra row always follows the music entries, so an empty list still yields the
        // loading row.
        return musicList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 entries, positions 0 to 2 take itemType from their entry and position 3 is the
        // loading row, type 1.
        if (position == getItemCount() - 1) {
            return 1;
        } else {
            return musicList.get(position).itemType;
        }
    }

    public void clear() {
        musicList.clear();
        // stopPlay resets playingPosition and notifies, so the emptied list is redrawn.
        stopPlay();
    }

    private class EmptyViewHolder extends RecyclerView.ViewHolder {

        public EmptyViewHolder(View view) {
            super(view);

        }
    }

    private class FeaturedViewHolder extends RecyclerView.ViewHolder {

        public FeaturedViewHolder(View view) {
            super(view);

        }
    }

    private class HotWordViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public HotWordViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.title);
        }
    }


    /**
     * Holds either a full music row or, when built for the loading row, only loadingView, with the
     * music-row fields left null. position is the data index stored at bind, and checked mirrors
     * the favorite icon shown.
     */
    private class MusicViewHolder extends RecyclerView.ViewHolder {
        public ExposeLinearLayout itemBg;
        public ImageView thumbnail;
        public ImageView playPauseButton;
        public TextView nameView;
        public TextView durationView;
        public TextView artistView;
        public View addButton;
        public TextView tagView;
        public View loadingView;
        public int position;
        private boolean checked;
        private ImageView moreButton;
        private ImageSwitcher favoriteSwitcher;
        private View thumbnailContainer;
        private ImageView progressCover;

        public MusicViewHolder(final View view, boolean musicItem) {
            super(view);
            if (!musicItem) {
                loadingView = view.findViewById(R.id.loading_view);
                VideoMusicAdapter.this.loadingView = loadingView;
                return;
            }
            itemBg = view.findViewById(R.id.ugc_music_item_bg);
            thumbnail = view.findViewById(R.id.ugc_music_thumbnail);
            playPauseButton = view.findViewById(R.id.ugc_music_play_pause);
            nameView = view.findViewById(R.id.ugc_music_name);
            durationView = view.findViewById(R.id.ugc_music_duration);
            artistView = view.findViewById(R.id.ugc_music_artist);
            addButton = view.findViewById(R.id.ugc_music_add_btn);
            tagView = view.findViewById(R.id.ugc_music_tag);
            moreButton = view.findViewById(R.id.more);
            favoriteSwitcher = view.findViewById(R.id.favorite);
            ViewUtils.setupImageSwitcher(favoriteSwitcher);
            thumbnailContainer = view.findViewById(R.id.ugc_music_thumbnail_container);
            progressCover = view.findViewById(R.id.progress_cover);
        }


        /**
         * checked follows the icon; onFavoriteClick reads it as the state before the tap.
         */
        private void setFavorite(boolean favorite) {
            checked = favorite;
            favoriteSwitcher.setImageResource(favorite ? R.drawable.ic_video_music_favorite
                    : R.drawable.ic_video_music_not_favorite);
        }

        private void setExposeInfo(ExposeInfo musicInfo) {
            itemBg.setExposeInfo(musicInfo);
        }
    }

    /**
     * favorite is the state before the tap. Every tap on the same music goes through one
     * controller made with the main handler and a 500 value, with no limit on the count.
     */
    private void toggleFavorite(final MusicViewHolder holder, final MusicInfo music, final boolean favorite) {
        if (favoritesViewModel == null) {
            return;
        }

        FrequencyTaskController taskController = taskControllers.get(music.id);
        if (taskController == null) {
            taskController = new FrequencyTaskController(AppHolder.getHandler(), 500);
            taskController.setMaxCount(Integer.MAX_VALUE);
            taskControllers.put(music.id, taskController);
        }
        taskController.postTask(favorite, !favorite, () -> requestLoginAndFavorite(favorite, music, holder));
    }

    /**
     * favorite is the state before the tap: true removes and false adds, once the login action
     * reports a result, whatever isLoginSuccess is. onComplete and onError both set the icon to
     * that earlier state.
     */
    private void requestLoginAndFavorite(final boolean favorite, final MusicInfo music, final MusicViewHolder holder) {
        LoginCallbackAdapter callback = new LoginCallbackAdapter() {
            @Override
            public void onResult(boolean isLoginSuccess) {
                if (favorite) {
                    favoritesViewModel.removeFavorite(music);
                } else {
                    favoritesViewModel.addFavorite(music);
                }
            }

            @Override
            public void onComplete() {
                if (holder != null) {
                    holder.setFavorite(favorite);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                if (holder != null) {
                    holder.setFavorite(favorite);
                }
            }
        };
        RecordBridge.getInstance().getUserLogin().runGuestLoginAction(fragment.getActivity(), 0, R.string.login_for_add_bgm_favorite, callback);
    }

    private void loadPoster(final MusicViewHolder holder, final MusicInfo musicInfo) {
        if (null != musicInfo.poster) {
            // Outside favorites mode, poster is a local file path turned into a file Uri; in
            // favorites mode it is passed to Glide as given.
            String picPath = !favoritesMode ? Uri.fromFile(new File(musicInfo.poster)).toString() : musicInfo.poster;

            Glide.with(fragment).asBitmap().transition(ImageLoader.getDefaultOptions()).apply(new com.bumptech.glide.request.RequestOptions().centerCrop().transform(new RoundedCorners(ScreenUtils.dpToPx(3.88f))).placeholder(R.drawable.music_topic_def_cover))
                    .load(picPath).listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object o, Target<Bitmap> target, boolean b) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap bitmap, Object o, Target<Bitmap> target, DataSource dataSource, boolean b) {
                    musicInfo.setResLoaded(true);
                    return false;
                }
            }).into(holder.thumbnail);
        }
    }

    private void bindMusicInfo(MusicViewHolder holder, final MusicInfo musicInfo, final int pos) {
        final MusicViewHolder vh = holder;
        if (favoritesMode) {
            holder.nameView.setText(musicInfo.title);
            // Favorites mode shows the favorite switcher, and the more button only when
            // showMoreButton is set; the more button opens the music topic by id.
            holder.favoriteSwitcher.setVisibility(View.VISIBLE);
            if (showMoreButton) {
                holder.moreButton.setVisibility(View.VISIBLE);
            } else {
                holder.moreButton.setVisibility(View.GONE);
            }

            holder.setFavorite(musicInfo.isFavorite());
            holder.favoriteSwitcher.setOnClickListener((v) -> onFavoriteClick(vh, musicInfo, pos, v));

            holder.moreButton.setOnClickListener((v) -> onTopicClick(musicInfo, v));
        } else {
            holder.nameView.setText(musicInfo.display_name);
            holder.favoriteSwitcher.setVisibility(View.GONE);
            holder.moreButton.setVisibility(View.GONE);
        }
        // duration is in milliseconds: 185000 gives min 3 and sec 5, shown as 03:05;
        // Locale.ENGLISH keeps the digits ASCII.
        int min = musicInfo.duration / (60 * 1000);
        int sec = (musicInfo.duration % (60 * 1000)) / 1000;
        holder.durationView.setText(String.format(Locale.ENGLISH, "%1$02d:%2$02d", min, sec));
        StringBuilder sb = new StringBuilder();
        sb.append("  ");
        // A null, empty or MediaStore.UNKNOWN_STRING singer shows the unknown label, padded with
        // two spaces on each side like a real name.
        if (null == musicInfo.singer || musicInfo.singer.isEmpty()) {
            sb.append(context.getResources().getString(R.string.record_music_unknown));
        } else if (musicInfo.singer.equals(MediaStore.UNKNOWN_STRING)) {
            sb.append(context.getResources().getString(R.string.record_music_unknown));
        } else {
            sb.append(musicInfo.singer);
        }
        sb.append("  ");
        holder.artistView.setText(sb.toString());
        if (1 == musicInfo.recommend) {
            holder.tagView.setVisibility(View.VISIBLE);
        } else {
            holder.tagView.setVisibility(View.GONE);
        }
        // Stored for the click handlers, which bounds-check it against musicList before use.
        holder.position = pos;
    }

    private void onFavoriteClick(final MusicViewHolder holder, final MusicInfo music, int pos, View v) {
        // checked is the state before this tap. On other pages the icon flips at once and the
        // request is queued; on the favorites page (-5) the entry is removed both locally and
        // remotely, and the host is paused if it was the playing row.
        final boolean favorite = holder.checked;
        if (fragment.getFragmentType() != -5) {
            holder.setFavorite(!favorite);
            toggleFavorite(holder, music, favorite);
        } else {
            favoritesViewModel.removeFavoriteLocally(music);
            favoritesViewModel.removeFavorite(music);
            if (playingPosition == pos && onMusicSeek != null) {
                onMusicSeek.onPause();
            }
        }
    }

    private void onTopicClick(MusicInfo music, View v) {
        RecordBridge.getInstance().getNavigator().toMusicTopic(context, String.valueOf(music.id), logInfo);
    }

    private void onFavoriteButtonClick(MusicViewHolder holder) {
        if (favoritesMode) {
            onFavoritesItemClick(holder);
        } else {
            onNormalItemClick(holder);
        }
    }

    /**
     * Stops whatever plays, then starts the tapped row unless it was the one playing, so tapping
     * the playing row stops it and tapping another switches to it.
     */
    private void onFavoritesItemClick(MusicViewHolder holder) {
        int pos = holder.position;
        if (pos < 0 || pos >= musicList.size()) {
            return;
        }
        int prevPlaying = playingPosition;
        stopPlay();

        if (pos != prevPlaying) { //之前没有在播放,就播放
            startPlay(pos);
        }
    }

    private void onNormalItemClick(MusicViewHolder holder) {
        int pos = holder.position;
        if (pos < 0 || pos >= musicList.size()) {
            return;
        }
        // A tap on the playing row only toggles pause or resume; a tap on another row reports it
        // to the host and makes it the playing row.
        if (pos == playingPosition) {
            if (onMusicSeek != null) {
                if (onMusicSeek.onPauseOrResume(musicList.get(pos))) {
                    holder.playPauseButton.setImageResource(R.drawable.ic_ugc_music_pause);
                } else {
                    holder.playPauseButton.setImageResource(R.drawable.ic_ugc_music_play);
                }
            }
        } else {
            if (onMusicSeek != null) {
                onMusicSeek.onSelectMusic(musicList.get(pos), pos);
            }
            playItem(pos);
        }
    }

    private void showPlaying(MusicViewHolder holder, final MusicInfo musicInfo, int pos) {
        holder.addButton.setVisibility(View.VISIBLE);
        holder.playPauseButton.setImageResource(R.drawable.ic_ugc_music_pause);
        if (favoritesMode) {
            // In favorites mode status 3 shows the progress cover in place of the play/pause
            // button; any other status shows the button.
            Integer value = getDownloadViewModel().getStatus().getValue();
            if (value == 3) {
                holder.progressCover.setVisibility(View.VISIBLE);
                holder.playPauseButton.setVisibility(View.GONE);
            } else {
                holder.progressCover.setVisibility(View.GONE);
                holder.playPauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            holder.progressCover.setVisibility(View.GONE);
            holder.playPauseButton.setVisibility(View.VISIBLE);
        }
        // Runs on each bind of the playing row, but scrolls only when that row is the last music
        // entry.
        if (autoScroll && (pos == musicList.size() - 1)) {//自动滚动到尾部
            recyclerView.smoothScrollToPosition(pos);
        }
        // Rebound on every bind so the add button uses the current entry and position.
        holder.addButton.setOnClickListener((v) -> onAddClick(musicInfo, pos, v));
    }

    private void onAddClick(MusicInfo musicInfo, int pos, View v) {
        if (onMusicSeek != null) {
            // Adding is refused while a download view model exists and its status is not 1; if no
            // download was ever started, downloadViewModel is null and the add goes through with
            // pos + 1.
            if (downloadViewModel != null && downloadViewModel.getStatus().getValue() != 1) {
                ToastUtils.showShortToast(fragment.getContext(), R.string.music_downloading_tips);
                return;
            }
            onMusicSeek.onAddMusic(musicInfo, pos + 1);
        }
    }

    public void setOnMusicSeek(OnMusicSeek onMusicSeek) {
        this.onMusicSeek = onMusicSeek;
    }

    public void showLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Fetched lazily with the fragment as scope, so repeated calls return the fragment's shared
     * instance.
     */
    private MusicDownloadViewModel getDownloadViewModel() {
        if (downloadViewModel == null) {
            downloadViewModel = ViewModelProviders.of(fragment).get(MusicDownloadViewModel.class);
        }
        return downloadViewModel;
    }

    private void statClickToPlay(int id, int pos) {
        fragment.statClickToPlay(id, pos);
    }

    /**
     * Used outside favorites mode: reports the click, marks the row playing and redraws every row
     * so the previously playing row is reset.
     */
    private void playItem(int pos) {
        MusicInfo musicInfo = musicList.get(pos);
        if (musicInfo != null) {
            statClickToPlay(musicInfo.id, pos);
        }
        playingPosition = pos;
        notifyDataSetChanged();
    }

    /**
     * 开始在线播放音乐
     */
    private void startPlay(int position) {
        // Rejects out-of-range positions; with an empty list size - 1 is -1, so every position
        // returns.
        if (position < 0 || position > musicList.size() - 1) {
            return;
        }

        final MusicInfo musicInfo = musicList.get(position);
        if (musicInfo == null) {
            return;
        }
        statClickToPlay(musicInfo.id, position);

        // The download starts before it is observed. Each observer lambda captures this position
        // and musicInfo and is made only when none exists, so stopPlay must clear the old ones
        // first, as onFavoritesItemClick does, or later events would still go to the earlier row.
        getDownloadViewModel().startDownload(musicInfo.url, musicInfo.path);
        if (downloadProgressObserver == null) {
            downloadProgressObserver = progress -> onDownloadProgress(position, progress);
            getDownloadViewModel().getProgress().observe(fragment, downloadProgressObserver);
        }

        if (downloadStateObserver == null) {
            downloadStateObserver = state -> onDownloadState(musicInfo, position, state);
            getDownloadViewModel().getStatus().observe(fragment, downloadStateObserver);
        }

        playingPosition = position;
        notifyDataSetChanged();
    }

    private void onDownloadProgress(int position, Integer progress) {
        if (progress == null) {
            return;
        }
        // progress is a percentage: 100 hides the cover and shows the button; otherwise the
        // cover's ClipDrawable level, which runs from 0 to 10000, is set to progress * 100, so 40
        // becomes 4000. Only an on-screen holder is updated.
        MusicViewHolder holder = (MusicViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            if (progress == 100) {
                holder.progressCover.setVisibility(View.GONE);
                holder.playPauseButton.setVisibility(View.VISIBLE);
            } else {
                ClipDrawable drawable = (ClipDrawable) holder.progressCover.getDrawable();
                drawable.setLevel(progress * 100);
            }
        }
    }

    private void onDownloadState(MusicInfo musicInfo, int position, Integer state) {
        if (state == null) {
            return;
        }

        // Status 1 hands the music to onSelectMusic; status 2 stops playback and shows the
        // download-failed toast; other values are ignored here.
        switch (state.intValue()) {

            case 1:
                if (onMusicSeek != null) {
                    onMusicSeek.onSelectMusic(musicInfo, position);
                }
                break;
            case 2:
                stopPlay();
                ToastUtils.showShortToast(context, R.string.music_download_fail);
                break;
            default:
                break;
        }
    }

    /**
     * 停止在线播放音乐
     */
    public void stopPlay() {
        // In favorites mode both download observers are detached, and startDownload is called with
        // nulls if a row was playing.
        if (favoritesMode) {
            if (downloadStateObserver != null) {
                getDownloadViewModel().getStatus().removeObserver(downloadStateObserver);
                downloadStateObserver = null;
            }
            if (downloadProgressObserver != null) {
                getDownloadViewModel().getProgress().removeObserver(downloadProgressObserver);
                downloadProgressObserver = null;
            }
            if (playingPosition != -1) {
                getDownloadViewModel().startDownload(null, null);
            }
        }


        // The reset, the redraw and onPause happen in every mode, even when nothing was playing.
        playingPosition = -1;
        notifyDataSetChanged();
        if (onMusicSeek != null) {
            onMusicSeek.onPause();
        }
    }

    public void setMusicList(List<MusicInfo> musicList) {
        // Keeps the given list itself, not a copy, so appendMusicList later adds into the caller's
        // list.
        this.musicList = musicList;
        notifyDataSetChanged();
    }

    public void appendMusicList(List<MusicInfo> musicList) {
        this.musicList.addAll(musicList);
        notifyDataSetChanged();
    }

}
