/*
 * Tags every item of a liked-videos feed with the uid of the user whose likes it lists, so
 * VideoCardHolder can find the cached page keyed by that uid when a card is clicked. The tag is
 * written after the base class has handled each refresh or load-more page.
 */
package com.calbenor.android.ui.ugc.userinfo.feed;

import com.calbenor.android.base.basefragment.model.CustomInfo;
import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.android.base.basefragment.page.DataObserver;
import com.calbenor.android.base.basefragment.page.PagedListPage;
import com.calbenor.base.network.apimodel.base.BaseApiModel;

import java.util.List;

/**
 * 在TA的喜欢中，为每个Model注入所属用户的uid
 */
public class LikeUserIdInjector extends PagedListPage {

    String likeUserId;

    public LikeUserIdInjector(String likeUserId) {
        this.likeUserId = likeUserId;
    }

    @Override
    protected void onRefreshSuccess(DataObserver.PageRequest request, BaseApiModel response, List<Model> parsedModels) {
        super.onRefreshSuccess(request, response, parsedModels);
        applyLikeUserId(parsedModels);
    }

    @Override
    protected void onLoadMoreSuccess(DataObserver.PageRequest request, BaseApiModel response, List<Model> parsedModels) {
        super.onLoadMoreSuccess(request, response, parsedModels);
        applyLikeUserId(parsedModels);
    }

    /**
     * Items that already carry a CustomInfo keep its other fields; only likeUserId is overwritten,
     * and items without one get a new CustomInfo.
     */
    private void applyLikeUserId(List<Model> parsedModels) {
        for (Model model : parsedModels) {
            CustomInfo customInfo = model.getCustomInfo();
            if (customInfo == null) {
                customInfo = new CustomInfo();
                model.setCustomInfo(customInfo);
            }
            customInfo.likeUserId = likeUserId;
        }
    }
}
