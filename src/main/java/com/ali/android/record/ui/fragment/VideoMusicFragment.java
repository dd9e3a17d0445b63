/*
 * Hosts one music tab of a background-music picker: a list of popular, category, favorite, local
 * or searched tracks, chosen by the fragment-type argument, with preview playback and selection.
 * Online tabs observe a shared PageViewModel's page list and load state, the local tab scans the
 * device after a storage-permission check, and the search tab queries hot words, online search or
 * a local scan. Scrolling to the end asks for the next page, which is gated by isLoading and
 * mNextPage. Picking a track pauses the PlayerController, packs the track and the current play
 * window into an Intent, and passes it to the IMusicTabContainer.
 */
package com.ali.android.record.ui.fragment;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ali.android.R;
import com.ali.android.record.analytics.MusicLogInfo;
import com.ali.android.record.bean.BGMHotWordListResponse;
import com.ali.android.record.bean.KeyValuePair;
import com.ali.android.record.bean.MusicInfo;
import com.ali.android.record.bean.SearchMusicResponse;
import com.ali.android.record.bridge.RecordBridge;
import com.ali.android.record.bridge.callback.SearchMusicCallback;
import com.ali.android.record.bridge.inter.IRecordBgMusic;
import com.ali.android.record.bridge.inter.LoginCallbackAdapter;
import com.ali.android.record.manager.MusicScanner;
import com.ali.android.record.music.CategoryBGMViewModel;
import com.ali.android.record.music.PopularBGMViewModel;
import com.ali.android.record.music.favorites.BGMFavoritesViewModel;
import com.ali.android.record.ui.adapter.VideoMusicAdapter;
import com.calbenor.base.analytics.BaseLogInfo;
import com.calbenor.base.common.AppStorage;
import com.calbenor.base.expose.ExposeRecyclerView;
import com.calbenor.base.fragment.BaseFragment;
import com.calbenor.base.media.PlayerController;
import com.calbenor.base.util.CollectionUtils;
import com.calbenor.base.util.FP;
import com.calbenor.base.util.KeyboardUtils;
import com.calbenor.base.util.Permission;
import com.calbenor.base.util.ToastUtils;
import com.calbenor.base.util.log.DebugLog;
import com.calbenor.base.viewmodel.PageViewModel;
import com.calbenor.base.widget.KeyboardLayout;
import com.calbenor.base.widget.loading.LoadingView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Fragment type drives almost every branch: -1 and -4 observe popular or category view models, -5
 * runs a guest-login step before observing favorites, -2 scans local music, and -3 shows the
 * search box with hot words.
 */
