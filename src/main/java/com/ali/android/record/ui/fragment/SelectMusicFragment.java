/*
 * Builds the background-music picker: a pager of three music-list pages, a grid of music category
 * tags, and a search box whose hint is a hot word picked at random. The tag and hot-word lists
 * come from the RecordBridge cache, and are fetched through listeners only when the cache is null
 * or empty; the listeners then fill the grid or the hint. Choosing a category or tapping search
 * lays one extra list fragment over the pager, and currMusicClassTag records that overlay until
 * back removes it. A chosen track comes back through onSelectBGM and goes to the callback given to
 * newInstance.
 */
package com.ali.android.record.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ali.android.R;
import com.ali.android.record.bean.BGMHotWordListResponse;
import com.ali.android.record.bean.BgMusicTag;
import com.ali.android.record.bean.NamedIndexHolder;
import com.ali.android.record.bridge.RecordBridge;
import com.ali.android.record.bridge.inter.IRecordBgMusic;
import com.ali.android.record.config.RecordConfig;
import com.ali.android.record.ui.activity.VideoRecordActivity;
import com.ali.android.record.ui.adapter.MusicTagAdapter;
import com.ali.android.record.ui.widget.HeaderView;
import com.calbenor.base.analytics.BaseLogInfo;
import com.calbenor.base.language.LanguageManager;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.widget.TabIndicatorInstaller;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Acts as the container for its child VideoMusicFragment pages, which call back into it to open
 * categories, open search or report a selected track.
 */
public class SelectMusicFragment extends Fragment implements View.OnClickListener, IMusicTabContainer {
    private TabLayout mPagerTab;
    private ViewPager mViewPager;
    private HeaderView mTitleBar;
    private MusicTagAdapter mMusicTagAdapter;
    private RecyclerView mMusicTagRecyclerView;
    /**
     * Null or empty means the category grid and its divider are hidden.
     */
    private List<BgMusicTag> mMusicTags;
    private List<BGMHotWordListResponse.BGMHotWordInfo> mBGMHotWords;
    private ViewGroup mViewRoot;
    private TextView mTvSearch;

    private int mRecordTime;
    /**
     * Index of the last selected tab, read before it is updated so the page being left can be
     * paused.
     */
    private int mCurrentPageIndex;
    private MusicListPagerAdapter mAdapter;

    /**
     * Non-null while an overlay fragment is shown, and also the fragment-manager tag used to find
     * and remove it; search overlays end in SEARCH_CLASS_END_TAG, for example "OnlineSearch".
     */
    private String currMusicClassTag;
    private static final String SEARCH_CLASS_END_TAG = "Search";
    private FrameLayout mFragmentContainer;
    private View mViewpagerContainer;
    private View mTagsDivider;
    private BaseLogInfo mSessionLogInfo;

    private boolean mCanCrop;
    private boolean mMoreBtnVisible;

    private MusicSelectCallback mSelectCallback;

    private IRecordBgMusic.GetBGMHotWordListListener mGetBGMHotWordListListener;
    private IRecordBgMusic.GetBGMTagListListener mGetBgMusicTagListListener;

    /**
     * Stays 0 until a tab is selected, so a search started before any tab change is named
     * "Online".
     */
    private int mFragmentType;

