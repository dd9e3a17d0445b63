/*
 * Serializable hashtag record holding raw and cleaned tag text plus video and user counts;
 * getOriHashTag returns the raw text with every '#' removed.
 */
package com.calbenor.base.model.video;

import java.io.Serializable;

/**
 * HashTag
 */
public class UGCVideoTag implements Serializable {
    private static final long serialVersionUID = -994706927619078087L;
    // #hash 類似這樣的原始形式
    public String oriHashTag;
    public String cleanHashTag;
    // 視頻數
    public int videos_total;
    // 使用這個tag的用戶數
    public int users_total;

    public String getOriHashTag() {
        return oriHashTag.replace("#", "");
    }
}
