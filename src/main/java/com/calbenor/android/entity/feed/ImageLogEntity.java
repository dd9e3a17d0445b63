/*
 * Serializable pair of picture URL and duration string. The no-arg constructor leaves both fields
 * null for later assignment.
 */
package com.calbenor.android.entity.feed;

import java.io.Serializable;

public class ImageLogEntity implements Serializable {
    public String pic_url;
    public String duration;
    public ImageLogEntity() {

    }

    public ImageLogEntity(String picUrl, String duration) {
        this.pic_url = picUrl;
        this.duration = duration;
    }

}
