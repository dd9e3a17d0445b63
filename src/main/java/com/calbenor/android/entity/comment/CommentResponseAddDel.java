/*
 * Holds the comment id from an add or delete reply, next to the status fields of BaseApiModel. cid
 * stays null unless set.
 */
package com.calbenor.android.entity.comment;

import com.calbenor.base.network.apimodel.base.BaseApiModel;

/**
 * The answer to adding or deleting a comment: the status, and for an added comment its new cid.
 */
public class CommentResponseAddDel extends BaseApiModel {
    private String cid;

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getCid() {
        return cid;
    }
}