public class VideoMusicFragment extends BaseFragment implements View.OnClickListener,
        KeyboardLayout.KeyboardLayoutListener, EasyPermissions.RationaleCallbacks {

    /**
     * Log tag for every DebugLog call in this fragment.
     */
    private final String TAG = VideoMusicFragment.class.getSimpleName();

    private View mRootView;
    /**
     * Set by newInstance rather than from arguments; it receives the selected track, back presses
     * and search enter/exit events.
     */
    private IMusicTabContainer mTabContainer;
    private LoadingView mLoadingView;
    private ImageView mIvSearchClose;
    private EditText mEtSearch;
    private ExposeRecyclerView mMusicListView;
    private VideoMusicAdapter mMusicAdapter;
    private LinearLayoutManager mLayoutManager;
    private BaseLogInfo mSessionLogInfo;

    private ViewStub mBlankViewStub;
    private View mBlankContainer;
    private ImageView mBlankIcon;
    private TextView mBlankText;
    private int mFragmentType;
    /**
     * Cached scanner callbacks so repeated scans reuse one listener; onDestroyView nulls them so a
     * re-created view builds fresh ones.
     */
    private MusicScanner.OnGetLocalMusicListener mGetLocalMusicListener;
    private MusicScanner.OnGetLocalMusicListener mSearchLocalMusicListener;
    /**
     * In local tabs this holds the scanned tracks; in the search tab exchangeBGMHotWords refills
     * it with hot-word items, and its first entry becomes the search hint.
     */
    private List<MusicInfo> mMusicList;
    /**
     * Whichever view model ensureOnlineMusic picked for types -1, -4 and -5; stays null for local
     * and search tabs.
     */
    private PageViewModel<MusicInfo> mOnlinePageViewModel;

    private int mRecordTime, mTabId, mTabNameResId;
    private String mTabName, mQuery;
    /**
     * mNextPage is the next page to request for online search; the scroll listener loads more only
     * while it is above zero, and search or the close button resets it to 1.
     */
    private int mNextPage = 1, mPageSize = 20;
    /**
     * Set while a page request is pending so that repeated idle-scroll events do not issue
     * duplicate load-more calls; cleared by the search callbacks and onLoadFinished.
     */
    private boolean isLoading = false;
    private boolean canCrop;
    private boolean mMoreBtnVisible;
    private boolean isInputLog = false;
    private String mOriginalSearchHint;
    private KeyboardLayout mKeyboardLayout;
    /**
     * Created lazily by ensureMusicPlayer on the first selection and released in onDestroy.
     */
    private PlayerController mMusicPlayer;
    /**
     * Adapter callbacks that drive the single shared player; every player call is guarded because
     * the player exists only after a track has been selected.
     */
    private VideoMusicAdapter.OnMusicSeek onMusicSeek = new VideoMusicAdapter.OnMusicSeek() {
        @Override
        public void onSeekStop(final MusicInfo musicInfo, final int position, final long progress) {
            if (mMusicPlayer != null) {
                // The progress arrives as a long and is narrowed to int for the player.
                mMusicPlayer.seekTo((int) progress);
            }
        }

        @Override
        public void onSelectMusic(final MusicInfo info, int position) {
            // Creates the player on first use, then loads the chosen file and rewinds to the
            // start, so switching tracks always previews from zero.
            ensureMusicPlayer();
            if (mMusicPlayer != null) {
                mMusicPlayer.load(info.path);
                mMusicPlayer.seekTo(0);
            }
        }

        @Override
        public boolean onPauseOrResume(final MusicInfo info) {
            if (mMusicPlayer != null) {
                // Returns the player's toggle result, or false when nothing has been loaded yet.
                return mMusicPlayer.togglePlay();
            }
            return false;
        }

        @Override
        public void onPause() {
            if (mMusicPlayer != null) {
                mMusicPlayer.pause();
            }
        }

        @Override
        public void onAddMusic(MusicInfo musicInfo, int position) {
            if (mMusicPlayer != null) {
                // Pauses the preview before handing the track on; selection is skipped entirely if
                // no player exists, because onAddBgMusic reads the play window from it.
                mMusicPlayer.pause();
                onAddBgMusic(musicInfo, position);
            }
        }
    };
    /**
     * Watches the search box: an empty box hides the clear icon and empties the list, and in the
     * search tab it restores the cached hot words; any text shows the clear icon.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (TextUtils.isEmpty(s.toString())) {
                if (mIvSearchClose != null) {
                    mIvSearchClose.setVisibility(View.GONE);
                }
                mMusicAdapter.clear();
                if (mFragmentType == -3 &&
                        mMusicList != null && !mMusicList.isEmpty()) {
                    // mMusicList holds hot-word items in the search tab, so refilling from it
                    // brings back the suggestion list.
                    refreshHotWordList();
                }
            } else {
                if (mIvSearchClose != null) {
                    mIvSearchClose.setVisibility(View.VISIBLE);
                }
                if (!isInputLog) {
                    isInputLog = true;
                }
            }
        }
    };

    private IRecordBgMusic.GetBGMHotWordListListener mGetBGMHotWordListListener;
    private List<BGMHotWordListResponse.BGMHotWordInfo> mBGMHotWords;

    /**
     * Handles the keyboard's search or done key; both are consumed, and any other action falls
     * through to the default handling.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                if (currentTabIsLocal()) {
                    // Local tabs scan first and search only after the scan succeeds; a non-empty
                    // mMusicList counts as already scanned and runs the search at once.
                    ensureLocalMusic(new IMusicScanCallback() {
                        @Override
                        public void onSuccess() {
                            if (mEtSearch != null) {
                                String query = mEtSearch.getText().toString();
                                search(query);
                            }
                        }

                        @Override
                        public void onFailed() {

                        }
                    });
                } else if (mEtSearch != null) {
                    String query = mEtSearch.getText().toString();
                    if (TextUtils.isEmpty(query)) {
                        String hint = mEtSearch.getHint().toString();
                        // With an empty box, the hint is searched only if it differs from the
                        // layout's original hint, meaning refreshHotWordList replaced it with a
                        // hot word; that word is then written into the box.
                        if (mOriginalSearchHint != null && !mOriginalSearchHint.equals(hint)) {
                            search(hint);
                            mEtSearch.setText(hint);
                            mEtSearch.setSelection(hint.length());
                        }
                    } else {
                        search(query);
                    }
                }
                return true;
            }
            return false;
        }
    };
    /**
     * Handles online search pages; results are applied only in the search tab, and every path that
     * reaches the end stops the loading indicators and clears isLoading.
     */
    private SearchMusicCallback searchMusicCallback = new SearchMusicCallback() {
        @Override
        public void onSuccess(SearchMusicResponse response) {
            if (response == null) {
                return;
            }
            if (mFragmentType == -3) {
                if (response.status == 0) {
                    // Stores the server's next page number; a value of zero or less stops further
                    // load-more requests in the scroll listener.
                    mNextPage = response.next;
                    if (response.data != null) {
                        File musicDir = AppStorage.getInstance().getMusicDir();
                        List<MusicInfo> result;
                        List<MusicInfo> data = response.data.search;
                        // 搜索结果为空的时候展示推荐
                        if ((data == null || data.isEmpty())) {
                            List<MusicInfo> appendList;
                            // The placeholder is inserted only while the adapter has one item or
                            // fewer, so later empty pages append recommendations without repeating
                            // it.
                            if (mMusicAdapter.getItemCount() <= 1) {     // 没数据先插入空页面
                                appendList = new ArrayList<>();
                                MusicInfo musicInfo = new MusicInfo();
                                musicInfo.itemType = 4;
                                appendList.add(musicInfo);
                                mMusicAdapter.appendMusicList(appendList);
                            }
                            appendList = new ArrayList<>();
                            data = response.data.recommend;
                            MusicInfo musicInfo;
                            for (int i = 0; data != null && i < data.size(); i++) {
                                musicInfo = data.get(i);
                                // Each track is rewritten in place: its path becomes the music
                                // directory plus its md5, its duration is multiplied by 1000, and
                                // position is 1-based, so recommendations on a page are numbered
                                // 1, 2, 3 and so on.
                                musicInfo.path = musicDir.getAbsolutePath() + File.separator + musicInfo.md5;
                                musicInfo.duration *= 1000;
                                musicInfo.position = i + 1;
                                appendList.add(musicInfo);
                            }
                            mMusicAdapter.appendMusicList(appendList);
                        } else {
                            result = new ArrayList<>();
                            MusicInfo musicInfo;
                            for (int i = 0; i < data.size(); i++) {
                                musicInfo = data.get(i);
                                musicInfo.path = musicDir.getAbsolutePath() + File.separator + musicInfo.md5;
                                musicInfo.duration *= 1000;
                                musicInfo.position = i + 1;
                                result.add(musicInfo);
                            }
                            mMusicAdapter.appendMusicList(result);
                        }
                    }
                    mMusicAdapter.hideLoading();
                    isLoading = false;
                    mLoadingView.setVisibility(View.GONE);
                } else {       // 直接当接口调通，空状态
                    List<MusicInfo> list = new ArrayList<>();
                    MusicInfo musicInfo = new MusicInfo();
                    musicInfo.itemType = 4;
                    list.add(musicInfo);
                    mMusicAdapter.appendMusicList(list);
                    mMusicAdapter.hideLoading();
                    isLoading = false;
                    mLoadingView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onFailure() {
            mMusicAdapter.hideLoading();
            isLoading = false;
            mLoadingView.setVisibility(View.GONE);
        }
    };

    /**
     * Builds a tab fragment: the tab container, session log info and more-button flag are assigned
     * as fields, while record time, type, tab id, name, name resource and crop flag go into
     * arguments that onCreate reads back.
     */
    public static VideoMusicFragment newInstance(IMusicTabContainer iMusicTabContainer,
                                                 int recordTime,
                                                 int fragmentType,
                                                 int tabId,
                                                 String tabName,
                                                 int tabNameResId,
                                                 boolean canCrop,
                                                 boolean moreBtnVisible,
                                                 BaseLogInfo sessionLogInfo) {
        VideoMusicFragment fragment = new VideoMusicFragment();
        fragment.setTagId(tabId);
        fragment.setTagName(tabName);
        fragment.setTabNameResId(tabNameResId);
        fragment.mMoreBtnVisible = moreBtnVisible;
        fragment.mTabContainer = iMusicTabContainer;
        fragment.mSessionLogInfo = sessionLogInfo;
        Bundle bundle = new Bundle();
        bundle.putInt("music_max_record_time", recordTime);
        bundle.putInt("key_fragment_type", fragmentType);
        bundle.putInt("key_tab_id", tabId);
        bundle.putString("key_tab_name", tabName);
        bundle.putInt("key_tab_name_res_id", tabNameResId);
        bundle.putBoolean("music_can_crop", canCrop);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRecordTime = getArguments().getInt("music_max_record_time");
        // Cropping defaults to true when the argument is missing.
        canCrop = getArguments().getBoolean("music_can_crop", true);
        mFragmentType = getArguments().getInt("key_fragment_type");
        mTabId = getArguments().getInt("key_tab_id");
        mTabName = getArguments().getString("key_tab_name");
        mTabNameResId = getArguments().getInt("key_tab_name_res_id");
    }

    /**
     * Lazily builds the player once, looping within the maximum record time.
     */
    private void ensureMusicPlayer() {
        if (mMusicPlayer == null) {
            mMusicPlayer = new PlayerController();
            mMusicPlayer.setLooping(true, mRecordTime);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.ugc_music_fragment, container, false);
        initView();
        return mRootView;
    }

    public int getFragmentType() {
        return mFragmentType;
    }

    public int getTabId() {
        return mTabId;
    }

    private BGMFavoritesViewModel getBGMFavoriteViewModel() {
        // Popular and favorite models are scoped to the activity, so all tabs of that kind share
        // one instance and its loaded pages.
        return ViewModelProviders.of(getActivity()).get(BGMFavoritesViewModel.class);
    }

    private PopularBGMViewModel getPopularBGMViewModel() {
        return ViewModelProviders.of(getActivity()).get(PopularBGMViewModel.class);
    }

    private CategoryBGMViewModel getCategoryBGMViewModel(int categoryId) {
        // Category models are scoped to this fragment, so each category tab keeps its own
        // instance, configured with its category id.
        CategoryBGMViewModel categoryBGMViewModel = ViewModelProviders.of(this).get(CategoryBGMViewModel.class);
        categoryBGMViewModel.setCategoryId(categoryId);
        return categoryBGMViewModel;
    }

    private Observer<List<MusicInfo>> mObserverForUpdateList;

    /**
     * Builds the page-list observer only once so registerListObservers can tell from the field
     * whether it is already attached.
     */
    private Observer<List<MusicInfo>> ensureObserverForUpdateList() {
        if (mObserverForUpdateList == null) {
            mObserverForUpdateList = list -> {
                if (list == null) {
                    return;
                }
                DebugLog.debug(TAG, "update favorite list,count:" + list.size());
                // A non-empty list hides the blank view; an empty one shows it unless the load
                // state is 10, which the loading observer treats as loading, so the blank view
                // does not flash during a fetch. A null list is ignored.
                if (!CollectionUtils.isEmpty(list)) {
                    hideNoMusics();
                } else if (mOnlinePageViewModel != null &&
                        mOnlinePageViewModel.getLoadState().getValue() != 10) {
                    showNoMusics();
                }
                mMusicAdapter.setMusicList(list);
            };
        }
        return mObserverForUpdateList;
    }

    private Observer<Integer> mObserverForUpdateLoading;

    /**
     * Maps load states to UI: 10 marks loading and shows the full-screen spinner only while the
     * adapter is empty, 11 finishes successfully, 12 finishes with an error and adds a login hint
     * when no user is logged in.
     */
    private Observer<Integer> ensureObserverForUpdateLoading() {
        if (mObserverForUpdateLoading == null) {
            mObserverForUpdateLoading = (Integer loadState) -> {
                if (loadState == null) {
                    return;
                }
                switch (loadState.intValue()) {
                    case 10:
                        DebugLog.debug(TAG, "favorite list loading");
                        isLoading = true;
                        if (mMusicAdapter.getItemCount() == 0) {
                            mLoadingView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 11: {
                        DebugLog.debug(TAG, "favorite list load succ");
                        onLoadFinished(true);
                        break;
                    }
                    case 12:
                        DebugLog.debug(TAG, "favorite list load failed");
                        onLoadFinished(false);
                        if (!hasLogin()) {
                            ToastUtils.showLongToast(getActivity(), R.string.ugc_me_follow_video_logout_btn);
                        }
                        break;
                }
            };
        }
        return mObserverForUpdateLoading;
    }

    /**
     * Treats a login entry with a non-empty key as logged in; any throwable from the bridge counts
     * as logged out.
     */
    private boolean hasLogin() {
        try {
            KeyValuePair loginUserInfo = RecordBridge.getInstance().getUserLogin().getLoginUserInfo();
            return loginUserInfo != null && !TextUtils.isEmpty(loginUserInfo.key);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Lets callers of ensureLocalMusic continue once the device scan finishes, or react when it
     * fails or returns nothing.
     */
    private interface IMusicScanCallback {
        void onSuccess();

        void onFailed();
    }

    //加入一个callback，音频列表扫描成功后，就直接执行search.不然，本地音乐里面搜不到东西
    private void ensureLocalMusic(final IMusicScanCallback callback) {
        // Skips the scan and the permission request when tracks are already cached, reporting
        // success immediately.
        if (!FP.isEmpty(mMusicList)) {
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }
        // Scanning only starts once all storage permissions are granted; any denial shows the
        // blank view and reports failure.
        mPermission.requestPermissions(this, new Permission.Callback() {
            @Override
            public void onAllGranted() {
                mLoadingView.setVisibility(View.VISIBLE);
                // The listener is built once with the first callback it was given, so later calls
                // that reach this point reuse that earlier callback.
                if (mGetLocalMusicListener == null) {
                    mGetLocalMusicListener = getLocalMusicListener(callback);
                }
                MusicScanner.getInstance(getContext(), 5000)
                        .getMusicAsync(mGetLocalMusicListener);
            }

            @Override
            public void onSomeDenied(List<String> deniedPermissions) {
                showNoMusics();
                if (callback != null) {
                    callback.onFailed();
                }
            }
        }, Permission.storagePermissions);
    }

    /**
     * Scanner results are posted onto the list view so the UI changes run on the main thread; a
     * null list view means the view was destroyed, so the result is dropped.
     */
    private MusicScanner.OnGetLocalMusicListener getLocalMusicListener(final IMusicScanCallback callback) {
        return (List<MusicInfo> list) -> {
            if (mMusicListView == null) {
                return;
            }
            mMusicListView.post(() -> {
                mLoadingView.setVisibility(View.GONE);
                mMusicList = list;
                if (!FP.isEmpty(mMusicList)) {
                    // The scanned tracks are cached and appended once, and the callback runs only
                    // after the adapter already holds them.
                    mMusicAdapter.appendMusicList(mMusicList);
                    hideNoMusics();
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    showNoMusics();
                    if (callback != null) {
                        callback.onFailed();
                    }
                }
            });
        };
    }

    @Override
    public void onKeyboardStateChanged(boolean isActive, int keyboardHeight) {
        // Restores the immersive system UI whenever the soft keyboard closes.
        if (!isActive) {
            hideSystemUI();
        }
    }

    /**
     * Favorites need a login; the guest-login flow's result callback sets up the view model and
     * observers whatever its success flag, while completion or error show the blank view.
     */
    private void initFavoriteBGM() {
        RecordBridge.getInstance().getUserLogin()
                .runGuestLoginAction(getActivity(), 0, R.string.login_for_add_bgm_favorite,
                        new LoginCallbackAdapter() {
                            @Override
                            public void onResult(boolean success) {
                                VideoMusicFragment.this.ensureOnlineMusic();
                                VideoMusicFragment.this.registerListObservers();
                            }

                            @Override
                            public void onComplete() {
                                showNoMusics();
                            }

                            @Override
                            public void onError(Throwable e) {
                                showNoMusics();
                            }
                        });
    }

    /**
     * Requires ensureOnlineMusic to have run first; each observer is attached once, tied to this
     * fragment's lifecycle, so repeated page inits do not stack duplicate observers.
     */
    private void registerListObservers() {
        if (mOnlinePageViewModel == null) {
            DebugLog.warn(TAG, "Please init mOnlinePageViewModel first.");
            return;
        }
        if (mObserverForUpdateLoading == null) {
            mOnlinePageViewModel.getLoadState()
                    .observe(this, ensureObserverForUpdateLoading());
        }
        if (mObserverForUpdateList == null) {
            mOnlinePageViewModel.getPages(null)
                    .observe(this, ensureObserverForUpdateList());
        }
    }

    @Override
    protected void onPageInit() {
        super.onPageInit();
        if (mFragmentType == -1 ||
                mFragmentType == -4) {
            ensureOnlineMusic();
            registerListObservers();
            if (mOnlinePageViewModel.getLoadState().getValue() == 0) {
                mOnlinePageViewModel.refresh(null);
            }
        } else if (mFragmentType == -5) {
            initFavoriteBGM();
        } else if (mFragmentType == -2) {
            ensureLocalMusic(null);
        } else if (mFragmentType == -3 && mTabContainer != null) {
            mTabContainer.enterSearch();
        }
    }

    @Override
    public void onPageShow() {
        super.onPageShow();
        statShow();
        if (this.mMusicListView != null) {
            this.mMusicListView.startTrack();
        }
    }

    @Override
    public void onPageHide() {
        super.onPageHide();
        statHide();
        if (this.mMusicListView != null) {
            this.mMusicListView.stopTrack();
        }
        if (mMusicPlayer != null) {
            mMusicPlayer.pause();
        }
        if (mMusicAdapter != null) {
            mMusicAdapter.stopPlay();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mEtSearch != null) {
            mEtSearch.removeTextChangedListener(textWatcher);
            KeyboardUtils.hideSoftInputForActivity(getActivity());
        }
        mGetLocalMusicListener = null;
        mSearchLocalMusicListener = null;
        mGetBGMHotWordListListener = null;
        mMusicListView = null;
        if (mFragmentType == -3 && mTabContainer != null) {
            mTabContainer.exitSearch();
        }
        mKeyboardLayout.removeOnGlobalLayoutListener();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMusicPlayer != null) {
            mMusicPlayer.release();
            mMusicPlayer = null;
        }
        if(mMusicAdapter !=null) {
            mMusicAdapter.release();
        }
    }

    /**
     * Picks the view model for online tabs; other types leave mOnlinePageViewModel unchanged.
     */
    private void ensureOnlineMusic() {
        switch (mFragmentType) {
            case -5:
                mOnlinePageViewModel = getBGMFavoriteViewModel();
                break;
            case -1:
                mOnlinePageViewModel = getPopularBGMViewModel();
                break;
            case -4:
                mOnlinePageViewModel = getCategoryBGMViewModel(mTabId);
                break;
        }
    }

    public void setTagId(int tagId) {
        this.mTabId = tagId;
    }

    public void setTagName(String name) {
        this.mTabName = name;
    }

    public void setTabNameResId(int nameId) {
        this.mTabNameResId = nameId;
    }

    public int getTagNameResId() {
        return mTabNameResId;
    }

    public String getTitle() {
        return mTabName;
    }

    /**
     * Stops both the player and the adapter's playing state so the row UI matches the paused
     * audio.
     */
    public void pauseMusic() {
        if (mMusicPlayer != null) {
            mMusicPlayer.pause();
        }
        if (mMusicAdapter != null) {
            mMusicAdapter.stopPlay();
        }
    }

    /**
     * Formats the current play window as mm:ss: a player position of 75500 gives 75 seconds, that
     * is 01:15, and with a progress interval of 30000 the end is 105 seconds, that is 01:45.
     */
    private void onAddBgMusic(MusicInfo musicInfo, int position) {
        int min = (mMusicPlayer.getPosition() / 1000) / 60;
        int sec = (mMusicPlayer.getPosition() / 1000) % 60;
        final String start = String.format("%1$02d:%2$02d", min, sec);
        min = ((mMusicPlayer.getPosition() + mMusicPlayer.getProgressInterval()) / 1000) / 60;
        sec = ((mMusicPlayer.getPosition() + mMusicPlayer.getProgressInterval()) / 1000) % 60;
        final String end = String.format("%1$02d:%2$02d", min, sec);

        statSelectBGM(musicInfo.id, position);

        // Detaches the watcher before leaving so later text changes do not clear the list or
        // toggle the clear icon.
        if (mEtSearch != null) {
            mEtSearch.removeTextChangedListener(textWatcher);
            KeyboardUtils.hideSoftInputForActivity(getActivity());
        }

        // The result carries the track's source info, its 1-based position as a string, the window
        // both as formatted text and raw player values, and the fragment type under the tab-id
        // key.
        Intent intent = new Intent();
        intent.putExtra("music_class", musicInfo.srcPosition);
        intent.putExtra("music_cate", musicInfo.srcType);
        intent.putExtra("music_pos", String.valueOf(position));
        intent.putExtra("music_start", start);
        intent.putExtra("music_end", end);
        intent.putExtra("music_path", musicInfo.path);
        intent.putExtra("music_start_time", mMusicPlayer.getPosition());
        intent.putExtra("music_end_time", (mMusicPlayer.getPosition() + mMusicPlayer.getProgressInterval()));
        intent.putExtra("music_title", musicInfo.title);
        intent.putExtra("music_id", musicInfo.id);
        intent.putExtra("key_tab_id", mFragmentType);
        intent.putExtra("music_thumbnail", musicInfo.thumbnail);
        intent.putExtra("music_duration", musicInfo.duration);
        intent.putExtra("music_from", MusicLogInfo.getMusicFrom(mFragmentType, mTabId));

        if (mTabContainer != null) {
            mTabContainer.onSelectBGM(intent);
        }
    }

    public void statClickToPlay(int musicId, int position) {
        // All stat helpers log under a page name derived from the fragment type and tab id,
        // sharing the session log info.
        MusicLogInfo.logClickToPlay(MusicLogInfo.getPageName(mFragmentType, mTabId), String.valueOf(musicId), position, mSessionLogInfo);
    }

    public void statSelectBGM(int musicId, int position) {
        MusicLogInfo.logSelectBGM(MusicLogInfo.getPageName(mFragmentType, mTabId), String.valueOf(musicId), position, mSessionLogInfo);
    }

    public void statShow() {
        MusicLogInfo.logShow(MusicLogInfo.getPageName(mFragmentType, mTabId), mSessionLogInfo);
    }

    public void statHide() {
        MusicLogInfo.logHide(MusicLogInfo.getPageName(mFragmentType, mTabId), mSessionLogInfo);
    }

    /**
     * Wires the list, adapter, load-more scroll listener and keyboard listener; the search tab
     * also inflates its search bar and fills hot words from cache or from the network.
     */
    private void initView() {
        mLoadingView = (LoadingView) mRootView.findViewById(R.id.loadingProgressBar);
        mBlankViewStub = mRootView.findViewById(R.id.empty_layout);
        mMusicListView = (ExposeRecyclerView) mRootView.findViewById(R.id.ugc_music_list);
        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mMusicListView.setLayoutManager(mLayoutManager);

        // Favorite controls are hidden for the local type and for any tab whose name starts with
        // the local title.
        boolean showFavorite = mFragmentType != -2 && !currentTabIsLocal();
        mMusicAdapter = new VideoMusicAdapter(getActivity(), this, mRecordTime, canCrop, showFavorite, mMoreBtnVisible,
                mSessionLogInfo);
        mMusicAdapter.setOnMusicSeek(onMusicSeek);
        mMusicAdapter.setRecyclerView(mMusicListView);
        mMusicListView.setAdapter(mMusicAdapter);
        mMusicListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                // Local tabs never page: type -2 returns early, and other local-named tabs fail
                // the idle check below.
                if (mFragmentType == -2) {
                    return;
                }
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !currentTabIsLocal()) {
                    // The child count plus the first visible position is compared with the item
                    // count: 8 children starting at position 12 out of 20 items gives 20, so the
                    // next page loads if mNextPage is still positive.
                    int firstVisibleItem = mLayoutManager.getChildCount();
                    int totalCount = mLayoutManager.getItemCount();
                    int visibleCount = mLayoutManager.findFirstVisibleItemPosition();
                    if (!isLoading) {
                        if ((firstVisibleItem + visibleCount) >= totalCount && mNextPage > 0) {
                            isLoading = true;
                            if (mFragmentType == -3) {
                                // 只支持在线搜索加载更多
                                if (!mTabName.startsWith(getResources().getString(R.string.record_music_title_local))) {
                                    RecordBridge.getInstance().getBgMusic().getMusicSearchResult(mQuery, mNextPage, mPageSize, searchMusicCallback);
                                    mMusicAdapter.showLoading();
                                }
                            } else {
                                loadMoreOnlineMusic();
                            }
                        } else {
                            mMusicAdapter.hideLoading();
                        }
                    }
                }
            }
        });
        mKeyboardLayout = (KeyboardLayout) mRootView.findViewById(R.id.kl_main);
        mKeyboardLayout.setKeyboardListener(this);
        mKeyboardLayout.addOnGlobalLayoutListener();

        if (mFragmentType == -3) {
            ViewStub searchLayoutStub = (ViewStub) mRootView.findViewById(R.id.stub_search_layout);
            View searchLayout = searchLayoutStub.inflate();

            TextView searchTvCancel = (TextView) searchLayout.findViewById(R.id.search_cancel);
            searchTvCancel.setOnClickListener(this);
            mIvSearchClose = (ImageView) searchLayout.findViewById(R.id.search_close);
            mIvSearchClose.setOnClickListener(this);
            mIvSearchClose.setVisibility(View.GONE);

            mEtSearch = (EditText) searchLayout.findViewById(R.id.search_et);
            mEtSearch.setVisibility(View.VISIBLE);
            mEtSearch.setFocusable(true);
            mEtSearch.requestFocus();
            mEtSearch.addTextChangedListener(textWatcher);
            mEtSearch.setOnEditorActionListener(editorActionListener);
            // Showing the keyboard is posted so it runs after the field has focus and is attached.
            mEtSearch.post(() -> KeyboardUtils.showSoftInput(mEtSearch, getActivity()));
            // Remembered so the editor action can tell a hot-word hint apart from the layout's own
            // hint.
            mOriginalSearchHint = mEtSearch.getHint().toString();
            // 处理本地是否有搜索热词的缓存
            if (mBGMHotWords != null && !mBGMHotWords.isEmpty()) {
                exchangeBGMHotWords();
                refreshHotWordList();
            } else {
                if (mGetBGMHotWordListListener == null) {
                    mGetBGMHotWordListListener = getBGMHotWordListListener();
                }
                RecordBridge.getInstance().getBgMusic().queryMusicHotWordList(mGetBGMHotWordListListener);
            }
        }
    }

    /**
     * Applies fetched hot words only while the search box is still empty, so they never replace
     * results the user is already looking at; an empty or null list is ignored.
     */
    private IRecordBgMusic.GetBGMHotWordListListener getBGMHotWordListListener() {
        return new IRecordBgMusic.GetBGMHotWordListListener() {
            @Override
            public void onSuccess(List<BGMHotWordListResponse.BGMHotWordInfo> list) {
                if (TextUtils.isEmpty(mEtSearch.getText())) {
                    if (mMusicListView == null) {
                        return;
                    }
                    mBGMHotWords = list;
                    if (mBGMHotWords == null || mBGMHotWords.isEmpty()) {
                        return;
                    }
                    // Posted to the list view so the adapter is updated on the main thread.
                    mMusicListView.post(() -> {
                        applyHotWordList();
                    });
                }
            }

            @Override
            public void onFailure() {

            }

            private void applyHotWordList() {
                // 先交换数据，这样马上有数据
                exchangeBGMHotWords();
                refreshHotWordList();
            }
        };
    }

    /**
     * Rebuilds mMusicList in place from the hot words, one item per keyword with itemType 6 and
     * the keyword as title; a null word list leaves it empty.
     */
    private void exchangeBGMHotWords() {
        if (mMusicList == null) {
            mMusicList = new ArrayList<>();
        } else {
            mMusicList.clear();
        }
        if (mBGMHotWords == null) {
            return;
        }
        for (BGMHotWordListResponse.BGMHotWordInfo item : mBGMHotWords) {
            MusicInfo musicInfo = new MusicInfo();
            musicInfo.title = item.searchKeyword;
            musicInfo.itemType = 6;
            mMusicList.add(musicInfo);
        }
    }

    /**
     * The first hot word becomes the search hint and the rest fill the list: four words give one
     * hint and three rows, while a single word sets only the hint.
     */
    private void refreshHotWordList() {
        mMusicAdapter.clear();
        // 拿到第一个作为搜索框的默认历史
        if (mMusicList != null && !mMusicList.isEmpty()) {
            String hotWord = mMusicList.get(0).title;
            if (mEtSearch != null) {
                mEtSearch.setHint(hotWord);
            }
            int size = mMusicList.size();
            if (size > 1) {
                ArrayList<MusicInfo> appendList = new ArrayList<>(mMusicList.subList(1, size));
                mMusicAdapter.appendMusicList(appendList);
            }
        }
        mMusicAdapter.hideLoading();
    }

    /**
     * Ends any load: clears isLoading, hides both spinners, shows the blank view when the adapter
     * holds one item or fewer, and on failure shows a network-error toast if still attached.
     */
    private void onLoadFinished(boolean succ) {
        isLoading = false;
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
        if (mMusicAdapter != null) {
            mMusicAdapter.hideLoading();
            if (mMusicAdapter.getItemCount() <= 1) {
                showNoMusics();
            }
        }
        if (!succ && getContext() != null) {
            ToastUtils.showLongToast(getContext(), R.string.g_network_error);
        }
    }

    /**
     * Requests the next page only when a view model exists and reports more data; otherwise
     * nothing happens and isLoading stays as the caller set it.
     */
    private void loadMoreOnlineMusic() {
        if (mOnlinePageViewModel != null && mOnlinePageViewModel.isHasMore()) {
            mMusicAdapter.showLoading();
            mOnlinePageViewModel.loadMore(null);
        }
    }

    /**
     * Hides the list and shows the blank view; the icon and text are set only while attached, and
     * exceptions from setting them are ignored.
     */
    private void showNoMusics() {
        mMusicListView.setVisibility(View.GONE);
        setBlankContainerVisibility(true);
        try {
            if (getActivity() != null) {
                mBlankIcon.setImageResource(R.drawable.music_data_empty);
                mBlankText.setText(getString(R.string.ugc_no_music));
            }
        } catch (Exception e) {
            // ignore
        }
    }

    private void hideNoMusics() {
        mMusicListView.setVisibility(View.VISIBLE);
        setBlankContainerVisibility(false);
    }

    /**
     * A ViewStub can be inflated only once, so the inflated container and its icon and text are
     * cached and only their visibility changes afterwards.
     */
    private void setBlankContainerVisibility(boolean visible) {
        if (mBlankContainer == null) {
            mBlankContainer = mBlankViewStub.inflate();
            mBlankIcon = (ImageView) mBlankContainer.findViewById(R.id.ugc_music_blank_bg);
            mBlankText = (TextView) mBlankContainer.findViewById(R.id.ugc_music_blank_text);
        }
        if (visible) {
            mBlankContainer.setVisibility(View.VISIBLE);
        } else {
            mBlankContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_img) {
            if (mTabContainer != null) {
                mTabContainer.onBackPressed();
            }
        } else if (id == R.id.search_close) {
            if (mEtSearch != null) {
                // Clearing the text fires the watcher's empty branch, which empties the list and,
                // in search, restores hot words; paging then restarts from page 1.
                mEtSearch.setText("");
            }
            this.mNextPage = 1;
            pauseMusic();
        } else if (id == R.id.search_cancel) {
            // 隐藏键盘
            if (mEtSearch != null) {
                // The watcher is removed before leaving so the container's back handling is not
                // followed by list updates from text changes.
                mEtSearch.removeTextChangedListener(textWatcher);
                KeyboardUtils.hideSoftInputForActivity(getActivity());
                hideSystemUI();
            }
            pauseMusic();
            if (mTabContainer != null) {
                mTabContainer.onBackPressed();
            }
        }
    }

    private boolean currentTabIsLocal() {
        // A tab counts as local when its name starts with the local-music title string; the scroll
        // listener and search routing depend on this prefix test.
        return mTabName.startsWith(getResources().getString(R.string.record_music_title_local));
    }

    /**
     * Runs a search for non-empty text only: it fills the box, hides the keyboard, stops playback,
     * resets paging and empties the list, then routes to a local scan or to page 1 of the online
     * search.
     */
    public void search(String queryField) {
        if (!TextUtils.isEmpty(queryField)) {
            mEtSearch.setText(queryField);
            mEtSearch.setSelection(queryField.length());
            this.mQuery = queryField;
            // 隐藏键盘
            KeyboardUtils.hideSoftInputForActivity(getActivity());
            pauseMusic();
            this.mNextPage = 1;
            mMusicAdapter.clear();
            if (currentTabIsLocal()) {
                if (mSearchLocalMusicListener == null) {
                    mSearchLocalMusicListener = getSearchLocalMusicListener();
                }
                MusicScanner.getInstance(getContext(), 5000)
                        .searchMusicAsync(mQuery, mSearchLocalMusicListener);
            } else {
                mLoadingView.setVisibility(View.VISIBLE);
                RecordBridge.getInstance().getBgMusic().getMusicSearchResult(mQuery, mNextPage, mPageSize, searchMusicCallback);
            }
        }
    }

    /**
     * Local search results are appended on the main thread; an empty or null result adds a single
     * placeholder item with itemType 5 instead.
     */
    private MusicScanner.OnGetLocalMusicListener getSearchLocalMusicListener() {
        return (List<MusicInfo> list) -> {
            if (mMusicListView == null) {
                return;
            }
            mMusicListView.post(() -> {
                if (list == null || list.isEmpty()) {      // 本地没有数据，直接出空页
                    List<MusicInfo> empList = new ArrayList<>();
                    MusicInfo musicInfo = new MusicInfo();
                    musicInfo.itemType = 5;
                    empList.add(musicInfo);
                    mMusicAdapter.appendMusicList(empList);
                } else {
                    mMusicAdapter.appendMusicList(list);
                }

            });
        };
    }

    /**
     * Tracks pending permission requests; the framework's result and rationale callbacks below are
     * forwarded to it so ensureLocalMusic receives its grant or denial.
     */
    private final Permission mPermission = new Permission();

    @Override
    public void onRationaleAccepted(int requestCode) {
    }

    @Override
    public void onRationaleDenied(int requestCode) {
        mPermission.dispatchRationaleDenied(requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
