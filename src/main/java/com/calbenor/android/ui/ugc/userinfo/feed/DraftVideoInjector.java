/*
 * Adjusts each page of a user's profile feed before the base paging class handles it. When the
 * page is flagged personal, USER_VIDEO items are retagged with the PERSONAL_VIDEO template. On a
 * refresh of the signed-in user's own feed, one DRAFT_VIDEO entry built from the local drafts goes
 * in front. After either kind of load for the signed-in user, the size of the parsed list is saved
 * under key_video_nums.
 */
package com.calbenor.android.ui.ugc.userinfo.feed;

import android.text.TextUtils;

import com.ali.android.record.bean.DraftVideoInfo;
import com.calbenor.android.base.basefragment.model.CustomInfo;
import com.calbenor.android.base.basefragment.model.Entity;
import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.android.base.basefragment.model.detail.ImageCoverDetail;
import com.calbenor.android.base.basefragment.model.detail.UserDetail;
import com.calbenor.android.base.basefragment.model.detail.VideoDetail;
import com.calbenor.android.base.basefragment.page.DataObserver;
import com.calbenor.android.base.basefragment.page.PagedListPage;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.record.impl.RecordDraftImpl;
import com.calbenor.android.ui.ugc.userinfo.CurrentUserUtils;
import com.calbenor.base.network.apimodel.base.BaseApiModel;
import com.calbenor.base.util.CollectionUtils;
import com.calbenor.base.util.SharedPrefsUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 个人主页返回的数据，需要进行处理
 * <p>
 * 1. 处理个人主页video模板的数据，需要更改模板类型 <br/>
 * 2. 处理草稿视频，需要添加第一个视频
 */
public class DraftVideoInjector extends PagedListPage {

    private boolean isPersonal;
    private String userId;

    public DraftVideoInjector(String userId, boolean isPersonal) {
        this.userId = userId;
        this.isPersonal = isPersonal;
    }

    @Override
    protected void onRefreshSuccess(DataObserver.PageRequest pageRequest, BaseApiModel response, List<Model> parsedModels) {
        if (isPersonal) {
            markPersonalTemplates(parsedModels);
        }
        // Only a refresh adds the draft entry, so it appears once, at the front of the first page.
        // An empty userId skips it.
        if (!TextUtils.isEmpty(userId) && CurrentUserUtils.isCurrentUserId(userId)) {
            Model draftModel = buildDraftEntry();
            if (draftModel != null) {
                parsedModels.add(0, draftModel);
            }
        }
        // The base class receives the list with templates already changed and the draft entry
        // already in front.
        super.onRefreshSuccess(pageRequest, response, parsedModels);
        if (CurrentUserUtils.isCurrentUserId(userId)) {
            // On refresh the count includes the draft entry, e.g. 12 videos plus drafts store 13;
            // on load more it is the size of that page alone.
            SharedPrefsUtils.putInt("key_video_nums", parsedModels.size());
        }
    }

    @Override
    protected void onLoadMoreSuccess(DataObserver.PageRequest pageRequest, BaseApiModel response, List<Model> parsedModels) {
        if (isPersonal) {
            markPersonalTemplates(parsedModels);
        }
        super.onLoadMoreSuccess(pageRequest, response, parsedModels);
        if (CurrentUserUtils.isCurrentUserId(userId)) {
            SharedPrefsUtils.putInt("key_video_nums", parsedModels.size());
        }
    }

    private void markPersonalTemplates(List<Model> parsedModels) {
        for (Model model : parsedModels) {
            // Matches on report type but changes only the entity's template type, so logging still
            // sees USER_VIDEO.
            if ("USER_VIDEO".equals(model.getReportType())) {
                model.getEntity().templateType = "PERSONAL_VIDEO";
            }
        }
    }

    /**
     * Returns null when there are no drafts. Otherwise one parent entity carries the current
     * user's uid, nickname and avatar, and one child per draft holds its image path as cover URL
     * and its creation time as text.
     */
    private Model buildDraftEntry() {
        List<DraftVideoInfo> draftVideoInfos = RecordDraftImpl.getInstance().getDrafts();
        if (!CollectionUtils.isEmpty(draftVideoInfos)) {
            Entity draft = new Entity();
            UserDetail userDetail = new UserDetail();
            userDetail.uid = UserManager.getCurrentUser().getUid();
            userDetail.username = UserManager.getCurrentUser().getNickname();
            userDetail.icon = UserManager.getCurrentUser().getAvatarUrl();
            draft.userDetail = userDetail;
            List<Entity> sub_entities = new ArrayList<>();
            for (DraftVideoInfo draftVideoInfo : draftVideoInfos) {
                Entity entity = new Entity();
                VideoDetail videoDetail = new VideoDetail();
                ImageCoverDetail image_cover = new ImageCoverDetail();
                image_cover.url = draftVideoInfo.imagePath;
                videoDetail.imageCover = image_cover;
                videoDetail.createTime = String.valueOf(draftVideoInfo.createTime);
                entity.videoDetail = videoDetail;
                sub_entities.add(entity);
            }
            draft.sub_entity = sub_entities;
            draft.reportType = "DRAFT_VIDEO";
            draft.templateType = "DRAFT_VIDEO";
            // 本地路径需要保存在CustomInfo里
            CustomInfo customInfo = new CustomInfo();
            // The last draft gives the local video path. DraftCardHolder also takes the last child
            // as its cover, so the thumbnail and the path come from the same draft.
            DraftVideoInfo cover = draftVideoInfos.get(draftVideoInfos.size() - 1);
            if (cover != null) {
                customInfo.videoLocalPath = cover.path;
            }
            Model draftModel = new Model(draft);
            draftModel.setCustomInfo(customInfo);
            // Besides being returned for the caller to insert, the entry is put at the front of
            // items here.
            items.add(0, draftModel);
            return draftModel;
        }
        return null;
    }
}