    public static SelectMusicFragment newInstance(Bundle args, MusicSelectCallback selectCallback) {
        SelectMusicFragment fragment = new SelectMusicFragment();
        fragment.setArguments(args);
        // The callback is set on the instance, not in the arguments, so a fragment the system
        // recreates through the default constructor has a null callback and onSelectBGM then does
        // nothing.
        fragment.mSelectCallback = selectCallback;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mViewRoot = (ViewGroup) inflater.inflate(R.layout.layout_select_music, container, false);
        // Uses the bridge's cached tags first; a network query is made only when the cache has
        // none.
        mMusicTags = RecordBridge.getInstance().getBgMusic().getBgMusicTagList();
        if (mMusicTags == null || mMusicTags.isEmpty()) {
            mGetBgMusicTagListListener = getMusicTagListListener();
            RecordBridge.getInstance().getBgMusic().queryBgMusicTagList(mGetBgMusicTagListListener);
        }

        mBGMHotWords = RecordBridge.getInstance().getBgMusic().getBGMHotWordList();
        if (mBGMHotWords == null || mBGMHotWords.isEmpty()) {
            mGetBGMHotWordListListener = getBGMHotWordListListener();
            RecordBridge.getInstance().getBgMusic().queryMusicHotWordList(mGetBGMHotWordListListener);
        }

        // initData must run before initView, because initViewPager builds every page from
        // mRecordTime, mCanCrop, mMoreBtnVisible and mSessionLogInfo.
        initData();
        initView();
        if (mBGMHotWords != null && !mBGMHotWords.isEmpty()) {
            // Cached hot words pick the search hint at once, as a fetch would.
            getBGMHotWordListListener().onSuccess(mBGMHotWords);
        }
        return mViewRoot;
    }

