/*
 * Wraps the User found under the userDetail key; Lombok generates its accessors.
 */
package com.calbenor.android.entity.user;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

@Data
public class ServerCardModel {

    @JSONField(name = "userDetail")
    private User user;

}
