/*
 * Shows the videos a user has liked as a three-column grid, loaded from the like endpoint into a
 * page object obtained per uid. On the signed-in user's own page, the list follows like and unlike
 * events. Likes are inserted at the top at once. Unlikes are removed at once if the page is shown,
 * or queued in mDeleteList until onPageShow. If copying an event's video fails, mIsNeedToRefresh
 * marks the list for one full reload on the next onResume.
 */
package com.calbenor.android.ui.ugc.userinfo.uservideos;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calbenor.android.base.basefragment.model.CustomInfo;
import com.calbenor.android.base.basefragment.model.Entity;
import com.calbenor.android.base.basefragment.model.ErrorCustomInfo;
import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.android.base.basefragment.page.BasePageController;
import com.calbenor.android.base.basefragment.page.PagedListPage;
import com.calbenor.android.core.manager.PageCacheManager;
import com.calbenor.android.entity.event.RecyclerViewScrollEvent;
import com.calbenor.android.entity.event.UGCVideoLikeEvent;
import com.calbenor.android.ui.ugc.userinfo.CurrentUserUtils;
import com.calbenor.android.ui.widgets.recycleview.decoration.GridSpacingItemDecoration;
import com.calbenor.base.R;
import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.network.ServerUrls;
import com.calbenor.base.util.ActivityUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserVideoLikeFragment extends UserVideoBaseFragment {
    private String mUid;
    private String mRefer;

    /**
     * Unliked videos received while the page was hidden; onPageShow removes each from the list by
     * video id and empties this queue.
     */
    private List<Entity> mDeleteList = new ArrayList<>();
    /**
     * Set when a like event's video could not be copied; onResume consumes it with one refresh and
     * clears it.
     */
    private boolean mIsNeedToRefresh;
    /**
     * The controller returned from buildPageData, kept so the event handlers can edit its items
     * directly.
     */
    private PagedListPage mPageData;

    private Bundle mBundle;

    public static UserVideoLikeFragment newInstance(String uid, String refer) {

        Bundle bundle = new Bundle();
        bundle.putString(UID_KEY, uid);
        bundle.putString(REF_KEY, refer);
        UserVideoLikeFragment fragment = new UserVideoLikeFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBundle = getArguments();
        if (mBundle != null) {
            mUid = mBundle.getString(UID_KEY);
            mRefer = mBundle.getString(REF_KEY);
        }
    }

    @Override
    protected void onPageInit() {
        super.onPageInit();
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));

        //item decoration
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(3, ActivityUtils.dpToPx(1.0F, getActivity()), false));
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        itemAnimator.setMoveDuration(300L);
        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(recyclerView.getAdapter());
        updateEmptyView();

        // The handler only sends a click log with item "like" and target "reload".
        setOnBottomLoadFailClickListener(v -> {
            ClickLogInfo clickLogInfo = new ClickLogInfo();
            clickLogInfo.setItem("like");
            clickLogInfo.setTargetId("reload");
            LogDispatcher.logClick(clickLogInfo);
        });
    }

    /**
     * Empty state: create-video text with a tap-to-record hint and the record icon, retry hidden,
     * shifted 88dp down.
     */
    private void updateEmptyView() {
        ErrorCustomInfo errorCustomInfo = new ErrorCustomInfo(
                getResources().getString(R.string.ugc_author_video_empty_create),
                getResources().getString(R.string.ugc_tap_to_record),
                0,
                com.ali.android.R.drawable.icon_record,
                null);
        errorCustomInfo.visRetry = false;
        errorCustomInfo.marginTopDP = 88;
        setPreErrorCustomInfo(errorCustomInfo);
    }

    @Override
    protected BasePageController buildPageData() {
        // The page object comes from PageCacheManager for this uid. Its loader is pointed at the
        // like-list URL, and refresh(false) starts loading before the controller is returned.
        mPageData = PageCacheManager.getInstance().getOrCreateUserFollowPage(mUid);
        String likePageLoadUrl = ServerUrls.getUrl("/gateway/interact/v1/like/selectByUid");
        mPageData.getLoader().setUrl(likePageLoadUrl);
        mPageData.refresh(false);
        return mPageData;
    }

    @Override
    public View getScrollableView() {
        return recyclerView;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUGCVideoLikeEventMainThread(UGCVideoLikeEvent event) {

        // Only the signed-in user's own like list mirrors live like and unlike events; other
        // users' pages ignore them.
        if (!CurrentUserUtils.isCurrentUserId(mUid)) {
            return;
        }

        Entity entity = null;
        if (event != null) {
            // The video is deep-copied so the card can be retagged without changing the event's
            // own entity. On IOException or ClassNotFoundException, entity stays null and the list
            // is flagged for refresh instead.
            try {
                entity = event.getVideoEntity().deepCopy();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            if (entity != null) {
                if (!event.isLike()) {
                    // Unlike: the first item with a matching video id is removed now if the page
                    // is shown, otherwise the copy is queued; the loop stops at that first match.
                    for (int i = 0; i < mPageData.getItems().size(); i++) {
                        Model model = mPageData.getItems().get(i);
                        if (model != null && model.getVideoDetail() != null && entity.videoDetail != null) {
                            if (model.getVideoDetail().id.equals(entity.videoDetail.id)) {
                                if (isPageShow()) {
                                    mPageData.removeItem(i);
                                } else {
                                    mDeleteList.add(entity);
                                }
                                break;
                            }
                        }
                    }
                } else {
                    // Like: the copy is tagged LIKE_VIDEO and wrapped in a Model. Its CustomInfo,
                    // created if missing, records mUid as the liking user, and the model is put at
                    // position 0 so the newest like shows first.
                    handleCardType(entity);
                    Model m = new Model(entity);
                    CustomInfo ci = m.getCustomInfo();
                    if (ci == null) {
                        ci = new CustomInfo();
                        m.setCustomInfo(ci);
                    }
                    ci.likeUserId = mUid;
                    mPageData.addItem(0, m);
                }
            } else {
                mIsNeedToRefresh = true;
            }
        }

    }

    @Override
    public void onPageShow() {
        super.onPageShow();

        if (CurrentUserUtils.isCurrentUserId(mUid)) {
            if (!mDeleteList.isEmpty()) {
                // An iterator lets each processed entry be removed inside the loop. Every entry is
                // dropped whether or not a matching item was found.
                Iterator<Entity> iterator = mDeleteList.iterator();
                while (iterator.hasNext()) {
                    Entity entity = iterator.next();

                    List<Model> list = mPageData.getItems();
                    for (int i = 0; i < list.size(); i++) {
                        Model model = list.get(i);
                        if (model != null && model.getVideoDetail() != null && entity.videoDetail != null) {
                            if (model.getVideoDetail().id.equals(entity.videoDetail.id)) {
                                mPageData.removeItem(i);
                                break;
                            }
                        }
                    }

                    iterator.remove();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared after refresh(false), so later resumes do not reload again.
        if (mIsNeedToRefresh) {
            refresh(false);
            mIsNeedToRefresh = false;
        }
    }

    private void handleCardType(Entity entity) {
        String videoLikeCardKey = "LIKE_VIDEO";
        entity.templateType = videoLikeCardKey;
        entity.reportType = videoLikeCardKey;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void scrollPositonEvent(RecyclerViewScrollEvent.UserLike userLike) {
        // Only the fragment whose uid equals the event's user id scrolls to the given position,
        // and nothing happens while recyclerView is null.
        if (userLike.getUserId().equals(mUid)) {
            if (recyclerView != null) {
                recyclerView.scrollToPosition(userLike.getPosition());
            }
        }
    }

}