    private IRecordBgMusic.GetBGMTagListListener getMusicTagListListener() {
        return new IRecordBgMusic.GetBGMTagListListener() {
            @Override
            public void onSuccess(List<BgMusicTag> musicTagList) {
                // The callback uses the grid, adapter and divider, so it relies on initView having
                // already created them.
                mMusicTags = musicTagList;
                if (mMusicTags != null && !mMusicTags.isEmpty()) {
                    mMusicTagRecyclerView.setVisibility(View.VISIBLE);
                    mTagsDivider.setVisibility(View.VISIBLE);

                    mMusicTagAdapter.setTags(mMusicTags);
                } else {
                    // An empty or null reply hides both the grid and its divider, leaving only the
                    // pager below the search box.
                    mMusicTagRecyclerView.setVisibility(View.GONE);
                    mTagsDivider.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure() {

            }
        };
    }

    private IRecordBgMusic.GetBGMHotWordListListener getBGMHotWordListListener() {
        return new IRecordBgMusic.GetBGMHotWordListListener() {
            @Override
            public void onSuccess(List<BGMHotWordListResponse.BGMHotWordInfo> bgmHotWordInfoList) {
                mBGMHotWords = bgmHotWordInfoList;
                if (mBGMHotWords == null || mBGMHotWords.isEmpty()) {
                    return;
                }

                int length = mBGMHotWords.size();
                // The index falls in 0 to size minus one; with five hot words it is 0 to 4. A null
                // entry or an empty keyword leaves the current hint unchanged.
                int index = new Random().nextInt(length);
                BGMHotWordListResponse.BGMHotWordInfo hotWordInfo = mBGMHotWords.get(index);
                if (hotWordInfo == null) {
                    return;
                }

                String keyword = hotWordInfo.searchKeyword;
                if (!TextUtils.isEmpty(keyword)) {
                    mTvSearch.setText(keyword);
                }
            }

            @Override
            public void onFailure() {

            }
        };
    }

    private void initView() {
        initTitleBar();
        mTvSearch = mViewRoot.findViewById(R.id.search_view);
        mTvSearch.setOnClickListener(this);

        mViewpagerContainer = mViewRoot.findViewById(R.id.viewpager_container);
        mFragmentContainer = mViewRoot.findViewById(R.id.fragment_container);
        mFragmentContainer.setVisibility(View.GONE);

        initViewPager();
        initPagerTab();
        initMusicTagRecyclerView();
        // Runs last because it reads the layout params of the pager and container found above.
        adjustLayoutParams();
    }

    // Inside VideoRecordActivity, leave a bottom margin for the pager and the fragment container
    private void adjustLayoutParams() {
        Activity activity = getActivity();
        if (activity instanceof VideoRecordActivity) {
            // The 41 dp margin is converted to pixels for the current screen density and applied
            // only inside VideoRecordActivity; other hosts keep the layout's own margins.
            int bottom = ScreenUtils.dpToPx(41.0F);

            LinearLayout.LayoutParams pagerParames = (LinearLayout.LayoutParams) mViewPager.getLayoutParams();
            pagerParames.setMargins(pagerParames.leftMargin, pagerParames.topMargin, pagerParames.rightMargin, bottom);
            FrameLayout.LayoutParams containerParmas = (FrameLayout.LayoutParams) mFragmentContainer.getLayoutParams();
            containerParmas.setMargins(containerParmas.leftMargin, containerParmas.topMargin, containerParmas.rightMargin, bottom);
        }
    }

    private void initTitleBar() {
        mTitleBar = mViewRoot.findViewById(R.id.title_bar);
        mTitleBar.setBackImgResource(R.drawable.ic_common_close_black);
        mTitleBar.setBackClickListener(v -> {
            // Only a search overlay is removed here before the activity handles back; category
            // overlays and the plain list go straight to the activity.
            if (!TextUtils.isEmpty(currMusicClassTag) && currMusicClassTag.endsWith(SEARCH_CLASS_END_TAG)) {
                musicClassHideEvent();
            }
            getActivity().onBackPressed();
        });
        mTitleBar.setTitleRes(R.string.music_title);
        mTitleBar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
    }

    private void initMusicTagRecyclerView() {
        mMusicTagRecyclerView = mViewRoot.findViewById(R.id.ugc_music_tag_list);
        // Four columns laid out row by row, top to bottom.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 4, RecyclerView.VERTICAL, false);
        mMusicTagRecyclerView.setLayoutManager(layoutManager);

        mMusicTagAdapter = new MusicTagAdapter(getActivity(), mMusicTags, this);
        mMusicTagRecyclerView.setAdapter(mMusicTagAdapter);
        mMusicTagRecyclerView.addItemDecoration(new SpacingItemDecoration(ScreenUtils.dpToPx(8.0F)));

        // Hidden until tags arrive; the tag listener shows it again on a non-empty reply.
        if (mMusicTags == null || mMusicTags.isEmpty()) {
            mMusicTagRecyclerView.setVisibility(View.GONE);
        }

        mTagsDivider = mViewRoot.findViewById(R.id.tags_divider);
    }

    public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

        private final int bottomSpacing;

        public SpacingItemDecoration(int bottomSpacing) {
            this.bottomSpacing = bottomSpacing;
        }

        @Override
        public void getItemOffsets(Rect outRect,View view, RecyclerView parent, RecyclerView.State state) {
            // Only the bottom offset is set, so every tag cell gets the given spacing below it and
            // none on its other sides.
            outRect.bottom = bottomSpacing;
        }
    }

    private void initData() {
        Bundle bundle = getArguments();
        // The argument is read as a long with 10000 as its default, cast to int, then capped at
        // RecordConfig.longClipMaxDuration.
        mRecordTime = (int) bundle.getLong("music_max_record_time", 10000);

        if (mRecordTime > RecordConfig.longClipMaxDuration) {
            mRecordTime = RecordConfig.longClipMaxDuration;
        }

        mCanCrop = bundle.getBoolean("music_can_crop", true);
        mMoreBtnVisible = bundle.getBoolean("key_music_more_btn_visible", true);

        // May be null when the caller passed no log info; it is handed unchanged to every page.
        mSessionLogInfo = bundle.getParcelable("log_info");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping these references means a track chosen after destruction is not reported, since
        // onSelectBGM checks for null.
        mSelectCallback = null;
        mGetBgMusicTagListListener = null;
        mGetBGMHotWordListListener = null;
    }

    private void initPagerTab() {
        mPagerTab = mViewRoot.findViewById(R.id.tab_layout);
        mPagerTab.setupWithViewPager(mViewPager);

        mPagerTab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Pauses the page being left, using the old index before it is replaced by the
                // newly selected position.
                VideoMusicFragment item = (VideoMusicFragment) mAdapter.getItem(mCurrentPageIndex);
                item.pauseMusic();

                mCurrentPageIndex = tab.getPosition();

                item = (VideoMusicFragment) mAdapter.getItem(mCurrentPageIndex);
                // The new page's type decides whether a later search is named "Local" or "Online".
                mFragmentType = item.getFragmentType();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        new TabIndicatorInstaller().installIndicator(mPagerTab);
    }

    private void initViewPager() {
        List<VideoMusicFragment> fragments = new ArrayList<>();
        // Pages are added in the order popular, favorite, local; each gets its own pair of values
        // (-1, -5, -2) and its title resource, and shares the duration, crop, button and log
        // settings.
        VideoMusicFragment fragment = VideoMusicFragment.newInstance(this, mRecordTime, -1, -1, getResources().getString(R.string.record_music_title_popular), R.string.record_music_title_popular, mCanCrop, mMoreBtnVisible, mSessionLogInfo);
        fragments.add(fragment);

        fragment = VideoMusicFragment.newInstance(this, mRecordTime, -5, -5, getResources().getString(R.string.record_music_title_favorite), R.string.record_music_title_favorite, mCanCrop, mMoreBtnVisible, mSessionLogInfo);
        fragments.add(fragment);

        fragment = VideoMusicFragment.newInstance(this, mRecordTime, -2, -2, getResources().getString(R.string.record_music_title_local), R.string.record_music_title_local, mCanCrop, mMoreBtnVisible, mSessionLogInfo);
        fragments.add(fragment);

        mViewPager = mViewRoot.findViewById(R.id.ugc_music_list_viewpager);
        // With three pages, a limit of 2 keeps every page alive whichever one is shown.
        mViewPager.setOffscreenPageLimit(2);
        mAdapter = new MusicListPagerAdapter(getChildFragmentManager(), fragments);
        mViewPager.setAdapter(mAdapter);

        mViewPager.setCurrentItem(0);

    }

    private class MusicListPagerAdapter extends FragmentStatePagerAdapter {

        private List<VideoMusicFragment> listFragment;

        public MusicListPagerAdapter(FragmentManager fm, List<VideoMusicFragment> list) {
            super(fm);
            listFragment = list;
        }

        @Override
        public int getCount() {
            return listFragment.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt instance from the list, which is why other methods can call
            // getItem to reach a page's fragment.
            return listFragment.get(position);
        }

        private int getTabTitleId(int position) {
            return listFragment.get(position).getTagNameResId();
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // The tab label comes from the page's resource id, not from the title string passed
            // when the page was built.
            return getString(getTabTitleId(position));
        }

        // Sets the fragment class loader on the saved fragment state through reflection
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object object = super.instantiateItem(container, position);
            try {
                // Reads a private field of the support Fragment by reflection; any failure, such
                // as the field not existing, is swallowed and the item is returned as the
                // superclass built it.
                Field field = Fragment.class.getDeclaredField("mSavedFragmentState");
                field.setAccessible(true);
                Bundle savedInstanceState = (Bundle) field.get(object);
                if (savedInstanceState != null) {
                    savedInstanceState.setClassLoader(Fragment.class.getClassLoader());
                }
            } catch (Exception e) {

            }

            return object;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.search_view) {
            NamedIndexHolder namedIndexHolder = new NamedIndexHolder(0);
            // A search from the page whose type is -2 is named "Local"; every other type,
            // including the initial 0, gives "Online".
            if (mFragmentType == -2) {
                namedIndexHolder.name = "Local";
            } else {
                namedIndexHolder.name = "Online";
            }

            onMusicSearchShowEvent(namedIndexHolder);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns true to consume back while an overlay is open, and closes that overlay;
        // otherwise lets the host handle back.
        if (currMusicClassTag != null) {
            musicClassHideEvent();
            return true;
        }
        return false;
    }

    @Override
    public void onMusicClassShowEvent(BgMusicTag musicClass) {
        if (musicClass == null) {
            return;
        }

        // Clears views left in the container before the new overlay is added, and swaps the pager
        // out for the container.
        mFragmentContainer.removeAllViews();
        mFragmentContainer.setVisibility(View.VISIBLE);
        mViewpagerContainer.setVisibility(View.GONE);
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        String name = musicClass.name;
        // The Arabic name is used for the page title when the app language is Arabic, but the
        // fragment tag always uses the plain name.
        String title = LanguageManager.getInstance().isArabic() ? musicClass.arabicName : name;
        VideoMusicFragment fragment = VideoMusicFragment.newInstance(this, mRecordTime, -4, musicClass.categoryId, title, R.string.record_music_title_local, mCanCrop, mMoreBtnVisible, mSessionLogInfo);
        currMusicClassTag = musicClass.name;
        transaction.add(R.id.fragment_container, fragment, currMusicClassTag);
        transaction.show(fragment);
        // Allowing state loss lets the overlay open even after the host's state has been saved, at
        // the cost of the transaction not being kept if that state is restored.
        transaction.commitAllowingStateLoss();

        if (LanguageManager.getInstance().isArabic()){
            mTitleBar.setTitle(musicClass.arabicName);
        }else {
            mTitleBar.setTitle(musicClass.name);
        }
        // The back arrow replaces the close icon while an overlay is open; musicClassHideEvent
        // puts the close icon back.
        mTitleBar.setBackImgResource(R.drawable.icon_back);
        // The visible pager page is paused while the overlay covers it and resumed when the
        // overlay is hidden.
        callSubFragmentOnPause();
    }

    @Override
    public void onMusicSearchShowEvent(NamedIndexHolder namedIndexHolder) {
        if (namedIndexHolder == null) {
            return;
        }

        mFragmentContainer.removeAllViews();
        mFragmentContainer.setVisibility(View.VISIBLE);
        mViewpagerContainer.setVisibility(View.GONE);
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        // The page title is this tag itself, for example "Local" plus "Search" gives
        // "LocalSearch"; unlike categories, the title bar text is left as it is.
        currMusicClassTag = namedIndexHolder.name + SEARCH_CLASS_END_TAG;
        VideoMusicFragment fragment = VideoMusicFragment.newInstance(this, mRecordTime, -3, -3, currMusicClassTag, R.string.record_music_title_local, mCanCrop, mMoreBtnVisible, mSessionLogInfo);
        transaction.add(R.id.fragment_container, fragment, currMusicClassTag);
        transaction.show(fragment);
        transaction.commitAllowingStateLoss();
        callSubFragmentOnPause();
    }

    private void musicClassHideEvent() {
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Expects currMusicClassTag to name the overlay added earlier, so this must run only while
        // an overlay is open.
        transaction.remove(manager.findFragmentByTag(currMusicClassTag));
        transaction.commitAllowingStateLoss();
        // Clearing the tag makes onBackPressed return false again until another overlay opens.
        currMusicClassTag = null;

        mViewpagerContainer.setVisibility(View.VISIBLE);
        mFragmentContainer.removeAllViews();
        mFragmentContainer.setVisibility(View.GONE);

        mTitleBar.setTitleRes(R.string.music_title);
        mTitleBar.setBackImgResource(R.drawable.ic_common_close_black);
        // Restores the pager page paused when the overlay opened.
        callSubFragmentOnResume();
    }

    private void callSubFragmentOnPause() {
        try {
            // Calls the page's lifecycle method directly rather than through the fragment manager;
            // any error thrown is caught and ignored so closing or opening an overlay still
            // completes.
            Fragment currentFragment = mAdapter.getItem(mViewPager.getCurrentItem());
            currentFragment.onPause();
        } catch (Throwable tr) {
        }
    }

    private void callSubFragmentOnResume() {
        try {
            Fragment currentFragment = mAdapter.getItem(mViewPager.getCurrentItem());
            currentFragment.onResume();
        } catch (Throwable tr) {
        }
    }

    @Override
    public void onSelectBGM(Intent intent) {
        if (mSelectCallback != null) {
            mSelectCallback.onSelect(intent);
        }
    }

    @Override
    public void enterSearch() {

    }

    @Override
    public void exitSearch() {

    }

    /**
     * Receives the Intent for the chosen background music; it is supplied through newInstance and
     * is not kept in the fragment's arguments.
     */
    public interface MusicSelectCallback {
        void onSelect(Intent intent);
    }
}
