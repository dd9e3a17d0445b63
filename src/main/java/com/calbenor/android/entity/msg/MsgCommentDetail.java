/*
 * Comment section of a message, mapping the content, comment_id and reply_id JSON keys onto Lombok
 * bean properties.
 */
package com.calbenor.android.entity.msg;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

@Data
public class MsgCommentDetail {

    @JSONField(name = "content")
    private String content;
    @JSONField(name = "comment_id")
    private String commentId;
    @JSONField(name = "reply_id")
    private String replyId;
}
