/*
 * Video section of a message, in which width and height arrive as strings rather than numbers.
 */
package com.calbenor.android.entity.msg;

import lombok.Data;

@Data
public class MsgVideoDetail {

    private String width;
    private String height;
    private String id;
    private String title;
    private String poster;
    private String userId;
}
