/*
 * Content section of a message: title, description, link, banner image and button text.
 */
package com.calbenor.android.entity.msg;

import lombok.Data;

@Data
public class MsgContentDetail {

    private String title;
    private String desc;
    private String link;
    private String bannerPic;
    private String buttonText;
}
