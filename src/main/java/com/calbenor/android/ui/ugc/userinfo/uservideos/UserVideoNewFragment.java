/*
 * Shows a user's published videos as a three-column grid, loaded from the getvideos endpoint into
 * a page object obtained per uid. The first row may be a "DRAFT_VIDEO" header whose sub_entity
 * list holds upload entries. uploadError appends to that header or creates it. continueUpload
 * removes the matching entry, and the header too once it is empty. On the user's own visible page,
 * onResume refreshes when the local draft count differs from the header's count. Delete sync
 * events remove a video by id, and scroll events move the grid to a requested position.
 */
package com.calbenor.android.ui.ugc.userinfo.uservideos;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.ali.android.record.bean.DraftVideoInfo;
import com.calbenor.android.base.basefragment.model.Entity;
import com.calbenor.android.base.basefragment.model.ErrorCustomInfo;
import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.android.base.basefragment.page.BasePageController;
import com.calbenor.android.core.manager.PageCacheManager;
import com.calbenor.android.entity.event.RecyclerViewScrollEvent;
import com.calbenor.android.entity.event.VideoDataSyncEvent;
import com.calbenor.android.record.impl.RecordDraftImpl;
import com.calbenor.android.ui.ugc.UgcVideoEvent;
import com.calbenor.android.ui.ugc.userinfo.CurrentUserUtils;
import com.calbenor.android.ui.widgets.recycleview.decoration.GridSpacingItemDecoration;
import com.calbenor.base.R;
import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.network.ServerUrls;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserVideoNewFragment extends UserVideoBaseFragment {
    private Bundle mBundle;
    /**
     * Owner of the shown videos; compared with the signed-in user to choose own-page or visitor
     * behaviour.
     */
    private String mUid;
    /**
     * Entry source; the value "UGCVideoPersonal" changes the page flag passed to PageCacheManager
     * and removes the empty view's top margin.
     */
    private String mRefer;

    public static UserVideoNewFragment newInstance(String uid, String refer) {
        Bundle bundle = new Bundle();
        bundle.putString(UID_KEY, uid);
        bundle.putString(REF_KEY, refer);
        UserVideoNewFragment fragment = new UserVideoNewFragment();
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

        //adapter
        recyclerView.setAdapter(recyclerView.getAdapter());

        setOnBottomLoadFailClickListener(v -> {
            ClickLogInfo clickLogInfo = new ClickLogInfo();
            // Reload taps are logged as item "create" on the user's own page and "pop" on anyone
            // else's.
            clickLogInfo.setItem(!CurrentUserUtils.isCurrentUserId(mUid) ? "pop" : "create");
            clickLogInfo.setTargetId("reload");
            LogDispatcher.logClick(clickLogInfo);
        });
        updateEmptyView();
    }

    private void updateEmptyView() {
        ErrorCustomInfo errorCustomInfo;
        // The user's own page gets the create-video text and record icon; others get the plain
        // empty text with no icon. Retry is hidden in both cases.
        if (CurrentUserUtils.isCurrentUserId(mUid)) {
            errorCustomInfo = new ErrorCustomInfo(
                    getResources().getString(R.string.ugc_author_video_empty_create),
                    null,
                    0,
                    com.ali.android.R.drawable.icon_record,
                    null);
            errorCustomInfo.visRetry = false;
        } else {
            errorCustomInfo = new ErrorCustomInfo(
                    getResources().getString(R.string.ugc_author_video_empty),
                    "",
                    0,
                    0,
                    null);
            errorCustomInfo.visRetry = false;
        }

        // Entering from "UGCVideoPersonal" keeps the empty view at the top; every other source
        // pushes it 88dp down.
        if (!"UGCVideoPersonal".equals(mRefer)) {
            errorCustomInfo.marginTopDP = 88;
        }
        setPreErrorCustomInfo(errorCustomInfo);
    }

    @Override
    protected BasePageController buildPageData() {
        // The flag passed with the uid is true only when refer is "UGCVideoPersonal". Unlike the
        // like page, no refresh is started here.
        listData =
                PageCacheManager.getInstance().getOrCreateUserInfoPage(
                        mUid,
                        "UGCVideoPersonal".equals(mRefer));
        String videoPageLoadUrl = ServerUrls.getUrl("/gateway/user/v1/getvideos");
        listData.getLoader().setUrl(videoPageLoadUrl);
        return listData;
    }

    @Override
    public View getScrollableView() {
        return recyclerView;
    }

    /**
     * Does nothing while recyclerView is still null.
     */
    public void scrollToTop() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Drafts are checked only when the page is visible and belongs to the signed-in user.
        if (isPageShow() && CurrentUserUtils.isCurrentUserId(mUid)) {
            checkDraftUpdate();
        }
    }

    /**
     * Compares the number of locally stored drafts with the entries in the draft header row, and
     * reloads when they differ. Two local drafts against a header with two entries does nothing.
     * One local draft and no header gives 1 against 0, which triggers refresh(false).
     */
    private void checkDraftUpdate() {
        int localDraftCount = 0;
        int remoteDraftCount = 0;
        List<Entity> remoteEntities = new ArrayList<>();
        List<DraftVideoInfo> localDraftVideosInfo = RecordDraftImpl.getInstance().getDrafts();
        if (localDraftVideosInfo != null) {
            localDraftCount = localDraftVideosInfo.size();
        }
        if (listData != null && !CollectionUtils.isEmpty(listData.getItems())) {
            Model firstModel = listData.getItems().get(0);
            if ("DRAFT_VIDEO".equals(firstModel.getTemplateType())) {
                // sub_entity may be null here, and the next check then counts zero remote drafts.
                remoteEntities = firstModel.getEntity().sub_entity;
            }
        }
        if (remoteEntities != null) {
            remoteDraftCount = remoteEntities.size();
        }
        if (localDraftCount != remoteDraftCount) {
            listData.refresh(false);
        }
    }

    /**
     * Adds an upload entry to the draft header at the top of the list, with the cover URL used to
     * tell entries apart. Models without a cover URL, and null or empty lists, are ignored.
     */
    public void uploadError(Model model) {
        if (model == null) {
            return;
        }
        Entity entity = model.getEntity();
        if (entity == null
                || entity.videoDetail == null
                || entity.videoDetail.imageCover == null
                || entity.videoDetail.imageCover.url == null) {
            return;
        }
        if (listData == null || CollectionUtils.isEmpty(listData.getItems())) {
            return;
        }
        Model first = listData.getItems().get(0);
        if ("DRAFT_VIDEO".equals(first.getTemplateType())) {
            Entity entityFirst = first.getEntity();
            if (entityFirst == null) {
                entityFirst = new Entity();
            }
            List<Entity> subList = entityFirst.sub_entity;
            if (subList == null) {
                subList = new ArrayList<Entity>();
            }
            if (subList.isEmpty()) {
                subList.add(entity);
            } else {
                // Only the last entry of the header is compared. A model whose cover URL equals it
                // is not added again; any other model is appended, and so is any model when that
                // last entry lacks a cover.
                Entity subFirst = subList.get(subList.size() - 1);
                if (subFirst == null || subFirst.videoDetail == null || subFirst.videoDetail.imageCover == null) {
                    subList.add(entity);
                } else {
                    if (entity.videoDetail.imageCover.url.equals(subFirst.videoDetail.imageCover.url)) {
                        //check has uploading video, do nothing
                    } else {
                        subList.add(entity);
                    }
                }
            }
            // The change is inside the header's nested list rather than a new row, so the whole
            // adapter is notified.
            listDataAdapter.notifyDataSetChanged();
        } else {
            // With no header yet, the model itself becomes the header. It is retagged
            // "DRAFT_VIDEO", its entity is added to its own sub_entity list, and it is inserted at
            // index 0 of the item list.
            model.setTemplateType("DRAFT_VIDEO");
            if (entity.sub_entity == null) {
                entity.sub_entity = new ArrayList<>();
            }
            entity.sub_entity.add(entity);
            listData.getItems().add(0, model);
            listDataAdapter.notifyDataSetChanged();
        }
    }

    /**
     * If the header's last entry has the same cover URL as the model, that entry is removed, and
     * the header row is removed once its list is empty. A missing header, entry list or cover ends
     * the call without any change.
     */
    public void continueUpload(Model model) {
        if (model == null) {
            return;
        }
        Entity entity = model.getEntity();
        if (entity == null
                || entity.videoDetail == null
                || entity.videoDetail.imageCover == null
                || entity.videoDetail.imageCover.url == null) {
            return;
        }
        if (listData == null || CollectionUtils.isEmpty(listData.getItems())) {
            return;
        }
        Model first = listData.getItems().get(0);
        if ("DRAFT_VIDEO".equals(first.getTemplateType())) {
            Entity entityFirst = first.getEntity();
            if (entityFirst == null) {
                return;
            }
            List<Entity> subList = entityFirst.sub_entity;
            if (subList == null || subList.isEmpty()) {
                return;
            }
            Entity subFirst = subList.get(subList.size() - 1);
            if (subFirst == null || subFirst.videoDetail == null || subFirst.videoDetail.imageCover == null) {
                return;
            }
            if (entity.videoDetail.imageCover.url.equals(subFirst.videoDetail.imageCover.url)) {
                subList.remove(subFirst);
                if (subList.isEmpty()) {
                    listData.removeItem(0);
                }
            }
            // The adapter is notified whenever the header's last entry has a cover, whether or not
            // an entry was removed.
            listDataAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the reload-tap lambda set in onPageInit, which reads mUid from this fragment.
        setOnBottomLoadFailClickListener(null);
    }

    private void reportClick(String item, String targetId) {
        ClickLogInfo clickLogInfo = new ClickLogInfo();
        clickLogInfo.setItem(item);
        clickLogInfo.setTargetId(targetId);
        LogDispatcher.logClick(clickLogInfo);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUGCVideoEventMainThread(UgcVideoEvent event) {
        if (event == null) {
            return;
        }

        // Only the code is read here; the list itself changes through the upload header and
        // VideoDataSyncEvent.
        event.getCode();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUGCVideoDeleteSuccessEvent(VideoDataSyncEvent deleteSuccessEvent) {
        // Events without a video id are ignored. Only DELETE syncs change the list, removing the
        // first row whose video id matches.
        if (deleteSuccessEvent == null || TextUtils.isEmpty(deleteSuccessEvent.videoId)) {
            return;
        }

        if (listData != null && listData.getItemCount() > 0) {
            if (deleteSuccessEvent.type == VideoDataSyncEvent.SyncType.DELETE) {
                List<Model> models = listData.getItems();
                for (int i = 0; i < models.size(); i++) {
                    Model entity = models.get(i);
                    if (entity != null && entity.getVideoDetail() != null) {
                        if (deleteSuccessEvent.videoId.equals(entity.getVideoDetail().id)) {
                            listData.removeItem(i);
                            break;
                        }
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void scrollPositonEvent(RecyclerViewScrollEvent.UserNew userNew) {
        // Only the fragment whose uid equals the event's user id scrolls, and nothing happens
        // while recyclerView is null.
        if (userNew.getUserId().equals(mUid)) {
            if (recyclerView != null) {
                recyclerView.scrollToPosition(userNew.getPosition());
            }
        }
    }
}
