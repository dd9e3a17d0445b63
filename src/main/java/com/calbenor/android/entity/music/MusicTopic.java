/*
 * Groups a music record, a list of entities, a user detail, a share URL and two counters in public
 * fields, and derives the music id as text, or null when there is no music record.
 */
package com.calbenor.android.entity.music;

import com.ali.android.record.bean.MusicInfo;
import com.calbenor.android.base.basefragment.model.Entity;
import com.calbenor.android.base.basefragment.model.detail.UserDetail;

import java.util.List;

/**
 * filename: MusicTopic
 */
public class MusicTopic {

    public MusicInfo musicDetail;
    public List<Entity> entities;
    public UserDetail userDetail;
    public String shareUrl;
    public int totalVideo;
    public int totalLike;

    public String getMusicId() {
        if (musicDetail != null)
            return String.valueOf(musicDetail.id);
        else return null;
    }

}
