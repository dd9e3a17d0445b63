/*
 * API response model whose data payload is a FollowData holding a list of UGCFollow users. It adds
 * paging fields hasMore and page plus a requestType, each with a setter and getter.
 */
package com.calbenor.android.entity.follow;

import com.alibaba.fastjson.annotation.JSONField;
import com.calbenor.base.network.apimodel.base.BaseDataApiModel;

import java.io.Serializable;
import java.util.List;

public class UGCFollowModel extends BaseDataApiModel<UGCFollowModel.FollowData> implements Serializable {
    private boolean hasMore;
    private int page;
    /**
     * Public although it also has accessors, so callers can set it directly or through
     * setRequestType.
     */
    public int requestType;

    /**
     * Non-static inner class, so each instance is tied to an enclosing model object. The list is
     * read from the userDetailList key.
     */
    public class FollowData {
        @JSONField(name = "userDetailList")
        public List<UGCFollow> followList;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public int getPage() {
        return page;
    }

    public int getRequestType() {
        return requestType;
    }
}
