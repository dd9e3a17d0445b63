/*
 * One hashtag entry with its videos. isHotTAG checks for the tag HOT and isMusicTag checks for
 * type 2.
 */
package com.calbenor.android.entity.hashtag;

import com.calbenor.android.base.basefragment.model.Entity;

import java.util.List;

public class HashTagItem {
    public static final String TAG_HOT = "HOT";
    public String id;
    //带#
    public String title;

    public String tag;

    //type 2: music
    public int type;

    public int totalViewNum;

    public int totalVideoSize;

    public List<Entity> entities;

    public boolean isHotTAG() {
        // Constant-first equals, so a null tag simply returns false.
        return TAG_HOT.equals(tag);
    }

    public boolean isMusicTag() {
        return type == 2;
    }

    public String getHashTagWithoutSign() {
        // Drops only the first "#", for example "#dance" gives "dance" and "##a" gives "#a". A
        // null title throws.
        return title.replaceFirst("#", "");
    }
}
