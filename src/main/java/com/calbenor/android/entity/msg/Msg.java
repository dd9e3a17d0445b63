/*
 * Models one notification: a notice type code plus optional content, user list, video and comment
 * sections. Fastjson maps snake_case JSON keys onto these fields through annotations, and Lombok
 * generates the accessors, equals and hashCode. isSupportedType lets callers drop notices whose
 * type lies outside the fixed set of codes.
 */
package com.calbenor.android.entity.msg;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class Msg implements Serializable {

    public static final int TYPE_FAV = 2;               // 点赞
    public static final int TYPE_FOLLOW = 5;            // 关注
    public static final int TYPE_COMMENT = 3;           // 评论视频
    public static final int TYPE_REPLY = 4;             // 评论回复
    public static final int TYPE_SHARE = 7;             // 分享视频
    public static final int TYPE_SYSTEM = 10;           // 系统消息
    public static final int TYPE_COMMENT_LIKE = 15;     // 评论点赞

    /**
     * Lookup table for isSupportedType, so a new TYPE_ constant counts as unsupported until it is
     * added here.
     */
    private static final int[] SUPPORTED_TYPES = {TYPE_FAV, TYPE_FOLLOW, TYPE_COMMENT, TYPE_REPLY, TYPE_SHARE, TYPE_SYSTEM, TYPE_COMMENT_LIKE};

    public static final long serialVersionUID = 2378877863087985015L;

    private String ctime;
    @JSONField(name = "notice_type")
    private int noticeType;
    @JSONField(name = "content")
    private MsgContentDetail contentDetail;
    @JSONField(name = "users")
    private List<MsgUserDetail> userDetailList;
    @JSONField(name = "video")
    private MsgVideoDetail videoDetail;
    @JSONField(name = "comment")
    private MsgCommentDetail commentDetail;

    /**
     * Linear scan over the seven codes: for example, 5 returns true while 1, 6 or 8 return false.
     */
    public static boolean isSupportedType(int type) {
        for (int supported : SUPPORTED_TYPES) {
            if (supported == type)
                return true;
        }
        return false;
    }
}
