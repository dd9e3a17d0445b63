/*
 * Shows the follow list through the base fragment and adds an inline search over it. Tapping the
 * search bar runs a timed open animation that slides the bar up to the header's top and narrows
 * its edit box to make room for the cancel text. The flags change and the keyboard appears only
 * when the delayed setSearchOpen runs. Typing sends a keyword search whose results fill a second
 * RecyclerView, and closing reverses the animation. isPlayingAnimation and isSearchOpened together
 * gate both animations and decide whether arriving results are shown.
 */
package com.calbenor.android.ui.ugc.follow;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.entity.event.UGCFollowEvent;
import com.calbenor.android.entity.follow.UGCFollow;
import com.calbenor.android.entity.follow.UGCFollowModel;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.android.ui.ugc.userinfo.CurrentUserUtils;
import com.calbenor.android.ui.widgets.recycleview.decoration.TopOffsetDecoration;
import com.calbenor.android.ui.widgets.recycleview.layoutmanager.WrapContentLinearLayoutManager;
import com.calbenor.base.R;
import com.calbenor.base.common.AppConstants;
import com.calbenor.base.network.base.common.MGHttpCallback;
import com.calbenor.base.util.KeyboardUtils;
import com.calbenor.base.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UGCMeFollowListFragment extends UGCMeFollowBaseFragment {

    private TextView tvCancel;
    private EditText etSearchInput;
    private RelativeLayout rlSearch;
    private ImageView ivSearchClear;

    private RelativeLayout rlSearchEdit;
    /**
     * Full edit box width, read from the view on the first open and then reused as the 100% base
     * for both width animations.
     */
    private int rlSearchEditWidth = 0;
    /**
     * Search bar Y before the first open, restored on close; 0 means it has not been captured yet.
     */
    private float rlSearchOriginalY;
    private RelativeLayout.LayoutParams layoutParams;

    /**
     * Shared by both animators and the posted state change, so the flags flip when the motion
     * ends.
     */
    private long mAnimationDuration=300;
    private boolean isPlayingAnimation;
    private boolean isSearchOpened;

    private RecyclerView mSearchRecyclerView;
    private View viewClick;
    /**
     * Extra pixels added to the cancel text width when working out how far the edit box shrinks.
     */
    private int padding = 20;

    protected List<UGCFollow> mUGCFollowingSearch;
    protected FollowListAdapter mListAdapterSearch;

    public static UGCMeFollowListFragment newInstance(String uid) {
        UGCMeFollowListFragment fragment = new UGCMeFollowListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("user_id", uid);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initView looks up views in mMainView and initData uses mSearchRecyclerView from
        // initView, so both follow the super call in this order.
        super.onCreateView(inflater, container, savedInstanceState);
        initView();
        initData();
        return mMainView;
    }

    @Override
    protected void setEmptyStatus(View emptyView) {
        TextView message = (TextView) emptyView.findViewById(com.alibaba.vaka.video.R.id.tv_message);
        message.setText(R.string.ugc_me_following_empty);
    }

    private void initView() {
        tvCancel = (TextView) mMainView.findViewById(com.alibaba.vaka.video.R.id.tvCancel);
        tvCancel.setOnClickListener(v -> playSearchCloseAnimation());
        tvCancel.setVisibility(View.GONE);
        rlSearch = (RelativeLayout)mMainView.findViewById(com.alibaba.vaka.video.R.id.rlSearch);
        rlSearch.setVisibility(View.VISIBLE);
        rlSearchEdit = (RelativeLayout) mMainView.findViewById(com.alibaba.vaka.video.R.id.rlSearchEdit);
        layoutParams = (RelativeLayout.LayoutParams) rlSearchEdit.getLayoutParams();
        rlSearch.setOnClickListener(v -> {
            playSearchOpenAnimation();
        });
        etSearchInput = (EditText) mMainView.findViewById(com.alibaba.vaka.video.R.id.etSearchInput);
        etSearchInput.setClickable(true);
        // Not focusable while closed, so a tap reaches the click listener and opens search instead
        // of raising the keyboard; setSearchOpen turns focus back on.
        etSearchInput.setFocusable(false);
        etSearchInput.setFocusableInTouchMode(false);
        etSearchInput.setOnClickListener(v -> playSearchOpenAnimation());
        ivSearchClear = (ImageView) mMainView.findViewById(com.alibaba.vaka.video.R.id.ivSearchClear);
        ivSearchClear.setOnClickListener(v -> etSearchInput.setText(""));
        ivSearchClear.setVisibility(View.INVISIBLE);
        etSearchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each non-empty change sends a new search with the full text; clearing to empty
                // only hides the clear icon and leaves the last results in place.
                if (TextUtils.isEmpty(s)) {
                    ivSearchClear.setVisibility(View.INVISIBLE);
                } else {
                    ivSearchClear.setVisibility(View.VISIBLE);
                    requestSearch();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mSearchRecyclerView = (RecyclerView) mMainView.findViewById(com.alibaba.vaka.video.R.id.mSearchRecyclerView);
        viewClick = mMainView.findViewById(com.alibaba.vaka.video.R.id.viewClick);
        // viewClick is shown while search is open with no results listed, and tapping it closes
        // search.
        viewClick.setOnClickListener(view -> playSearchCloseAnimation());
    }

    private void initData() {
        WrapContentLinearLayoutManager wrapContentLinearLayoutManager = new WrapContentLinearLayoutManager(getContext());
        mSearchRecyclerView.setLayoutManager(wrapContentLinearLayoutManager);
        mSearchRecyclerView.addItemDecoration(new TopOffsetDecoration(ScreenUtils.dpToPx(1.0F), 0));
        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        animator.setMoveDuration(300L);
        mSearchRecyclerView.setItemAnimator(animator);
        mSearchRecyclerView.setHasFixedSize(true);
        mUGCFollowingSearch = new ArrayList<>();
        mListAdapterSearch = new FollowListAdapter(getScene(), mRefer);
        mSearchRecyclerView.setAdapter(mListAdapterSearch);
        mSearchRecyclerView.setY(-ScreenUtils.dpToPx(44.0F));
        mListAdapterSearch.setItemEventListener((itemValue, position) -> {
            // Taps on entries with no id, the id "0" or the current user's own id do nothing;
            // otherwise the profile opens and the keyboard is dropped.
            if (mActivity != null && itemValue != null && itemValue.mUserId != null) {
                if ("0".equals(itemValue.mUserId)) {
                    return;
                }
                if (!CurrentUserUtils.isCurrentUserId(itemValue.mUserId)) {
                    Navigation.openUserInfo(mActivity, itemValue.mUserId, getScene());
                    KeyboardUtils.hideSoftInput(etSearchInput, getActivity());
                }
            }
        });
    }

    private void playSearchOpenAnimation() {
        // A tap during the running animation or while search is already open does nothing.
        if (isPlayingAnimation || isSearchOpened) {
            return;
        }
        tvCancel.setVisibility(View.VISIBLE);
        isPlayingAnimation = true;
        mRecyclerView.setVisibility(View.GONE);

        // Read lazily because the view has no width until laid out; a width that really is 0 would
        // be read again on every open.
        if (rlSearchEditWidth == 0) {
            rlSearchEditWidth = rlSearchEdit.getWidth();
        }
        if (rlSearchOriginalY == 0) {
            rlSearchOriginalY = rlSearch.getY();
        }
        float startY = rlSearch.getY();
        float endY = mHeaderView.getTop();
        ValueAnimator rlAnimator = ValueAnimator.ofFloat(startY, endY);
        rlAnimator.addUpdateListener(animation -> {
            float mY = (float) animation.getAnimatedValue();
            rlSearch.setY(mY);
        });
        // tvCancel was GONE until just above, so it may not be measured yet; the width of its text
        // from its Paint is used instead.
        int width=tvCancel.getMeasuredWidth();
        if (width==0){
            width=(int) tvCancel.getPaint().measureText(tvCancel.getText().toString());
        }
        // With rlSearchEditWidth 600, width 80 and padding 20, the end value is 1 - 100/600 ≈
        // 0.833, so layoutParams.width animates from 600 to 500 px.
        ValueAnimator etAnimator = ValueAnimator.ofFloat(1.0f, 1.0f - (((float) (width + padding))) / rlSearchEditWidth);
        etAnimator.addUpdateListener(animation -> {
            layoutParams.width = (int) (rlSearchEditWidth * (Float) animation.getAnimatedValue());
            rlSearchEdit.setLayoutParams(layoutParams);
        });
        rlAnimator.setDuration(mAnimationDuration);
        rlAnimator.start();
        etAnimator.setDuration(mAnimationDuration);
        etAnimator.start();
        // The flags stay in the playing state until this runnable fires after the same duration,
        // which keeps the guards above closed for the whole animation.
        new Handler().postDelayed(() -> {
            setSearchOpen();
        }, mAnimationDuration);
    }

    public void playSearchCloseAnimation() {
        if (isPlayingAnimation || !isSearchOpened) {
            return;
        }
        isPlayingAnimation = true;
        // The main list comes back and the query is cleared first; the empty text only hides the
        // clear icon and sends no search.
        mRecyclerView.setVisibility(View.VISIBLE);
        mSearchRecyclerView.setVisibility(View.GONE);
        ivSearchClear.setVisibility(View.GONE);
        etSearchInput.setText("");

        float startY = mHeaderView.getTop();
        // Returns the bar to the Y captured on the first open.
        float endY = rlSearchOriginalY;
        ValueAnimator rlAnimator = ValueAnimator.ofFloat(startY, endY);
        rlAnimator.addUpdateListener(animation -> {
            float mY = (float) animation.getAnimatedValue();
            rlSearch.setY(mY);
        });
        // Reverses the open width animation, growing the edit box from the shrunk fraction back to
        // its full captured width.
        ValueAnimator etAnimator = ValueAnimator.ofFloat(1.0f - (((float) (tvCancel.getMeasuredWidth() + padding)) / rlSearchEditWidth), 1.0f);
        etAnimator.addUpdateListener(animation -> {
            layoutParams.width = (int) (rlSearchEditWidth * (Float) animation.getAnimatedValue());
            rlSearchEdit.setLayoutParams(layoutParams);
        });
        rlAnimator.setDuration(mAnimationDuration);
        rlAnimator.start();
        etAnimator.setDuration(mAnimationDuration);
        etAnimator.start();
        new Handler().postDelayed(() -> {
            setSearchClose();
        }, mAnimationDuration);
    }

    public boolean isSearchOpened() {
        return isSearchOpened;
    }

    private void setSearchOpen() {
        isPlayingAnimation = false;
        isSearchOpened = true;
        // Focus is allowed again only now, so the keyboard can attach; showSoftInput is skipped
        // when the activity is gone or finishing.
        etSearchInput.setFocusable(true);
        etSearchInput.setFocusableInTouchMode(true);
        etSearchInput.requestFocus();
        etSearchInput.findFocus();
        if (getActivity() != null && !getActivity().isFinishing()) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(etSearchInput, 0);
        }
        viewClick.setVisibility(View.VISIBLE);
    }

    private void setSearchClose() {
        isPlayingAnimation = false;
        isSearchOpened = false;
        tvCancel.setVisibility(View.GONE);
        // Made non-focusable again so the next tap reopens search through the click listener.
        etSearchInput.setFocusable(false);
        etSearchInput.setFocusableInTouchMode(false);
        if (getActivity() != null && !getActivity().isFinishing()) {
            KeyboardUtils.hideSoftInput(etSearchInput, getActivity());
        }
        viewClick.setVisibility(View.GONE);
    }

    @NonNull
    @Override
    protected io.reactivex.Observable<UGCFollowModel> getUGCFollowObservable(Map<String, String> queryMap) {
        return MGHttpManager.getInstance().fetchMyFollowList(queryMap);
    }

    private void requestSearch() {
        // No search runs without a signed-in user; otherwise the current text and mUid are sent.
        if (UserManager.getCurrentUser() == null) {
            return;
        }
        String keyword = etSearchInput.getText().toString();
        MGHttpManager.getInstance().searchUgcFollowList(keyword, mUid, new MGHttpCallback() {
            @Override
            public void handleResponse(Object response) {
                handleSearchResult((UGCFollowModel) response);
            }

            void handleSearchResult(final UGCFollowModel ugcFollowModel) {
                try {
                    isRequesting = false;
                    // Responses are dropped if search was closed, is mid-animation or the fragment
                    // is destroyed, so a late reply cannot refill the search list after closing.
                    if (isSearchOpened && !isPlayingAnimation && !isDestroy && ugcFollowModel != null) {
                        List<UGCFollow> resultList = ugcFollowModel.getData().followList;
                        mUGCFollowingSearch.clear();
                        if (resultList != null) {
                            mUGCFollowingSearch.addAll(resultList);
                        }
                        mListAdapterSearch.setItems(mUGCFollowingSearch);
                        // An empty result hides the list and shows viewClick, so a tap on the
                        // empty area still closes search.
                        mSearchRecyclerView.setVisibility(mUGCFollowingSearch.isEmpty() ? View.GONE : View.VISIBLE);
                        viewClick.setVisibility(mUGCFollowingSearch.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponseFail(Throwable e) {
                // A failure only resets isRequesting; whatever results are listed stay.
                isRequesting = false;
            }
        });
    }

    @Override
    public String getTitle() {
        String title = "Following";
        // getString needs an attached context, so the literal title is returned while mActivity is
        // null.
        if (mActivity != null) {
            title = getString(R.string.ugc_me_following);
        }

        return title;
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUGCFollowEventMainThread(UGCFollowEvent event) {
        super.onUGCFollowEventMainThread(event);
        // After the base handling the search is rerun with the current keyword so its list
        // reflects the follow change; when search is closed, handleSearchResult discards the
        // reply.
        removeSearchFollowingIfNeed(event);
    }

    private void removeSearchFollowingIfNeed(UGCFollowEvent event) {
        if (event == null) {
            return;
        }
        requestSearch();
    }

    @Override
    public String getScene() {
        return AppConstants.APP_SCENE.me_following_list.toString();
    }
}
