/*
 * Holds the launch parameters of a video-detail screen read from a Bundle. These are the video id
 * ("vid"), single-detail mode ("single_detail_mode", false if absent) and a comment id ("cid").
 * The bundle must not be null. The public scene field is left null by the constructor.
 */
package com.calbenor.android.ui.ugc.videodetail;

import android.os.Bundle;

import java.io.Serializable;

public class Scenes implements Serializable {

    private String videoId;

    private boolean isSingleDetailMode = false;

    private String singleDetailModeUGCCommentId;

    public String getScene() {
        return scene;
    }

    public String scene;

    public Scenes(Bundle bundle) {
        videoId = bundle.getString("vid");
        isSingleDetailMode = bundle.getBoolean("single_detail_mode", false);
        singleDetailModeUGCCommentId = bundle.getString("cid");
    }

    public boolean isSingleDetailMode() {
        return isSingleDetailMode;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getSingleDetailModeUGCCommentId() {
        return singleDetailModeUGCCommentId;
    }
}
