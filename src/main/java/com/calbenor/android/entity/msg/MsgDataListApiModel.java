/*
 * One page of messages on top of the list base class, adding total, page size and hasMore, and
 * mapping the message_id key onto msgIdForLastMessage.
 */
package com.calbenor.android.entity.msg;

import com.alibaba.fastjson.annotation.JSONField;
import com.calbenor.base.network.apimodel.base.BaseListDataApiModel;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MsgDataListApiModel extends BaseListDataApiModel<Msg> {

    private int total;
    private int pageSize;
    private boolean hasMore;
    @JSONField(name = "message_id")
    private long msgIdForLastMessage;
}
