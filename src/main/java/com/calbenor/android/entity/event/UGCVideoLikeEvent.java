/*
 * Pairs a video entity with its like state; both are fixed at construction and have no setters.
 */
package com.calbenor.android.entity.event;

import android.support.annotation.Nullable;

import com.calbenor.android.base.basefragment.model.Entity;

public class UGCVideoLikeEvent implements BaseEvent {
    private boolean like;
    private Entity videoEntity;


    public UGCVideoLikeEvent(Entity videoEntity, boolean like) {
        this.videoEntity = videoEntity;
        this.like = like;
    }

    public boolean isLike() {
        return like;
    }

    /**
     * Nullable because the constructor stores whatever it gets, including null, without checking.
     */
    @Nullable
    public Entity getVideoEntity() {
        return videoEntity;
    }
}
