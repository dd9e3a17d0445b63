/*
 * User entry in a message. The JSON key rs maps to followFlag, an int code whose values are not
 * defined in this class.
 */
package com.calbenor.android.entity.msg;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

@Data
public class MsgUserDetail {

    @JSONField(name = "uid")
    private String uid;
    @JSONField(name = "rs")
    private int followFlag;
    @JSONField(name = "avatar_url")
    private String avatarUrl;
    @JSONField(name = "nickname")
    private String nickName;
}
