/*
 * Holds the reply to a follow or unfollow request: a numeric follow flag, the source as text, and
 * the fields inherited from BaseApiModel.
 */
package com.calbenor.android.manager.follow;

import com.calbenor.base.network.apimodel.base.BaseApiModel;

public class FollowResponse extends BaseApiModel {
    private int follow_flag;
    private String follow_source;

    public void setFollow_flag(int follow_flag) {
        this.follow_flag = follow_flag;
    }

    public void setFollow_source(String follow_source) {
        this.follow_source = follow_source;
    }

    public int getFollow_flag() {
        return follow_flag;
    }

    public String getFollow_source() {
        return follow_source;
    }

    /**
     * Success depends only on the inherited status field: 0 counts as success and any other value
     * as failure.
     */
    @Override
    public boolean isSuccessful() {
        return status == 0;
    }
}
